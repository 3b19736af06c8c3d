/*
 * Runs a test server through teleports and added players and checks its logged output for place
 * handling. Entering a town shows a title and fires RealEarthEvents.TOWN_ENTERED, and the event
 * still fires with titles off. The other tests cover map tiles listing place labels, advancements
 * for crossing lines and for height, and waypoint payloads reaching a client that accepts their
 * channel and stopping when switched off. A final test checks that joining on Earth greets the
 * player and tells operators about degraded chunks. The tests share one server and its config, so
 * each flag they change is set back in a finally block.
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.api.RealEarthEvents;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.terrain.TerrainField;

/** Place titles, the town event, the greeting, map waypoints and milestones, on the stand-in server. */
class PlacesTest {
    /** The made-up town's centre and a point in its harbour quarter, and one far outside it. */
    private static final String CENTRE = "59.3293 18.0686", HARBOUR = "59.33335 18.07653", OUTSIDE = "59.55 18.0686";

    /** Teleports to Earth, waits for the welcome, and stays long enough for places and milestones to be checked. */
    private static List<String> tp(String latLon) {
        // The 1.5-second sleep gives place and milestone checks time to run before the caller
        // marks or reads the log.
        List<String> said = TestServer.tp(latLon);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return said;
    }

    @Test
    void enteringTheTownShowsItsNameAndFiresTheEvent() {
        // Starting in the overworld makes the next teleport an arrival on Earth, whose output must
        // hold the map-data attribution.
        TestServer.run("execute in minecraft:overworld run tp 0 64 0");
        List<String> towns = new ArrayList<>();
        // The listener stays registered for the rest of the run and records town names in order,
        // so the last entry is the latest town entered.
        RealEarthEvents.TOWN_ENTERED.register((player, town, previous) -> towns.add(town.town()));
        String entered = String.join("\n", tp(OUTSIDE));
        assertTrue(entered.contains("[Real Earth] Map data © OpenStreetMap contributors"), entered);
        // mark notes where the log ends now, so await and since look only at lines said after it.
        int mark = TestServer.mark();
        tp(CENTRE);
        TestServer.await(mark, l -> l.equals("[title to Tester] Solvarda"), 30);
        assertTrue(TestServer.since(mark).stream().anyMatch(l -> l.startsWith("[subtitle to Tester] ")));
        mark = TestServer.mark();
        tp(HARBOUR);
        TestServer.await(mark, l -> l.equals("[action bar to Tester] Hamnkvarteret, Solvarda"), 30);
        assertEquals("Solvarda", towns.get(towns.size() - 1));

        // Without titles the event still fires.
        RealEarth.config().placeTitles = false;
        try {
            // Leaving first makes the return to the centre a fresh entry, so the event must fire
            // exactly once more.
            tp(OUTSIDE);
            int before = towns.size();
            mark = TestServer.mark();
            tp(CENTRE);
            assertEquals(before + 1, towns.size());
            assertFalse(TestServer.since(mark).stream().anyMatch(l -> l.startsWith("[title")));
        } finally {
            RealEarth.config().placeTitles = true;
        }
    }

    @Test
    void placeLabelsAboveTheMapZoomAreThoseOfTheTileHoldingThem() throws Exception {
        TestServer.get();
        // Solvarda's label; a zoom 15 tile is 256 samples across.
        double sx = Mercator.sampleX(18.06878), sy = Mercator.sampleY(59.32984);
        // Flooring the sample coordinates divided by 256 gives the zoom 15 tile column and row
        // that hold the label's point; the lookup may wait up to a minute.
        List<OsmWater.Place> places = RealEarth.terrain().map()
                .places(15, (int) Math.floor(sx / 256), (int) Math.floor(sy / 256)).get(60, TimeUnit.SECONDS);
        assertTrue(places.stream().anyMatch(p -> p.name().equals("Solvarda")), places::toString);
    }

    @Test
    void milestonesAreMadeWhereTheirNamesSay() {
        // One teleport is logged before the mark and one after it, 0.002 degrees apart across the
        // date line. Two more cross the equator and the prime meridian together, and the last
        // lands at 67 north.
        tp("10 179.999");
        int mark = TestServer.mark();
        tp("10 -179.999");
        tp("0.001 -0.001");
        tp("-0.001 0.001");
        tp("67 20");
        var player = TestServer.get().player();
        // At the same column the player goes up to y 1900 and then down to y -1300, and each await
        // blocks until that advancement's line appears.
        TestServer.run("execute in realearth:earth run tp " + player.getX() + " 1900 " + player.getZ());
        TestServer.await(mark, l -> l.contains("[Thin Air]"), 10);
        TestServer.run("execute in realearth:earth run tp " + player.getX() + " -1300 " + player.getZ());
        TestServer.await(mark, l -> l.contains("[Below the Sea]"), 10);
        String made = String.join("\n", TestServer.since(mark));
        for (String title : List.of("Tomorrow Already", "Line Crossing", "Zero Longitude", "Midnight Sun")) {
            assertTrue(made.contains("has made the advancement [" + title + "]"), title + " in " + made);
        }
    }

    @Test
    void waypointsGoToClientsThatTakeThem() throws Exception {
        MinecraftServer server = TestServer.get().server();
        List<MapWaypoints.Payload> got = new ArrayList<>();
        // The sink keeps only waypoint payloads, adding them under a lock because packets may
        // arrive on another thread; accepts advertises just the waypoint channel.
        ServerGamePacketListenerImpl.ClientSink client = new ServerGamePacketListenerImpl.ClientSink() {
            @Override
            public void receive(Packet packet) {
                if (packet instanceof ClientboundCustomPayloadPacket p && p.payload() instanceof MapWaypoints.Payload w) {
                    synchronized (got) {
                        got.add(w);
                    }
                }
            }

            @Override
            public boolean accepts(Identifier channel) {
                return channel.equals(MapWaypoints.Payload.TYPE.id());
            }
        };
        ServerPlayer mapper = server.submit(() -> {
            ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Mapper"));
            server.getPlayerList().placeNewPlayer(p, server.overworld(), client);
            return p;
        }).join();
        try {
            TestServer.run("execute as Mapper run earth tp " + CENTRE);
            // The loop polls every 100 ms for up to a minute; if nothing arrives, get(0) fails the
            // test.
            long until = System.currentTimeMillis() + 60_000;
            while (got.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(100);
            List<MapWaypoints.Mark> marks = got.get(0).marks();
            assertTrue(marks.stream().anyMatch(m -> m.kind() == MapWaypoints.CAPITAL && m.name().equals("Solvarda")), marks.toString());
            assertTrue(marks.stream().anyMatch(m -> m.kind() == MapWaypoints.STATION && m.name().equals("Solvarda central")), marks.toString());

            RealEarth.config().mapWaypoints = false;
            synchronized (got) {
                got.clear();
            }
            // With the option off, the list emptied and MapWaypoints.clear called, six seconds
            // with no payload show that none are sent.
            MapWaypoints.clear();
            Thread.sleep(6000);
            assertTrue(got.isEmpty());
        } finally {
            RealEarth.config().mapWaypoints = true;
            server.submit(() -> server.getPlayerList().remove(mapper)).join();
        }
    }

    @Test
    void waypointsAWorldWidthEastStayBesideThePlayer() throws Exception {
        TestServer.get();
        TerrainField field = RealEarth.terrain();
        // Once round the world east of the start, past 180 degrees, the town is marked here again.
        double x = field.startX() + field.projection().periodX(), z = field.startZ();
        // One projection period added to the start x names the same ground a world width east, and
        // the town's mark must lie within 1000 blocks of that x.
        List<MapWaypoints.Mark> marks = MapWaypoints.around(field, x, z);
        // around returns null until its data is ready, so it is retried every 100 ms up to 600
        // times, about a minute.
        for (int i = 0; i < 600 && marks == null; i++) {
            Thread.sleep(100);
            marks = MapWaypoints.around(field, x, z);
        }
        assertTrue(marks.stream().anyMatch(m -> m.name().equals("Solvarda") && Math.abs(m.x() - x) < 1000), marks::toString);
    }

    @Test
    void joiningOnEarthGreetsAndTellsOperatorsOfPlaceholders() {
        MinecraftServer server = TestServer.get().server();
        String earth = RealEarth.EARTH.identifier().toString();
        DegradedChunks.record(earth, new net.minecraft.world.level.ChunkPos(7001, 7001));
        int mark = TestServer.mark();
        ServerPlayer visitor = server.submit(() -> {
            ServerPlayer p = new ServerPlayer(server, RealEarth.earthLevel(server), new GameProfile(UUID.randomUUID(), "Visitor"));
            // The player is made an operator before being placed, so the degraded-chunk notice is
            // part of its join output; that notice must report the one chunk recorded above.
            server.getPlayerList().op(p.nameAndId());
            server.getPlayerList().placeNewPlayer(p, RealEarth.earthLevel(server), null);
            return p;
        }).join();
        try {
            String said = String.join("\n", TestServer.since(mark));
            assertTrue(said.contains("[chat to Visitor] [Real Earth] Map data © OpenStreetMap contributors"), said);
            assertTrue(said.contains("[chat to Visitor] [Real Earth] 1 chunk was generated from placeholder data while offline."), said);
        } finally {
            // remove takes the packed position, so the record is undone with ChunkPos.pack of the
            // same coordinates.
            DegradedChunks.remove(earth, net.minecraft.world.level.ChunkPos.pack(7001, 7001));
            server.submit(() -> server.getPlayerList().remove(visitor)).join();
        }
    }
}
