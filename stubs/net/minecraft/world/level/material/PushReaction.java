// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: only the members this project calls.
package net.minecraft.world.level.material;

/** How a block reacts to pistons. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
