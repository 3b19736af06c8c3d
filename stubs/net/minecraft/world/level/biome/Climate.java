// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only the members this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** Climate noise; the stand-in host has none, so its sampler only answers the spawn search. */
public final class Climate {
    private Climate() {
    }

    /** Samples climate noise; here it knows no noise and looks for spawn at the origin. */
    public static final class Sampler {
        public BlockPos findSpawnPosition() {
            return BlockPos.ZERO;
        }
    }
}
