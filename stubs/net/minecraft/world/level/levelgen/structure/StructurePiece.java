// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
