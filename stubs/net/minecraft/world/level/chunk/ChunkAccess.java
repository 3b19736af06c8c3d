// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only the members this project calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16-block-wide column of sections, with its block entities, structures and biomes. Heights are
 * worked out from the blocks when asked for and kept until a block in the column changes.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities;
    private final Map<Structure, StructureStart> structureStarts;
    private final Map<Structure, LongSet> structureReferences;
    private final Map<Heightmap.Types, int[]> heights = new java.util.EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        this.blockEntities = new LinkedHashMap<>();
        this.structureStarts = new LinkedHashMap<>();
        this.structureReferences = new LinkedHashMap<>();
    }

    /** A chunk sharing another's sections, block entities and structures, as a full chunk shares its proto chunk's. */
    protected ChunkAccess(ChunkAccess from) {
        this.chunkPos = from.chunkPos;
        this.heightAccessor = from.heightAccessor;
        this.sections = from.sections;
        this.blockEntities = from.blockEntities;
        this.structureStarts = from.structureStarts;
        this.structureReferences = from.structureReferences;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract ChunkStatus getPersistedStatus();

    @Override
    public int getMinY() {
        return heightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return heightAccessor.getHeight();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Sets a block, by world or chunk-local x and z; returns the old state, or null outside the chunk's height. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        // Unlike LevelChunk, which returns null when the state is unchanged and creates a block
        // entity for a new state that needs one, this returns the old state either way and only
        // drops the old block entity.
        if (old != state) {
            synchronized (heights) {
                for (int[] column : heights.values()) column[z * 16 + x] = Integer.MIN_VALUE;
            }
            if (old.hasBlockEntity() && old.getBlock() != state.getBlock()) {
                synchronized (blockEntities) {
                    blockEntities.remove(new BlockPos(chunkPos.getMinBlockX() + x, y, chunkPos.getMinBlockZ() + z));
                }
            }
        }
        return old;
    }

    /** The Y just above the highest block of the column that counts for this kind of height. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int column = (z & 15) * 16 + (x & 15);
        synchronized (heights) {
            int[] known = heights.computeIfAbsent(type, t -> {
                int[] fresh = new int[256];
                Arrays.fill(fresh, Integer.MIN_VALUE);
                return fresh;
            });
            if (known[column] == Integer.MIN_VALUE) known[column] = scan(type, x & 15, z & 15);
            return known[column];
        }
    }

    private int scan(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            LevelChunkSection section = sections[i];
            if (!section.getStates().maybeHas(type.isOpaque())) continue;
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque().test(section.getBlockState(x, y, z))) {
                    return getMinY() + i * 16 + y + 1;
                }
            }
        }
        return getMinY();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        synchronized (blockEntities) {
            return blockEntities.get(pos);
        }
    }

    public void setBlockEntity(BlockEntity entity) {
        synchronized (blockEntities) {
            blockEntities.put(entity.getBlockPos(), entity);
        }
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        synchronized (blockEntities) {
            // A copy, so edits to it do not reach the chunk, whereas LevelChunk hands out its own
            // map.
            return new LinkedHashMap<>(blockEntities);
        }
    }

    public Map<Structure, StructureStart> getAllStarts() {
        // The live map, which callers can change; vanilla returns starts and references as
        // unmodifiable views.
        return structureStarts;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return structureReferences;
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        // This gives null until fillBiomesFromNoise has set the section's biomes, whereas a
        // vanilla section always holds a default biome.
        int minQuart = QuartPos.fromBlock(getMinY());
        int q = Math.max(0, Math.min(qy - minQuart, sections.length * 4 - 1));
        return sections[q >> 2].getNoiseBiome(qx & 3, q & 3, qz & 3);
    }

    /** Asks the biome source for every 4 x 4 x 4 cell of the chunk. */
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        int qx0 = QuartPos.fromBlock(chunkPos.getMinBlockX());
        int qz0 = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        for (int i = 0; i < sections.length; i++) {
            int qy0 = QuartPos.fromBlock(getMinY() + i * 16);
            for (int qy = 0; qy < 4; qy++) {
                for (int qz = 0; qz < 4; qz++) {
                    for (int qx = 0; qx < 4; qx++) {
                        sections[i].setNoiseBiome(qx, qy, qz, source.getNoiseBiome(qx0 + qx, qy0 + qy, qz0 + qz, sampler));
                    }
                }
            }
        }
    }
}
