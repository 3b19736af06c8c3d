// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A server-side level accessor, which knows its level. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
