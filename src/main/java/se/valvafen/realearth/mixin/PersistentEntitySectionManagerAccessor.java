/*
 * Mixin accessor interface that reads a section manager's permanent entity storage field.
 */
package se.valvafen.realearth.mixin;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the permanent entity storage of the section manager. */
@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    /**
     * The wildcard type leaves the storage's entity type open to callers.
     */
    @Accessor("permanentStorage") EntityPersistentStorage<?> realearth$permanentStorage();
}
