// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only the members this project calls.
package net.minecraft.world.level.material;

/** A kind of fluid. */
public class Fluid {
    private final FluidState source;

    public Fluid() {
        this.source = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return source;
    }
}
