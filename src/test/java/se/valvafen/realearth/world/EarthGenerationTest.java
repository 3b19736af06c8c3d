/*
 * Checks the Earth dimension through commands and loaded chunks on a running test server. /earth
 * tp must land the player on ground, and /earth where must name the place. Near fixed coordinates
 * the town's chunks must hold doors, furniture, streets, loot, signs, water, boats, rails, a lit
 * bore and a bridge deck, and biomes must follow land cover and climate. In the hybrid overworld
 * setup, /earth where must still answer. Teleports go through TestServer.tp, and each block,
 * entity or biome read is submitted to the server through onServer and joined.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;

/** Earth as a player finds it: /earth tp and where, and what the chunks of the made-up town hold. */
class EarthGenerationTest {
    /** Blocks passing a test in the chunks within r of a block position. */
    private static int count(ServerLevel level, BlockPos at, int r, Predicate<BlockState> test) {
        int n = 0;
        // Scans a square of (2r + 1) by (2r + 1) chunks around the position's chunk; r = 2 covers
        // 25 chunks. Callers run it through onServer.
        for (int cx = (at.getX() >> 4) - r; cx <= (at.getX() >> 4) + r; cx++) {
            for (int cz = (at.getZ() >> 4) - r; cz <= (at.getZ() >> 4) + r; cz++) {
                for (LevelChunkSection s : level.getChunk(cx, cz).getSections()) {
                    // maybeHas skips sections whose palette cannot hold a match without looking at
                    // their 4096 blocks.
                    if (!s.maybeHas(test)) continue;
                    // Each index i is split into x = i & 15, y = i >> 8 and z = (i >> 4) & 15.
                    for (int i = 0; i < 4096; i++) if (test.test(s.getBlockState(i & 15, i >> 8, i >> 4 & 15))) n++;
                }
            }
        }
        return n;
    }

    private static <T> T onServer(java.util.function.Supplier<T> task) {
        // Submits the task to the server's executor and blocks the test thread until it finishes,
        // returning its result.
        return TestServer.get().server().submit(task).join();
    }

    @Test
    void tpStandsThePlayerOnGroundAndWhereNamesThePlace() {
        String welcome = String.join("\n", TestServer.tp("59.3293 18.0686"));
        assertTrue(welcome.contains("Welcome to 59.3293, 18.0686, 22 m above sea level."), welcome);
        ServerPlayer player = TestServer.get().player();
        ServerLevel earth = RealEarth.earthLevel(TestServer.get().server());
        assertEquals(earth, player.level());
        BlockPos feet = player.blockPosition();
        // The feet block must be air with something solid under it, checked on the server thread.
        assertTrue(onServer(() -> earth.getBlockState(feet).isAir() && !earth.getBlockState(feet.below()).isAir()));
        // The place names arrive with their map tiles, a moment after the ground.
        String where = "";
        // Asks /earth where again until the place name shows up or 30 seconds pass.
        for (long until = System.currentTimeMillis() + 30_000; !where.contains("Solvarda") && System.currentTimeMillis() < until; ) {
            where = String.join("\n", TestServer.run("earth where"));
        }
        // In the reply, two spaces and a dash stand between the place name and its coordinates.
        assertTrue(where.contains("Solvarda  -  59.329") && where.contains("m above sea level"), where);
        String refused = String.join("\n", TestServer.run("earth tp 90 0"));
        // Latitude 90 is refused by the argument's upper bound, the Web Mercator latitude limit.
        assertTrue(refused.contains("Double must not be more than 85.0511287798066, found 90.0"), refused);
    }

    @Test
    void theTownsChunksHoldItsGroundWaterWaysAndBuildings() {
        MinecraftServer server = TestServer.get().server();
        ServerLevel earth = RealEarth.earthLevel(server);
        // Each teleport also makes the chunks around its spot; the position used is where the
        // player lands.
        TestServer.tp("59.32941 18.06723");
        BlockPos town = TestServer.get().player().blockPosition();
        // Each kind only has to appear once within two chunks of the spot, while streets need more
        // than 20 concrete or path blocks.
        assertTrue(onServer(() -> count(earth, town, 2, s -> s.getBlock() instanceof DoorBlock)) > 0, "doors");
        assertTrue(onServer(() -> count(earth, town, 2, s -> s.getBlock() instanceof StairBlock)) > 0, "stairs");
        assertTrue(onServer(() -> count(earth, town, 2, s -> s.is(BlockTags.BEDS) || s.is(Blocks.CRAFTING_TABLE)
                || s.is(Blocks.BOOKSHELF) || s.is(Blocks.LECTERN) || s.is(Blocks.BARREL))) > 0, "furniture");
        assertTrue(onServer(() -> count(earth, town, 2, s -> s.is(Blocks.GRAY_CONCRETE) || s.is(Blocks.DIRT_PATH))) > 20, "streets");
        assertTrue(onServer(() -> {
            int loot = 0, signs = 0;
            for (int cx = (town.getX() >> 4) - 2; cx <= (town.getX() >> 4) + 2; cx++) {
                for (int cz = (town.getZ() >> 4) - 2; cz <= (town.getZ() >> 4) + 2; cz++) {
                    LevelChunk c = earth.getChunk(cx, cz);
                    for (var be : c.getBlockEntities().values()) {
                        // A container counts while it still holds a loot table; a sign counts when
                        // line index 1 on its front has text.
                        if (be instanceof RandomizableContainerBlockEntity r && r.getLootTable() != null) loot++;
                        if (be instanceof SignBlockEntity s && !s.getFrontText().getMessage(1, false).getString().isEmpty()) signs++;
                    }
                }
            }
            return loot > 0 && signs > 0;
        }), "loot containers and name signs");

        TestServer.tp("59.32930 18.06869");
        BlockPos market = TestServer.get().player().blockPosition();
        // The box reaches 48 blocks around and 2000 up and down, so a height difference between
        // the player and the trader does not matter.
        assertTrue(onServer(() -> earth.getEntitiesOfClass(WanderingTrader.class, new AABB(market).inflate(48, 2000, 48)).size()) > 0,
                "the trader at the marketplace");

        TestServer.tp("59.31851 18.04744");
        BlockPos lake = TestServer.get().player().blockPosition();
        // One chunk around the spot is a 3 by 3 chunk square, which must hold over 100 water
        // blocks.
        assertTrue(onServer(() -> count(earth, lake, 1, s -> s.is(Blocks.WATER))) > 100, "the lake");

        TestServer.tp("59.33344 18.08173");
        BlockPos marina = TestServer.get().player().blockPosition();
        assertTrue(onServer(() -> earth.getEntitiesOfClass(AbstractBoat.class, new AABB(marina).inflate(64, 2000, 64)).size()) > 0,
                "boats at the marina");

        TestServer.tp("59.33735 18.06287");
        BlockPos station = TestServer.get().player().blockPosition();
        assertTrue(onServer(() -> count(earth, station, 2, s -> s.is(BlockTags.RAILS))) > 10, "rails at the station");
        assertTrue(onServer(() -> earth.getEntitiesOfClass(Minecart.class, new AABB(station).inflate(64, 2000, 64)).size()) > 0,
                "a minecart at the station");

        TestServer.tp("59.34045 18.05714");
        BlockPos tunnel = TestServer.get().player().blockPosition();
        assertTrue(onServer(() -> count(earth, tunnel, 2, s -> s.is(Blocks.LANTERN))) > 0, "a lit tunnel bore");

        TestServer.tp("59.32296 18.06763");
        BlockPos bridge = TestServer.get().player().blockPosition();
        // Standing on the bridge, the player must not have water right under the feet.
        assertFalse(onServer(() -> earth.getBlockState(bridge.below()).is(Blocks.WATER)), "the bridge deck over the river");
    }

    @Test
    void biomesFollowTheLandCoverAndClimate() {
        ServerLevel earth = RealEarth.earthLevel(TestServer.get().server());
        // Both spots are visited before the biomes are read, so their chunks exist by then.
        TestServer.tp("59.33964 18.04131");
        BlockPos wood = TestServer.get().player().blockPosition();
        TestServer.tp("59.32435 18.01050");
        BlockPos farm = TestServer.get().player().blockPosition();
        // Cool-summer continental climate round 59 N: trees make a taiga or birch forest, crops plains.
        assertTrue(onServer(() -> earth.getBiome(wood).is(Biomes.TAIGA) || earth.getBiome(wood).is(Biomes.BIRCH_FOREST)),
                onServer(() -> earth.getBiome(wood).toString()));
        assertTrue(onServer(() -> earth.getBiome(farm).is(Biomes.PLAINS) || earth.getBiome(farm).is(Biomes.SUNFLOWER_PLAINS)),
                onServer(() -> earth.getBiome(farm).toString()));
        // Bare ground (60) in an ice-cap climate (30), low down, is bare polar ground, not peaks.
        assertEquals(Biomes.SNOWY_PLAINS, BiomePicker.pick(70, -40, 300, false, false, 0, 30, 60));
    }

    @Test
    void theHybridOverworldIsEarth() {
        try {
            // TestServer.get(true) is asked for the hybrid setup, and finally switches back with
            // get(false) so the tests after this one get the other setup even when it fails.
            TestServer.get(true);
            // The player is sent to 0 0 0 in the vanilla overworld key, where /earth where must
            // still give a height above sea level.
            TestServer.run("execute in minecraft:overworld run tp 0 0 0");
            String where = String.join("\n", TestServer.run("earth where"));
            assertTrue(where.contains("m above sea level"), where);
        } finally {
            TestServer.get(false);
        }
    }
}
