/*
 * Replaces height-range placement on the Earth generator. The placement's height provider is
 * sampled as if the world spanned vanilla's bounds, then the Earth generator converts that Y to
 * one relative to the ground at the origin column. The replacement returns one position and
 * cancels the vanilla method, while other generators run the vanilla code unchanged.
 */
package se.valvafen.realearth.mixin;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import se.valvafen.realearth.world.EarthChunkGenerator;

/**
 * On the Earth generator, samples the height provider against a vanilla-sized world and maps
 * the result to a Y relative to the local ground.
 */
@Mixin(HeightRangePlacement.class)
public abstract class HeightRangePlacementMixin {
    /**
     * Min Y -64 and height 384, so providers sample within -64 to 319, the range they were tuned
     * for.
     */
    private static final LevelHeightAccessor VANILLA_HEIGHT = LevelHeightAccessor.create(-64, 384);

    @Shadow @Final private HeightProvider height;

    @Inject(method = "getPositions", at = @At("HEAD"), cancellable = true)
    private void realearth$relativeToGround(PlacementContext context, RandomSource random, BlockPos origin,
                                            CallbackInfoReturnable<Stream<BlockPos>> cir) {
        if (context.generator() instanceof EarthChunkGenerator earth) {
            // Only the height accessor is swapped, and the Earth generator still backs the
            // context.
            int vanillaY = this.height.sample(random, new WorldGenerationContext(earth, VANILLA_HEIGHT));
            // Keeps the origin's X and Z and replaces only Y, converted at that column.
            cir.setReturnValue(Stream.of(origin.atY(earth.vanillaToLocalY(vanillaY, origin.getX(), origin.getZ()))));
        }
    }
}
