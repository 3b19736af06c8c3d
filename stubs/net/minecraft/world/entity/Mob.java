// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** A creature with a mind of its own. */
public abstract class Mob extends LivingEntity {
    private Entity leashHolder;

    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Does nothing here; Minecraft stops the mob despawning.
     */
    public void setPersistenceRequired() {
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    /** Sets a freshly spawned mob up; the stand-in host's mobs need nothing further. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
                                        SpawnGroupData data) {
        return data;
    }
}
