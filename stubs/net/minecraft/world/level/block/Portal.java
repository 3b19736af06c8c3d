// Stand-in for Minecraft's net.minecraft.world.level.block.Portal: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

/** A block that carries entities standing in it somewhere else. */
public interface Portal {
    /** Ticks an entity stands in the portal before it travels. */
    default int getPortalTransitionTime(ServerLevel level, Entity entity) {
        return 0;
    }

    /** Where the entity goes, or null to stay. */
    TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);
}
