// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/** The fluid in a block; only source blocks exist here. */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return TagLoader.contains(tag, BuiltInRegistries.FLUID.getKey(fluid));
    }
}
