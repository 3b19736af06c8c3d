// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: only the members this project calls.
package net.minecraft.world.level.chunk.status;

import java.util.List;

/** The steps a chunk goes through, in order, from nothing to a full chunk in the level. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", 2);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", 3);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 4);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 5);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", 6);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 7);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", 8);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", 9);
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn", 10);
    public static final ChunkStatus FULL = new ChunkStatus("full", 11);

    /** Every status in order. */
    public static final List<ChunkStatus> ALL = List.of(EMPTY, STRUCTURE_STARTS, STRUCTURE_REFERENCES, BIOMES, NOISE,
            SURFACE, CARVERS, FEATURES, INITIALIZE_LIGHT, LIGHT, SPAWN, FULL);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
