/*
 * Short-circuits the stability check for world dimensions. When a level stem's generator is the
 * Earth chunk generator, the check returns a stable lifecycle before any vanilla logic runs.
 */
package se.valvafen.realearth.mixin;

import com.mojang.serialization.Lifecycle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import se.valvafen.realearth.world.EarthChunkGenerator;

/**
 * Reports dimensions that use the Earth chunk generator as stable, so they are not treated as
 * experimental.
 */
@Mixin(WorldDimensions.class)
public abstract class DimensionStabilityMixin {
    /**
     * The injection sits at HEAD and is cancellable, so setting a return value skips the rest of
     * checkStability.
     */
    @Inject(method = "checkStability", at = @At("HEAD"), cancellable = true)
    private static void realearth$earthIsStable(ResourceKey<LevelStem> dimension, LevelStem stem,
            CallbackInfoReturnable<Lifecycle> cir) {
        // Any other generator falls through, and the vanilla result stays unchanged.
        if (stem.generator() instanceof EarthChunkGenerator)
            cir.setReturnValue(Lifecycle.stable());
    }
}
