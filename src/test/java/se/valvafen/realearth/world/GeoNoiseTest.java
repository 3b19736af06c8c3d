/*
 * Checks GeoNoise's two entry points: sample must give values in [-1, 1] that change little over a
 * short step, repeat for the same inputs, depend on the last argument, and match across the 180th
 * meridian; hash must spread integer triples evenly over [0, 1).
 */
package se.valvafen.realearth.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeoNoiseTest {

    @Test
    void sampleIsSmoothBoundedAndTheSameEveryTime() {
        int high = 0, low = 0;
        for (int i = 0; i < 20_000; i++) {
            // The grid covers 200 latitudes from -80 up to 79.2 for each of 100 longitudes from
            // -180 up to 176.4; for example, i = 201 gives lat -79.2 and lon -176.4.
            double lat = -80 + 160.0 * (i % 200) / 200, lon = -180 + 360.0 * (i / 200) / 100;
            double v = GeoNoise.sample(lat, lon, 25, 2);
            assertTrue(v >= -1 && v <= 1, "in range: " + v);
            if (v > 0.6) high++;
            if (v < -0.6) low++;
            // Ten metres on, a 3 km feature has hardly changed.
            double here = GeoNoise.sample(lat, lon, 3, 5);
            assertTrue(Math.abs(GeoNoise.sample(lat + 0.00009, lon, 3, 5) - here) < 0.05);
        }
        // The thresholds the biome rules use are reached both ways.
        assertTrue(high > 200 && low > 200, high + " high, " + low + " low");
        assertEquals(GeoNoise.sample(59.33, 18.07, 0.5, 21), GeoNoise.sample(59.33, 18.07, 0.5, 21));
        // Place and scale stay the same and only the last argument differs, so that argument alone
        // must change the value.
        assertNotEquals(GeoNoise.sample(59.33, 18.07, 0.5, 21), GeoNoise.sample(59.33, 18.07, 0.5, 22));
        // No seam at the date line.
        assertEquals(GeoNoise.sample(10, 179.99999, 3, 5), GeoNoise.sample(10, -179.99999, 3, 5), 0.01);
    }

    @Test
    void hashIsEvenlySpreadOverTheUnitInterval() {
        int[] tenths = new int[10];
        for (int x = -50; x < 50; x++)
            for (int z = -50; z < 50; z++) {
                double h = GeoNoise.hash(x, 104, z);
                assertTrue(h >= 0 && h < 1);
                // Truncating h * 10 picks the bucket, so h = 0.37 lands in tenths[3]; h < 1 keeps
                // the index at most 9.
                tenths[(int) (h * 10)]++;
            }
        // The 100 by 100 grid gives 10,000 hashes, so an even spread puts about 1000 in each
        // tenth, and the bounds allow 10 percent either way.
        for (int n : tenths) assertTrue(n > 900 && n < 1100, "a tenth holds " + n + " of 10000");
        assertNotEquals(GeoNoise.hash(3, 104, 7), GeoNoise.hash(3, 105, 7));
    }
}
