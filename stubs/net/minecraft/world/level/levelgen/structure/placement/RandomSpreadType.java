// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

/** How a random spread picks the chunk in its cell. */
public enum RandomSpreadType {
    LINEAR, TRIANGULAR;

    public static final Codec<RandomSpreadType> CODEC = StructurePlacement.byName(values());
}
