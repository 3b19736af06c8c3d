// Stand-in for Minecraft's net.minecraft.world.entity.Relative: only the members this project calls.
package net.minecraft.world.entity;

/** Which parts of a teleport are relative to where the entity is. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
