// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: only the members this project calls.
package net.minecraft.sounds;

/** The volume slider a sound belongs to. */
public enum SoundSource {
    BLOCKS, PLAYERS
}
