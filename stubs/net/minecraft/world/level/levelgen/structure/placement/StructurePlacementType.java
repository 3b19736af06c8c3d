// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

/** A registered kind of structure placement, by its codec. */
public interface StructurePlacementType<P extends StructurePlacement> {
    MapCodec<P> codec();
}
