/*
 * Checks the structure placement used by the bundled village and pillager outpost structure sets.
 * First its codec must read each set's placement JSON and write it back field for field. Then, on
 * the terrain of the test server, a placement dense enough to offer every chunk must still turn
 * away a chunk in the built-up town while taking one out at sea. The second test calls
 * TestServer.get() before it reads RealEarth.terrain().
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.terrain.TerrainField;

class BuiltUpPlacementTest {

    /**
     * Reads the structure set file from the test classpath and returns only its placement object;
     * try-with-resources closes the stream once it has been parsed.
     */
    private static JsonObject placement(String set) throws Exception {
        try (var in = BuiltUpPlacementTest.class.getResourceAsStream("/data/minecraft/worldgen/structure_set/" + set + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("placement");
        }
    }

    @Test
    void villagesAndOutpostsKeepEveryFieldOfTheirVanillaSpread() throws Exception {
        for (String set : new String[] {"villages", "pillager_outposts"}) {
            JsonObject json = placement(set);
            // Taking the type key out both checks that it is realearth:built_up and leaves json
            // holding only the fields the codec reads and writes, so the round-trip comparison
            // below can match it exactly.
            assertEquals("realearth:built_up", json.remove("type").getAsString());
            BuiltUpPlacement placement = BuiltUpPlacement.CODEC.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            // Written back as text, the placement gives every field it was read from: frequency and exclusion zone too.
            String written = BuiltUpPlacement.CODEC.codec().encodeStart(JsonOps.INSTANCE, placement).getOrThrow().toString();
            // JsonObject equality compares keys and values regardless of order, so a field the
            // codec drops or renames fails here.
            assertEquals(json, JsonParser.parseString(written));
        }
    }

    @Test
    void builtUpChunksTurnStructuresAway() {
        TestServer.get();
        TerrainField terrain = RealEarth.terrain();
        // A spacing of one makes every chunk a candidate of the spread.
        BuiltUpPlacement everywhere = BuiltUpPlacement.CODEC.codec()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"spacing\": 1, \"separation\": 0, \"salt\": 7}")).getOrThrow();
        // A fixed seed of 42 keeps the placement decision the same on every run.
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(42);
        int x = terrain.startX(), z = terrain.startZ();
        // Among the town's buildings, and out on the sea east of it.
        assertFalse(everywhere.isStructureChunk(state, (x + 5) >> 4, (z - 100) >> 4));
        // Chunk coordinates are block coordinates shifted right by four: the town chunk holds the
        // block 100 north of the start, and the sea chunk the block 2500 east of it.
        assertTrue(everywhere.isStructureChunk(state, (x + 2500) >> 4, z >> 4));
    }
}
