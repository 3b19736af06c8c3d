// Stand-in for Minecraft's dedicated server start (net.minecraft.server.Main): runs the mods' entrypoints, starts the
// server from the data pack's world preset, lets one operator player join, then runs console lines as that player.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import snownee.jade.JadeHost;

/**
 * Usage: {@code Main [--world DIR] [--hybrid] [--seed N] [--player NAME]}. Besides commands, the
 * console takes the player's actions {@code use X Y Z FACE} (the held item used on a block's face),
 * {@code break X Y Z}, {@code look X Y Z} (what Jade shows for the block, when Jade is present) and
 * {@code distant X Z} (the column Distant Horizons gets, when it is present); {@code stop} or the
 * end of input stops the server.
 */
public final class Main {
    private static boolean initialized;

    private Main() {
    }

    public static void main(String[] args) {
        // Minecraft's own start takes the seed from server.properties and has no --seed or
        // --player; here everything comes from the arguments.
        Options options = Options.parse(args, Path.of("world"));
        Running running = start(options.world(), options.hybrid(), options.seed(), options.name());
        // The console reads on its own thread, so the process also ends when the server halts itself.
        console(running::run, running.server::isRunning, true, () -> running.server.halt(false));
        running.thread.awaitEnd();
        System.exit(0);
    }

    /** The start's options, with the world folder given unless {@code --world} names another. */
    public record Options(Path world, boolean hybrid, long seed, String name) {
        public static Options parse(String[] args, Path world) {
            boolean hybrid = false;
            long seed = 0;
            String name = "Player";
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--world" -> world = Path.of(args[++i]);
                    case "--hybrid" -> hybrid = true;
                    case "--seed" -> seed = Long.parseLong(args[++i]);
                    case "--player" -> name = args[++i];
                    default -> throw new IllegalArgumentException("Unknown option " + args[i]);
                }
            }
            return new Options(world, hybrid, seed, name);
        }
    }

    /**
     * Reads console lines on a daemon thread while the game runs and runs each, waiting for it;
     * {@code stop} calls stop, and so does the end of input when endStops is set.
     */
    public static void console(Function<String, CompletableFuture<Void>> run, BooleanSupplier running,
                               boolean endStops, Runnable stop) {
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; running.getAsBoolean() && (line = in.readLine()) != null; ) {
                    if (line.isBlank()) continue;
                    if (line.strip().equals("stop")) {
                        stop.run();
                        return;
                    }
                    run.apply(line.strip()).join();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (endStops) stop.run();
        }, "Console");
        console.setDaemon(true);
        console.start();
    }

    /** A started server, its thread and the player that joined. */
    public record Running(DedicatedServer server, ServerThread thread, ServerPlayer player) {
        /** Runs one console line on the server thread, as the player; done when it has run. */
        public CompletableFuture<Void> run(String line) {
            return server.submit(() -> act(server, player, line));
        }

        /** Stops the server and waits for it to end. */
        public void stop() {
            server.halt(false);
            thread.awaitEnd();
        }
    }

    /** The server's thread. */
    public static final class ServerThread extends Thread {
        ServerThread(Runnable run) {
            super(run, "Server thread");
        }

        void awaitEnd() {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Starts a server on the world folder under the game folder, from the split world preset or
     * the hybrid one, and lets an operator player join it in the overworld.
     */
    public static Running start(Path world, boolean hybrid, long seed, String name) {
        Bootstrap.bootStrap();
        synchronized (Main.class) {
            if (!initialized) {
                initialized = true;
                for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
                    mod.onInitialize();
                }
            }
        }
        Path gameDir = FabricLoader.getInstance().getGameDir();
        DedicatedServer server = new DedicatedServer(gameDir, gameDir.resolve(world),
                Identifier.fromNamespaceAndPath("realearth", hybrid ? "hybrid" : "split"), seed);
        CompletableFuture<ServerPlayer> joined = new CompletableFuture<>();
        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            if (started == server) started.execute(() -> joined.complete(join(server, name)));
        });
        ServerThread thread = new ServerThread(() -> {
            try {
                server.runServer();
            } catch (RuntimeException e) {
                joined.completeExceptionally(e);
                throw e;
            }
        });
        thread.start();
        return new Running(server, thread, joined.join());
    }

    private static ServerPlayer join(MinecraftServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        server.getPlayerList().op(player.nameAndId());
        server.getPlayerList().placeNewPlayer(player, level, null);
        System.out.println(name + " joined the game");
        return player;
    }

    /** One console line: a player action or a command. */
    public static void act(MinecraftServer server, ServerPlayer player, String line) {
        String[] w = line.split(" ");
        if (w[0].equals("use") && w.length == 5) {
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            Direction face = Direction.valueOf(w[4].toUpperCase(Locale.ROOT));
            use(player, pos, face);
        } else if (w[0].equals("break") && w.length == 4) {
            // A player's break in Minecraft also fires the BEFORE event and drops the block's
            // loot; here the block only becomes air and AFTER fires.
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            ServerLevel level = player.level();
            BlockState state = level.getBlockState(pos);
            BlockEntity entity = level.getBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, entity);
        } else if (w[0].equals("look") && w.length == 4) {
            BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            if (FabricLoader.getInstance().isModLoaded("jade")) {
                List<String> lines = JadeHost.get().tooltip(player.level(), pos);
                if (lines.isEmpty()) System.out.println("[Jade] nothing to show for this block");
                lines.forEach(l -> System.out.println("[Jade] " + l));
            }
        } else if (w[0].equals("distant") && w.length == 3) {
            if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
                distant(player.level(), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            }
        } else {
            server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), line);
        }
    }

    /**
     * Prints the column holding block x, z that Distant Horizons gets from the level's registered
     * generator, once it has answered, in world Y; or that it would generate the level itself.
     */
    private static void distant(ServerLevel level, int x, int z) {
        String dh = "[Distant Horizons] ";
        if (DhApi.worldGenOverrides.get(level) == null) {
            System.out.println(dh + "no generator registered for " + level.dimension().identifier()
                    + "; Distant Horizons generates it itself");
            return;
        }
        byte detail = DhApi.WorldGenOverrides.DETAIL;
        DhApi.worldGenOverrides.generate(level, x >> 4, z >> 4, detail, 16 >> detail).whenComplete((data, e) -> {
            if (data == null) System.out.println(dh + "no data: " + (e == null ? "the generator gave nothing" : e));
            else for (DhApiTerrainDataPoint p : data.column((x & 15) >> detail, (z & 15) >> detail)) {
                System.out.println(dh + BuiltInRegistries.BLOCK.getKey(((BlockState) p.block().getWrappedMcObject()).getBlock())
                        + " Y " + (level.getMinY() + p.bottomY()) + " to " + (level.getMinY() + p.topY() - 1));
            }
        });
    }

    /** The held item used on a block's face; unless a mod takes it, a container there is opened. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos, Direction face) {
        ServerLevel level = player.level();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        // Past the callback, Minecraft would run the item's and the block's own use; here only a
        // container is handled, by unpacking and describing its loot.
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        if (result == InteractionResult.PASS && level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity c) {
            c.unpackLootTable(player);
            player.connection.sendMessage("container", net.minecraft.network.chat.Component.literal(c.describe()));
        }
        return result;
    }
}
