/*
 * Wraps the jigsaw structure's start-height sampling in findGenerationPoint. On the Earth
 * generator, for a structure with no projection heightmap, the height provider is sampled against
 * a vanilla-sized world. The Earth generator then converts that Y to one relative to the ground at
 * the chunk's minimum corner. In every other case the original call runs with its own context.
 */
package se.valvafen.realearth.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import se.valvafen.realearth.world.EarthChunkGenerator;

/**
 * For jigsaw structures whose start is not projected to a heightmap, samples the start height
 * against a vanilla-sized world and maps it to a Y relative to the local ground on the Earth
 * generator.
 */
@Mixin(JigsawStructure.class)
public abstract class JigsawStructureMixin {
    /**
     * Same vanilla bounds as the placement mixin: min Y -64 and height 384, giving -64 to 319.
     */
    private static final LevelHeightAccessor VANILLA_HEIGHT = LevelHeightAccessor.create(-64, 384);

    @Shadow @Final private Optional<Heightmap.Types> projectStartToHeightmap;

    @WrapOperation(method = "findGenerationPoint",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/world/level/levelgen/heightproviders/HeightProvider;sample(Lnet/minecraft/util/RandomSource;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;)I"))
    private int realearth$groundRelativeStart(HeightProvider provider, RandomSource random,
                                              WorldGenerationContext heights, Operation<Integer> original,
                                              @Local(argsOnly = true) Structure.GenerationContext context) {
        // Both conditions must hold. A set projection heightmap or any other generator falls
        // through to the unchanged call below.
        if (context.chunkGenerator() instanceof EarthChunkGenerator earth && this.projectStartToHeightmap.isEmpty()) {
            // Calls the original sampler with the same provider and random, and swaps only the
            // height context.
            int vanillaY = original.call(provider, random, new WorldGenerationContext(earth, VANILLA_HEIGHT));
            // Converted at the chunk's minimum block X and Z corner.
            return earth.vanillaToLocalY(vanillaY, context.chunkPos().getMinBlockX(), context.chunkPos().getMinBlockZ());
        }
        return original.call(provider, random, heights);
    }
}
