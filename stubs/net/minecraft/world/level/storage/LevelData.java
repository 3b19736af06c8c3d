// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: only the members this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.GlobalPos;

/** Level-wide data. */
public interface LevelData {
    /** Where players appear when they join or respawn. */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
    }
}
