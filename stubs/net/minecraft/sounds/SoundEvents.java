// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only the members this project calls.
package net.minecraft.sounds;

/** The sounds used here. */
public final class SoundEvents {
    public static final SoundEvent END_PORTAL_SPAWN = new SoundEvent("minecraft:block.end_portal.spawn");
    public static final SoundEvent PORTAL_TRAVEL = new SoundEvent("minecraft:block.portal.travel");

    private SoundEvents() {
    }
}
