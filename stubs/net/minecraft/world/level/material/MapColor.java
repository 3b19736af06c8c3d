// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only the members this project calls.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public final class MapColor {
    public static final MapColor COLOR_BLUE = new MapColor();

    private MapColor() {
    }
}
