// Stand-in for Minecraft's net.minecraft.world.level.levelgen.heightproviders.HeightProvider: only the members this project calls.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Picks a height for a feature or structure. */
public abstract class HeightProvider {
    public abstract int sample(RandomSource random, WorldGenerationContext context);
}
