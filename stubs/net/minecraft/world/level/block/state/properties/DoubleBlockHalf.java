// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

/** The half of a two-block-tall block. */
public enum DoubleBlockHalf {
    UPPER, LOWER;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
