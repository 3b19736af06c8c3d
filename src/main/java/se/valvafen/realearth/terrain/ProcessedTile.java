package se.valvafen.realearth.terrain;

import java.util.Arrays;
import java.util.List;

import se.valvafen.realearth.EarthConfig;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Rasterizer;

/** A decoded, de-spiked, smoothed tile with water levels and depths, ready for
 *  meshing. 256×256 finished samples. */
public final class ProcessedTile {

    public static final int SIZE = 256;          // finished tile side, in samples
    /**
     * At least the Gaussian kernel's maximum radius of 44, so every finished sample's blur reads
     * real neighbour data and never the clamped edge. This gives SPAN = 256 + 96 = 352.
     */
    private static final int MARGIN = 48;        // neighbour margin in samples (≥ kernel radius)
    private static final int SPAN = SIZE + 2 * MARGIN;   // working grid side, in samples

    /** 256×256 surface heights in metres, row-major. */
    public final float[] height;
    /** Water-surface elevation per sample, NaN where not water. */
    public final float[] lakeLevel;
    /** 256×256 water depth in metres after the distance-based cap (0 on land). */
    public final float[] lakeDepth;
    public boolean degraded;
    /** The map-derived water mask at FINE× resolution, row-major 1024×1024,
     *  for locating shorelines; null in height-heuristic mode. */
    public final byte[] mapWater;
    public final long createdAt = System.currentTimeMillis();

    private ProcessedTile(float[] h, float[] lvl, float[] dep, byte[] mapWater) {
        this.height = h; this.lakeLevel = lvl; this.lakeDepth = dep;
        this.mapWater = mapWater;
    }

    /** Minimum shore-distance cap, in samples, when map data is used. */
    private static final float MAP_FLAT_RADIUS_SAMPLES = 40;

    /** neigh: the 3×3 decoded neighbour tiles, each SIZE×SIZE (order dy=-1..1, dx=-1..1).
     *  tx,ty: this tile's indices. cfg: settings snapshot. water: map-derived
     *  water shapes, or null for the height-heuristic path. */
    public static ProcessedTile build(float[][] neigh, int tx, int ty, EarthConfig cfg,
                                      List<OsmWater.Shapes> water) {
        // Stitch one working grid spanning the 3×3 neighbourhood.
        float[] raw = new float[SPAN * SPAN];     // index(x,y) = y*SPAN + x, finished px = x-MARGIN
        for (int py = 0; py < SPAN; py++) {
            int gy = py - MARGIN;
            // gy runs from -48 to 303, so floorDiv gives -1, 0 or 1, and adding 1 picks neighbour
            // row 0..2. For example, gy = -48 gives nbY 0 and localY 208, which is the bottom
            // strip of the tile above. This only holds while MARGIN ≤ SIZE.
            int nbY = Math.floorDiv(gy, SIZE) + 1;  // 0..2
            int localY = Math.floorMod(gy, SIZE);
            for (int px = 0; px < SPAN; px++) {
                int gx = px - MARGIN;
                int nbX = Math.floorDiv(gx, SIZE) + 1;
                int localX = Math.floorMod(gx, SIZE);
                raw[py * SPAN + px] = neigh[nbY * 3 + nbX][localY * SIZE + localX];
            }
        }

        // Metre pitch at this tile's latitude (all latitude math in f64).
        double lat = Mercator.latitudeOfSampleY(ty * (double) SIZE + SIZE / 2.0);
        // A floor of 5 cm keeps the later divisions by metersPerSample finite even where the
        // Mercator spacing tends to zero.
        double metersPerSample = Math.max(0.05, Mercator.sampleSpacingMeters(lat));

        // Water mask. With complete map data: rasterize the shapes on the working
        // grid and at fine resolution. Otherwise: detect lakes from the heights.
        boolean[] waterMask;
        byte[] coarse = null;
        byte[] mapWater = null;
        if (water != null && !water.isEmpty()
                && water.stream().allMatch(OsmWater.Shapes::known)) {
            coarse = new byte[SPAN * SPAN];                              // working-grid resolution
            mapWater = new byte[(SIZE * FINE) * (SIZE * FINE)];
            // The coarse grid includes the margin, so its origin is shifted by MARGIN. The fine
            // mask below covers only the finished tile and starts at the tile origin.
            double gridOriginX = tx * (double) SIZE - MARGIN;            // working grid origin in global samples
            double gridOriginY = ty * (double) SIZE - MARGIN;
            for (OsmWater.Shapes shapes : water) {
                for (OsmWater.Area a : shapes.areas()) {
                    byte code = a.sea() ? (byte) 2 : (byte) 1;
                    Rasterizer.fill(a.rings(), gridOriginX, gridOriginY, SPAN, 1.0, coarse, code);
                    Rasterizer.fill(a.rings(), tx * (double) SIZE, ty * (double) SIZE,
                            SIZE * FINE, FINE, mapWater, code);
                }
                for (OsmWater.Line l : shapes.lines()) {
                    // The half-width is converted from metres to samples. For example, a 20 m
                    // river at 2 m per sample gives a radius of 5.
                    double radius = l.widthMeters() / 2.0 / metersPerSample;
                    Rasterizer.stroke(l.points(), radius, gridOriginX, gridOriginY, SPAN, 1.0, coarse, (byte) 1);
                    Rasterizer.stroke(l.points(), radius, tx * (double) SIZE, ty * (double) SIZE,
                            SIZE * FINE, FINE, mapWater, (byte) 1);
                }
            }
            waterMask = new boolean[SPAN * SPAN];
            for (int i = 0; i < waterMask.length; i++) waterMask[i] = coarse[i] != 0;
        } else {
            // When lake detection is off, the mask is all false, so every output sample is land
            // with a NaN level.
            waterMask = cfg.detectLakes ? findLakes(raw, cfg.lakeWindowSamples, cfg.lakeFlatnessMeters)
                    : new boolean[SPAN * SPAN];
            // Heuristic-only fixes of clearly impossible levels; map levels skip it.
            if (cfg.detectLakes) fixImpossibleWaterLevels(raw, waterMask);
        }

        // Despiking runs after lake detection and level fixing, so both of those see raw heights.
        float[] despiked = despike(raw, (float) cfg.despikeMeters);

        // Cap the shore distance where full lake depth is reached; at least
        // MAP_FLAT_RADIUS_SAMPLES with map data.
        float[] dist = distanceToShore(waterMask,
                Math.max(2 + (float) (cfg.maxLakeDepthMeters / 0.4 / metersPerSample),
                        mapWater != null ? MAP_FLAT_RADIUS_SAMPLES : 0f));
        // Levels read raw heights for lake seeds and despiked heights for shore ground, never the
        // smoothed output.
        float[] mapLevel = mapWater != null ? waterLevels(raw, despiked, coarse, dist) : null;
        // Only the height output is smoothed; water levels read the unsmoothed grids.
        double sigma = cfg.smoothingMeters / metersPerSample;
        // Below a quarter-sample sigma the blur is skipped and the despiked grid is used directly
        // as the output.
        float[] smoothed = sigma > 0.25 ? gaussian(despiked, sigma) : despiked;

        float[] h = new float[SIZE * SIZE];
        float[] lvl = new float[SIZE * SIZE];
        float[] dep = new float[SIZE * SIZE];
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                int src = (py + MARGIN) * SPAN + (px + MARGIN);
                int dst = py * SIZE + px;
                h[dst] = smoothed[src];
                if (waterMask[src]) {
                    // In heuristic mode the water level is the raw height, which may already have
                    // been lowered by fixImpossibleWaterLevels.
                    lvl[dst] = mapLevel != null ? mapLevel[src] : raw[src];
                    // Depth grows with distance from shore, capped at maxLakeDepthMeters.
                    double dShore = dist[src] * metersPerSample;
                    // For example, 5 m from shore gives 1 + 2 = 3 m. Depth is never below 1 m in
                    // water.
                    dep[dst] = (float) Math.min(cfg.maxLakeDepthMeters, 1.0 + 0.4 * dShore);
                } else {
                    lvl[dst] = Float.NaN;
                }
            }
        }
        return new ProcessedTile(h, lvl, dep, mapWater);
    }

    /** Water surface levels on the working grid from the map mask (1 = lake or
     *  river, 2 = sea). Flat lake seeds flood their connected water, sea sits at 0,
     *  and the remaining water follows the lowest adjacent shore ground,
     *  propagated inward by {@link #propagateShore}. */
    private static float[] waterLevels(float[] raw, float[] ground, byte[] water, float[] dist) {
        final int N = SPAN * SPAN;
        float[] level = new float[N];
        Arrays.fill(level, Float.POSITIVE_INFINITY);

        // Lake seeds: lake samples whose 5×5 neighbourhood is flat.
        int[] queue = new int[N];
        int head = 0, tail = 0;
        // Starting two samples in from every edge keeps the whole 5×5 window inside the grid.
        for (int py = 2; py <= SPAN - 3; py++)
            for (int px = 2; px <= SPAN - 3; px++) {
                int i = py * SPAN + px;
                if (water[i] != 1) continue;
                float mn = raw[i], mx = raw[i];
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++) {
                        float v = raw[i + dy * SPAN + dx];
                        mn = Math.min(mn, v);
                        mx = Math.max(mx, v);
                    }
                if (mx - mn <= 0.05f) {   // lake seed: within 5 cm over 5×5
                    level[i] = raw[i];
                    queue[tail++] = i;
                }
            }
        // This must be read before the flood loop, because tail keeps growing as the flood adds
        // samples.
        boolean hasLakes = tail > 0;
        // Seed levels flood their connected lake water.
        while (head < tail) {
            int i = queue[head++];
            int px = i % SPAN;
            int[] nb = {i - 1, i + 1, i - SPAN, i + SPAN};
            for (int n : nb) {
                if (n < 0 || n >= N || water[n] != 1 || !Float.isInfinite(level[n])) continue;
                // Neighbour i±1 at px 0 or SPAN−1 lands on the previous or next row. The column
                // difference exceeds 1 there, so the step is rejected.
                if ((n % SPAN) - px > 1 || px - (n % SPAN) > 1) continue;  // row wrap guard
                level[n] = level[i];
                queue[tail++] = n;
            }
        }
        // With any lake seed present, sea samples sit at level 0.
        if (hasLakes) for (int i = 0; i < N; i++) if (water[i] == 2) level[i] = 0f;

        // Shore ground: the lowest adjacent dry ground around each lake sample.
        float[] coast = new float[N];
        Arrays.fill(coast, Float.POSITIVE_INFINITY);
        for (int py = 0; py < SPAN; py++)
            for (int px = 0; px < SPAN; px++) {
                int i = py * SPAN + px;
                if (water[i] != 1) continue;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int ox = px + dx, oy = py + dy;
                        if (ox < 0 || oy < 0 || ox >= SPAN || oy >= SPAN) continue;
                        // Ground here is the despiked grid. Only dry samples (code 0) count as
                        // shore; sea samples do not.
                        if (water[oy * SPAN + ox] == 0) coast[i] = Math.min(coast[i], ground[oy * SPAN + ox]);
                    }
            }
        float[] riverLevel = propagateShore(coast, water, dist);
        for (int i = 0; i < N; i++) {
            if (water[i] == 2) { level[i] = 0f; continue; }  // sea is level 0
            if (water[i] != 1) continue;
            if (Float.isInfinite(level[i])) {
                // Unseeded water: shore level, at most 0.25 m above ground, or
                // ground when no shore level reached it.
                level[i] = Float.isInfinite(riverLevel[i]) ? ground[i] : Math.min(riverLevel[i], ground[i] + 0.25f);
            } else if (!Float.isInfinite(riverLevel[i])) {
                // Seeded water stays at most 0.5 m above the shore level.
                level[i] = Math.min(level[i], riverLevel[i] + 0.5f);
            }
        }
        return level;
    }

    /** Spreads the lowest shore level through connected lake water, one sample
     *  per pass, for up to 40 passes. A sample only takes part while the pass
     *  number is at most its shore distance + 1.5. */
    private static float[] propagateShore(float[] initial, byte[] water, float[] dist) {
        final int N = SPAN * SPAN;
        // level holds the previous pass and pushed holds the current one. Each pass reads only the
        // previous pass, so a value moves at most one sample per pass.
        float[] level = initial.clone();
        float[] pushed = level.clone();
        // Stops early once a pass changes nothing.
        for (int iter = 1; iter <= 40; iter++) {
            boolean changed = false;
            for (int py = 1; py < SPAN - 1; py++) for (int px = 1; px < SPAN - 1; px++) {
                int i = py * SPAN + px;
                // Samples deep inside wide water stop updating after about dist + 1.5 passes.
                // Shore levels therefore only reach centres within about their shore distance.
                if (water[i] != 1 || dist[i] + 1.5f < iter) continue;
                float m = level[i];
                // Non-water neighbours fall back to m, so they never lower the level.
                m = Math.min(m, water[i - 1] == 1 ? level[i - 1] : m);
                m = Math.min(m, water[i + 1] == 1 ? level[i + 1] : m);
                m = Math.min(m, water[i - SPAN] == 1 ? level[i - SPAN] : m);
                m = Math.min(m, water[i + SPAN] == 1 ? level[i + SPAN] : m);
                if (m < pushed[i]) { pushed[i] = m; changed = true; }
            }
            // This copy publishes the pass. Without it, level would never change and the loop
            // would stop after one pass.
            System.arraycopy(pushed, 0, level, 0, N);
            if (!changed) break;
        }
        return level;
    }

    /** 3×3 median filter that only replaces samples deviating from their
     *  median by more than threshold. */
    private static float[] despike(float[] src, float threshold) {
        float[] out = src.clone();
        float[] w = new float[9];
        // Border samples are not filtered and keep their source values.
        for (int py = 1; py < SPAN - 1; py++)
            for (int px = 1; px < SPAN - 1; px++) {
                int n = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        w[n++] = src[(py + dy) * SPAN + px + dx];
                Arrays.sort(w);
                float med = w[4];
                float v = src[py * SPAN + px];
                // Only outliers are replaced. Samples within the threshold of their median keep
                // their exact height, so small relief survives.
                if (Math.abs(v - med) > threshold) out[py * SPAN + px] = med;
            }
        return out;
    }

    /** Height-heuristic lake mask: a sample is water when it lies within ±r of
     *  the centre of a flat window (max − min ≤ flatness over ±r). */
    private static boolean[] findLakes(float[] src, int window, double flatness) {
        // The radius is at least 1, so a window of 0 or 1 still tests a 3×3 neighbourhood.
        int r = Math.max(1, window / 2);
        float[] flatMin = new float[SPAN * SPAN], flatMax = new float[SPAN * SPAN];
        // separable min/max over ±r
        for (int py = 0; py < SPAN; py++)
            for (int px = 0; px < SPAN; px++) {
                float mn = Float.POSITIVE_INFINITY, mx = Float.NEGATIVE_INFINITY;
                for (int k = Math.max(0, px - r); k <= Math.min(SPAN - 1, px + r); k++) {
                    float v = src[py * SPAN + k];
                    mn = Math.min(mn, v);
                    mx = Math.max(mx, v);
                }
                flatMin[py * SPAN + px] = mn;
                flatMax[py * SPAN + px] = mx;
            }
        boolean[] flatCentre = new boolean[SPAN * SPAN];
        // Centres closer than r to the grid edge stay false, so the outer r-sample border is never
        // a flat centre.
        for (int py = r; py < SPAN - r; py++)
            for (int px = r; px < SPAN - r; px++) {
                float mn = Float.POSITIVE_INFINITY, mx = Float.NEGATIVE_INFINITY;
                for (int k = py - r; k <= py + r; k++) {
                    mn = Math.min(mn, flatMin[k * SPAN + px]);
                    mx = Math.max(mx, flatMax[k * SPAN + px]);
                }
                flatCentre[py * SPAN + px] = (mx - mn) <= flatness;
            }
        // separable running ANY over flatCentre within ±r: spreads each flat centre
        // over its whole window
        boolean[] anyWin = new boolean[SPAN * SPAN], mask = new boolean[SPAN * SPAN];
        for (int py = 0; py < SPAN; py++) {
            int count = 0;
            // The count is pre-loaded with the first r+1 entries, which is the window for px = 0.
            // The loop then slides it one sample at a time.
            for (int k = 0; k <= Math.min(SPAN - 1, r); k++) if (flatCentre[py * SPAN + k]) count++;
            for (int px = 0; px < SPAN; px++) {
                anyWin[py * SPAN + px] = count > 0;
                int out = px - r, in = px + r + 1;
                if (out >= 0 && flatCentre[py * SPAN + out]) count--;
                if (in < SPAN && flatCentre[py * SPAN + in]) count++;
            }
        }
        // This runs the same running count down each column, so the result marks any flat centre
        // within the ±r square.
        for (int px = 0; px < SPAN; px++) {
            int count = 0;
            for (int k = 0; k <= Math.min(SPAN - 1, r); k++) if (anyWin[k * SPAN + px]) count++;
            for (int py = 0; py < SPAN; py++) {
                mask[py * SPAN + px] = count > 0;
                int out = py - r, in = py + r + 1;
                if (out >= 0 && anyWin[out * SPAN + px]) count--;
                if (in < SPAN && anyWin[in * SPAN + px]) count++;
            }
        }
        return mask;
    }

    /** Per connected water body on the raw grid: when it has at least 8 rim
     *  samples and more than 30% of them lie over 1 m below the adjacent water,
     *  lower the body to its 10th-percentile rim height (0 when below 3 m). */
    private static void fixImpossibleWaterLevels(float[] raw, boolean[] water) {
        int N = SPAN * SPAN;
        int[] compId = new int[N];
        Arrays.fill(compId, -1);
        int[] queue = new int[N], members = new int[N];
        float[] rim = new float[N];
        int ncomp = 0;
        final int[] offsets = {1, -1, SPAN, -SPAN};
        for (int seed = 0; seed < N; seed++) {
            if (!water[seed] || compId[seed] >= 0) continue;
            int id = ncomp++, head = 0, tail = 0, nm = 0, nrim = 0, worst = 0;
            queue[tail++] = seed;
            compId[seed] = id;
            while (head < tail) {
                int i = queue[head++];
                members[nm++] = i;
                int px = i % SPAN, py = i / SPAN;
                for (int k = 0; k < 4; k++) {
                    // skip neighbours outside the grid
                    if (k == 0 && px == SPAN - 1 || k == 1 && px == 0) continue;
                    if (k == 2 && py == SPAN - 1 || k == 3 && py == 0) continue;
                    int j = i + offsets[k];
                    if (water[j]) {
                        if (compId[j] < 0) { compId[j] = id; queue[tail++] = j; }
                    } else {
                        rim[nrim++] = raw[j];
                        // This counts edges, not distinct samples, so a land sample touching
                        // several water samples is counted once per edge.
                        if (raw[j] < raw[i] - 1f) worst++;
                    }
                }
            }
            // Small bodies are skipped, as are bodies where 30% or fewer of the rim edges are more
            // than 1 m below the water.
            if (nrim < 8 || worst <= 0.3 * nrim) continue;
            // lower the body to the 10th-percentile rim height
            Arrays.sort(rim, 0, nrim);
            // For example, with 50 rim entries the index is (int)(0.1·49) = 4, the fifth lowest.
            float target = rim[(int) (0.1 * (nrim - 1))];
            // rims below 3 m are treated as sea level
            if (target < 3f) target = 0f;
            // Water is only lowered, never raised.
            for (int m = 0; m < nm; m++) { int i = members[m]; raw[i] = Math.min(raw[i], target); }
        }
    }

    /** 8-neighbour chamfer distance to the nearest !water sample, but only
     *  inside water; land keeps 0. Capped at `cap`. */
    private static float[] distanceToShore(boolean[] water, float cap) {
        final float diag = 1.41421356f;
        float[] d = new float[SPAN * SPAN];
        // Land samples at 0 are the distance sources. Water starts at the cap, so no result
        // exceeds it.
        for (int i = 0; i < d.length; i++) d[i] = water[i] ? cap : 0f;
        for (int py = 0; py < SPAN; py++)
            for (int px = 0; px < SPAN; px++) {
                int i = py * SPAN + px;
                // Land stays 0. Water at the cap is still relaxed.
                if (d[i] == 0) continue;
                float v = d[i];
                if (px > 0) v = Math.min(v, d[i - 1] + 1);
                if (py > 0) {
                    v = Math.min(v, d[i - SPAN] + 1);
                    if (px > 0) v = Math.min(v, d[i - SPAN - 1] + diag);
                    if (px < SPAN - 1) v = Math.min(v, d[i - SPAN + 1] + diag);
                }
                d[i] = v;
            }
        // The backward pass adds the right and lower neighbours. Together the two passes give the
        // 8-neighbour chamfer distance.
        for (int py = SPAN - 1; py >= 0; py--)
            for (int px = SPAN - 1; px >= 0; px--) {
                int i = py * SPAN + px;
                if (d[i] == 0) continue;
                float v = d[i];
                if (px < SPAN - 1) v = Math.min(v, d[i + 1] + 1);
                if (py < SPAN - 1) {
                    v = Math.min(v, d[i + SPAN] + 1);
                    if (px < SPAN - 1) v = Math.min(v, d[i + SPAN + 1] + diag);
                    if (px > 0) v = Math.min(v, d[i + SPAN - 1] + diag);
                }
                d[i] = v;
            }
        return d;
    }

    private static float[] gaussian(float[] src, double sigma) {
        // The clamp to 44 stays within MARGIN, so edge clamping only affects margin samples that
        // are discarded.
        int r = Math.min(44, (int) Math.ceil(3 * sigma));   // clamped kernel
        float[] kernel = new float[2 * r + 1];
        double sum = 0;
        for (int k = -r; k <= r; k++) {
            double w = Math.exp(-(k * k) / (2.0 * sigma * sigma));
            kernel[k + r] = (float) w;
            sum += w;
        }
        // Normalised weights keep flat ground at its exact height.
        for (int k = 0; k < kernel.length; k++) kernel[k] /= (float) sum;
        float[] tmp = new float[SPAN * SPAN], out = new float[SPAN * SPAN];
        for (int py = 0; py < SPAN; py++)
            for (int px = 0; px < SPAN; px++) {
                double acc = 0;
                for (int k = -r; k <= r; k++)
                    acc += kernel[k + r] * src[py * SPAN + clamp(px + k, 0, SPAN - 1)];
                tmp[py * SPAN + px] = (float) acc;
            }
        for (int py = 0; py < SPAN; py++)
            for (int px = 0; px < SPAN; px++) {
                double acc = 0;
                for (int k = -r; k <= r; k++)
                    acc += kernel[k + r] * tmp[clamp(py + k, 0, SPAN - 1) * SPAN + px];
                out[py * SPAN + px] = (float) acc;
            }
        return out;
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (Math.min(v, hi)); }

    /** Fine mask samples per tile sample along each axis, and the fine mask side. */
    public static final int FINE = 4;
    /**
     * 256 × 4 = 1024, the side of mapWater.
     */
    public static final int FINE_SIZE = SIZE * FINE;

}
