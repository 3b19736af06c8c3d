package se.valvafen.realearth.geo;

/**
 * The map sample grid: Web Mercator pixels at zoom 15 with 256-pixel tiles,
 * 2^23 samples per axis. A whole sample number is a pixel centre, so sample
 * {@code sx} sits at longitude {@code (sx + 0.5) / 2^23 * 360 - 180}.
 */
public final class Mercator {
    /** Samples per axis of the whole world: 32768 tiles of 256. */
    private static final double SAMPLES = 8_388_608.0;
    /** The latitude where the square Web Mercator map ends, atan(sinh(pi)). */
    private static final double LIMIT = 85.0511287798066;
    /** Mean Earth radius in metres; the projections use the same sphere, so metres agree. */
    static final double EARTH_RADIUS = 6_371_008.8;

    private Mercator() {}

    /** The sample column of a longitude in -180..180. */
    public static double sampleX(double lon) {
        // Longitude -180 gives -0.5, the left edge of sample 0; longitude 0 gives 4194303.5.
        return (lon + 180.0) / 360.0 * SAMPLES - 0.5;
    }

    /**
     * The sample row of a latitude, counted from the north. Latitudes beyond
     * the map's edge are held at the edge, so the poles give the first and
     * last rows rather than infinities.
     */
    public static double sampleY(double lat) {
        // Held to ±LIMIT, so the tangent below never reaches its pole at 90°.
        double phi = Math.toRadians(Math.max(-LIMIT, Math.min(LIMIT, lat)));
        // Latitude 0 gives 4194303.5, the middle row edge.
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)) * SAMPLES - 0.5;
    }

    /** The latitude of a sample row, the inverse of {@link #sampleY}. */
    public static double latitudeOfSampleY(double sy) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (sy + 0.5) / SAMPLES))));
    }

    /**
     * Metres on the ground between neighbouring samples at a latitude; the
     * grid is stretched by sec(lat), so this shrinks towards the poles.
     */
    public static double sampleSpacingMeters(double lat) {
        // At the equator this is 2π · 6371008.8 / 8388608 ≈ 4.77 m; at 60° it is half that.
        return 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(lat)) / SAMPLES;
    }
}
