/*
 * Checks /earth cache, /earth cache clear and /earth origin by reading console output on the test
 * server. The cache test downloads an area so that a tile lands under realearth-cache, then reads
 * the report while the network is fine. It then stops the data server to see a failed download,
 * the unreachable state and the trouble log, and restarts the data in finally. Clearing must then
 * delete the tile file. The origin test writes realearth.json for a sinusoidal world before
 * opening a server on it.
 */
package se.valvafen.realearth.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.data.Net;

/** {@code /earth cache}, {@code /earth cache clear} and {@code /earth origin}, on the stand-in server. */
class EarthCommandTest {
    @Test
    void cacheReportsTheNetworkAndClears() throws Exception {
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        int mark = TestServer.mark();
        TestServer.run("earth download 100 58.9 17.5");
        TestServer.await(mark, l -> l.contains("Downloaded 100 m around"), 60);
        // The zoom-15 Terrarium tile that the download above writes to disk; its absence at the
        // end proves the clear deleted files.
        Path tile = TestServer.gameDir().resolve("realearth-cache/terrarium/15/17976/9712.png");
        assertTrue(Files.exists(tile));
        mark = TestServer.mark();
        TestServer.run("earth cache");
        // The limit must read exactly 8192.0 MB; the used size and the file count may be any
        // value.
        TestServer.await(mark, l -> l.matches(".*Download cache: \\d+\\.\\d MB of 8192\\.0 MB in \\d+ files - "
                + "elevation .*, map water .*, land cover .*"), 30);
        TestServer.await(mark, l -> l.contains("Elevation this session: ") && l.endsWith("Network: fine."), 30);

        // Data asked for while the data server is down.
        TestServer.stopData();
        try {
            mark = TestServer.mark();
            TestServer.run("earth download 100 45.5 5.5");
            TestServer.await(mark, l -> l.contains("Download of 100 m around 45.5000, 5.5000 stopped: the data servers"
                    + " cannot be reached."), 120);
            TestServer.run("earth cache");
            TestServer.await(mark, l -> l.endsWith("Network: unreachable, retrying shortly."), 30);
            // Once a minute the server logs this; a test does not wait a minute for it.
            Net.logTrouble();
            // [1-9]\d* demands at least one timeout or network error and at least one download
            // given up, so a zero count fails.
            TestServer.await(mark, l -> l.matches(".*Downloads of elevation in the last minute: \\d+ done .* [1-9]\\d* timeouts"
                    + " or network errors, [1-9]\\d* given up"), 30);
        } finally {
            TestServer.startData();
        }

        mark = TestServer.mark();
        TestServer.run("earth cache clear");
        TestServer.await(mark, l -> l.matches(".*Deleted \\d+\\.\\d MB of downloaded data\\. Everything will be downloaded"
                + " again as it is needed\\."), 60);
        assertTrue(Files.notExists(tile));
    }

    @Test
    void originOfASinusoidalWorld() throws Exception {
        Path world = TestServer.gameDir().resolve("sinusoidal");
        Files.createDirectories(world);
        // The settings file goes into the world folder before TestServer.get opens that world.
        Files.writeString(world.resolve("realearth.json"), "{\"projection\": \"sinusoidal\", \"originLatitude\": 59.3293,"
                + " \"originLongitude\": 18.0686, \"startLatitude\": 59.3293, \"startLongitude\": 18.0686}");
        try {
            TestServer.get("sinusoidal", false);
            int mark = TestServer.mark();
            TestServer.run("earth origin");
            TestServer.await(mark, l -> l.contains("Sinusoidal map centred on 59.3293, 18.0686 at one block per metre;")
                    && l.contains("Players start at 59.3293, 18.0686 (block 0, 0)"), 10);
        } finally {
            // Asks for the default server again, even if the assertion fails.
            TestServer.get();
        }
    }
}
