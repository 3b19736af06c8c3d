package se.valvafen.realearth.geo;

/**
 * How latitude and longitude map onto block x and z: +x is east, +z is
 * south. All angles are in degrees.
 */
public sealed interface Projection permits Projection.WebMercator, Projection.Sinusoidal {

    /** A longitude brought into -180 (inclusive) to 180 (exclusive). */
    static double wrapLongitude(double lon) {
        // Longitudes already in range are returned as they are, so they do not pick up rounding.
        if (lon >= -180.0 && lon < 180.0) {
            return lon;
        }
        // Java's % keeps the sign, hence the added 360. For example, 190 gives -170 and -190 gives
        // 170.
        return ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    /** The name worlds store for this projection. */
    String id();

    double blockX(double lat, double lon);

    double blockZ(double lat);

    /** The latitude of block row z; off the map it may lie beyond the poles. */
    double latitudeAt(double z);

    /** The longitude at block x on latitude lat, wrapped; NaN off the map. */
    double longitudeAt(double x, double lat);

    /** Degrees east of the origin's longitude at block x, not wrapped. */
    double longitudeOffsetAt(double x, double lat);

    /** Whether a latitude and longitude offset lie on the map at all. */
    boolean onGlobe(double lat, double lonOffset);

    double originLatitude();

    double originLongitude();

    /** Blocks per metre on the ground, the same in every direction. */
    double blocksPerMeter(double lat);

    /** How far north-south lines lean here, as blocks east per block south; 0 for none. */
    double shear(double lat, double lon);

    /** Blocks east after which the map repeats, or 0 when it does not. */
    double periodX();

    /**
     * The block {x, z} of a map sample, taking the repeat of the map that
     * lies nearest block x {@code nearX}.
     */
    double[] blockOfSample(double sx, double sy, double nearX);

    /**
     * Mercator with latitude and longitude 0 at block 0, 0, at true scale on
     * the latitude {@code scaleLatitude}: one block per metre there, fewer
     * nearer the poles and more nearer the equator. Shapes keep their angles
     * everywhere.
     */
    record WebMercator(double scaleLatitude) implements Projection {
        /** Blocks per radian of longitude. */
        private double radius() {
            // At scaleLatitude 0 this is 6371008.8 blocks per radian; at 60° it is half that.
            return Mercator.EARTH_RADIUS * Math.cos(Math.toRadians(scaleLatitude));
        }

        @Override
        public String id() {
            return "mercator";
        }

        @Override
        public double blockX(double lat, double lon) {
            // In Mercator x depends on longitude alone; lat is unused.
            return radius() * Math.toRadians(lon);
        }

        @Override
        public double blockZ(double lat) {
            // Negated because +z is south, so northern latitudes get negative z.
            return -radius() * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        }

        @Override
        public double latitudeAt(double z) {
            // The inverse of blockZ.
            return Math.toDegrees(Math.atan(Math.sinh(-z / radius())));
        }

        @Override
        public double longitudeAt(double x, double lat) {
            return Projection.wrapLongitude(longitudeOffsetAt(x, lat));
        }

        @Override
        public double longitudeOffsetAt(double x, double lat) {
            return Math.toDegrees(x / radius());
        }

        @Override
        public boolean onGlobe(double lat, double lonOffset) {
            // Every column is somewhere on Earth: the map repeats east and west.
            return Math.abs(lat) <= 90 && Double.isFinite(lonOffset);
        }

        @Override
        public double originLatitude() {
            return 0;
        }

        @Override
        public double originLongitude() {
            return 0;
        }

        @Override
        public double blocksPerMeter(double lat) {
            // With scaleLatitude 60 this is 1 at latitude 60 and 0.5 at the equator.
            return Math.cos(Math.toRadians(scaleLatitude)) / Math.cos(Math.toRadians(lat));
        }

        @Override
        public double shear(double lat, double lon) {
            return 0;
        }

        @Override
        public double periodX() {
            // At scaleLatitude 0 this is about 40030174 blocks.
            return 2 * Math.PI * radius();
        }

        @Override
        public double[] blockOfSample(double sx, double sy, double nearX) {
            // The sample grid is Mercator too, so blocks are samples scaled and moved to the
            // centre; only the repeat has to be chosen.
            double period = periodX();
            double perSample = period / 8_388_608.0;
            // 4194304 is half of 2^23. Sample 4194303.5, which is longitude 0, lands on x = 0.
            double x = (sx + 0.5 - 4_194_304.0) * perSample;
            // Rows count from the north, as +z does; the equator row 4194303.5 lands on z = 0.
            double z = (sy + 0.5 - 4_194_304.0) * perSample;
            // rint picks the repeat nearest nearX. With nearX at 1.5 periods and x at 0.1 period,
            // rint(1.4) is 1, so x becomes 1.1 periods.
            x += Math.rint((nearX - x) / period) * period;
            return new double[] {x, z};
        }
    }

    /**
     * The sinusoidal map centred on {@code originLatitude},
     * {@code originLongitude} at block 0, 0, one block per metre everywhere.
     * North-south lines lean further the farther they are from the centre
     * meridian, and the map ends at the antimeridian.
     */
    record Sinusoidal(double originLatitude, double originLongitude) implements Projection {
        @Override
        public String id() {
            return "sinusoidal";
        }

        @Override
        public double blockX(double lat, double lon) {
            // Wrapped, so the offset from the origin lies in -180..180 and the map ends at the
            // meridian opposite the origin.
            return Mercator.EARTH_RADIUS * Math.toRadians(Projection.wrapLongitude(lon - originLongitude))
                * Math.cos(Math.toRadians(lat));
        }

        @Override
        public double blockZ(double lat) {
            // One block per metre along a meridian; negated because north is -z.
            return -Mercator.EARTH_RADIUS * Math.toRadians(lat - originLatitude);
        }

        @Override
        public double latitudeAt(double z) {
            // The inverse of blockZ.
            return originLatitude - Math.toDegrees(z / Mercator.EARTH_RADIUS);
        }

        @Override
        public double longitudeAt(double x, double lat) {
            double offset = longitudeOffsetAt(x, lat);
            // NaN for a column beyond the map's edge on this row.
            return onGlobe(lat, offset) ? Projection.wrapLongitude(originLongitude + offset) : Double.NaN;
        }

        @Override
        public double longitudeOffsetAt(double x, double lat) {
            // Infinite or NaN at the poles, where a row has no width.
            return Math.toDegrees(x / (Mercator.EARTH_RADIUS * Math.cos(Math.toRadians(lat))));
        }

        @Override
        public boolean onGlobe(double lat, double lonOffset) {
            // Written so that NaN gives false.
            return Math.abs(lat) <= 90 && Math.abs(lonOffset) <= 180;
        }

        @Override
        public double blocksPerMeter(double lat) {
            return 1;
        }

        @Override
        public double shear(double lat, double lon) {
            // A meridian's x changes with z by the longitude offset times sin(lat).
            return Math.abs(Math.toRadians(Projection.wrapLongitude(lon - originLongitude))
                * Math.sin(Math.toRadians(lat)));
        }

        @Override
        public double periodX() {
            return 0;
        }

        @Override
        public double[] blockOfSample(double sx, double sy, double nearX) {
            // The map does not repeat, so nearX has no choice to make.
            double lat = Mercator.latitudeOfSampleY(sy);
            // The sample's longitude, as in Mercator: the pixel centre, (sx + 0.5) / 2^23 of the
            // way around from -180.
            double lon = Projection.wrapLongitude((sx + 0.5) / 8_388_608.0 * 360.0 - 180.0);
            return new double[] {blockX(lat, lon), blockZ(lat)};
        }
    }
}
