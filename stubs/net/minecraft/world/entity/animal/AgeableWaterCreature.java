// Stand-in for Minecraft's net.minecraft.world.entity.animal.AgeableWaterCreature: only the members this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** A water creature that grows up, such as a squid. */
public abstract class AgeableWaterCreature extends Mob {
    protected AgeableWaterCreature(EntityType<? extends AgeableWaterCreature> type, Level level) {
        super(type, level);
    }

    /** Spawn in water between 13 blocks under the sea level and the sea level. */
    public static boolean checkSurfaceAgeableWaterCreatureSpawnRules(EntityType<? extends AgeableWaterCreature> type,
            LevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        int seaLevel = level.getSeaLevel();
        // Vanilla also requires a water block above; this stub does not.
        return pos.getY() >= seaLevel - 13 && pos.getY() <= seaLevel
                && level.getFluidState(pos.below()).is(FluidTags.WATER);
    }
}
