// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only the members this project calls.
package net.minecraft.world.level.biome;

/** Smooths biome lookups between cells; the stand-in host reads cells directly. */
public class BiomeManager {
}
