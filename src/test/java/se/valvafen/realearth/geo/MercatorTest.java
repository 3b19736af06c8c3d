package se.valvafen.realearth.geo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MercatorTest {

    @Test
    void sampleMaths() {
        // Stockholm lies on zoom-15 tile 18028/9636 and zoom-14 tile 9014/4818.
        double sx = Mercator.sampleX(18.0686);
        double sy = Mercator.sampleY(59.3293);
        // A zoom-15 tile holds 256 samples each way and a zoom-14 tile 512; the world is 8388608
        // samples, 32768 × 256, wide.
        assertEquals(18028, (int) Math.floor(sx / 256));
        assertEquals(9636, (int) Math.floor(sy / 256));
        assertEquals(9014, (int) Math.floor(sx / 512));
        assertEquals(4818, (int) Math.floor(sy / 512));
        // The inverses the callers use.
        assertEquals(59.3293, Mercator.latitudeOfSampleY(sy), 1e-12);
        // +0.5 takes the sample's centre.
        assertEquals(18.0686, (sx + 0.5) / 8388608.0 * 360 - 180, 1e-12);
        // The poles are held at the edge rows.
        assertEquals(-0.5, Mercator.sampleY(90), 1e-6);
        assertEquals(8388607.5, Mercator.sampleY(-90), 1e-6);

        // Samples measured in metres and turned into blocks agree with the projection's own
        // blocks per sample.
        Projection.WebMercator m = new Projection.WebMercator(59.3293);
        for (double lat : new double[] {0, 37, 59.3293, -70}) {
            // Blocks across the world divided by samples across it gives blocks per sample.
            assertEquals(m.periodX() / 8388608.0,
                Mercator.sampleSpacingMeters(lat) * m.blocksPerMeter(lat), 1e-9);
        }

        // A sample's block is where its latitude and longitude land, on the repeat nearest nearX.
        double[] b = m.blockOfSample(sx, sy, 5 * m.periodX());
        assertArrayEquals(new double[] {m.blockX(59.3293, 18.0686) + 5 * m.periodX(), m.blockZ(59.3293)}, b, 1e-6);
        Projection s = new Projection.Sinusoidal(59.3293, 18.0686);
        // On the sinusoidal map the origin's own sample lands on block 0, 0.
        assertArrayEquals(new double[] {0, 0}, s.blockOfSample(sx, sy, 0), 1e-6);
    }
}
