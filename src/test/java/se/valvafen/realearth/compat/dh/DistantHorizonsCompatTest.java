/*
 * Checks the Distant Horizons hook on the test server. It looks for the log line saying the
 * override was registered for realearth:earth, then for the block column reported at a sea point 2
 * km east of the origin. The expected heights come from LodSampler over the same terrain, so the
 * console output and the sampler must agree span by span. The overworld must answer that no
 * generator is registered for it.
 */
package se.valvafen.realearth.compat.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.api.RealEarthApi;
import se.valvafen.realearth.lod.LodSampler;

/** The Distant Horizons job: the override registered as Earth loads, and a column of distant terrain. */
class DistantHorizonsCompatTest {

    @Test
    void earthGetsTheOverrideWhichAnswersFromLodSampler() throws Exception {
        MinecraftServer server = TestServer.get().server();
        // Mark 0 searches the output from the server's start, because the registration line is
        // logged as Earth loads.
        TestServer.await(0, l -> l.contains(
                "Distant Horizons: distant terrain for realearth:earth comes straight from Real Earth's data"), 5);
        ServerLevel earth = server.getLevel(RealEarth.EARTH);
        TestServer.tp("59.3293 18.0686");

        // The sea 2 km east of the origin, in the column of 8 blocks at a chunk's corner.
        RealEarthApi.Column origin = server.submit(() -> RealEarthApi.toBlock(earth, 59.3293, 18.0686).orElseThrow()).join();
        // floorDiv snaps to a multiple of 16 below zero too: -5 gives -16, where plain division
        // would give 0.
        int x = Math.floorDiv((int) origin.x() + 2000, 16) * 16, z = Math.floorDiv((int) origin.z(), 16) * 16;
        int mark = TestServer.mark();
        TestServer.run("distant " + x + " " + z);
        TestServer.await(mark, l -> l.startsWith("[Distant Horizons] minecraft:stone"), 60);
        LodSampler.Column sea = new LodSampler(RealEarth.terrain()).patch(x, z, 2, 8)[0];
        String dh = "[Distant Horizons] ";
        List<String> column = TestServer.since(mark).stream().filter(l -> l.startsWith(dh)).toList();
        // Five spans from top to bottom: air, water, the surface block, the block under it, then
        // stone down to -2032.
        assertEquals(5, column.size(), column::toString);
        assertEquals(dh + "minecraft:air Y " + (sea.waterTop() + 1) + " to 2031", column.get(0));
        assertEquals(dh + "minecraft:water Y " + (sea.groundTop() + 1) + " to " + sea.waterTop(), column.get(1));
        assertTrue(column.get(2).matches(Pattern.quote(dh + sea.surface() + " Y ") + "-\\d+ to " + sea.groundTop()), column::toString);
        assertTrue(column.get(3).startsWith(dh + sea.under() + " Y "), column::toString);
        assertTrue(column.get(4).startsWith(dh + "minecraft:stone Y -2032 to "), column::toString);

        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        assertEquals(List.of(dh + "no generator registered for minecraft:overworld;"
                + " Distant Horizons generates it itself"), TestServer.run("distant 0 0"));
    }
}
