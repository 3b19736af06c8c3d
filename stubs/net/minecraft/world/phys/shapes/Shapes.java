// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only the members this project calls.
package net.minecraft.world.phys.shapes;

/** The shared collision shapes. */
public final class Shapes {
    private Shapes() {
    }

    public static VoxelShape empty() {
        return VoxelShape.EMPTY;
    }

    public static VoxelShape block() {
        return VoxelShape.BLOCK;
    }
}
