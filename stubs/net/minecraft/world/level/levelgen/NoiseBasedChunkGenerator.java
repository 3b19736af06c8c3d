// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the host makes no vanilla terrain, so this lays plain flat ground instead.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The vanilla terrain generator's type; here every column is bedrock at the bottom, stone, three
 * of dirt and grass on top at Y 63, the vanilla sea level.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /**
     * Only biome_source is read here; the vanilla codec also reads the noise settings, which this
     * class drops.
     */
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource))
            .apply(i, i.stable(NoiseBasedChunkGenerator::new)));

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int SURFACE = 63;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    private static BlockState at(int y) {
        return y == MIN_Y ? Blocks.BEDROCK.defaultBlockState()
                : y < SURFACE - 3 ? Blocks.STONE.defaultBlockState()
                : y < SURFACE ? Blocks.DIRT.defaultBlockState()
                : y == SURFACE ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.max(MIN_Y, chunk.getMinY()); y <= SURFACE; y++) {
            BlockState state = at(y);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) chunk.setBlockState(pos.set(x, y, z), state, 0);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Empty here, where vanilla applies the biome surface rules.
     */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
    }

    /**
     * Empty here, where vanilla cuts caves and canyons.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
    }

    /**
     * Empty here, where vanilla spawns a chunk's first animals.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /**
     * These three return fixed values here, where vanilla reads them from the noise settings.
     */
    @Override
    public int getGenDepth() {
        return HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return SURFACE;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /**
     * Always 64, the row above the grass, for any heightmap type or column; vanilla samples the
     * terrain noise.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return SURFACE + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] column = new BlockState[HEIGHT];
        for (int i = 0; i < HEIGHT; i++) column[i] = at(MIN_Y + i);
        return new NoiseColumn(MIN_Y, column);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
    }
}
