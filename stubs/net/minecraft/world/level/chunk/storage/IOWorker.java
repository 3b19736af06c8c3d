// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.IOWorker: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

/** Writes region data; writing STORE_EMPTY deletes what is stored for a chunk. */
public class IOWorker {
    public static final Supplier<CompoundTag> STORE_EMPTY = () -> null;

    private IOWorker() {
    }
}
