// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.HeightRangePlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

/** Places a feature at a height from a provider; the stand-in host places no features. */
public class HeightRangePlacement {
}
