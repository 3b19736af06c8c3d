// Stand-in for Minecraft's net.minecraft.world.level.GameType: only the members this project calls.
package net.minecraft.world.level;

/** The game modes. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static GameType byName(String name) {
        for (GameType type : values()) if (type.getName().equals(name)) return type;
        return null;
    }
}
