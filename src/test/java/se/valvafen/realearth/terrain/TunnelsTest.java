package se.valvafen.realearth.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.TestServer;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;

/** Tunnel runs: how ways join and where a bore opens, on the field of the stand-in server. */
class TunnelsTest {
    /**
     * A straight two-point way whose bounding box is the min and max of its two ends.
     */
    private static OsmWater.Way way(byte kind, double x0, double y0, double x1, double y1) {
        return new OsmWater.Way(new double[]{x0, y0, x1, y1}, 5, kind, false,
                Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), 0, 0);
    }

    @Test
    void aRunDrawnRightToLeftOpensAtTheEndWithoutAJunction() {
        TestServer.get();
        // Well inside a map tile near the start, so no neighbouring tile is read.
        double x = Math.floor(Mercator.sampleX(18.0686) / 512) * 512 + 200;
        // Flooring to a multiple of 512 gives the tile's corner; the offsets of 200 and 256 keep
        // both ways, 100 and 60 blocks long, inside that tile.
        double y = Math.floor(Mercator.sampleY(59.3293) / 512) * 512 + 256;
        // A minor road tunnel drawn from east to west, whose west end meets a major road tunnel.
        OsmWater.Way minor = way(Ways.MINOR, x + 100, y, x, y);
        OsmWater.Way major = way(Ways.MAJOR, x, y, x, y + 60);
        OsmWater.Shapes shapes = new OsmWater.Shapes(List.of(), List.of(), true, List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(minor, major));
        // The query box reaches 10 blocks past both ways, so the junction and the free east end
        // both fall inside it.
        Tunnels.Run run = Tunnels.near(RealEarth.terrain(), List.of(shapes), x - 10, y - 10, x + 110, y + 70, 8)
                .stream().filter(r -> r.kind == Ways.MINOR).findFirst().orElseThrow();
        // Though drawn east to west, the run starts at x, its west end where it meets the major
        // way. That junction end gets no portal, and the free east end does.
        assertEquals(x, run.points[0]);
        assertFalse(run.portalStart);
        assertTrue(run.portalEnd);
    }
}
