// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source seeded for one place of a world. */
public class WorldgenRandom extends RandomSource.Legacy {
    public WorldgenRandom(long seed) {
        super(seed);
    }

    /** The random deciding whether a chunk is a slime chunk. */
    public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long levelSeed, long salt) {
        return new WorldgenRandom(levelSeed + (long) (chunkX * chunkX * 4987142) + (long) (chunkX * 5947611)
                + (long) (chunkZ * chunkZ) * 4392871L + (long) (chunkZ * 389711) ^ salt);
    }

    /** The random of a grid cell of a structure set. */
    public static WorldgenRandom seedLargeFeature(long levelSeed, int cellX, int cellZ, int salt) {
        return new WorldgenRandom(cellX * 341873128712L + cellZ * 132897987541L + levelSeed + salt);
    }
}
