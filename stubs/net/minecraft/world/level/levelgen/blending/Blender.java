// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: only the members this project calls.
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old; the stand-in host never blends. */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
