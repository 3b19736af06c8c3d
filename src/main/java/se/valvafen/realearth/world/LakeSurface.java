package se.valvafen.realearth.world;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelAccessor;

import se.valvafen.realearth.terrain.VerticalScale;

/**
 * What "sea level" means at a column: the level's sea level, except when it is the -1200 marker
 * and the position lies above it — then the top of the water column at the position counts.
 */
public final class LakeSurface {
    /** How many blocks upward the water column is followed at most. */
    private static final int DEEPEST = 32;

    private LakeSurface() {
    }

    /**
     * The sea level at this column: the level's sea level, or, where that is -1200 and {@code pos}
     * is above it, the highest water block found going up from {@code pos} (falling back to the
     * sea level when {@code pos} isn't water).
     */
    public static int seaLevel(LevelAccessor level, BlockPos pos) {
        int sea = level.getSeaLevel();
        // Only the -1200 value triggers the water-column search; any other sea level is returned
        // unchanged.
        if (sea == VerticalScale.SEA_LEVEL_Y && pos.getY() > sea) {
            BlockPos.MutableBlockPos cursor = pos.mutable();
            int top = Integer.MIN_VALUE;
            // At most 32 blocks are followed; a deeper column reports its top after 32 blocks.
            for (int i = 0; i < DEEPEST && level.getFluidState(cursor).is(FluidTags.WATER); i++) {
                top = cursor.getY();
                cursor.move(0, 1, 0);
            }
            // If pos itself is not water, the level's sea level is returned.
            return top == Integer.MIN_VALUE ? sea : top;
        }
        return sea;
    }
}
