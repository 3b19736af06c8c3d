// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BellAttachType: only the members this project calls.
package net.minecraft.world.level.block.state.properties;

/** What a bell hangs from. */
public enum BellAttachType {
    FLOOR, CEILING, SINGLE_WALL, DOUBLE_WALL;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
