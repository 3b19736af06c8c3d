/*
 * Mixin accessor interface that lets other code read the chunk map's private map of pending
 * unloads.
 */
package se.valvafen.realearth.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Hands out the pending unloads from outside {@code net.minecraft.server.level}. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Generated getter for the linked map of chunk holders, keyed by long values.
     */
    @Accessor("pendingUnloads") Long2ObjectLinkedOpenHashMap<ChunkHolder> realearth$pendingUnloads();
}
