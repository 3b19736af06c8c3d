// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only the members this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate, as far as the stand-in host needs one. */
public final class Biome {
    private final float baseTemperature;
    private final int mapColour;

    public Biome(float baseTemperature, int mapColour) {
        this.baseTemperature = baseTemperature;
        this.mapColour = mapColour;
    }

    /** A biome for a vanilla name: cold, warm or temperate from the name, water-coloured on maps for seas and rivers. */
    public static Biome forName(String name) {
        float temperature = name.contains("frozen") || name.contains("snowy") || name.contains("peaks") ? 0f
                : name.contains("desert") || name.contains("badlands") || name.contains("savanna")
                || name.contains("jungle") || name.contains("warm") ? 1.5f : 0.7f;
        int colour = name.contains("ocean") || name.contains("river") ? 12 : name.contains("desert") ? 2 : 1;
        return new Biome(temperature, colour);
    }

    /** Cooler with height above the snow line, 17 blocks over sea level: 0.05 per 40 blocks. */
    public float getHeightAdjustedTemperature(BlockPos pos, int seaLevel) {
        int snowLevel = seaLevel + 17;
        // Vanilla also adds position noise to the height; this stub uses height alone.
        return pos.getY() > snowLevel ? baseTemperature - (pos.getY() - snowLevel) * 0.05f / 40.0f : baseTemperature;
    }

    /** The map colour index of this biome's ground. */
    public int mapColour() {
        return mapColour;
    }
}
