// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only the members this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with which permission: the console (level 4, in the overworld)
 * or a player. Replies go to the player's chat or, for the console, to standard output.
 */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, ServerLevel level, Vec3 position, int permission) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.position = position;
        this.permission = permission;
    }

    /** A player as the source, at the player's place, with the player's operator level. */
    public static CommandSourceStack of(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return new CommandSourceStack(server, player, player.level(), player.position(),
                server.getPlayerList().isOp(player.nameAndId()) ? 4 : 0);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public int permissionLevel() {
        return permission;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw NOT_PLAYER.create();
        return player;
    }

    public String getTextName() {
        return player == null ? "Server" : player.getGameProfile().name();
    }

    /** Sends a reply; broadcast also tells the other operators, as "[Name: message]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        tell(text);
        if (!broadcast) return;
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != player && server.getPlayerList().isOp(op.nameAndId())) {
                op.sendSystemMessage(Component.literal("[" + getTextName() + ": ").append(text).append("]"));
            }
        }
    }

    public void sendFailure(Component message) {
        tell(message);
    }

    private void tell(Component text) {
        if (player != null) player.sendSystemMessage(text);
        else System.out.println("[server] " + ServerGamePacketListenerImpl.plain(text));
    }
}
