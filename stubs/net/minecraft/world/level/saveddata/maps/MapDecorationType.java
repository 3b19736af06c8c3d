// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType: only the members this project calls.
package net.minecraft.world.level.saveddata.maps;

/** A kind of marker on a map. */
public record MapDecorationType(String assetId) {
}
