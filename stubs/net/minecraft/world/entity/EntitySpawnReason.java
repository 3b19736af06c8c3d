// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: only the members this project calls.
package net.minecraft.world.entity;

/** Why an entity was spawned. */
public enum EntitySpawnReason {
    NATURAL, CHUNK_GENERATION, STRUCTURE, COMMAND, EVENT
}
