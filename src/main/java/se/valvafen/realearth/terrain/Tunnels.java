package se.valvafen.realearth.terrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;

/**
 * Tunnel bores for underground OSM roads and rail: tunnel ways are joined into runs of one
 * kind, each run gets a floor profile below the ground, and the runs are carved into chunk
 * terrain, with rail laid through rail runs.
 */
public final class Tunnels {

    private Tunnels() {}

    /** Headroom of a bore, in blocks. */
    public static final int HEADROOM_BLOCKS = 4;

    //--- features ------------------------------------------------------------------------

    /** One bore worth building: centerline in sample space, its way kind and the width of
     *  the way it was seeded from. */
    static final class Run {
        final double[] points;
        final double[] arc;
        /** The way kind of every way joined into this run; kinds 8 and 9 are rail. */
        final byte kind;
        final double widthMeters;
        /** Floor elevation in meters, sampled evenly along the run. */
        double[] profile = {0, 0};
        /** Does the bore open to the surface at each end? False where the end meets another
         *  tunnel way of the same class instead. */
        boolean portalStart = true, portalEnd = true;
        final double minX, minY, maxX, maxY;

        Run(double[] points, byte kind, double widthMeters) {
            this.points = points;
            this.kind = kind;
            this.widthMeters = widthMeters;
            arc = new double[points.length / 2];
            // The bounds start inverted so the first point sets all four; callers expect at least
            // one point.
            double x0 = Double.MAX_VALUE, y0 = x0, x1 = -Double.MAX_VALUE, y1 = x1;
            for (int i = 0; i < arc.length; i++) {
                if (i > 0) {
                    // arc[i] is the cumulative length up to point i, so arc[0] is 0 and the last
                    // entry is the run's length in samples.
                    arc[i] = arc[i - 1] + Math.hypot(points[2 * i] - points[2 * i - 2],
                            points[2 * i + 1] - points[2 * i - 1]);
                }
                x0 = Math.min(x0, points[2 * i]); x1 = Math.max(x1, points[2 * i]);
                y0 = Math.min(y0, points[2 * i + 1]); y1 = Math.max(y1, points[2 * i + 1]);
            }
            minX = x0; minY = y0; maxX = x1; maxY = y1;
        }

        double length() { return arc[arc.length - 1]; }
        /** Floor elevation at arc-length {@code s}, interpolated along the sampled profile. */
        double floorAt(double s) {
            // A zero-length run maps every s to the first sample; s outside 0..length is clamped
            // to the ends.
            double u = length() > 0 ? Math.max(0, Math.min(1, s / length())) : 0;
            double i = u * (profile.length - 1);
            // Capped at length minus 2 so that s at the very end still reads profile[a + 1]; the
            // profile always has at least two samples.
            int a = Math.min(profile.length - 2, (int) Math.floor(i));
            return profile[a] + (profile[a + 1] - profile[a]) * (i - a);
        }
        /** The centerline position at arc-length {@code s}, sample space. */
        double[] pointAt(double s) {
            int n = arc.length;
            // A single-point run, or s at or before the start, returns the first point; each call
            // returns a new array.
            if (n == 1 || s <= 0) return new double[]{points[0], points[1]};
            for (int i = 1; i < n; i++) {
                // The last segment also takes any s past the end, where u clamps to 1 and gives
                // the final point.
                if (s <= arc[i] || i == n - 1) {
                    double seg = arc[i] - arc[i - 1];
                    // A zero-length segment (repeated point) returns its start rather than
                    // dividing by zero.
                    double u = seg > 0 ? Math.max(0, Math.min(1, (s - arc[i - 1]) / seg)) : 0;
                    return new double[]{points[2 * i - 2] + (points[2 * i] - points[2 * i - 2]) * u,
                            points[2 * i - 1] + (points[2 * i + 1] - points[2 * i - 1]) * u};
                }
            }
            return new double[]{points[2 * n - 2], points[2 * n - 1]};
        }
        /** Rail runs get tracks laid through the bore. */
        boolean rail() { return kind == Ways.RAIL || kind == Ways.TRAM; }

        /** As a {@link OsmWater.Way} of this run's kind and cross-section. */
        OsmWater.Way asWay() {
            return new OsmWater.Way(points, widthMeters, kind, false, minX, minY, maxX, maxY,
                    -1, -1);
        }
    }
    //--- features ------------------------------------------------------------------------

    /**
     * Tunnel runs seeded from every tunnel way whose bounding box lies within {@code margin}
     * of the given box, each joined end to end from the ways of its kind.
     */
    static List<Run> near(TerrainField field, List<OsmWater.Shapes> shapes, double minX, double minY,
                                 double maxX, double maxY, double margin) {
        List<OsmWater.Way> pool = new ArrayList<>();
        List<OsmWater.Way> surface = new ArrayList<>();
        // Holds the keys of tiles already read, so neighbouring-tile reads never fetch one twice.
        Set<Long> tilesRead = new HashSet<>();
        for (OsmWater.Shapes s : shapes) {
            surface.addAll(s.ways());
            for (OsmWater.Way w : s.tunnels()) {
                pool.add(w);
                tilesRead.add(key(w.tileX(), w.tileY()));
            }
        }
        List<OsmWater.Way> seeds = new ArrayList<>();
        for (OsmWater.Way w : pool) {
            if (w.maxX() >= minX - margin && w.minX() <= maxX + margin
                    && w.maxY() >= minY - margin && w.minY() <= maxY + margin) {
                seeds.add(w);
            }
        }
        if (seeds.isEmpty()) {
            return List.of();
        }
        // Ways merge into runs only with ways of the same kind, taken in a fixed order.
        Comparator<OsmWater.Way> order = Comparator.comparingDouble(OsmWater.Way::minX)
                .thenComparingDouble(OsmWater.Way::minY).thenComparingDouble(OsmWater.Way::maxX)
                .thenComparingDouble(OsmWater.Way::maxY);
        // Sorting makes the seeding order, and so which way starts each run, independent of the
        // order the tiles listed them.
        seeds.sort(order);
        // Extra tile reads share one budget across all runs of this call.
        int[] reads = {0};
        Map<OsmWater.Way, Boolean> used = new IdentityHashMap<>();
        List<Run> runs = new ArrayList<>();
        for (OsmWater.Way seed : seeds) {
            // A way already swallowed by an earlier run never seeds a second run of the same bore.
            if (used.containsKey(seed)) continue;
            used.put(seed, true);
            List<OsmWater.Way> taken = new ArrayList<>(List.of(seed));
            List<double[]> line = new ArrayList<>();
            double[] p = seed.points();
            for (int i = 0; i < p.length; i += 2) line.add(new double[]{p[i], p[i + 1]});
            for (int side = 0; side < 2; side++) {
                // Caps one direction at 256 extensions, so a loop of ways cannot extend forever.
                for (int guard = 0; guard < 256; guard++) {
                    // Captured before extending so the tile-edge test and the tile read use the
                    // point where the walk stopped.
                    double[] end = line.get(line.size() - 1);
                    if (extend(line, pool, used, taken, seed.kind(), order)) continue;
                    // Stopped at a tile edge: read the neighbouring tile and try once more.
                    if (reads[0] >= 24 || !cutAtTileEdge(end, line, seed)
                            || !readTile(field, end, pool, surface, tilesRead)) {
                        break;
                    }
                    reads[0]++;
                    // After a tile read only one more extension is tried; if it fails the walk in
                    // this direction ends.
                    if (!extend(line, pool, used, taken, seed.kind(), order)) break;
                }
                // Reversing after each side makes the second pass extend from the seed's other
                // end, and leaves the line in its original direction when done.
                Collections.reverse(line);
            }
            // Ways lying along the assembled line belong to the run even if no end touched them.
            for (OsmWater.Way w : pool) {
                if (!used.containsKey(w) && w.kind() == seed.kind() && liesAlong(w, line)) {
                    used.put(w, true);
                }
            }
            // Orient the line by ascending x (ties: ascending y), so the same bore gets the same
            // line whichever tile states it.
            double[] a = line.get(0), b = line.get(line.size() - 1);
            if (a[0] > b[0] || a[0] == b[0] && a[1] > b[1]) Collections.reverse(line);
            double[] pts = new double[line.size() * 2];
            for (int i = 0; i < line.size(); i++) {
                pts[2 * i] = line.get(i)[0];
                pts[2 * i + 1] = line.get(i)[1];
            }
            Run run = new Run(pts, seed.kind(), seed.widthMeters());
            // A junction end gets no portal, so its floor stays below the ground instead of rising
            // to meet it.
            run.portalStart = !junction(pool, surface, taken, line, line.get(0), run.rail());
            run.portalEnd = !junction(pool, surface, taken, line, line.get(line.size() - 1), run.rail());
            floor(field, run);
            runs.add(run);
        }
        return runs;
    }

    /** Append the first unused way of the same kind that touches the line's last point;
     *  true when one was found. Repeated, it walks a bore. */
    private static boolean extend(List<double[]> line, List<OsmWater.Way> pool,
                                  Map<OsmWater.Way, Boolean> used, List<OsmWater.Way> taken,
                                  byte kind, Comparator<OsmWater.Way> order) {
        double[] end = line.get(line.size() - 1);
        // Snap tolerance for joining ways, in samples.
        final double JOIN = 1.0;
        List<OsmWater.Way> candidates = new ArrayList<>();
        for (OsmWater.Way w : pool) {
            if (!used.containsKey(w) && w.kind() == kind && w.maxX() >= end[0] - JOIN
                    && w.minX() <= end[0] + JOIN && w.maxY() >= end[1] - JOIN
                    && w.minY() <= end[1] + JOIN) {
                candidates.add(w);
            }
        }
        candidates.sort(order);
        for (OsmWater.Way w : candidates) {
            double[] p = w.points();
            int n = p.length / 2;
            // A way can start and end at the join; the start end wins and the way is appended
            // forwards.
            boolean atStart = Math.hypot(p[0] - end[0], p[1] - end[1]) <= JOIN;
            boolean atEnd = Math.hypot(p[2 * n - 2] - end[0], p[2 * n - 1] - end[1]) <= JOIN;
            if (atStart) {
                for (int i = 1; i < n; i++) line.add(new double[]{p[2 * i], p[2 * i + 1]});
            } else if (atEnd) {
                for (int i = n - 2; i >= 0; i--) line.add(new double[]{p[2 * i], p[2 * i + 1]});
            } else {
                // Mid-way touch: the line ends somewhere along this way.
                double[] near = new double[3];
                // Only a touch within the join tolerance of the way's line counts; otherwise the
                // bounding box was the only overlap.
                if (nearestOn(p, end[0], end[1], near) > JOIN) continue;
                // Continue towards whichever end of the way is not already on the line; if
                // both or neither are, the way is skipped.
                boolean forward = !onLine(p[2 * n - 2], p[2 * n - 1], line);
                boolean backward = !onLine(p[0], p[1], line);
                if (forward == backward) continue;
                if (forward) {
                    // near[2] is the segment index; walking forward starts at that segment's far
                    // point.
                    for (int i = (int) near[2] + 1; i < n; i++) {
                        line.add(new double[]{p[2 * i], p[2 * i + 1]});
                    }
                } else {
                    for (int i = (int) near[2]; i >= 0; i--) {
                        line.add(new double[]{p[2 * i], p[2 * i + 1]});
                    }
                }
            }
            // Marked used even for mid-way joins, so the remaining part of the way is not picked
            // up again.
            used.put(w, true);
            taken.add(w);
            return true;
        }
        return false;
    }

    /** Does this end continue into another tunnel? True where a tunnel way of the same class
     *  (rail or road), not part of the run, reaches the end and no surface way of that class
     *  starts or ends there. */
    private static boolean junction(List<OsmWater.Way> pool, List<OsmWater.Way> surface,
                                    List<OsmWater.Way> taken, List<double[]> line, double[] end,
                                    boolean rail) {
        final double JUNCTION = 1.0;
        // A surface way of the same class starting or ending at the end means the bore opens
        // there, whatever tunnels meet it.
        for (OsmWater.Way w : surface) {
            boolean wRail = w.kind() == Ways.RAIL || w.kind() == Ways.TRAM;
            double[] q = w.points();
            if (wRail == rail && (Math.hypot(q[0] - end[0], q[1] - end[1]) <= JUNCTION
                    || Math.hypot(q[q.length - 2] - end[0], q[q.length - 1] - end[1]) <= JUNCTION)) {
                return false;
            }
        }
        double[] near = new double[3];
        for (OsmWater.Way w : pool) {
            boolean wRail = w.kind() == Ways.RAIL || w.kind() == Ways.TRAM;
            // Ways already in this run never count as a continuation of it.
            if (wRail != rail || taken.contains(w)
                    || w.maxX() < end[0] - JUNCTION || w.minX() > end[0] + JUNCTION
                    || w.maxY() < end[1] - JUNCTION || w.minY() > end[1] + JUNCTION) {
                continue;
            }
            // Ways lying along the line belong to this run, not to a continuation.
            if (liesAlong(w, line)) continue;
            if (nearestOn(w.points(), end[0], end[1], near) <= JUNCTION) return true;
        }
        return false;
    }

    /** Does the endpoint lie within the outer 2% of its tile on either axis? A flood stopping
     *  there may continue in the neighbouring tile. */
    private static boolean cutAtTileEdge(double[] end, List<double[]> line, OsmWater.Way seed) {
        double per = perTile();
        // The half-sample offset aligns sample coordinates with tile edges; at 512 samples per
        // tile, an end within about 10 samples of an edge counts as cut.
        int tx = (int) Math.floor((end[0] + 0.5) / per);
        int ty = (int) Math.floor((end[1] + 0.5) / per);
        double fx = (end[0] + 0.5) / per - tx, fy = (end[1] + 0.5) / per - ty;
        return fx < 0.02 || fx > 0.98 || fy < 0.02 || fy > 0.98;
    }

    /** Read the not yet read tiles around the point and add their tunnel and surface ways;
     *  true when any tile was read. */
    private static boolean readTile(TerrainField field, double[] at, List<OsmWater.Way> pool,
                                    List<OsmWater.Way> surface, Set<Long> tilesRead) {
        if (field.map() == null) return false;
        boolean any = false;
        // Reads every tile within two samples of the point, so an end exactly on a corner also
        // gets its diagonal neighbours.
        for (int[] t : OsmWater.tilesCovering((long) Math.floor(at[0] - 2), (long) Math.floor(at[1] - 2),
                (long) Math.ceil(at[0] + 2), (long) Math.ceil(at[1] + 2))) {
            // Tile x wraps around the antimeridian so the same tile always gets the same key.
            int x = Math.floorMod(t[0], 16384);
            if (!tilesRead.add(key(x, t[1]))) continue;
            try {
                // Waits up to 60 seconds for a tile; a timeout or failure is swallowed like any
                // other failed read.
                OsmWater.Shapes shapes = field.map().tile(x, t[1]).get(60, TimeUnit.SECONDS);
                pool.addAll(shapes.tunnels());
                surface.addAll(shapes.ways());
                any = true;
            } catch (Exception e) {
                // A failed read leaves the run ending at the tile edge.
            }
        }
        return any;
    }

    /** Whether every point of the way lies on the line. */
    private static boolean liesAlong(OsmWater.Way w, List<double[]> line) {
        double[] p = w.points();
        for (int i = 0; i < p.length; i += 2) {
            if (!onLine(p[i], p[i + 1], line)) return false;
        }
        return true;
    }

    private static boolean onLine(double x, double y, List<double[]> line) {
        for (int i = 0; i + 1 < line.size(); i++) {
            if (BuildingPlan.segment(x, y, line.get(i)[0], line.get(i)[1],
                    line.get(i + 1)[0], line.get(i + 1)[1]) <= 1.0) {
                return true;
            }
        }
        return false;
    }

    /** Distance from a point to a way's line; {@code out[2]} receives the nearest segment. */
    private static double nearestOn(double[] p, double x, double y, double[] out) {
        // A way with one point has no segment, so this returns Double.MAX_VALUE and leaves out[2]
        // unchanged.
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 3 < p.length; i += 2) {
            double d = BuildingPlan.segment(x, y, p[i], p[i + 1], p[i + 2], p[i + 3]);
            if (d < best) { best = d; out[2] = i / 2; }
        }
        return best;
    }

    //--- the floor -----------------------------------------------------------------------

    /** The run's floor, computed once per kind, rounded endpoints and portal state. */
    private static void floor(TerrainField field, Run run) {
        int n = run.points.length / 2;
        // Endpoints are rounded to a quarter sample, so a bore stated slightly differently by two
        // tiles shares one cached profile; the portal flags are part of the key because they
        // change the floor.
        String key = run.kind + ":"
                + Math.round(run.points[0] * 4) + ',' + Math.round(run.points[1] * 4)
                + ':' + Math.round(run.points[2 * n - 2] * 4) + ','
                + Math.round(run.points[2 * n - 1] * 4)
                + ':' + run.portalStart + run.portalEnd;
        // Cached for the life of the process and never evicted; the field of the first computation
        // decides the profile.
        run.profile = PROFILES.computeIfAbsent(key, k -> profile(field, run));
    }
    /** Runs shorter than this only get a straight floor between their ends. */
    private static final double DEEP_MIN_METERS = 200.0;
    /** Spacing of the profile samples along a run. */
    private static final double PROFILE_STEP_METERS = 8.0;
    /** Steepest floor grade of rail runs. */
    private static final double RAIL_GRADE = 0.035;
    /** Steepest floor grade of road runs. */
    private static final double ROAD_GRADE = 0.07;
    /** Computed floor profiles by run key. */
    private static final Map<String, double[]> PROFILES = new ConcurrentHashMap<>();

    private static double[] profile(TerrainField field, Run run) {
        double[] mid = run.pointAt(run.length() / 2);
        double lat = Mercator.latitudeOfSampleY(mid[1]);
        double spacing = Mercator.sampleSpacingMeters(lat);
        double perMeter = field.projection().blocksPerMeter(lat);
        double meters = run.length() * spacing;
        // Samples every 8 m at most, with at least two samples; e.g. 100 m gives 14 samples 7.69 m
        // apart.
        int n = Math.max(2, (int) Math.ceil(meters / PROFILE_STEP_METERS) + 1);
        double step = meters / (n - 1);
        double[] ground = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = run.pointAt(run.length() * i / (n - 1));
            ground[i] = ground(field, p[0], p[1]);
        }
        // Nine blocks below the ground, in meters.
        double depth = 9.0 / perMeter;
        double start = run.portalStart ? ground[0] : ground[0] - depth;
        double end = run.portalEnd ? ground[n - 1] : ground[n - 1] - depth;
        // Short runs get only the two ends, which floorAt interpolates linearly.
        if (meters < DEEP_MIN_METERS) return new double[]{start, end};
        // Below both the straight line between the ends and the nearby ground less the depth.
        double[] floor = new double[n];
        for (int i = 0; i < n; i++) {
            double lowest = ground[i];
            // Taking the minimum over five samples keeps the floor below dips just beside each
            // sample.
            for (int j = Math.max(0, i - 2); j <= Math.min(n - 1, i + 2); j++) {
                lowest = Math.min(lowest, ground[j]);
            }
            double straight = start + (end - start) * i / (n - 1);
            floor[i] = Math.min(straight, lowest - depth);
        }
        // Junction ends are pinned to nine blocks below ground so they meet the continuing tunnel.
        if (!run.portalStart) floor[0] = start;
        if (!run.portalEnd) floor[n - 1] = end;
        // Limit the rise between neighbouring samples, in both directions.
        double rise = Math.max(run.rail() ? RAIL_GRADE : ROAD_GRADE, Math.abs(end - start) / Math.max(1.0, meters)) * step;
        // The forward pass limits rises from the start, the backward pass rises from the end;
        // together they bound the slope either way and only ever lower the floor.
        for (int i = 1; i < n; i++) floor[i] = Math.min(floor[i], floor[i - 1] + rise);
        for (int i = n - 2; i >= 0; i--) floor[i] = Math.min(floor[i], floor[i + 1] + rise);
        // Keep the floor no deeper than a ramp down from each portal allows.
        double ramp = Math.max(0.30, Math.abs(end - start) / Math.max(1.0, meters)) * step;
        for (int i = 0; i < n; i++) {
            double fromStart = run.portalStart ? start - ramp * i : Double.NEGATIVE_INFINITY;
            double fromEnd = run.portalEnd ? end - ramp * (n - 1 - i) : Double.NEGATIVE_INFINITY;
            floor[i] = Math.max(floor[i], Math.max(fromStart, fromEnd));
        }
        if (Boolean.getBoolean("realearth.selftest")) {
            double lowest = Double.MAX_VALUE;
            for (double f : floor) lowest = Math.min(lowest, f);
            RealEarth.LOGGER.info("[tunnels] run kind {}{}{} at {},{}: {} m, {} points, ground {}..{} m,"
                            + " floor ends {}/{} lowest {} m",
                    run.kind, run.portalStart ? "" : " (junction at start)",
                    run.portalEnd ? "" : " (junction at end)",
                    Math.round(lat * 10000) / 10000.0,
                    Math.round(Projection.wrapLongitude(
                            (mid[0] + 0.5) / 8.388608E06 * 360 - 180) * 10000) / 10000.0,
                    Math.round(meters), run.points.length / 2,
                    Math.round(start), Math.round(end),
                    Math.round(floor[0]), Math.round(floor[n - 1]), Math.round(lowest));
            // The run's endpoints as latitude and longitude.
            int last = run.points.length - 2;
            RealEarth.LOGGER.info("[tunnels]   ends {},{} and {},{}",
                    Math.round(Mercator.latitudeOfSampleY(run.points[1]) * 100000) / 100000.0,
                    Math.round(Projection.wrapLongitude(
                            (run.points[0] + 0.5) / 8.388608E06 * 360 - 180) * 100000) / 100000.0,
                    Math.round(Mercator.latitudeOfSampleY(run.points[last + 1]) * 100000) / 100000.0,
                    Math.round(Projection.wrapLongitude(
                            (run.points[last] + 0.5) / 8.388608E06 * 360 - 180) * 100000) / 100000.0);
        }
        return floor;
    }

    private static double ground(TerrainField field, double sx, double sy) {
        double lat = Mercator.latitudeOfSampleY(sy);
        double lon = Projection.wrapLongitude((sx + 0.5) / 8.388608E06 * 360 - 180);
        try {
            // Falls back to the coarse elevation where the detailed read throws.
            return field.elevationAt(lat, lon, 15);
        } catch (Exception e) {
            return field.coarseElevationMeters(lat, lon);
        }
    }

    //--- applying to a chunk -------------------------------------------------------------

    /**
     * Mark the chunk's cells for every run: bore cells (2) within the bore, slab cells (1) in
     * the ring just outside, each with the floor y; rail runs also get their tracks traced.
     */
    static void apply(TerrainField field, ChunkTerrain t, List<Run> runs, double[] sx, double[] sy,
                      boolean[] onGlobe, int chunkX, int chunkZ) {
        // Cells per side of the chunk's sample grid.
        int n = 18;
        for (Run run : runs) {
            for (int k = 0; k < n * n; k++) {
                if (!onGlobe[k]) continue;
                // A cell already in a bore is never overwritten by another run's slab or bore.
                if (t.tunnel[k] == ChunkTerrain.TUNNEL_BORE) continue;
                double spacing = Mercator.sampleSpacingMeters(t.latitude[k]);
                double perMeter = field.projection().blocksPerMeter(t.latitude[k]);
                double[] near = new double[2];
                // Distance in samples times meters per sample times blocks per meter gives blocks.
                double d = distance(run, sx[k], sy[k], near) * spacing * perMeter;
                // At least half a block, so even narrow ways carve a bore.
                double half = Math.max(0.5, run.widthMeters / 2 * perMeter);
                // A bore covers up to one block past half the width, a slab ring the next block.
                if (d > half + 2) continue;
                double floorMeters = run.floorAt(near[0]);
                // One below the floor's y, so the floor itself is the slab under the bore.
                int floorY = (int) Math.round(field.toY(floorMeters, t.latitude[k])) - 1;
                boolean bore = d <= half + 1;
                // A slab never replaces an existing slab; a bore replaces either.
                if (bore || t.tunnel[k] == 0) {
                    t.tunnel[k] = bore ? ChunkTerrain.TUNNEL_BORE : ChunkTerrain.TUNNEL_WALL;
                    t.tunnelY[k] = floorY;
                    // Rail bores are all marked kind 7; road bores keep their way kind.
                    if (bore) t.tunnelKind[k] = run.rail() ? Ways.RAIL_BED : run.kind;
                }
            }
            if (run.rail()) {
                // Lay the tracks on the run's floor.
                double[] along = new double[2];
                RailTracks.trace(field, t, run.asWay(), chunkX, chunkZ, null, true,
                        (px, py) -> { distance(run, px, py, along); return run.floorAt(along[0]); });
            }
        }
        // Run after all runs are carved so portals see every run's tracks.
        RailTracks.joinPortals(t);
    }

    /** Whether a bore cell gets a lamp: only on a world-space lattice, there always in kind-8
     * bores, never in rail bores (kind 7), and otherwise only away from the bore's edge. */
    public static boolean lit(ChunkTerrain t, int x, int z, int worldX, int worldZ) {
        int k = ChunkTerrain.index(x, z);
        // Lattice is in world coordinates, so lamps line up across chunk borders.
        if (t.tunnel[k] != ChunkTerrain.TUNNEL_BORE || Math.floorMod(worldX * 7 + worldZ * 13, LIGHT_EVERY) != 0) {
            return false;
        }
        return t.tunnelKind[k] == Ways.RAIL || t.tunnelKind[k] != Ways.RAIL_BED && middle(t, x, z);
    }
    /** Modulus of the lamp lattice. */
    private static final int LIGHT_EVERY = 10;

    /** All four axis neighbours are bore cells. */
    private static boolean middle(ChunkTerrain t, int x, int z) {
        return t.tunnel[ChunkTerrain.index(x - 1, z)] == ChunkTerrain.TUNNEL_BORE
                 && t.tunnel[ChunkTerrain.index(x + 1, z)] == ChunkTerrain.TUNNEL_BORE
                 && t.tunnel[ChunkTerrain.index(x, z - 1)] == ChunkTerrain.TUNNEL_BORE
                 && t.tunnel[ChunkTerrain.index(x, z + 1)] == ChunkTerrain.TUNNEL_BORE;
    }

    /** Distance in samples to the run's centerline; {@code near[0]} the arc-length there. */
    private static double distance(Run run, double x, double y, double[] near) {
        // Points more than 8 samples outside the run's bounds are treated as infinitely far and
        // leave near unchanged.
        if (x < run.minX - 8 || x > run.maxX + 8 || y < run.minY - 8 || y > run.maxY + 8) {
            return Double.MAX_VALUE;
        }
        double best = Double.MAX_VALUE;
        double[] p = run.points;
        for (int i = 0; i + 3 < p.length; i += 2) {
            double dx = p[i + 2] - p[i], dy = p[i + 3] - p[i + 1];
            double len2 = dx * dx + dy * dy;
            double t = len2 > 0 ? Math.max(0, Math.min(1, ((x - p[i]) * dx + (y - p[i + 1]) * dy) / len2)) : 0;
            double d = Math.hypot(x - (p[i] + t * dx), y - (p[i + 1] + t * dy));
            if (d < best) { best = d; near[0] = run.arc[i / 2] + t * Math.sqrt(len2); }
        }
        return best;
    }

    /** Samples per OSM tile. */
    private static double perTile() { return 512.0; }

    /**
     * Packs x in the high half and y's low 32 bits, so negative y cannot overwrite x.
     */
    private static long key(int x, int y) { return (long) x << 32 | y & 0xffffffffL; }
}
