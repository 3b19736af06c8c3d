// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only the members this project calls.
package net.minecraft.world.effect;

/** A status effect. */
public record MobEffect(String name) {
}
