// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only the members this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** The effects used here. */
public final class MobEffects {
    public static final Holder<MobEffect> NIGHT_VISION = Holder.direct(new MobEffect("night_vision"));

    private MobEffects() {
    }
}
