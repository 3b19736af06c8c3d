// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityPersistentStorage: only the members this project calls.
package net.minecraft.world.level.entity;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Where the entities of unloaded chunks are kept. */
public interface EntityPersistentStorage<T> {
    List<T> loadEntities(ChunkPos pos);

    void storeEntities(ChunkPos pos, List<T> entities);
}
