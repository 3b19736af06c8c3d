// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only the members this project calls.
package net.minecraft.world.level.storage;

/** A place inside a world's save folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
