package se.valvafen.realearth.world;

/**
 * Deterministic noise and hashes for generation. Everything here is taken from coordinates
 * alone, never from the world seed, so a place looks the same in every world and on both sides
 * of a chunk border however often it is regenerated.
 */
public final class GeoNoise {

    /** Mean radius of the Earth: the noise is laid on a sphere this size, in kilometres. */
    private static final double EARTH_RADIUS_KM = 6371.0;

    private GeoNoise() {
    }

    /**
     * Smooth noise at a place on the Earth, in [-1, 1] and symmetric about 0.
     *
     * @param scaleKm the size of its features, in kilometres.
     * @param salt    picks one of many independent fields.
     */
    public static double sample(double latitude, double longitude, double scaleKm, int salt) {
        // The place is taken as a point on the sphere rather than on the map, so the field has no
        // seam at the date line and is not stretched toward the poles.
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        // Sphere radius in feature units. scaleKm must be positive; 10 km gives r = 637.1, so one
        // lattice cell spans about 10 km of ground.
        double r = EARTH_RADIUS_KM / scaleKm;
        // The unit-sphere point scaled by r, so each coordinate lies in [-r, r].
        return noise(r * Math.cos(lat) * Math.cos(lon), r * Math.cos(lat) * Math.sin(lon), r * Math.sin(lat), salt);
    }

    /**
     * Smooth value noise in [-1, 1] with features about one unit across: random values on the
     * integer lattice, eased between so the field and its slope are continuous.
     */
    static double noise(double x, double y, double z, int salt) {
        // Math.floor rather than a cast, so negative coordinates fall in the right cell: (int)
        // -0.5 is 0, but the cell is -1.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = fade(x - x0), fy = fade(y - y0), fz = fade(z - z0);
        double v = 0;
        // The eight corners of the cell around the point, each weighted by how near it lies.
        for (int c = 0; c < 8; c++) {
            // The three bits of c pick the corner; c = 5 (binary 101) gives dx = 1, dy = 0, dz =
            // 1.
            int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2;
            // The eight weights sum to 1, so v stays within [0, 1) like the corner values.
            double w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
            v += w * unit(mix(x0 + dx, y0 + dy, z0 + dz, salt));
        }
        // Corner values in [0,1) are moved to [-1,1).
        return 2 * v - 1;
    }

    /** The quintic ease 6t^5 - 15t^4 + 10t^3: flat at both ends, so cells join without creases. */
    private static double fade(double t) {
        // Horner form. Fixes 0 and 1 and maps 0.5 to 0.5.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * A stable value in [0,1) for a lattice point; callers pass a salt as one coordinate (usually
     * {@code y}) to keep their uses apart.
     */
    public static double hash(int x, int y, int z) {
        // The same lattice values as noise with salt 0, so noise fields meant to differ from these
        // hashes need another salt.
        return unit(mix(x, y, z, 0));
    }

    /** Mixes a point and salt into 64 well-scattered bits. */
    private static long mix(int x, int y, int z, int salt) {
        // An odd multiplier per coordinate scatters neighbours; the finalizer that follows mixes
        // high bits down so every output bit depends on every input.
        long h = x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L
                + salt * 0x27D4EB2F165667C5L;
        // The sum above is taken in long, so coordinates wrap mod 2^64 rather than overflow an
        // int. These shifts and multipliers are the SplitMix64 finalizer.
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 29) * 0x94D049BB133111EBL;
        return h ^ h >>> 32;
    }

    /** The top 53 bits as a double in [0,1). */
    private static double unit(long h) {
        // 53 bits fill a double's mantissa exactly, so the largest value is 1 - 2^-53 and 1 itself
        // never comes out.
        return (h >>> 11) * 0x1.0p-53;
    }
}
