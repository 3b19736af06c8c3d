// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: only the members this project calls.
package net.minecraft.world.level.chunk;

/** What structure placement knows of a level: its seed. */
public class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    public long getLevelSeed() {
        return levelSeed;
    }
}
