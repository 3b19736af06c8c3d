// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

/** The half of a bed. */
public enum BedPart {
    HEAD, FOOT;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
