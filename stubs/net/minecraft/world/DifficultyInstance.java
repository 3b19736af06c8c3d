// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: only the members this project calls.
package net.minecraft.world;

/** How hard the game is at a place; the stand-in host plays at normal difficulty. */
public class DifficultyInstance {
}
