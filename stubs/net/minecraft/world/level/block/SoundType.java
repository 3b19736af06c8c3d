// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only the members this project calls.
package net.minecraft.world.level.block;

/** The sounds a block makes. */
public final class SoundType {
    public static final SoundType GLASS = new SoundType("glass");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
