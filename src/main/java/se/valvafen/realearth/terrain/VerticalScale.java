package se.valvafen.realearth.terrain;

/**
 * The elevation/Y mapping, as pure math: one block per meter between the two knees,
 * compressed logarithmically above the upper knee so that Everest still fits below the top
 * of the world, and below the lower knee so that the Mariana Trench fits above its bottom.
 */
public final class VerticalScale {

    /** The world's bottom block y. */
    public static final int MIN_Y = -2032;
    /** World height in blocks. */
    public static final int HEIGHT = 4064; // -2032..2031 inclusive
    public static final int MAX_Y = MIN_Y + HEIGHT - 1;
    /** Sea level's y. */
    public static final int SEA_LEVEL_Y = -1200;
    /** Everest's height in meters, the anchor of the upper compression. */
    private static final double EVEREST = 8_900.0;
    /** Mariana Trench depth in meters, the anchor of the lower compression. */
    private static final double MARIANA = -11_000.0;

    private final double upperKnee;
    private final double upperScale, lowerKnee, lowerScale;

    /**
     * Knees are clamped into the world's range; where the span beyond a knee fits without
     * compression the mapping stays linear (infinite scale).
     */
    public VerticalScale(double compressAboveMeters, double compressBelowMeters) {
        // Knees are clamped so the linear part fits inside the world's height above and below sea
        // level.
        upperKnee = Math.min(compressAboveMeters, 3191.0);
        lowerKnee = Math.max(compressBelowMeters, -792.0);
        // Room is measured to 2027, a little under the clamp at 2029.
        upperScale = solveScale(EVEREST - upperKnee, 2027.0 - (SEA_LEVEL_Y + upperKnee));
        lowerScale = solveScale(lowerKnee - MARIANA, SEA_LEVEL_Y + lowerKnee + 2024.0);
    }

    /** The scale whose eased span fills the room, by bisection in log space. */
    private static double solveScale(double span, double room) {
        // No compression needed when the span already fits one block per meter.
        if (room >= span) return Double.POSITIVE_INFINITY;
        double lo = 1.0e-3, hi = 1.0e9;
        for (int i = 0; i < 200; i++) {
            double mid = Math.sqrt(lo * hi);
            // scale * log1p(span / scale) grows with scale towards span, so the bisection keeps lo
            // as the largest scale that still fits the room.
            if (mid * Math.log1p(span / mid) > room) hi = mid; else lo = mid;
        }
        // Returning lo rounds toward the scale that fits, never past the room.
        return lo;
    }

    /** Zero at a knee whatever the scale is: the curve starts where the identity ended. */
    private static double ease(double over, double scale) {
        return Double.isInfinite(scale) ? over : scale * Math.log1p(over / scale);
    }

    private static double unease(double eased, double scale) {
        // The exact inverse of ease, so toElevation(toY(e)) returns e wherever toY was not
        // clamped.
        return Double.isInfinite(scale) ? eased : scale * Math.expm1(eased / scale);
    }

    /** Meters above sea level to world y: identity between the knees, compressed beyond them. */
    public double toY(double elevation) {
        double y;
        if (elevation > upperKnee) {
            y = SEA_LEVEL_Y + upperKnee + ease(elevation - upperKnee, upperScale);
        } else if (elevation < lowerKnee) {
            y = SEA_LEVEL_Y + lowerKnee - ease(lowerKnee - elevation, lowerScale);
        } else {
            y = SEA_LEVEL_Y + elevation;
        }
        // Clamping keeps every result inside the build range.
        return Math.max(-2026.0, Math.min(2029.0, y));
    }

    /**
     * World y to meters above sea level, the inverse of toY between the clamps.
     */
    public double toElevation(double y) {
        double rel = y - SEA_LEVEL_Y;
        if (rel > upperKnee) return upperKnee + unease(rel - upperKnee, upperScale);
        if (rel < lowerKnee) return lowerKnee - unease(lowerKnee - rel, lowerScale);
        return rel;
    }

    public double upperKnee() { return upperKnee; }
}
