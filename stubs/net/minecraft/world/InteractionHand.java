// Stand-in for Minecraft's net.minecraft.world.InteractionHand: only the members this project calls.
package net.minecraft.world;

/** A player's hands. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
