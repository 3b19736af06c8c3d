// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A server level's chunks, by way of its chunk map. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.chunkMap = new ChunkMap(level, generator);
    }

    public ChunkGenerator getGenerator() {
        return chunkMap.generator();
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return chunkMap.getChunk(x, z, status, create);
    }

    /** The full chunk if it is loaded, without loading it. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunkMap.getChunkNow(x, z);
    }

    void tick() {
        chunkMap.tick();
    }
}
