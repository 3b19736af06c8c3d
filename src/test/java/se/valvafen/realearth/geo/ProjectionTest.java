/*
 * Checks that Web Mercator and sinusoidal projections turn four places into blocks and back within
 * 1e-9 degrees. It also checks how longitudes wrap, with 180 itself going to -180. Web Mercator
 * must repeat every periodX blocks, and the sinusoidal map must have an edge.
 */
package se.valvafen.realearth.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectionTest {

    @Test
    void roundTripsAndWraps() {
        double[][] places = {{59.3293, 18.0686}, {37, -112}, {-33.9, 151.2}, {64.1466, -21.9426}};
        for (Projection p : List.of(new Projection.WebMercator(59.3293), new Projection.WebMercator(0),
                new Projection.Sinusoidal(59.3293, 18.0686))) {
            for (double[] ll : places) {
                double lat = p.latitudeAt(p.blockZ(ll[0]));
                // Latitude is recovered first and that value feeds longitudeAt, so an error in
                // latitude would also shift the longitude.
                assertEquals(ll[0], lat, 1e-9, p.id());
                assertEquals(ll[1], p.longitudeAt(p.blockX(ll[0], ll[1]), lat), 1e-9, p.id());
            }
        }
        assertEquals(-170, Projection.wrapLongitude(190), 1e-12);
        assertEquals(-180, Projection.wrapLongitude(180), 1e-12);
        // -550 + 720 = 170: more than one full turn is wrapped away.
        assertEquals(170, Projection.wrapLongitude(-550), 1e-12);

        // Mercator repeats: flying east past 180 degrees carries on from -180.
        Projection m = new Projection.WebMercator(40);
        assertTrue(m.longitudeAt(m.blockX(10, 179.9) + 10_000, 10) < -179);
        // Adding 360 degrees moves the block exactly one periodX east.
        assertEquals(m.blockX(10, 20), m.blockX(10, 20 + 360) - m.periodX(), 1e-6);

        // The sinusoidal map ends: past the antimeridian there is no longitude.
        Projection s = new Projection.Sinusoidal(0, 0);
        double lat = 60;
        double beyond = s.blockX(lat, 179) + 100_000;
        assertFalse(s.onGlobe(lat, s.longitudeOffsetAt(beyond, lat)));
        assertTrue(Double.isNaN(s.longitudeAt(beyond, lat)));
        // At longitude 0, this map's centre, the shear is zero; at 75 degrees latitude and 30
        // degrees longitude it exceeds 0.5.
        assertEquals(0, s.shear(lat, 0), 0);
        assertTrue(s.shear(75, 30) > 0.5);
    }
}
