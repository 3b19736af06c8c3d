// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: only the members this project calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** One chunk the chunk map is loading, holding or about to unload. */
public class ChunkHolder {
    private final ChunkPos pos;
    /** The chunk being generated, until it is full. */
    volatile ProtoChunk proto;
    /** A chunk read back from storage, until it is in the level. */
    volatile ChunkAccess restored;
    /** The chunk in the level. */
    volatile LevelChunk full;
    /** The work under way, and the status it goes to. */
    CompletableFuture<ChunkAccess> future;
    ChunkStatus target;

    ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The chunk if it has reached the status, else null. */
    ChunkAccess at(ChunkStatus status) {
        if (full != null) return full;
        if (restored != null) return status == ChunkStatus.FULL ? null : restored;
        ProtoChunk p = proto;
        return p != null && p.getPersistedStatus().isOrAfter(status) ? p : null;
    }
}
