// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only the members this project calls.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client has been sent. */
public class ClientChunkCache {
    /**
     * A missing chunk gives null even when create is true; the game gives an empty chunk.
     */
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    /** The chunk if the client has it; the client never loads or makes one itself. */
    public synchronized LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    public synchronized int getLoadedChunksCount() {
        return chunks.size();
    }

    public synchronized void add(LevelChunk chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
    }

    public synchronized void drop(long pos) {
        chunks.remove(pos);
    }
}
