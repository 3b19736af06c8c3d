// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: only the members this project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** The points of interest of a level's loaded chunks, kept up to date as blocks change. */
public class PoiManager {
    private final Map<ChunkPos, Map<BlockPos, PoiRecord>> byChunk = new ConcurrentHashMap<>();

    /** Which records a search returns. */
    public enum Occupancy {
        ANY, HAS_SPACE, IS_OCCUPIED
    }

    /** The records of the matching kinds within a square of chunks' columns around a centre. */
    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> type, BlockPos centre, int radius, Occupancy occupancy) {
        // Occupancy is ignored and every match is returned; Minecraft filters records by free or
        // taken tickets.
        List<PoiRecord> out = new ArrayList<>();
        for (int cx = (centre.getX() - radius) >> 4; cx <= (centre.getX() + radius) >> 4; cx++) {
            for (int cz = (centre.getZ() - radius) >> 4; cz <= (centre.getZ() + radius) >> 4; cz++) {
                for (PoiRecord r : byChunk.getOrDefault(new ChunkPos(cx, cz), Map.of()).values()) {
                    BlockPos p = r.getPos();
                    if (Math.abs(p.getX() - centre.getX()) <= radius && Math.abs(p.getZ() - centre.getZ()) <= radius
                            && type.test(r.getPoiType())) out.add(r);
                }
            }
        }
        return out.stream();
    }

    /** Records every point of interest in a chunk that has joined the level. */
    public void scan(LevelChunk chunk) {
        Map<BlockPos, PoiRecord> found = new ConcurrentHashMap<>();
        LevelChunkSection[] sections = chunk.getSections();
        for (Holder.Reference<PoiType> type : PoiTypes.ALL) {
            for (int i = 0; i < sections.length; i++) {
                if (!sections[i].getStates().maybeHas(type.value().matches())) continue;
                int y0 = chunk.getMinY() + i * 16;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (type.value().matches().test(sections[i].getBlockState(x, y, z))) {
                                BlockPos p = new BlockPos(chunk.getPos().getMinBlockX() + x, y0 + y, chunk.getPos().getMinBlockZ() + z);
                                found.put(p, new PoiRecord(p, type));
                            }
                        }
                    }
                }
            }
        }
        byChunk.put(chunk.getPos(), found);
    }

    /** Keeps the records right as a block changes. */
    public void update(BlockPos pos, BlockState old, BlockState state) {
        Map<BlockPos, PoiRecord> chunk = byChunk.get(new ChunkPos(pos));
        if (chunk == null) return;
        chunk.remove(pos);
        for (Holder.Reference<PoiType> type : PoiTypes.ALL) {
            if (type.value().matches().test(state)) chunk.put(pos.immutable(), new PoiRecord(pos.immutable(), type));
        }
    }

    public void forget(ChunkPos pos) {
        byChunk.remove(pos);
    }
}
