/*
 * Mixin accessor interface that gives read access to an entity storage's private region storage
 * field.
 */
package se.valvafen.realearth.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the region storage held by {@link EntityStorage}. */
@Mixin(EntityStorage.class)
public interface EntityStorageAccessor {
    /**
     * Generated getter; the realearth$ prefix keeps the added name apart from the target class's
     * own members.
     */
    @Accessor("simpleRegionStorage") SimpleRegionStorage realearth$simpleRegionStorage();
}
