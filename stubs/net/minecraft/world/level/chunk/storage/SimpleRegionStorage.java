// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SimpleRegionStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Saved data per chunk. The stand-in keeps it in memory for the life of the server instead of in
 * region files.
 */
public class SimpleRegionStorage {
    private final Map<ChunkPos, CompoundTag> stored = new ConcurrentHashMap<>();

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.ofNullable(stored.get(pos)));
    }

    /** Stores what the supplier gives; null, as from STORE_EMPTY, deletes the chunk's data. */
    public CompletableFuture<Void> write(ChunkPos pos, Supplier<CompoundTag> data) {
        CompoundTag tag = data.get();
        if (tag == null) stored.remove(pos);
        else stored.put(pos, tag);
        return CompletableFuture.completedFuture(null);
    }

    /** Writes out everything pending; in memory there is nothing pending. */
    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }
}
