// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: only the members this project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** A kind of point of interest and the block states that make one. */
public record PoiType(Predicate<BlockState> matches) {
}
