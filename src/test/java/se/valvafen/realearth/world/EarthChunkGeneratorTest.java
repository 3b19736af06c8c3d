/*
 * Builds ProtoChunks with EarthChunkGenerator and reads back their blocks, heightmaps and rail
 * shapes. One test fills a chunk from the test server's real terrain. The others pass hand-made
 * ChunkTerrain columns straight to fill, starting from flat() and editing single columns. The
 * helpers make a generator whose biome source needs no registry, and chunks and regions over a
 * height range from Y -2032 up 4064 blocks. Tests that read RealEarth.terrain() or the
 * degraded-chunk record call TestServer.get() first; the fill-only tests do not.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.terrain.Tunnels;

class EarthChunkGeneratorTest {

    /**
     * Latitude and longitude written into every column of the hand-made terrain.
     */
    private static final double LAT = 59.3293, LON = 18.0686;

    static EarthChunkGenerator generator() {
        // The biome lookup wraps each requested key in a reference holder made with Biome.forName
        // on the key's path, so any key resolves without a registry.
        return new EarthChunkGenerator(new EarthBiomeSource(
                key -> Optional.of(new Holder.Reference<>(key, Biome.forName(key.identifier().getPath())))));
    }

    static ProtoChunk chunk(int x, int z) {
        // LevelHeightAccessor.create takes a minimum Y and a height, so blocks run from -2032 to
        // 2031; every Y used in these tests lies inside that range.
        return new ProtoChunk(new ChunkPos(x, z), LevelHeightAccessor.create(-2032, 4064));
    }

    static WorldGenRegion region(ChunkGenerator generator, ProtoChunk chunk) {
        // The region sits on a ServerLevel in the Earth dimension key with no server behind it,
        // and with the same height range as chunk().
        return new WorldGenRegion(new ServerLevel(null, RealEarth.EARTH,
                Holder.direct(new DimensionType(-2032, 4064)), generator, 0L), chunk);
    }

    /** Terrain of level dry grassland with its top block at {@code top}, all by hand. */
    static ChunkTerrain flat(int top) {
        ChunkTerrain t = new ChunkTerrain();
        Arrays.fill(t.topSolidY, top);
        // Integer.MIN_VALUE in waterTopY marks a column without water;
        // chunksAreBuiltFromTheirTerrain uses the same value to pick out dry columns.
        Arrays.fill(t.waterTopY, Integer.MIN_VALUE);
        // On dry columns waterMeters is NaN, while lake() and the sea column below set real
        // values.
        Arrays.fill(t.waterMeters, Float.NaN);
        Arrays.fill(t.latitude, LAT);
        Arrays.fill(t.longitude, LON);
        Arrays.fill(t.cover, (byte) 30);
        return t;
    }

    /** A lake column, its bed at Y -1185 under water up to Y -1181, 19 m above the sea. */
    static void lake(ChunkTerrain t, int x, int z) {
        // ChunkTerrain.index turns a column's x and z inside the chunk into the offset shared by
        // all the per-column arrays.
        int k = ChunkTerrain.index(x, z);
        // With the bed at -1185 and the water top at -1181, the water fills the four blocks from
        // -1184 to -1181.
        t.topSolidY[k] = -1185;
        t.waterMeters[k] = 19;
        t.waterTopY[k] = -1181;
        // The lake flag sets this water apart from sea, whose column keeps lake false and
        // waterMeters 0.
        t.lake[k] = true;
    }

    private static BlockState at(ProtoChunk chunk, int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void chunksAreBuiltFromTheirTerrain() throws Exception {
        TestServer.get();
        TerrainField terrain = RealEarth.terrain();
        EarthChunkGenerator generator = generator();
        int cx = terrain.startX() >> 4, cz = terrain.startZ() >> 4;
        // Where the terrain is not made yet, heights are estimated from the coarse elevation.
        int farX = terrain.startX(), farZ = terrain.startZ() - 5000;
        // The far point is 5000 blocks north of the start, yet the chunk passed in is the start
        // chunk, so the answer must come from the coarse estimate.
        int estimate = generator.getBaseHeight(farX, farZ, Heightmap.Types.OCEAN_FLOOR_WG, chunk(cx, cz), new RandomState());
        // The far chunk is made only after the estimate is taken, so the estimate cannot have come
        // from its finished terrain.
        ChunkTerrain far = terrain.chunkBlocking(farX >> 4, farZ >> 4, 60);
        // OCEAN_FLOOR_WG reports the first free block above the solid top, hence top plus one; the
        // estimate may be off by up to 8 blocks.
        assertEquals(far.topSolidY[ChunkTerrain.index(farX & 15, farZ & 15)] + 1, estimate, 8);

        ProtoChunk chunk = chunk(cx, cz);
        // Biomes come before the fill, as in the vanilla generation order, and join waits for each
        // returned future.
        generator.createBiomes(new RandomState(), Blender.empty(), new StructureManager(), chunk).join();
        // Once createBiomes has returned, GenContext.EXACT must hold null again.
        assertNull(GenContext.EXACT.get());
        generator.fillFromNoise(Blender.empty(), new RandomState(), new StructureManager(), chunk).join();
        // The terrain is read back only after the fill, which needed it.
        ChunkTerrain t = terrain.chunkIfReady(cx, cz);
        assertTrue(at(chunk, 0, -2032, 0).is(Blocks.BEDROCK));
        // On open ground the heights the generator answers are the ones the chunk was built with.
        int open = 0, same = 0;
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int k = ChunkTerrain.index(x, z), wx = cx * 16 + x, wz = cz * 16 + z, top = t.topSolidY[k];
                // vanillaToLocalY ties vanilla sea level 63 to the column's top solid Y and keeps
                // vanilla spacing, so -64, which is 127 below 63, maps to top - 127.
                assertEquals(top + 1, generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, chunk, new RandomState()));
                assertEquals(top, generator.vanillaToLocalY(63, wx, wz));
                assertEquals(top - 127, generator.vanillaToLocalY(-64, wx, wz));
                // Columns with buildings, ways, decks, tunnels, parks, grounds or water are
                // skipped, so the surface comparison runs on plain ground alone.
                if (t.building[k] != 0 || t.way[k] != 0 || t.deckWay[k] != 0 || t.tunnel[k] != 0
                        || t.park[k] || t.grounds[k] != 0 || t.waterTopY[k] != Integer.MIN_VALUE) continue;
                open++;
                if (chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z)
                        == generator.getBaseHeight(wx, wz, Heightmap.Types.WORLD_SURFACE_WG, chunk, new RandomState())) same++;
            }
        // At least 11 open columns are needed, and nine in ten must match: with 20 open columns,
        // same * 10 >= 180 asks for 18 matches.
        assertTrue(open > 10 && same * 10 >= open * 9, same + " of " + open);
    }

    @Test
    void chunksBuiltFromStandInsAreRecorded() {
        TestServer.get();
        // A dimension key of its own keeps this test's degraded-chunk entries apart from the Earth
        // dimension's.
        ResourceKey<Level> test = ResourceKey.create(Registries.DIMENSION, RealEarth.id("generator_test"));
        EarthChunkGenerator generator = generator();
        ChunkTerrain t = flat(-1180);
        // Two neighbouring chunk positions, whose packed positions are the keys the degraded
        // record is checked by.
        ProtoChunk good = chunk(100_000, 0), bad = chunk(100_001, 0);
        generator.fill(good, t);
        // The same terrain object fills both chunks; the degraded flag is set between the two fill
        // calls, so only bad is built from degraded terrain.
        t.degraded = true;
        generator.fill(bad, t);
        for (ProtoChunk c : new ProtoChunk[] {good, bad}) {
            // Each chunk goes through spawnOriginalMobs before the record is read.
            generator.spawnOriginalMobs(new WorldGenRegion(new ServerLevel(null, test,
                    Holder.direct(new DimensionType(-2032, 4064)), generator, 0L), c));
        }
        try {
            // The record must list exactly one packed position, bad's; good must not appear.
            assertArrayEquals(new long[] {bad.getPos().pack()}, DegradedChunks.degraded(test.identifier().toString()));
        } finally {
            // The entry is removed in finally, so later runs do not find it even when the
            // assertion fails.
            DegradedChunks.remove(test.identifier().toString(), bad.getPos().pack());
        }
    }

    @Test
    void groundAndWaterFollowTheSurfaceRules() {
        ChunkTerrain t = flat(-1180);
        // One flat terrain holds six special columns at their own indexes: sea, lake, snow cover,
        // a raised cliff, a road and a deck.
        int sea = ChunkTerrain.index(2, 2), lake = ChunkTerrain.index(5, 5), snow = ChunkTerrain.index(8, 8);
        int cliff = ChunkTerrain.index(12, 12), road = ChunkTerrain.index(0, 10), deck = ChunkTerrain.index(3, 10);
        t.topSolidY[sea] = -1210;
        // The sea column has waterMeters 0 where the lake column has 19, with its bed at -1210 and
        // water up to -1201.
        t.waterMeters[sea] = 0;
        t.waterTopY[sea] = -1201;
        lake(t, 5, 5);
        // Cover code 70 is expected to give a snow surface, two blocks deep in the assertions
        // below.
        t.cover[snow] = 70;
        // Ten blocks over its neighbours in a cold steppe: a face of banded rock.
        t.topSolidY[cliff] = -1170;
        t.climate[cliff] = 7;
        // A ground way and a deck way, each expected to show gray concrete at its own Y: -1180 on
        // the ground and -1170 on the deck.
        t.way[road] = 5;
        t.deckWay[deck] = 4;
        t.deckY[deck] = -1170;
        ProtoChunk chunk = chunk(0, 0);
        generator().fill(chunk, t);

        assertTrue(at(chunk, 0, -2032, 0).is(Blocks.BEDROCK));
        // A plain column read from the top down: grass at -1180, dirt down to -1183, stone from
        // -1184, and deepslate by -1244.
        assertTrue(at(chunk, 0, -1180, 0).is(Blocks.GRASS_BLOCK));
        assertTrue(at(chunk, 0, -1183, 0).is(Blocks.DIRT));
        assertTrue(at(chunk, 0, -1184, 0).is(Blocks.STONE));
        assertTrue(at(chunk, 0, -1244, 0).is(Blocks.DEEPSLATE));
        // Deep sections hold deepslate alone, stored as one value.
        for (int i = 1; i < 40; i++) {
            // Sections are 16 blocks tall from -2032, so sections 1 to 39 span -2016 to -1393;
            // section 0 holds the bedrock floor and is left out, and maybeHas on a single-value
            // palette tests just that one state.
            assertFalse(chunk.getSection(i).getStates().maybeHas(s -> !s.is(Blocks.DEEPSLATE)), "section " + i);
        }
        assertTrue(at(chunk, 2, -1210, 2).is(Blocks.SAND));
        assertTrue(at(chunk, 2, -1211, 2).is(Blocks.SANDSTONE));
        // Water runs from just above the bed at -1209 up to waterTopY -1201, so the first air is
        // -1200.
        assertTrue(at(chunk, 2, -1209, 2).is(Blocks.WATER) && at(chunk, 2, -1201, 2).is(Blocks.WATER));
        assertTrue(at(chunk, 2, -1200, 2).isAir());
        // Heightmaps give the first block above their surface: OCEAN_FLOOR stops at the bed, -1210
        // + 1, while WORLD_SURFACE counts the water and so gives -1200.
        assertEquals(-1209, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, 2, 2));
        assertEquals(-1200, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, 2, 2));
        assertTrue(at(chunk, 5, -1185, 5).is(Blocks.SAND) && at(chunk, 5, -1181, 5).is(Blocks.WATER));
        assertTrue(at(chunk, 8, -1180, 8).is(Blocks.SNOW_BLOCK) && at(chunk, 8, -1181, 8).is(Blocks.SNOW_BLOCK));
        // The cliff top at -1170 is ten blocks above the -1180 ground, and each of those ten
        // blocks, -1179 to -1170, must equal Strata.at for its Y and column.
        for (int y = -1179; y <= -1170; y++) assertEquals(Strata.at(y, 12, 12), at(chunk, 12, y, 12));
        assertTrue(at(chunk, 0, -1180, 10).is(Blocks.GRAY_CONCRETE));
        assertTrue(at(chunk, 3, -1170, 10).is(Blocks.GRAY_CONCRETE));
    }

    @Test
    void railsTakeTheirShapeFromTheirLinks() {
        ChunkTerrain t = flat(-1181);
        // East-west track along z 8, one step up between x 7 and 8.
        for (int x = -1; x <= 16; x++) {
            // x runs from -1 to 16, one column past each edge, so the border ring is filled in as
            // well and the track runs on past both chunk edges.
            int k = ChunkTerrain.index(x, 8);
            t.way[k] = 8;
            // railLinks is a bitmask; the shapes asserted below tie 1 to north, 2 to east, 4 to
            // south and 8 to west, so 2 | 8 is east-west.
            t.railLinks[k] = 2 | 8;
            t.railY[k] = x < 8 ? -1180 : -1179;
            // Each rail rests on the block under it, so the solid top is one below the rail; the
            // step from -1180 to -1179 between x 7 and 8 turns the rail at x 7 into
            // ASCENDING_EAST.
            t.topSolidY[k] = t.railY[k] - 1;
        }
        // A lone bend, and a track in a bore under the ground.
        int bend = ChunkTerrain.index(12, 3), bore = ChunkTerrain.index(3, 13);
        t.way[bend] = 8;
        t.railLinks[bend] = 1 | 2;
        t.railY[bend] = -1180;
        t.tunnel[bore] = ChunkTerrain.TUNNEL_BORE;
        t.tunnelKind[bore] = 7;
        t.tunnelY[bore] = -1200;
        // In the bore the floor is at -1200 and the rail one block above it, at -1199, where the
        // north-south rail is read.
        t.tunnelRailY[bore] = -1199;
        t.tunnelLinks[bore] = 1 | 4;
        ProtoChunk chunk = chunk(0, 0);
        generator().fill(chunk, t);

        assertEquals(RailShape.EAST_WEST, at(chunk, 3, -1180, 8).getValue(RailBlock.SHAPE));
        assertEquals(RailShape.ASCENDING_EAST, at(chunk, 7, -1180, 8).getValue(RailBlock.SHAPE));
        assertEquals(RailShape.EAST_WEST, at(chunk, 9, -1179, 8).getValue(RailBlock.SHAPE));
        assertEquals(RailShape.NORTH_EAST, at(chunk, 12, -1180, 3).getValue(RailBlock.SHAPE));
        assertEquals(RailShape.NORTH_SOUTH, at(chunk, 3, -1199, 13).getValue(RailBlock.SHAPE));
        // One straight rail in eight is powered, on a block of redstone.
        int powered = 0;
        for (int x = 0; x < 16; x++) {
            // Each rail is read at its own column's rail Y, so the search follows the step up to
            // -1179.
            BlockState rail = at(chunk, x, t.railY[ChunkTerrain.index(x, 8)], 8);
            if (!rail.is(Blocks.POWERED_RAIL)) continue;
            powered++;
            assertTrue(rail.getValue(PoweredRailBlock.POWERED));
            assertTrue(at(chunk, x, t.railY[ChunkTerrain.index(x, 8)] - 1, 8).is(Blocks.REDSTONE_BLOCK));
        }
        // Over the 16 columns of the chunk exactly two powered rails are expected.
        assertEquals(2, powered);
    }

    @Test
    void tunnelBoresAreRoofedAndLitOnlyUnderGround() {
        // With the ground top at -1150, the western floor at -1200 lies deep under ground, while
        // the eastern floor at -1152 is only two blocks under it, so its roof and lamp spots are
        // expected to be air.
        ChunkTerrain t = flat(-1150);
        // A road bore under the whole chunk: deep in the west half, breaking the surface in the east.
        for (int z = -1; z <= 16; z++)
            for (int x = -1; x <= 16; x++) {
                int k = ChunkTerrain.index(x, z);
                t.tunnel[k] = ChunkTerrain.TUNNEL_BORE;
                t.tunnelKind[k] = 5;
                t.tunnelY[k] = x < 8 ? -1200 : -1152;
            }
        ProtoChunk chunk = chunk(0, 0);
        generator().fill(chunk, t);

        int lamps = 0;
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                // The roof lies HEADROOM_BLOCKS + 1 above the floor; everything from floor + 1 up
                // to roof - 2 must be open, and roof - 1 is kept for a lantern.
                int floor = t.tunnelY[ChunkTerrain.index(x, z)], roof = floor + Tunnels.HEADROOM_BLOCKS + 1;
                for (int y = floor + 1; y < roof - 1; y++) assertTrue(at(chunk, x, y, z).isAir());
                // The test takes the lamp pattern from Tunnels.lit rather than fixing one, and
                // compares each placed block with its answer.
                boolean lit = Tunnels.lit(t, x, z, x, z);
                if (x < 8) {
                    assertTrue(at(chunk, x, roof, z).is(Blocks.STONE_BRICKS));
                    assertEquals(lit, at(chunk, x, roof - 1, z).is(Blocks.LANTERN));
                    if (lit) assertTrue(at(chunk, x, roof - 1, z).getValue(BlockStateProperties.HANGING));
                    if (lit) lamps++;
                } else {
                    assertTrue(at(chunk, x, roof, z).isAir() && at(chunk, x, roof - 1, z).isAir());
                }
            }
        // The western half must hold at least one lantern.
        assertTrue(lamps > 0);
    }
}
