// Stand-in for Minecraft's net.minecraft.core.QuartPos: only the members this project calls.
package net.minecraft.core;

/** Quarter-chunk (4-block) biome cell coordinates. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
