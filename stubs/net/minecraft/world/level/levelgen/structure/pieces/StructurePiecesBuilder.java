// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

/** Collects the pieces of a structure as it is laid out. */
public class StructurePiecesBuilder {
    /** Moves the pieces down to between the lower bound and the sea level; no pieces are ever laid out here. */
    public int moveBelowSeaLevel(int seaLevel, int minY, net.minecraft.util.RandomSource random, int offset) {
        // Always 0; vanilla moves the pieces and returns how far.
        return 0;
    }
}
