package se.valvafen.realearth.mixin;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import se.valvafen.realearth.world.EarthChunkGenerator;
import se.valvafen.realearth.world.MonumentHeight;

/**
 * Sets the thread-local monument Y offset while monument pieces are built: shifted on the Earth
 * generator when generating, and taken from the saved pieces when regenerating after a load.
 * The offset is cleared again when each method returns.
 */
@Mixin(OceanMonumentStructure.class)
public abstract class OceanMonumentStructureMixin {
    /**
     * Set before any piece is built so every piece sees the same offset.
     */
    @Inject(method = "generatePieces", at = @At("HEAD"))
    private static void realearth$shiftForEarth(StructurePiecesBuilder pieces, Structure.GenerationContext context,
                                                CallbackInfo ci) {
        // Zero on other generators, so a value left by a previous run on this thread cannot shift
        // vanilla monuments.
        MonumentHeight.OFFSET.set(context.chunkGenerator() instanceof EarthChunkGenerator ? -1263 : 0);
    }

    @Inject(method = "generatePieces", at = @At("RETURN"))
    private static void realearth$clearShift(StructurePiecesBuilder pieces, Structure.GenerationContext context,
                                             CallbackInfo ci) {
        // Removed so later work on the same thread does not inherit the offset.
        MonumentHeight.OFFSET.remove();
    }

    /** Derives the offset from the saved first piece's bottom relative to the vanilla 39, so a
     *  reloaded monument keeps its height. */
    @Inject(method = "regeneratePiecesAfterLoad", at = @At("HEAD"))
    private static void realearth$keepSavedHeight(ChunkPos chunkPos, long seed, PiecesContainer pieces,
                                                  CallbackInfoReturnable<PiecesContainer> cir) {
        // With no saved pieces nothing is set, since there is no bottom to measure from.
        if (!pieces.isEmpty())
            MonumentHeight.OFFSET.set(pieces.pieces().get(0).getBoundingBox().minY() - 39);
    }

    @Inject(method = "regeneratePiecesAfterLoad", at = @At("RETURN"))
    private static void realearth$clearSavedHeight(ChunkPos chunkPos, long seed, PiecesContainer pieces,
                                                   CallbackInfoReturnable<PiecesContainer> cir) {
        // Cleared on return, matching the generation path.
        MonumentHeight.OFFSET.remove();
    }
}
