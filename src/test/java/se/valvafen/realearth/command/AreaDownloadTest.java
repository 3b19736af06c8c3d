/*
 * Tests /earth download on the shared server. One test clears the cache, teleports to the start
 * point and waits for a 300 m download to finish and leave its files in the cache folder. The
 * other tries the mistakes: no position off Earth, a size too small, an area too large, and a
 * second download or cache clear while one runs, then cancels. Slow replies are awaited from a
 * mark, so only lines printed after the command count.
 */
package se.valvafen.realearth.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.TestServer;

/** {@code /earth download}: a download round the player, and one cancelled, with the mistakes people make. */
class AreaDownloadTest {
    /**
     * True when any of the lines contains the text; used on the lines a command printed while it
     * ran.
     */
    private static boolean said(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void downloadAroundThePlayerOnEarth() {
        int mark = TestServer.mark();
        // The cache is cleared first so the download has new files to fetch; the Deleted line may
        // come after run returns, so it is awaited.
        TestServer.run("earth cache clear");
        TestServer.await(mark, l -> l.contains("Deleted"), 60);
        TestServer.tp("59.3293 18.0686");
        mark = TestServer.mark();
        TestServer.run("earth download 300");
        TestServer.await(mark, l -> l.contains("Downloading 300 m around 59.3293, 18.0686: ")
                && l.contains(" files, up to about "), 30);
        // The new-file count must be at least one, which the cleared cache makes possible; the
        // download may take up to 120 s.
        TestServer.await(mark, l -> l.matches(".*Downloaded 300 m around 59.3293, 18.0686 in \\d+ s: [1-9]\\d* new files, "
                + "\\d+ already cached. It can now be generated without a connection."), 120);
        Path cache = TestServer.gameDir().resolve("realearth-cache");
        // The zoom-15 tile under the player and its zoom-12 parent, the zoom-14 map tile, the land cover's coarsest level.
        assertTrue(Files.exists(cache.resolve("terrarium/15/18028/9636.png")));
        assertTrue(Files.exists(cache.resolve("terrarium/12/2253/1204.png")));
        assertTrue(Files.exists(cache.resolve("openfreemap/14/9014/4818.pbf")));
        assertTrue(Files.isDirectory(cache.resolve("worldcover/N57E018/L6")));
        // Building detail comes with standing among the town's buildings.
        assertTrue(Files.isDirectory(cache.resolve("overture/14")));
    }

    @Test
    void whileADownloadRuns() {
        // Moving off Earth makes a download without coordinates be refused.
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        assertTrue(said(TestServer.run("earth download 300"), "Stand on Earth, or give a latitude and longitude:"));
        // 15 is one below the least accepted size of 16.
        assertTrue(said(TestServer.run("earth download 15 58.5 17"), "Integer must not be less than 16"));
        int mark = TestServer.mark();
        // A 50000 m area is refused with the tiles it needs and the limit, and nothing starts, so
        // cancel finds no download.
        TestServer.run("earth download 50000 58.5 17");
        TestServer.await(mark, l -> l.matches(".*That area needs \\d+ elevation tiles \\(about \\d+ MB\\); the most one"
                + " download takes is 20000\\..*"), 60);
        assertTrue(said(TestServer.run("earth download cancel"), "No download is running."));

        mark = TestServer.mark();
        // The progress line is awaited so the download is known to be running before the next
        // three commands.
        TestServer.run("earth download 20000 58.5 17");
        TestServer.await(mark, l -> l.matches(".*Downloading 20000 m around 58.5000, 17.0000: \\d+% \\(\\d+ of \\d+ files, \\d+ new\\)"), 60);
        assertTrue(said(TestServer.run("earth download 300 58.5 17"), "A download is already running; /earth download cancel stops it."));
        assertTrue(said(TestServer.run("earth cache clear"), "A download is running; cancel it first."));
        assertTrue(said(TestServer.run("earth download cancel"), "Cancelling the download..."));
        // The closing line, awaited here, reports how many files were finished before the cancel.
        TestServer.await(mark, l -> l.matches(".*Download of 20000 m around 58.5000, 17.0000 cancelled after \\d+ of \\d+ files"
                + " \\(\\d+ new\\)\\. Finished files are kept\\."), 60);
        // Once the cancelled line is printed, no download runs, so a second cancel gets the same
        // reply as before.
        assertTrue(said(TestServer.run("earth download cancel"), "No download is running."));
    }
}
