/*
 * Mixin accessor interface that exposes a server level's private persistent entity section
 * manager.
 */
package se.valvafen.realearth.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the persistent entity manager of a server level. */
@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {
    /**
     * Typed with Entity, which matches the manager's element type for callers.
     */
    @Accessor("entityManager") PersistentEntitySectionManager<Entity> realearth$entityManager();
}
