// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces: only the members this project names.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of an ocean monument; the stand-in host builds none. */
public final class OceanMonumentPieces {
    private OceanMonumentPieces() {
    }

    /** A piece of a monument. */
    public abstract static class OceanMonumentPiece extends StructurePiece {
        protected OceanMonumentPiece(BoundingBox boundingBox) {
            super(boundingBox);
        }
    }

    /** The monument's building, 58 blocks square and 23 high from Y 39; its rooms are its child pieces. */
    public static class MonumentBuilding extends OceanMonumentPiece {
        private final List<OceanMonumentPiece> childPieces = new ArrayList<>();

        public MonumentBuilding(RandomSource random, int x, int z, Direction orientation) {
            // Ignores random and orientation and builds no rooms, unlike vanilla.
            super(new BoundingBox(x, 39, z, x + 57, 61, z + 57));
        }
    }
}
