// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: only the members this project calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Lifecycle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions of a world. */
public final class WorldDimensions {
    private WorldDimensions() {
    }

    /** Vanilla counts only its own generators as stable; every other stem is experimental. */
    public static Lifecycle checkStability(ResourceKey<LevelStem> dimension, LevelStem stem) {
        return stem.generator() instanceof NoiseBasedChunkGenerator ? Lifecycle.stable() : Lifecycle.experimental();
    }
}
