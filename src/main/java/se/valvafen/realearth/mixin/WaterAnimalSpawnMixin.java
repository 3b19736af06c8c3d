package se.valvafen.realearth.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AgeableWaterCreature;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import se.valvafen.realearth.world.LakeSurface;

/**
 * Surface water mob spawn checks compare against the level's sea level; this swaps in the
 * local water surface from {@link LakeSurface} so lakes above sea level can spawn them too.
 */
@Mixin({WaterAnimal.class, AgeableWaterCreature.class})
public abstract class WaterAnimalSpawnMixin {
    // require and allow of 1 mean exactly one getSeaLevel call must match in each target method,
    // or loading fails.
    @Redirect(method = {"checkSurfaceWaterAnimalSpawnRules", "checkSurfaceAgeableWaterCreatureSpawnRules"},
              at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelAccessor;getSeaLevel()I"),
              require = 1, allow = 1)
    private static int realearth$lakeSurface(LevelAccessor level, EntityType<?> type, LevelAccessor again,
                                      EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Takes the spawn position so the surface can be looked up for that column.
        return LakeSurface.seaLevel(level, pos);
    }
}
