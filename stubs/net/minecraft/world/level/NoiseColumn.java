// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/** One column of blocks a generator would place, from its lowest Y up. */
public final class NoiseColumn {
    /**
     * Stores neither argument, unlike vanilla.
     */
    public NoiseColumn(int minY, BlockState[] column) {
    }
}
