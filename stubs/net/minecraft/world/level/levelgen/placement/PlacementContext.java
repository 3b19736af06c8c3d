// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementContext: only the members this project calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a feature placement sees. */
public record PlacementContext(ChunkGenerator generator) {
}
