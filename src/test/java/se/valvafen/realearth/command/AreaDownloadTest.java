package se.valvafen.realearth.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.TestServer;

/** {@code /earth download}: a download round the player, and one cancelled, with the mistakes people make. */
class AreaDownloadTest {
    private static boolean said(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void downloadAroundThePlayerOnEarth() throws Exception {
        int mark = TestServer.mark();
        TestServer.run("earth tp 59.36 17.95");
        TestServer.await(mark, l -> l.contains("Welcome to"), 120);
        mark = TestServer.mark();
        TestServer.run("earth download 300");
        TestServer.await(mark, l -> l.contains("Downloading 300 m around 59.3600, 17.9500: ")
                && l.contains(" files, up to about "), 30);
        TestServer.await(mark, l -> l.matches(".*Downloaded 300 m around 59.3600, 17.9500 in \\d+ s: \\d+ new files, "
                + "\\d+ already cached. It can now be generated without a connection."), 120);
        Path cache = TestServer.gameDir().resolve("realearth-cache");
        // The zoom-15 tile under the point and its zoom-12 parent, the zoom-14 map tile, the land cover's coarsest level.
        assertTrue(Files.exists(cache.resolve("terrarium/15/18017/9631.png")));
        assertTrue(Files.exists(cache.resolve("terrarium/12/2252/1203.png")));
        assertTrue(Files.exists(cache.resolve("openfreemap/14/9008/4815.pbf")));
        assertTrue(Files.isDirectory(cache.resolve("worldcover/N57E015/L6")));
        // Building detail comes with standing there.
        assertTrue(Files.isDirectory(cache.resolve("overture/14")));
    }

    @Test
    void whileADownloadRuns() {
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        assertTrue(said(TestServer.run("earth download 300"), "Stand on Earth, or give a latitude and longitude:"));
        assertTrue(said(TestServer.run("earth download 15 58.5 17"), "Integer must not be less than 16"));
        int mark = TestServer.mark();
        TestServer.run("earth download 50000 58.5 17");
        TestServer.await(mark, l -> l.matches(".*That area needs \\d+ elevation tiles \\(about \\d+ MB\\); the most one"
                + " download takes is 20000\\..*"), 60);
        assertTrue(said(TestServer.run("earth download cancel"), "No download is running."));

        mark = TestServer.mark();
        TestServer.run("earth download 3000 58.5 17");
        TestServer.await(mark, l -> l.matches(".*Downloading 3000 m around 58.5000, 17.0000: \\d+% \\(\\d+ of \\d+ files, \\d+ new\\)"), 60);
        assertTrue(said(TestServer.run("earth download 300 58.5 17"), "A download is already running; /earth download cancel stops it."));
        assertTrue(said(TestServer.run("earth cache clear"), "A download is running; cancel it first."));
        assertTrue(said(TestServer.run("earth download cancel"), "Cancelling the download..."));
        TestServer.await(mark, l -> l.matches(".*Download of 3000 m around 58.5000, 17.0000 cancelled after \\d+ of \\d+ files"
                + " \\(\\d+ new\\)\\. Finished files are kept\\."), 60);
        assertTrue(said(TestServer.run("earth download cancel"), "No download is running."));
    }
}
