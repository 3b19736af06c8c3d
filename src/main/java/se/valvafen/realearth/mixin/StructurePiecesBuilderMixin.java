package se.valvafen.realearth.mixin;

import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * When {@code #moveBelowSeaLevel} runs with the Earth generator's sea level of {@code -1200},
 * raises its lower bound to no more than 127 blocks below sea level. Other sea levels keep the
 * vanilla value.
 */
@Mixin(StructurePiecesBuilder.class)
public abstract class StructurePiecesBuilderMixin {
    private static final int VANILLA_RANGE = 127;

    /**
     * ordinal 1 selects the second int argument, the lower bound, not the sea level.
     */
    @ModifyVariable(method = "moveBelowSeaLevel", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int realearth$vanillaDepthRange(int depthRange, int seaLevel) {
        // With sea level -1200 the bound is at least -1327, so structures sink no deeper than 127
        // blocks below sea level.
        return seaLevel == -1200 ? Math.max(depthRange, seaLevel - VANILLA_RANGE) : depthRange;
    }
}
