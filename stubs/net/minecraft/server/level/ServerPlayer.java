// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;

/** A player on the server; what it is sent goes through its connection. */
public class ServerPlayer extends Player {
    private static final int PLAYER_PORTAL_COOLDOWN = 10;
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return (ServerLevel) level;
    }

    @Override
    public void sendSystemMessage(Component message) {
        connection.sendMessage("chat", message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        connection.send(new ClientboundSetActionBarTextPacket(message));
    }

    public boolean setGameMode(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        return true;
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** Moves the player and, when it changed level, tells the mods. */
    @Override
    public net.minecraft.world.entity.Entity teleport(TeleportTransition to) {
        ServerLevel from = level();
        super.teleport(to);
        if (to.newLevel() != from) {
            net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker()
                    .afterChangeLevel(this, from, to.newLevel());
        }
        return this;
    }

    /** Players may use a portal again soon after a trip, once they have stepped out of it. */
    @Override
    public void setPortalCooldown() {
        setPortalCooldown(PLAYER_PORTAL_COOLDOWN);
    }

    /** Moves the player within its level. */
    public void teleportTo(double x, double y, double z) {
        teleportTo(level(), x, y, z, Set.of(), getYRot(), getXRot(), true);
    }

    /** Moves the player, to another level if need be; the chunk there is loaded first. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        // Relatives and resetCamera are ignored here; in Minecraft the relatives make the listed
        // coordinates and angles offsets.
        teleport(new TeleportTransition(level, new net.minecraft.world.phys.Vec3(x, y, z), net.minecraft.world.phys.Vec3.ZERO,
                yRot, xRot, entity -> { }));
        return true;
    }
}
