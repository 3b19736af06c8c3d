// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members this project calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The players on the server, and who is an operator. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<java.util.UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.id());
    }

    public void op(NameAndId player) {
        ops.add(player.id());
    }

    /** Lets a player in at the level's spawn, with a connection to its client, and tells the mods. */
    public void placeNewPlayer(ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl.ClientSink client) {
        player.connection = new ServerGamePacketListenerImpl(player, client);
        var spawn = level.getRespawnData().globalPos().pos();
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        players.add(player);
        level.addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload), server);
    }

    /** Takes a player off the server and tells the mods. */
    public void remove(ServerPlayer player) {
        // Nothing is saved here, unlike the real list, which saves the player's data on leaving.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.level().removeEntity(player);
        players.remove(player);
    }
}
