// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition: only the members this project calls.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Where a teleport puts an entity, and what happens after. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 PostTeleportTransition postTeleportTransition) {
    /** Plays the portal travel sound to the entity. */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = entity ->
            entity.level().playSound(null, entity.blockPosition(), SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.25f, 1f);
    /** Keeps the arrival chunk loaded for a while. */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {
        if (entity.level() instanceof ServerLevel level) level.addPortalTicket(new ChunkPos(entity.blockPosition()));
    };

    /** Something done to the entity once it has arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
