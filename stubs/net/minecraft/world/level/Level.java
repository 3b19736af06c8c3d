// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** A dimension's blocks and entities, on either side. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    protected final ResourceKey<Level> dimension;
    protected final Holder<DimensionType> dimensionType;
    protected final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    public abstract boolean isClientSide();

    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    /** Every entity in the level. */
    public abstract Iterable<Entity> getAllEntities();

    @Override
    public int getMinY() {
        return dimensionType().minY();
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    /** The chunk at a status; null when it is not there and create is false. */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air, where Minecraft's Level gives void
        // air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY()) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    /**
     * Sets a block, makes its block entity and, unless the flags say the shape is known, lets the
     * six neighbours change their shape in answer.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null || old == state) return false;
        if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock eb && chunk.getBlockEntity(pos) == null) {
            BlockEntity be = eb.newBlockEntity(pos.immutable(), state);
            if (be != null) {
                be.setLevel(this);
                chunk.setBlockEntity(be);
            }
        }
        onBlockChanged(pos, old, state);
        // Minecraft's Level also sends neighbour block updates and client updates by the
        // UPDATE_NEIGHBORS and UPDATE_CLIENTS flags; this stub only lets the neighbours reshape.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                if (isOutsideBuildHeight(next.getY())) continue;
                BlockState there = getBlockState(next);
                BlockState updated = there.updateShape(this, next, d.getOpposite(), pos, state);
                if (updated != there) setBlock(next, updated, flags & ~Block.UPDATE_NEIGHBORS);
            }
        }
        return true;
    }

    /** Hook for the server side to keep points of interest up to date. */
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Reads the chunk's quart cell directly; Minecraft's Level goes through BiomeManager,
        // which blends nearby cells with seeded noise, so biome edges can differ.
        return getChunkAt(pos).getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    /** Plays a sound; the stand-in host prints it for the players of this level. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Every entity of a class whose position lies in the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            // Tests only the entity's position against the box; Minecraft's Level matches entities
            // whose bounding box touches it and leaves out spectators.
            if (type.isInstance(e) && !e.isRemoved() && box.contains(e.getX(), e.getY(), e.getZ())) out.add(type.cast(e));
        }
        return out;
    }
}
