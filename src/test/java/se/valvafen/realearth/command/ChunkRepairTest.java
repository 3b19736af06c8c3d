/*
 * Drives /earth repair from start to finish on the test server. It empties the degraded-chunk
 * list, stops the data server while 49 chunks are built round the player, breaks a block in one of
 * them, then restarts the data. A first repair runs while those chunks are still loaded and
 * repairs nothing. After the player moves away, a second repair marks 48 chunks to be generated
 * again and keeps the one a player changed, which only /earth repair all takes.
 * realearth-degraded.json shows what is left, and the height on return shows the ground came from
 * real data.
 */
package se.valvafen.realearth.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.world.DegradedChunks;

/** {@code /earth repair}: chunks generated while the data server was down are generated again from its data. */
class ChunkRepairTest {
    /** Where the chunks are generated offline, and where the player goes meanwhile. */
    private static final String THERE = "59.3293 18.2", AWAY = "59.3293 18.3";

    /**
     * True when any output line contains the text anywhere, so a message may carry a prefix.
     */
    private static boolean said(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Polls every 100 ms for at most 600 rounds, about 60 s, then asserts once more, so a
     * condition that never comes true fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier test) throws InterruptedException {
        for (int i = 0; i < 600 && !test.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(test.getAsBoolean());
    }

    /**
     * Copies the levels into a list, so the removals below run over this copy and not over the
     * live Iterable.
     */
    private static java.util.List<String> toList(Iterable<String> levels) {
        java.util.List<String> out = new java.util.ArrayList<>();
        levels.forEach(out::add);
        return out;
    }

    /** How many chunks realearth-degraded.json lists. */
    private static int listed() throws Exception {
        JsonObject levels = JsonParser.parseString(Files.readString(
                TestServer.gameDir().resolve("world/realearth-degraded.json"))).getAsJsonObject();
        // Counts the entries of the degraded array under realearth:earth; a file without that key
        // counts as 0.
        return levels.has("realearth:earth") ? levels.getAsJsonObject("realearth:earth").getAsJsonArray("degraded").size() : 0;
    }

    @Test
    void placeholderChunksAreGeneratedAgain() throws Exception {
        Main.Running server = TestServer.get();
        ServerLevel earth = RealEarth.earthLevel(server.server());
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        // Chunks other tests built offline are forgotten, so this one starts from an empty list.
        for (String level : toList(DegradedChunks.levels())) {
            for (long key : DegradedChunks.degraded(level)) DegradedChunks.remove(level, key);
        }
        assertTrue(said(TestServer.run("earth repair"), "Nothing to repair: every chunk was generated from the real data."));

        // From here on every chunk is built from placeholders; the finally starts the data again
        // even if a wait or command fails, so later tests still have data.
        TestServer.stopData();
        BlockPos at;
        long built;
        try {
            TestServer.tp(THERE);
            // The 7 by 7 chunks round the player.
            waitFor(() -> DegradedChunks.count() == 49);
            built = System.currentTimeMillis();
            at = server.player().blockPosition();
            // Two chunks east: a chunk the player changed.
            TestServer.run("break " + (at.getX() + 32) + " " + (at.getY() - 1) + " " + at.getZ());
        } finally {
            TestServer.startData();
        }
        // Terrain built from placeholders is only built again once it is 30 s old.
        Thread.sleep(Math.max(0, built + 31_000 - System.currentTimeMillis()));
        int mark = TestServer.mark();
        TestServer.run("earth repair");
        TestServer.await(mark, l -> l.contains("Fetching the data for 49 chunks that were generated from placeholders..."), 10);
        String report = TestServer.await(mark, l -> l.contains("No chunks could be repaired"), 240);
        // While the chunks are still loaded round the player, none can be repaired, and the report
        // counts 48 of the 49 as loaded.
        assertTrue(report.contains("48 chunks are loaded at the moment; move away and run /earth repair again."), report);

        TestServer.tp(AWAY);
        // at >> 4 turns block coordinates into chunk coordinates, flooring negatives too (-1 >> 4
        // is -1); the wait ends once the chunk the player stood in has its entities unloaded.
        waitFor(() -> !earth.areEntitiesLoaded(ChunkPos.pack(at.getX() >> 4, at.getZ() >> 4)));
        mark = TestServer.mark();
        // Started without collecting its output, so the next /earth repair arrives while this one
        // is still busy and is turned away.
        server.run("earth repair");
        assertTrue(said(TestServer.run("earth repair"), "A repair is already running."));
        report = TestServer.await(mark, l -> l.contains("will be generated again"), 240);
        assertTrue(report.contains("48 chunks will be generated again from the real data the next time they load. 1 chunk"
                + " has blocks placed or broken by players and stayed as it is; /earth repair all regenerates those too"), report);
        // Only the chunk the player changed is still listed; repair all below takes it, leaving
        // the list empty.
        assertEquals(1, listed());
        TestServer.run("earth repair all");
        TestServer.await(mark, l -> l.contains("1 chunk will be generated again from the real data the next time it loads."), 240);
        assertEquals(0, listed());
        assertTrue(said(TestServer.run("earth repair"), "Nothing to repair"));

        // Back there, the ground stands at the height of the data, not at the placeholder's sea level.
        Matcher welcome = Pattern.compile("Welcome to .*, (\\d+) m above sea level").matcher(
                String.join("\n", TestServer.tp(THERE)));
        // Group 1 holds the height from the welcome line; anything but 0 means the ground was
        // built from elevation data, and /earth where must give the same number.
        assertTrue(welcome.find() && !welcome.group(1).equals("0"));
        assertTrue(said(TestServer.run("earth where"), "  -  " + welcome.group(1) + " m above sea level"));
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
    }
}
