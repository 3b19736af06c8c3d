// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.RailShape: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

/** The ten ways a rail can lie. */
public enum RailShape {
    NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH,
    SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
