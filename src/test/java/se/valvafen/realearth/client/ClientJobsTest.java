/*
 * Tests the client's jobs on one client started once for the class, with the tests run in the
 * order of their Order numbers. Setup turns the perf log on before the teleport and waits until a
 * town name reaches the client. The first test waits for a client row with arrivals, the second
 * checks the minimap's three lines and the waypoints against the client's current position, and
 * the third checks that position and then stops the client, so it must run last.
 */
package se.valvafen.realearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.valvafen.realearth.world.HereLink;

import xaero.minimap.XaeroMinimap;

/**
 * The client's jobs on one client with Xaero's Minimap present: the perf log's client rows, the
 * minimap's lines and waypoints, and the where-am-I fix, which goes when the client leaves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    private static Main.Running client;

    @BeforeAll
    static void startAndGoToSolvarda() throws Exception {
        // Set before the client starts, so the minimap counts as present from the beginning.
        System.setProperty("realearth.host.mods", "xaerominimap");
        client = TestClient.start();
        // Logging first, so the chunks round the teleport count as arrivals.
        client.run("earth perf log 1").join();
        client.run("earth tp 59.3293 18.0686").join();
        // Waits up to 60 s until the where-am-I data reaching the client names a town.
        TestClient.await(() -> !ClientHere.now().town().isEmpty(), 60, "No place name reached the client");
    }

    @Test
    @Order(1)
    void perfLogGetsClientRows() throws Exception {
        Path log = FabricLoader.getInstance().getGameDir().resolve("logs/realearth-perf.log");
        TestClient.await(() -> {
            try {
                // The (?s) flag lets .* cross line breaks, so the row may be anywhere in the file;
                // [1-9]\d* requires at least one chunk to have arrived.
                return Files.readString(log).matches("(?s).*\\[perf client] \\d+ fps; render distance 3: .*arrived [1-9]\\d* chunks.*");
            } catch (java.io.IOException e) {
                // A missing or unreadable log counts as not yet, so the wait goes on.
                return false;
            }
        }, 30, "No client row with arrivals in the perf log");
    }

    @Test
    @Order(2)
    void minimapShowsWhereAndTheWaypoints() throws Exception {
        HereLink.Payload here = ClientHere.now();
        // Waits up to 30 s for exactly three lines: the position, the elevation in whole metres,
        // and the town with its district.
        TestClient.await(() -> XaeroMinimap.lines().size() == 3, 30, "Lines: " + XaeroMinimap.lines());
        assertEquals(List.of(ClientHere.latLon(here.latitude(), here.longitude()),
                "Elevation " + Math.round(here.meters()) + " m", "Solvarda, " + here.district()), XaeroMinimap.lines());

        TestClient.await(() -> !XaeroMinimap.waypoints("Real Earth").isEmpty(), 30, "No waypoints");
        List<XaeroMinimap.Waypoint> marks = XaeroMinimap.waypoints("Real Earth");
        // The town's waypoint must have the initials S; some other waypoint must have St, whatever
        // its name.
        assertTrue(marks.stream().anyMatch(w -> w.name().equals("Solvarda") && w.initials().equals("S")), marks::toString);
        assertTrue(marks.stream().anyMatch(w -> w.initials().equals("St")), marks::toString);
    }

    @Test
    @Order(3)
    void whereAmIFollowsTheTeleportAndGoesOnLeaving() {
        HereLink.Payload here = ClientHere.now();
        assertEquals(59.3293, here.latitude(), 0.001);
        assertEquals(18.0686, here.longitude(), 0.001);
        // The elevation may be up to 5 m either side of 22.
        assertEquals(22, here.meters(), 5);
        assertEquals("Solvarda", here.town());
        assertTrue(!here.district().isEmpty());

        // Stopping the client must clear the where-am-I data: latitude becomes NaN and the town
        // empty.
        client.stop();
        assertTrue(Double.isNaN(ClientHere.now().latitude()));
        assertEquals("", ClientHere.now().town());
    }
}
