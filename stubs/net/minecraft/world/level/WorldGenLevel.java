// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: only the members this project calls.
package net.minecraft.world.level;

/** A level generation writes into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
