// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData: only the members this project calls.
package net.minecraft.world.entity;

/** Data shared by a group of mobs spawned together. */
public interface SpawnGroupData {
}
