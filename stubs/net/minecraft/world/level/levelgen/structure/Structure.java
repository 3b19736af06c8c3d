// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A kind of structure. */
public abstract class Structure {
    /** What a structure start is found with. */
    public record GenerationContext(ChunkGenerator chunkGenerator, ChunkPos chunkPos, long seed) {
    }
}
