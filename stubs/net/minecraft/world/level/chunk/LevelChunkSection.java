// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** One 16-block-tall slice of a chunk: its blocks and its 4 x 4 x 4 biome cells. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection() {
        this.states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return states.getAndSet(x, y, z, state);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    /** Whether any block of the section may pass the test; false means none does. */
    public boolean maybeHas(java.util.function.Predicate<BlockState> test) {
        return states.maybeHas(test);
    }

    public boolean hasOnlyAir() {
        return !states.maybeHas(s -> !s.isAir());
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        // Null until a biome is set, where Minecraft's sections always hold biomes.
        return biomes == null ? null : biomes.get(qx, qy, qz);
    }

    public void setNoiseBiome(int qx, int qy, int qz, Holder<Biome> biome) {
        if (biomes == null) biomes = new PalettedContainer<>(biome);
        else biomes.getAndSet(qx, qy, qz, biome);
    }
}
