// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise of a world seed; the stand-in host has none beyond its climate sampler. */
public final class RandomState {
    /**
     * Built with no seed or noise settings, unlike vanilla's.
     */
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler sampler() {
        return sampler;
    }
}
