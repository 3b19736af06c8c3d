// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: only the members this project calls.
package net.minecraft.world.level.entity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.valvafen.realearth.mixin.PersistentEntitySectionManagerAccessor;

/**
 * Which chunks have their entities loaded, and the storage they go to when a chunk unloads.
 * Implements the project's accessor mixin, as Mixin would at run time.
 */
public class PersistentEntitySectionManager<T> implements PersistentEntitySectionManagerAccessor {
    private final EntityPersistentStorage<T> permanentStorage;
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    public PersistentEntitySectionManager(EntityPersistentStorage<T> storage) {
        this.permanentStorage = storage;
    }

    public EntityPersistentStorage<T> storage() {
        return permanentStorage;
    }

    public boolean areEntitiesLoaded(long chunk) {
        return loaded.contains(chunk);
    }

    public void setLoaded(long chunk, boolean isLoaded) {
        if (isLoaded) loaded.add(chunk);
        else loaded.remove(chunk);
    }

    @Override
    public EntityPersistentStorage<?> realearth$permanentStorage() {
        return permanentStorage;
    }
}
