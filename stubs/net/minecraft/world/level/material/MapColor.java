// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only the members this project calls.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor COLOR_BLUE = new MapColor(0x334CB2);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
