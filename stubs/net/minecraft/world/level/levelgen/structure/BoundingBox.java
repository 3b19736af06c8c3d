// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

/** An integer box, bounds included. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
