// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only the members this project calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of the level its player is in. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> type) {
        super(dimension, type);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<? extends Player> players() {
        // Always empty in this stub, unlike the game's client level, which lists the players the
        // client has been sent.
        return List.of();
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        // Always empty here too, while the game's client level gives every entity it tracks.
        return List.of();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return chunkSource.getChunk(x, z, status, create);
    }
}
