// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only the members this project calls.
package net.minecraft.sounds;

/** A sound, by name. */
public record SoundEvent(String location) {
    @Override
    public String toString() {
        return location;
    }
}
