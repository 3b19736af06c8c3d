/*
 * Job tests for the mod's start and its simple /earth commands. Most tests drive the shared server
 * through TestServer.run, which returns only the lines printed while that command ran, so each
 * check is about that command alone. The settings test instead works in a temporary folder and
 * calls EarthConfig.load and WorldSettings.loadOrCreate directly. stopShutsTheModDown stops the
 * shared server, and any later TestServer.get starts a new one.
 */
package se.valvafen.realearth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs of the mod's start and its plain /earth commands, on the stand-in server. */
class RealEarthTest {
    /**
     * Joining with newlines lets one contains check span the whole output and puts all of it in
     * the failure message.
     */
    private static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void startWritesSettingsAndNamesTheProjection() throws Exception {
        // get starts the server if none runs, so the two settings files read below exist once it
        // returns.
        TestServer.get();
        Path game = TestServer.gameDir();
        assertTrue(Files.readString(game.resolve("config/realearth.json")).contains("\"cacheLimitMegabytes\""));
        assertTrue(Files.readString(game.resolve("world/realearth.json")).contains("\"projection\": \"mercator\""));
        // Mark 0 searches all output since the run began, because the start line may have been
        // printed before this test ran; it waits up to 5 s.
        TestServer.await(0, l -> l.contains("Real Earth: mercator projection, start 59.3293, 18.0686 (block"), 5);
    }

    @Test
    void unreadableSettingsKeepAStartAndTheWorldsOwnFile() throws Exception {
        Path dir = Files.createTempDirectory("realearth-settings");
        Path config = dir.resolve("config.json");
        // downloadThreads holds a word where a number belongs, yet load still returns settings,
        // with the start latitude and longitude checked below.
        Files.writeString(config, "{\"downloadThreads\": \"eight\"}");
        EarthConfig defaults = EarthConfig.load(config);
        assertEquals(59.3293, defaults.startLatitude);
        assertEquals(18.0686, defaults.startLongitude);
        // A sinusoidal world's file with a byte that is not UTF-8 is kept as it is.
        Path world = dir.resolve("realearth.json");
        // ISO-8859-1 turns the escaped character into exactly one byte, so the comparison below is
        // byte for byte against what was written.
        byte[] stored = "{\"projection\": \"sinusoidal\", \"note\": \"\u00ff\"}".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(world, stored);
        WorldSettings.loadOrCreate(world, defaults);
        // loadOrCreate must leave the file as it was; any rewrite, even of the same text in UTF-8,
        // would change these bytes.
        assertArrayEquals(stored, Files.readAllBytes(world));
    }

    @Test
    void creditsListTheSourcesWithLinks() {
        String out = joined(TestServer.run("earth credits"));
        assertTrue(out.contains("Real Earth is built from open data:"), out);
        // Exactly five output lines must carry a web address, so a source added or dropped changes
        // this count.
        assertEquals(5, out.lines().filter(l -> l.contains("<https://")).count(), out);
    }

    @Test
    void originDescribesTheMercatorMap() {
        String out = joined(TestServer.run("earth origin"));
        assertTrue(out.contains("Mercator map with 0, 0 at block 0, 0; one block is one metre at 59.3N latitude"), out);
        assertTrue(out.contains("Players start at 59.3293, 18.0686 (block"), out);
    }

    @Test
    void perfReportsAndResets() {
        // Resetting first means the report holds only what happened since this line, whatever
        // earlier tests generated.
        TestServer.run("earth perf reset");
        String out = joined(TestServer.run("earth perf"));
        assertTrue(out.contains("Generation time by stage, since start or reset (ms/runs):"), out);
        assertTrue(out.contains("Downloads and waits, since start or reset:"), out);
        // The count before "of" must be zero; the total after it is not checked.
        assertTrue(out.contains("terrain threads: 0 of"), out);
        assertTrue(joined(TestServer.run("earth perf reset")).contains("Generation timers and download counts reset."));
    }

    @Test
    void perfLogWritesRowsUntilTurnedOff() throws Exception {
        Path log = TestServer.gameDir().resolve("logs/realearth-perf.log");
        // With rows every 1 s, PerfLog.tick writes one every 20 ticks.
        assertTrue(joined(TestServer.run("earth perf log 1")).contains("Performance log every 1 s"));
        long until = System.currentTimeMillis() + 5000;
        // Polls every 100 ms for up to 5 s, since the file may not exist until the first server
        // row is written.
        while (!(Files.exists(log) && Files.readString(log).contains("[perf server]")) && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("[perf server] downloads:"));
        assertTrue(joined(TestServer.run("earth perf log 0")).contains("Performance log off."));
        // With the log off, 1.5 s is longer than one 1 s interval, so an unchanged line count
        // shows no further rows were added.
        long rows = Files.readAllLines(log).size();
        Thread.sleep(1500);
        assertEquals(rows, Files.readAllLines(log).size());
        // 601 is one past the upper bound of 600; the refusal is the argument parser's own
        // message.
        String refused = joined(TestServer.run("earth perf log 601"));
        assertTrue(refused.contains("Integer must not be more than 600, found 601"), refused);
    }

    @Test
    void whereOffEarthPointsToThePortal() {
        // Moving the player into the overworld first makes earth where run off Earth, whatever
        // earlier tests left.
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        String out = joined(TestServer.run("earth where"));
        assertTrue(out.contains("You are not on Earth. Step through a lapis portal lit with a Globe Banner Pattern."), out);
    }

    @Test
    void stopShutsTheModDown() {
        // The handle is kept before stopping, as stop clears TestServer's own reference;
        // afterwards the mod's server and terrain must both be null.
        net.minecraft.server.Main.Running server = TestServer.get();
        TestServer.stop();
        assertTrue(!server.thread().isAlive() && RealEarth.server() == null && RealEarth.terrain() == null);
    }
}
