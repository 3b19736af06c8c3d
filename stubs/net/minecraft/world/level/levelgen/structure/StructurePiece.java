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

    /** Moves the piece by so many blocks. */
    public void move(int x, int y, int z) {
        BoundingBox b = boundingBox;
        boundingBox = new BoundingBox(b.minX() + x, b.minY() + y, b.minZ() + z, b.maxX() + x, b.maxY() + y, b.maxZ() + z);
    }
}
