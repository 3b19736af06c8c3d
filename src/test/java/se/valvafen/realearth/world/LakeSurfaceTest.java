/*
 * Builds one chunk of flat terrain with a lake in it and checks LakeSurface.seaLevel three ways:
 * the lake's surface inside the lake, the sea level on dry ground or at and below the sea, and the
 * generator's own sea level when the region belongs to a different generator.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.terrain.ChunkTerrain;

class LakeSurfaceTest {

    @Test
    void lakesAboveTheSeaAreTheirOwnSeaLevel() {
        ChunkTerrain t = EarthChunkGeneratorTest.flat(-1180);
        EarthChunkGeneratorTest.lake(t, 5, 5);
        EarthChunkGenerator earth = EarthChunkGeneratorTest.generator();
        ProtoChunk chunk = EarthChunkGeneratorTest.chunk(0, 0);
        earth.fill(chunk, t);
        WorldGenRegion region = EarthChunkGeneratorTest.region(earth, chunk);

        // In the lake its surface counts; on dry ground, and at or under the sea, the sea does.
        assertEquals(-1181, LakeSurface.seaLevel(region, new BlockPos(5, -1184, 5)));
        assertEquals(-1200, LakeSurface.seaLevel(region, new BlockPos(0, -1179, 0)));
        assertEquals(-1200, LakeSurface.seaLevel(region, new BlockPos(5, -1201, 5)));
        // Other generators keep their own sea level.
        WorldGenRegion vanilla = EarthChunkGeneratorTest.region(new NoiseBasedChunkGenerator(earth.getBiomeSource()), chunk);
        // The same chunk seen through a NoiseBasedChunkGenerator over the same biome source gives
        // 63, even at the position that returned the lake's surface above.
        assertEquals(63, LakeSurface.seaLevel(vanilla, new BlockPos(5, -1184, 5)));
    }
}
