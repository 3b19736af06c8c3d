package se.valvafen.realearth.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives back three quarters of vanilla's cooling with height above the snow line. Only applies
 * when the sea level is {@code -1200}, so other dimensions keep the vanilla temperature.
 */
@Mixin(Biome.class)
public abstract class BiomeTemperatureMixin {
    private static final float LAPSE_FRACTION = 0.25f;

    /**
     * Runs at RETURN so it adjusts whatever temperature vanilla computed, including its own height
     * cooling.
     */
    @Inject(method = "getHeightAdjustedTemperature", at = @At("RETURN"), cancellable = true)
    private void realearth$realisticLapseRate(BlockPos pos, int seaLevel, CallbackInfoReturnable<Float> cir) {
        // Sea level -1200 marks the Earth generator; any other value leaves the vanilla result
        // untouched.
        if (seaLevel != -1200)
            return; // not our chunk generator

        // The snow line sits 17 blocks above sea level, so here at Y -1183.
        int snowLevel = seaLevel + 17;
        // At or below the snow line vanilla applies no height cooling, so nothing is given back.
        if (pos.getY() > snowLevel) {
            // Adds back 0.75 of vanilla's 0.05-per-40-blocks drop; 100 blocks above the snow line
            // gives 100 * 0.75 * 0.05 / 40 = 0.09375.
            float correction = (pos.getY() - snowLevel) * 0.75f * 0.05f / 40.0f;
            cir.setReturnValue(cir.getReturnValueF() + correction);
        }
    }
}
