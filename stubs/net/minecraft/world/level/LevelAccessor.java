// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A level, or a part of one during generation, that blocks can be read from and written to. */
public interface LevelAccessor extends BlockGetter {
    int getSeaLevel();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    int getHeight(Heightmap.Types type, int x, int z);

    RandomSource getRandom();
}
