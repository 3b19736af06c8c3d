// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.EntityStorage: only the members this project calls.
package net.minecraft.world.level.chunk.storage;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityPersistentStorage;

import se.valvafen.realearth.mixin.EntityStorageAccessor;

/**
 * The entities of unloaded chunks, in their own region storage. Implements the project's accessor
 * mixin, as Mixin would at run time.
 */
public class EntityStorage implements EntityPersistentStorage<Entity>, EntityStorageAccessor {
    private final SimpleRegionStorage simpleRegionStorage = new SimpleRegionStorage();

    @Override
    public List<Entity> loadEntities(ChunkPos pos) {
        return simpleRegionStorage.read(pos).join().map(t -> t instanceof Saved s ? s.entities : List.<Entity>of())
                .orElse(List.of());
    }

    @Override
    public void storeEntities(ChunkPos pos, List<Entity> entities) {
        // Keeps the entity objects themselves, where Minecraft saves each to a tag.
        simpleRegionStorage.write(pos, () -> entities.isEmpty() ? null : new Saved(List.copyOf(entities)));
    }

    @Override
    public SimpleRegionStorage realearth$simpleRegionStorage() {
        return simpleRegionStorage;
    }

    /** The saved form of a chunk's entities. */
    private static final class Saved extends CompoundTag {
        private final List<Entity> entities;

        Saved(List<Entity> entities) {
            this.entities = entities;
        }
    }
}
