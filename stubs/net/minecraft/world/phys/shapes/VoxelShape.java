// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only the members this project calls.
package net.minecraft.world.phys.shapes;

/** A block's collision shape, reduced to empty or a full cube. */
public final class VoxelShape {
    static final VoxelShape EMPTY = new VoxelShape(true);
    static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
