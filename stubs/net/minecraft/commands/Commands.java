// Stand-in for Minecraft's net.minecraft.commands.Commands: only the members this project calls, and the few vanilla commands its jobs run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

/**
 * The server's command tree: the mods' commands, added through {@link CommandRegistrationCallback},
 * and plain versions of the vanilla commands the jobs use (gamemode, time, weather, execute as
 * and in, tp, give, setblock and fill).
 */
public class Commands {
    public static final PermissionCheck LEVEL_ALL = new PermissionCheck(0);
    public static final PermissionCheck LEVEL_MODERATORS = new PermissionCheck(1);
    public static final PermissionCheck LEVEL_GAMEMASTERS = new PermissionCheck(2);
    public static final PermissionCheck LEVEL_ADMINS = new PermissionCheck(3);
    public static final PermissionCheck LEVEL_OWNERS = new PermissionCheck(4);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Which server a command set is for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    public Commands(CommandSelection selection, CommandBuildContext context) {
        vanilla();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissionLevel());
    }

    /** Runs a command line, with or without its slash; a syntax error is told to the source as a player sees it. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            se.valvafen.realearth.RealEarth.LOGGER.error("Command failed: {}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** An id such as minecraft:stone, read up to the next space. */
    private static final ArgumentType<Identifier> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return Identifier.parse(reader.getString().substring(start, reader.getCursor()));
    };

    private static BlockPos pos(CommandContext<CommandSourceStack> ctx, String prefix) {
        return new BlockPos(IntegerArgumentType.getInteger(ctx, prefix + "x"), IntegerArgumentType.getInteger(ctx, prefix + "y"),
                IntegerArgumentType.getInteger(ctx, prefix + "z"));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> xyz(String prefix,
            com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> then) {
        return argument(prefix + "x", IntegerArgumentType.integer()).then(argument(prefix + "y", IntegerArgumentType.integer())
                .then(argument(prefix + "z", IntegerArgumentType.integer()).then(then)));
    }

    private void vanilla() {
        Predicate<CommandSourceStack> op = hasPermission(LEVEL_GAMEMASTERS);
        // Unlike vanilla /gamemode, the target is required and must be an exact player name, with
        // no selectors and no default to the source player.
        dispatcher.register(literal("gamemode").requires(op).then(argument("mode", StringArgumentType.word())
                .then(argument("target", StringArgumentType.word()).executes(ctx -> {
                    GameType mode = GameType.byName(StringArgumentType.getString(ctx, "mode"));
                    ServerPlayer player = player(ctx.getSource().getServer(), StringArgumentType.getString(ctx, "target"));
                    if (mode == null || player == null) throw new CommandSyntaxException(new com.mojang.brigadier.LiteralMessage("No such mode or player"));
                    player.setGameMode(mode);
                    ctx.getSource().sendSuccess(() -> Component.literal("Set " + player.getGameProfile().name()
                            + "'s game mode to " + mode.getName()), true);
                    return 1;
                }))));
        dispatcher.register(literal("time").requires(op).then(literal("set").then(argument("time", StringArgumentType.word())
                .executes(ctx -> {
                    String time = StringArgumentType.getString(ctx, "time");
                    long ticks = switch (time) {
                        case "day" -> 1000;
                        case "morning" -> 1000;
                        case "noon" -> 6000;
                        case "night" -> 13000;
                        case "midnight" -> 18000;
                        // Vanilla /time also reads tick counts with d, s or t units; here any
                        // other word goes to Long.parseLong, whose NumberFormatException reaches
                        // the RuntimeException branch of performPrefixedCommand instead of giving
                        // a syntax error.
                        default -> Long.parseLong(time);
                    };
                    ctx.getSource().getServer().setDayTime(ticks);
                    ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + ticks), true);
                    return 1;
                }))));
        // The weather never changes in this stub, unlike vanilla /weather clear, which stops rain
        // and thunder; only the reply is sent, and the duration is required, not optional.
        dispatcher.register(literal("weather").requires(op).then(literal("clear")
                .then(argument("duration", IntegerArgumentType.integer(0)).executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("Set the weather to clear"), true);
                    return 1;
                }))));
        dispatcher.register(literal("execute").requires(op)
                .then(literal("as").then(argument("target", StringArgumentType.word())
                        .then(literal("run").then(argument("command", StringArgumentType.greedyString()).executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            ServerPlayer player = player(source.getServer(), StringArgumentType.getString(ctx, "target"));
                            if (player == null) throw new CommandSyntaxException(new com.mojang.brigadier.LiteralMessage("No player was found"));
                            return dispatcher.execute(StringArgumentType.getString(ctx, "command"), new CommandSourceStack(
                                    source.getServer(), player, source.getLevel(), source.getPosition(), source.permissionLevel()));
                        })))))
                .then(literal("in").then(argument("dimension", ID)
                        .then(literal("run").then(argument("command", StringArgumentType.greedyString()).executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            var level = source.getServer().getLevel(net.minecraft.resources.ResourceKey.create(
                                    net.minecraft.core.registries.Registries.DIMENSION, ctx.getArgument("dimension", Identifier.class)));
                            if (level == null) throw new CommandSyntaxException(new com.mojang.brigadier.LiteralMessage("Unknown dimension"));
                            return dispatcher.execute(StringArgumentType.getString(ctx, "command"), new CommandSourceStack(
                                    source.getServer(), source.getPlayer(), level, source.getPosition(), source.permissionLevel()));
                        }))))));
        // Only absolute coordinates for the source's own player, with no relative ~ forms or
        // target argument as vanilla /tp accepts.
        dispatcher.register(literal("tp").requires(op).then(argument("x", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg())
                .then(argument("y", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg())
                        .then(argument("z", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg()).executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            double x = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "x");
                            double y = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "y");
                            double z = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "z");
                            player.teleportTo(ctx.getSource().getLevel(), x, y, z, java.util.Set.of(), player.getYRot(),
                                    player.getXRot(), true);
                            ctx.getSource().sendSuccess(() -> Component.literal("Teleported " + player.getGameProfile().name()
                                    + " to " + x + ", " + y + ", " + z), true);
                            return 1;
                        })))));
        dispatcher.register(literal("give").requires(op).then(argument("item", ID).executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            Item item = BuiltInRegistries.ITEM.getValue(ctx.getArgument("item", Identifier.class));
            if (item == null) throw new CommandSyntaxException(new com.mojang.brigadier.LiteralMessage("Unknown item"));
            // Vanilla /give adds the stack to the inventory with an optional count; here one item
            // replaces whatever the main hand held.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            ctx.getSource().sendSuccess(() -> Component.literal("Gave 1 [" + item.getName() + "] to "
                    + player.getGameProfile().name()), true);
            return 1;
        })));
        dispatcher.register(literal("setblock").requires(op).then(xyz("", argument("block", ID).executes(ctx -> {
            Block block = block(ctx);
            BlockPos at = pos(ctx, "");
            // Vanilla /setblock fails when the block is already there; this stub reports success
            // whatever setBlock returns.
            ctx.getSource().getLevel().setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
            ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + at.toShortString()), true);
            return 1;
        }))));
        // No volume limit is checked, unlike vanilla /fill, which refuses too large an area.
        dispatcher.register(literal("fill").requires(op).then(xyz("from", xyz("to", argument("block", ID).executes(ctx -> {
            Block block = block(ctx);
            BlockPos a = pos(ctx, "from"), b = pos(ctx, "to");
            int n = 0;
            for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
                for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                    for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                        if (ctx.getSource().getLevel().setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL)) n++;
                    }
                }
            }
            int filled = n;
            ctx.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
            return filled;
        })))));
    }

    private static Block block(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Block block = BuiltInRegistries.BLOCK.getValue(ctx.getArgument("block", Identifier.class));
        if (block == null) throw new CommandSyntaxException(new com.mojang.brigadier.LiteralMessage("Unknown block"));
        return block;
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getGameProfile().name().equals(name)) return p;
        }
        return null;
    }
}
