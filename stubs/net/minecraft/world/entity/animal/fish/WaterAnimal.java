// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.WaterAnimal: only the members this project calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** A fish or other creature of the water. */
public abstract class WaterAnimal extends Mob {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
    }

    /** Surface fish spawn in water between 13 blocks under the sea level and 2 above it. */
    public static boolean checkSurfaceWaterAnimalSpawnRules(EntityType<? extends WaterAnimal> type, LevelAccessor level,
                                                            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        int seaLevel = level.getSeaLevel();
        int bottom = seaLevel - 13;
        return pos.getY() >= bottom && pos.getY() <= seaLevel
                && level.getFluidState(pos.below()).is(FluidTags.WATER)
                && level.getBlockState(pos.above()).is(net.minecraft.world.level.block.Blocks.WATER);
    }
}
