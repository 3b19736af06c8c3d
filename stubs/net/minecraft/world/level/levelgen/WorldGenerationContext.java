// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenerationContext: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The height range a height provider samples in: the higher bottom and lower top of generator and level. */
public class WorldGenerationContext {
    /**
     * Ignores both arguments; vanilla takes its bounds from them.
     */
    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
    }
}
