// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The level as one generating chunk sees it: writes go to that chunk, reads of other chunks see
 * whatever of them is already there, and entities wait in the chunk until it joins the level.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
        this.random = RandomSource.create(level.getSeed() ^ center.getPos().pack());
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    private ChunkAccess chunk(BlockPos pos) {
        ChunkPos at = new ChunkPos(pos);
        return at.equals(center.getPos()) ? center : level.getChunk(at.x(), at.z(), ChunkStatus.EMPTY, false);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = chunk(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkAccess chunk = chunk(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Writes outside the centre chunk fail here; Minecraft's region also writes into
        // neighbouring chunks within its radius.
        if (!new ChunkPos(pos).equals(center.getPos())) return false;
        return center.setBlockState(pos, state, flags) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = chunk(new BlockPos(x, 0, z));
        return chunk == null ? getMinY() : chunk.getHeight(type, x, z);
    }

    /** Adds an entity to the generating chunk; it enters the level with the chunk. */
    public boolean addFreshEntity(Entity entity) {
        if (center instanceof ProtoChunk proto) proto.addEntity(entity);
        return true;
    }
}
