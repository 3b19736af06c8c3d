// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only the members this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity for a while. */
public record MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
}
