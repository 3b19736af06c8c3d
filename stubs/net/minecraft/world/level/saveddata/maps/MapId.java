// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapId: only the members this project calls.
package net.minecraft.world.level.saveddata.maps;

/** The number of a filled map. */
public record MapId(int id) {
}
