// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: only the members this project calls.
package net.minecraft.world.level;

/** Looks up structures during generation; the stand-in host places none. */
public class StructureManager {
}
