// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * Anything that moves in a level. The stand-in host moves entities only by teleporting them;
 * it keeps their position, rotation, tags and the portal they stand in.
 */
public abstract class Entity {
    /** Ticks after a trip before any portal takes the entity again. */
    private static final int PORTAL_COOLDOWN = 300;

    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private final Set<String> tags = new HashSet<>();
    private boolean removed;
    private Component customName;
    private Entity vehicle;
    private Portal portal;
    private BlockPos portalEntry;
    private int portalTime;
    private int portalCooldown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity and turns it, as when it is spawned. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    /**
     * Always false in this stub, since nothing sets a name.
     */
    public boolean hasCustomName() {
        return customName != null;
    }

    /**
     * Always false in this stub, since nothing sets a vehicle.
     */
    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Takes the entity out of its level for good. */
    public void discard() {
        removed = true;
        if (level instanceof ServerLevel server) server.removeEntity(this);
    }

    public void sendSystemMessage(Component message) {
    }

    /** Whether a portal may take this entity now. */
    public boolean canUsePortal(boolean allowPassengers) {
        return !isPassenger() && !removed;
    }

    /** Called while the entity stands in a portal block; after the wait the portal's destination is asked for. */
    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        if (portalCooldown > 0) {
            setPortalCooldown();
            return;
        }
        this.portal = portal;
        this.portalEntry = pos.immutable();
    }

    /** Portal timing, run each tick by the level: travel once the entity has stood in the portal long enough. */
    public void handlePortal() {
        if (portalCooldown > 0) portalCooldown--;
        Portal inside = portal;
        portal = null;
        if (inside == null || !(level instanceof ServerLevel from)) {
            portalTime = 0;
            return;
        }
        if (portalTime++ < inside.getPortalTransitionTime(from, this)) return;
        portalTime = 0;
        setPortalCooldown();
        TeleportTransition to = inside.getPortalDestination(from, this, portalEntry);
        if (to != null) teleport(to);
    }

    /** Keeps a portal from taking the entity straight back. */
    public void setPortalCooldown() {
        setPortalCooldown(PORTAL_COOLDOWN);
    }

    protected void setPortalCooldown(int ticks) {
        portalCooldown = ticks;
    }

    /** Moves the entity to another place, in this level or another, and runs what the transition asks for after. */
    public Entity teleport(TeleportTransition to) {
        ServerLevel target = to.newLevel();
        // Crossing levels moves this same object, and it is what this method returns; for entities
        // other than players, Minecraft makes a copy in the new level, removes this one and
        // returns the copy.
        if (target != level && level instanceof ServerLevel from) {
            from.removeEntity(this);
            snapTo(to.position().x, to.position().y, to.position().z, to.yRot(), to.xRot());
            this.level = target;
            target.addFreshEntity(this);
        } else {
            snapTo(to.position().x, to.position().y, to.position().z, to.yRot(), to.xRot());
        }
        to.postTeleportTransition().onTransition(this);
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " at " + String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z) + "]";
    }
}
