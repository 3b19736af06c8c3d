package se.valvafen.realearth.terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import se.valvafen.realearth.EarthConfig;
import se.valvafen.realearth.Perf;
import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.data.Net;
import se.valvafen.realearth.data.TileStore;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.osm.OsmDetail;
import se.valvafen.realearth.osm.OsmWater;

/**
 * Turns elevation tiles, land cover and OSM map data into per-chunk block terrain. Each 16×16 chunk is built from an
 * 18 × 18 grid of sample columns (the chunk plus a one-block rim).
 */
public final class TerrainField implements AutoCloseable {

    private final TileStore store;
    private final EarthConfig config;
    private final Projection projection;
    private final VerticalScale scale;
    private final ExecutorService workers;
    // Processed source tiles are shared between neighbouring chunks, so they are cached; finished chunks are cached
    // too. Both maps are size-bounded LRUs.
    private final Map<Long, CompletableFuture<ProcessedTile>> processed;
    private final Map<Long, CompletableFuture<ChunkTerrain>> chunks;

    private final OsmWater map;
    // Land-cover raster, or null when the feature is off.
    private final WorldCover cover;

    private static final long RETRY_DEGRADED_MS = 30_000;
    /** Block position of the start point. */
    private volatile int startX;
    private volatile int startZ;

    /** The zoom level of the coarse elevation lookup. */
    private static final int COARSE_ZOOM = 7;
    /** How long a chunk waits for a building-detail tile before going on without it. */
    private static final int DETAIL_WAIT_S = 120;
    /** Sample margin around a chunk within which road and rail bridge runs are taken into account. */
    private static final int BRIDGE_REACH_SAMPLES = 40;

    public TerrainField(TileStore store, EarthConfig config, Projection projection, VerticalScale scale, OsmWater map,
                         WorldCover cover) {
        this.map = map;
        this.cover = cover;
        this.store = store;
        this.config = config;
        this.projection = projection;
        this.scale = scale;

        AtomicInteger n = new AtomicInteger();
        // Half the cores, at least two.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.workers = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "RealEarth-Terrain-" + n.incrementAndGet());
            t.setDaemon(true);
            // Generation is background work: keep it below normal priority.
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        Net.pool("terrain", workers);
        this.processed = lru(48);
        Buildings.clearCache();
        this.chunks = lru(2048);
    }

    /** A size-bounded LRU map: least-recently-used entries are evicted. */
    private static <V> Map<Long, V> lru(int max) {
        return new LinkedHashMap<>(max, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, V> eldest) {
                return size() > max;
            }
        };
    }

    public Projection projection() {
        return projection;
    }

    public VerticalScale scale() {
        return scale;
    }

    /** Sets the start position from a geographic coordinate. */
    public void setStart(double latitude, double longitude) {
        this.startX = (int) Math.floor(projection.blockX(latitude, longitude));
        this.startZ = (int) Math.floor(projection.blockZ(latitude));
    }

    public int startX() {
        return startX;
    }

    public int startZ() {
        return startZ;
    }

    /** Converts meters at a latitude to a block Y. */
    public double toY(double meters, double latitude) {
        return scale.toY(meters * projection.blocksPerMeter(latitude));
    }

    /** The inverse: a block Y → meters, at the column's latitude. */
    public double toElevation(double y, double latitude) {
        return scale.toElevation(y) / projection.blocksPerMeter(latitude);
    }

    public TileStore store() {
        return store;
    }

    private static long key(int a, int b) {
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    /** One processed source tile (built from it and its eight neighbours), x wrapped and y clamped. */
    private CompletableFuture<ProcessedTile> processedTile(int tx, int ty) {
        // Tiles are addressed at 32768 per axis (256 samples each, 2^23 samples in all); x wraps
        // around the antimeridian, e.g. -1 becomes 32767, while y is clamped at the poles.
        int x = Math.floorMod(tx, 32768);
        int y = Math.max(0, Math.min(32767, ty));
        synchronized (processed) {
            CompletableFuture<ProcessedTile> existing = processed.get(key(x, y));
            // A degraded tile is rebuilt once the retry window has passed.
            if (existing != null && isStale(existing)) processed.remove(key(x, y));
            return processed.computeIfAbsent(key(x, y), k -> {
            @SuppressWarnings("unchecked")
            CompletableFuture<float[]>[] raw = new CompletableFuture[9];
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    raw[(dy + 1) * 3 + (dx + 1)] = store.tile(x + dx, y + dy);
            // OSM shapes covering the tile plus a margin, for the map water mask.
            List<CompletableFuture<OsmWater.Shapes>> shapes = new ArrayList<>();
            if (map != null) {
                int margin = 48;
                for (int[] t : OsmWater.tilesCovering(x * 256L - margin, y * 256L - margin, (x + 1) * 256L + margin, (y + 1) * 256L + margin))
                    shapes.add(map.tile(t[0], t[1]));
            }
            @SuppressWarnings("unchecked")
            CompletableFuture<?>[] all = new CompletableFuture[9 + shapes.size()];
            System.arraycopy(raw, 0, all, 0, 9);
            for (int i = 0; i < shapes.size(); i++) all[9 + i] = shapes.get(i);
            // allOf only starts the build once every elevation and map tile has finished; if any
            // of them failed, the returned future fails and stays cached until an eviction or a
            // later stale check.
            return CompletableFuture.allOf(all).thenApplyAsync(v -> {
                float[][] tiles = new float[9][];
                for (int i = 0; i < 9; i++) {
                    tiles[i] = raw[i].join();
                }

                List<OsmWater.Shapes> water = shapes.stream().map(CompletableFuture::join).toList();
                ProcessedTile tile = ProcessedTile.build(tiles, x, y, config, map == null ? null : water);
                // Degraded when any map tile failed or any elevation tile is degraded, so it gets rebuilt later.
                tile.degraded = water.stream().anyMatch(OsmWater.Shapes::failed);
                // The flag is OR-ed over all nine inputs, so one degraded neighbour makes the
                // whole tile degraded.
                for (float[] t : tiles) tile.degraded |= store.isDegraded(t);
                return tile;
            }, workers);
            });
        }
    }

    /** The block terrain for a chunk. Completes when all the data it depends on is ready. */
    public CompletableFuture<ChunkTerrain> chunk(int chunkX, int chunkZ) {
        synchronized (chunks) {
            CompletableFuture<ChunkTerrain> existing = chunks.get(key(chunkX, chunkZ));
            // Failed futures are not reused, and degraded results are recomputed once stale.
            if (existing != null && !existing.isCompletedExceptionally() && !isStale(existing)) return existing;
            CompletableFuture<ChunkTerrain> created = computeChunk(chunkX, chunkZ);
            // Replacing the entry drops the failed or stale one; put also refreshes its LRU
            // position.
            chunks.put(key(chunkX, chunkZ), created);
            return created;
        }
    }

    /** A completed degraded chunk or tile is stale once older than the retry window. */
    private static boolean isStale(CompletableFuture<?> f) {
        // Only successful, completed results can be stale, so join never blocks or throws here.
        if (!f.isDone() || f.isCompletedExceptionally()) return false;
        Object v = f.join();
        long now = System.currentTimeMillis();
        if (v instanceof ChunkTerrain t) return t.degraded && now - t.createdAt > RETRY_DEGRADED_MS;
        if (v instanceof ProcessedTile p) return p.degraded && now - p.createdAt > RETRY_DEGRADED_MS;
        return false;
    }

    public void forgetChunk(int chunkX, int chunkZ) {
        synchronized (chunks) {
            chunks.remove(key(chunkX, chunkZ));
        }
    }

    /** The OSM map source, or null. */
    public OsmWater map() {
        return map;
    }

    /**
     * The nearest column clear of buildings, bridge decks and water, searched in square rings around {@code (x,z)} up to
     * {@code radius}. Only chunks that are already generated are looked at; if none qualifies, {@code (x,z)} is returned.
     */
    public int[] openGround(int x, int z, int radius) {
        for (int r = 0; r <= radius; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Only the ring's border cells are tested, so each radius adds just the new
                    // square shell and nearer cells are always tried first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int wx = x + dx, wz = z + dz;
                    // >> 4 and & 15 are floor division and floor modulo by 16, which stay correct
                    // for negative block coordinates.
                    ChunkTerrain t = chunkIfReady(wx >> 4, wz >> 4);
                    if (t == null) continue;
                    int k = ChunkTerrain.index(wx & 15, wz & 15);
                    if (t.building[k] == 0 && t.waterTopY[k] == Integer.MIN_VALUE && t.deckY[k] == Integer.MIN_VALUE)
                        return new int[] { wx, wz };
                }
            }
        }
        return new int[] { x, z };
    }

    /**
     * A dry column at or near {@code (x,z)}. If there is none close by, searches widening circles for land and returns the
     * first dry column found; otherwise returns {@code (x,z)} unchanged.
     */
    public int[] landNear(int x, int z) {
        int[] here = dryColumn(x, z);
        if (here != null) return here;
        // The search radius grows by half each step up to about 1000 km worth of blocks at this
        // latitude: 256, 384, 576 and so on.
        for (double r = 256; r <= 1_000_000 * projection.blocksPerMeter(projection.latitudeAt(z)); r *= 1.5) {
            // Sample count is about one per 400 blocks of circumference, clamped to 16..512; at r
            // = 256 this gives 16 points.
            int points = (int) Math.min(512, Math.max(16, 2 * Math.PI * r / 400)); // about one per 400 blocks of circumference
            for (int i = 0; i < points; i++) {
                double turn = 2 * Math.PI * i / points, bx = x + r * Math.sin(turn), bz = z + r * Math.cos(turn);
                double lat = projection.latitudeAt(bz), lon = projection.longitudeAt(bx, lat);
                // Points past latitude 80 are skipped, along with points the projection cannot
                // map.
                if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 80) continue;
                // Written as !(x > 5) so that a NaN elevation also counts as not land.
                if (!(coarseElevationMeters(lat, Projection.wrapLongitude(lon)) > 5)) continue; // not land
                int[] land = dryColumn((int) bx, (int) bz);
                if (land != null) {
                    RealEarth.LOGGER.info("The start point is in water; spawning on land {} km away", Math.round(r / 1000));
                    return land;
                }
            }
        }
        return new int[] { x, z };
    }

    /** An open dry column at or near {@code (x,z)}, or null when there is none or the data could not be loaded. */
    private int[] dryColumn(int x, int z) {
        // Generate the surrounding chunks and wait for them.
        try {
            // The 3x3 chunk block covers the start column and its neighbours; any timeout or
            // failure makes the whole column count as unavailable.
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++)
                    chunkBlocking((x >> 4) + dx, (z >> 4) + dz, 120);
        } catch (Exception e) {
            return null;
        }
        // openGround only reads chunks that are ready, so a 24-block radius stays inside the
        // chunks awaited just above.
        int[] open = openGround(x, z, 24);
        ChunkTerrain t = chunkIfReady(open[0] >> 4, open[1] >> 4);
        int k = ChunkTerrain.index(open[0] & 15, open[1] & 15);
        return t != null && t.waterTopY[k] == Integer.MIN_VALUE && t.building[k] == 0 ? open : null;
    }

    /** The ground elevation (meters) of {@code (x,z)} if its chunk is already generated, else {@code NaN}. */
    public double groundMetersAt(int x, int z) {
        ChunkTerrain t = chunkIfReady(x >> 4, z >> 4);
        return t == null ? Double.NaN : t.groundMeters[ChunkTerrain.index(x & 15, z & 15)];
    }

    /** The finished chunk terrain if it is already generated, else null (never blocks). */
    public ChunkTerrain chunkIfReady(int chunkX, int chunkZ) {
        CompletableFuture<ChunkTerrain> f;
        synchronized (chunks) {
            f = chunks.get(key(chunkX, chunkZ));
        }
        // isDone plus the check that it did not fail guarantees join returns at once without
        // throwing.
        return f != null && f.isDone() && !f.isCompletedExceptionally() ? f.join() : null;
    }

    /**
     * A coarse elevation (meters) at a coordinate, the nearest pixel of the zoom-7 elevation tiles. Falls back to 100 m if
     * the tile can't be fetched within 30 s.
     */
    public double coarseElevationMeters(double latitude, double longitude) {
        // Sample space has 2^15 samples per axis per 256-pixel tile at zoom 15; dividing by
        // 2^(15-7) = 256 maps it to zoom-7 pixels.
        double scale = 1D / (1 << (15 - COARSE_ZOOM)); // 1/256
        // The +0.5/-0.5 shift aligns pixel centres between the two resolutions before rounding to
        // the nearest pixel.
        double sx = (Mercator.sampleX(longitude) + 0.5D) * scale - 0.5D;
        double sy = (Mercator.sampleY(latitude) + 0.5D) * scale - 0.5D;
        int px = (int) Math.round(sx);
        int py = (int) Math.round(sy);
        int size = 256; // zoom 7 -> 128 tiles/axis
        try {
            float[] tile = store.tile(COARSE_ZOOM, Math.floorDiv(px, size), Math.floorDiv(py, size)).get(30, TimeUnit.SECONDS);
            return tile[Math.floorMod(py, size) * size + Math.floorMod(px, size)];
        } catch (Exception e) {
            return 100D; // a plausible default
        }
    }

    /** Thrown when a sampled elevation would come from tiles that failed to arrive. */
    public static final class Unavailable extends Exception {
        public Unavailable() {
            super("data not downloaded yet");
        }
    }

    /** Bilinear elevation (meters) at {@code (lat, lon)} from the raw elevation tiles at {@code zoom}, without smoothing. */
    public double elevationAt(double latitude, double longitude, int zoom) throws Exception {
        // Scale is 2^zoom / 32768, so zoom 15 is 1/1 and zoom 7 is 1/256 of the sample grid.
        double scale = (1 << zoom) / 32768D;
        double sx = (Mercator.sampleX(longitude) + 0.5D) * scale - 0.5D;
        double sy = (Mercator.sampleY(latitude) + 0.5D) * scale - 0.5D;
        long x0 = (long) Math.floor(sx), y0 = (long) Math.floor(sy);
        double fx = sx - x0, fy = sy - y0;
        int size = 256;
        // last is the pixel width of the whole world at this zoom; x wraps modulo it and y clamps
        // into it.
        long last = (long) size << zoom;
        double[] v = new double[4];
        // Bit 0 of i selects the x neighbour and bit 1 the y neighbour, so v holds the corners in
        // the order 00, 10, 01, 11 that the blend below expects.
        for (int i = 0; i < 4; i++) {
            long gx = Math.floorMod(x0 + (i & 1), last);
            long gy = Math.max(0, Math.min(last - 1, y0 + (i >> 1)));
            float[] tile = store.tile(zoom, (int) (gx / size), (int) (gy / size)).get(60, TimeUnit.SECONDS);
            if (store.isDegraded(tile)) throw new Unavailable();
            v[i] = tile[(int) (gy % size) * size + (int) (gx % size)];
        }
        return (v[0] * (1 - fx) + v[1] * fx) * (1 - fy) + (v[2] * (1 - fx) + v[3] * fx) * fy;
    }

    /**
     * The elevation at a coordinate from the same processed field the terrain blocks are sampled from, bilinearly
     * interpolated. Waits up to 120 s per processed tile.
     */
    public double smoothedElevationAt(double latitude, double longitude) throws Exception {
        double sx = Mercator.sampleX(longitude), sy = Mercator.sampleY(latitude);
        long x0 = (long) Math.floor(sx), y0 = (long) Math.floor(sy);
        double fx = sx - x0, fy = sy - y0;
        double[] v = new double[4];
        for (int i = 0; i < 4; i++) {
            // 8388608 = 2^23, the sample width of the world (32768 tiles × 256).
            long gx = Math.floorMod(x0 + (i & 1), 8388608L);
            long gy = Math.max(0, Math.min(8388607L, y0 + (i >> 1)));
            ProcessedTile tile = processedTile((int) (gx / 256), (int) (gy / 256)).get(120, TimeUnit.SECONDS);
            if (tile.degraded) throw new Unavailable();
            v[i] = tile.height[indexIn(gx, gy)];
        }
        return (v[0] * (1 - fx) + v[1] * fx) * (1 - fy) + (v[2] * (1 - fx) + v[3] * fx) * fy;
    }

    /** The land-cover raster, or {@code null} when the feature is off. */
    public WorldCover landCover() {
        return cover;
    }

    /** Synchronous chunk fetch. */
    public ChunkTerrain chunkBlocking(int chunkX, int chunkZ, long timeoutSeconds) throws Exception {
        return chunk(chunkX, chunkZ).get(timeoutSeconds, TimeUnit.SECONDS);
    }

    // ---- generation ----

    private CompletableFuture<ChunkTerrain> computeChunk(int chunkX, int chunkZ) {
        long asked = System.nanoTime();
        // 18 = 16 chunk columns plus a one-column rim on each side; column (i, j) sits at block
        // chunk*16 + i - 1 + 0.5, its centre.
        int n = 18;
        double[] sx = new double[n * n], sy = new double[n * n];
        boolean[] onGlobe = new boolean[n * n];
        ChunkTerrain t = new ChunkTerrain();

        long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE, minY = Long.MAX_VALUE, maxY = Long.MIN_VALUE;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                double bx = chunkX * 16 + (i - 1) + 0.5D;
                double bz = chunkZ * 16 + (j - 1) + 0.5D;
                double lat = projection.latitudeAt(bz);
                double lonOffset = projection.longitudeOffsetAt(bx, lat);
                onGlobe[k] = projection.onGlobe(lat, lonOffset);
                double lon = Projection.wrapLongitude(projection.originLongitude() + lonOffset);
                // The clamp applies only to the stored latitude; onGlobe is computed from the
                // unclamped value.
                t.latitude[k] = Math.max(-90, Math.min(90, lat));
                t.longitude[k] = lon;
                if (onGlobe[k]) {
                    sx[k] = Mercator.sampleX(lon);
                    sy[k] = Mercator.sampleY(lat);
                    long fx = (long) Math.floor(sx[k]), fy = (long) Math.floor(sy[k]);
                    // The -1/+2 margin is the 4×4 B-spline support around floor(sx).
                    minX = Math.min(minX, fx - 1);
                    maxX = Math.max(maxX, fx + 2);
                    minY = Math.min(minY, fy - 1);
                    maxY = Math.max(maxY, fy + 2);
                }
            }
        }

        // A footprint wider than 1024 samples (e.g. across the seam) fetches the tiles per column instead of the whole box.
        Map<Long, CompletableFuture<ProcessedTile>> needed = new HashMap<>();
        // minX > maxX means no column is on the globe, so no elevation tiles are requested.
        if (minX <= maxX) {
            // Across the seam a chunk spans nearly the whole width of the world; per-column boxes
            // keep it from requesting every tile in between.
            if (maxX - minX > 1024) {
                for (int k = 0; k < n * n; k++) {
                    if (!onGlobe[k]) continue;
                    long fx = (long) Math.floor(sx[k]), fy = (long) Math.floor(sy[k]);
                    addTiles(needed, fx - 1, fx + 2, fy - 1, fy + 2);
                }
            } else {
                // ±4 samples of margin.
                addTiles(needed, minX - 4, maxX + 4, minY - 4, maxY + 4);
            }
        }

        // Map tiles for roads, railways and buildings, fetched alongside the heights.
        List<CompletableFuture<OsmWater.Shapes>> wayTiles = new ArrayList<>();
        List<int[]> wayTileCoords = new ArrayList<>();
        // Way tiles are skipped entirely for seam-spanning chunks, the same > 1024 case that
        // fetches per column.
        if (map != null && (config.useRoads || config.useRailways || config.useBuildings) && minX <= maxX && maxX - minX <= 1024) {
            // Roads and railways need the wider bridge reach; buildings alone only a small margin.
            int reach = config.useRoads || config.useRailways ? BRIDGE_REACH_SAMPLES : 4;
            for (int[] w : OsmWater.tilesCovering(minX - reach, minY - reach, maxX + reach, maxY + reach)) {
                wayTiles.add(map.tile(w[0], w[1]));
                // The x coordinate is wrapped modulo 16384 for the building lookup.
                wayTileCoords.add(new int[] { Math.floorMod(w[0], 16384), w[1] });
            }
        }

        final long chunkMinX = minX, chunkMinY = minY, chunkMaxX = maxX, chunkMaxY = maxY;
        // Without land cover every column gets class 0; if the land-cover lookup fails, class 0 is used and the
        // chunk is marked degraded.
        CompletableFuture<WorldCover.Lookup> coverLookup = cover == null
                ? CompletableFuture.completedFuture(new WorldCover.Lookup() {
                    public int classAt(double lat, double lon) { return 0; }
                })
                : cover.prepare(t.latitude, t.longitude, 0).exceptionally(e -> new WorldCover.Lookup() {
                    public int classAt(double lat, double lon) { return 0; }
                    public boolean degraded() { return true; }
                });
        CompletableFuture<?>[] all = new CompletableFuture[needed.size() + 1 + wayTiles.size()];
        int a = 0;
        for (var f : needed.values()) all[a++] = f;
        all[a++] = coverLookup;
        for (var f : wayTiles) all[a++] = f;
        // Report how long each data source took to arrive and whether it came out degraded.
        CompletableFuture.allOf(needed.values().toArray(CompletableFuture[]::new)).whenComplete(
                (v, err) -> Net.waited("elevation", System.nanoTime() - asked,
                        err != null || needed.values().stream().anyMatch(f -> f.join().degraded)));
        coverLookup.whenComplete((l, err) -> Net.waited("land cover",
                System.nanoTime() - asked, l == null || l.degraded()));
        if (!wayTiles.isEmpty()) CompletableFuture.allOf(wayTiles.toArray(CompletableFuture[]::new)).whenComplete(
                (v, err) -> Net.waited("map", System.nanoTime() - asked,
                        err != null || wayTiles.stream().anyMatch(f -> f.join().failed())));
        // Waiting happens in two stages: the first batch yields the ways and building candidates,
        // which decide which further tiles must load before the build.
        return CompletableFuture.allOf(all).thenCompose(v -> {
            List<OsmWater.Shapes> shapes = wayTiles.stream().map(CompletableFuture::join).toList();
            // Gather the building candidates first so the tiles and detail they need can be awaited before the build.
            long nearing = Perf.start();
            List<Buildings.Candidate> candidates = config.useBuildings ? Buildings.near(this, wayTileCoords, shapes,
                    chunkX, chunkZ, chunkMinX, chunkMinY, chunkMaxX, chunkMaxY) : List.of();
            Perf.stop("terrain.buildings.near", nearing);
            // This is a copy so the tiles pulled in for buildings and bridges don't get added to
            // needed, which is still passed to build as own.
            Map<Long, CompletableFuture<ProcessedTile>> withBuildings = new HashMap<>(needed);
            List<Bridges.Run> runs = List.of();
            if (config.useRoads || config.useRailways) {
                List<OsmWater.Way> mapWays = new ArrayList<>();
                shapes.forEach(s -> mapWays.addAll(s.ways()));
                runs = Bridges.runs(mapWays);
                // Bridge runs near the chunk need the tiles along their whole extent.
                for (Bridges.Run r : runs) {
                    if (!nearChunk(r, chunkMinX, chunkMinY, chunkMaxX, chunkMaxY)) continue;
                    addTiles(withBuildings, (long) Math.floor(r.minX) - BRIDGE_REACH_SAMPLES, (long) Math.floor(r.maxX) + BRIDGE_REACH_SAMPLES,
                            (long) Math.floor(r.minY) - BRIDGE_REACH_SAMPLES, (long) Math.floor(r.maxY) + BRIDGE_REACH_SAMPLES);
                }
            }
            List<Bridges.Run> chunkRuns = runs;
            // Detail tiles for unplanned buildings; a tile that doesn't arrive in time counts as failed.
            Map<Long, CompletableFuture<OsmDetail.Tile>> detailTiles = new HashMap<>();
            OsmDetail detail = map == null ? null : map.detail();
            for (Buildings.Candidate c : candidates) {
                if (detail == null || c.planned()) continue;
                // copy() keeps completeOnTimeout from completing the shared detail future with
                // FAILED; only this chunk's view times out.
                detailTiles.computeIfAbsent((long) c.tileX() << 32 | c.tileY(), key -> detail.tile(c.tileX(), c.tileY()).copy()
                        .completeOnTimeout(OsmDetail.Tile.FAILED, DETAIL_WAIT_S, TimeUnit.SECONDS));
            }
            for (Buildings.Candidate c : candidates) {
                // Only unplanned buildings read heights around their footprint points.
                if (c.planned()) continue;
                for (double[] p : Buildings.heightPoints(c)) addTiles(withBuildings,
                        (long) Math.floor(p[0]) - 2, (long) Math.floor(p[0]) + 3, (long) Math.floor(p[1]) - 2, (long) Math.floor(p[1]) + 3);
            }
            if (!detailTiles.isEmpty())
                CompletableFuture.allOf(detailTiles.values().toArray(CompletableFuture[]::new)).whenComplete(
                        (d, err) -> Net.waited("building detail", System.nanoTime() - asked,
                                err != null || detailTiles.values().stream().anyMatch(f -> f.join().failed())));
            List<CompletableFuture<?>> waits = new ArrayList<>(withBuildings.values());
            waits.addAll(detailTiles.values());
            // The build runs on the terrain pool rather than on whichever thread completed the
            // last download.
            return CompletableFuture.allOf(waits.toArray(CompletableFuture[]::new)).thenApplyAsync(w -> {
                Map<Long, ProcessedTile> loaded = new HashMap<>();
                withBuildings.forEach((k, f) -> loaded.put(k, f.join()));
                Map<Long, OsmDetail.Tile> details = new HashMap<>();
                detailTiles.forEach((k, f) -> details.put(k, f.join()));
                long started = Perf.start();
                ChunkTerrain built = build(t, loaded, needed.keySet(), coverLookup.join(), shapes, candidates,
                        details, chunkRuns, sx, sy, onGlobe, chunkX, chunkZ);
                Perf.stop("terrain", started);
                Net.waited("everything (chunk ready)", System.nanoTime() - asked, built.degraded);
                return built;
            }, workers);
        });
    }

    private ChunkTerrain build(ChunkTerrain t, Map<Long, ProcessedTile> tiles, Set<Long> own,
                                WorldCover.Lookup landCover, List<OsmWater.Shapes> shapes,
                                List<Buildings.Candidate> candidates, Map<Long, OsmDetail.Tile> details,
                                List<Bridges.Run> runs,
                                double[] sx, double[] sy, boolean[] onGlobe, int chunkX, int chunkZ) {
        int n = 18;
        // A chunk built from degraded inputs is marked so it gets rebuilt later.
        t.degraded = landCover.degraded() || tiles.values().stream().anyMatch(p -> p.degraded)
                || details.values().stream().anyMatch(OsmDetail.Tile::failed);
        Koppen climate = Koppen.get();
        for (int k = 0; k < n * n; k++) {
            t.cover[k] = (byte) landCover.classAt(t.latitude[k], t.longitude[k]);
            t.climate[k] = (byte) (climate == null ? 0 : climate.classAt(t.latitude[k], t.longitude[k]));
            if (onGlobe[k]) sampleColumn(tiles, sx[k], sy[k], t, k);
            else {
                // Off the globe: deep ground under sea-level water.
                t.groundMeters[k] = -3000F;
                t.waterMeters[k] = 0F;
            }
        }

        if (!shapes.isEmpty()) {
            // Sample-space bounds of the chunk's columns.
            List<OsmWater.Way> ways = new ArrayList<>();
            double sx0 = Double.MAX_VALUE, sy0 = Double.MAX_VALUE, sx1 = -Double.MAX_VALUE, sy1 = -Double.MAX_VALUE;
            for (int k = 0; k < n * n; k++) if (onGlobe[k]) {
                sx0 = Math.min(sx0, sx[k]); sx1 = Math.max(sx1, sx[k]);
                sy0 = Math.min(sy0, sy[k]); sy1 = Math.max(sy1, sy[k]);
            }
            List<OsmWater.Street> streets = new ArrayList<>();
            for (OsmWater.Shapes s : shapes) {
                t.degraded |= s.failed();
                ways.addAll(s.ways());
                // Named streets whose bounds come within 4 samples of the chunk.
                for (OsmWater.Street st : s.streets())
                    if (st.maxX() >= sx0 - 4 && st.minX() <= sx1 + 4 && st.maxY() >= sy0 - 4 && st.minY() <= sy1 + 4) streets.add(st);
            }
            t.streets = List.copyOf(streets);
            List<ChunkTerrain.Poi> pois = new ArrayList<>();
            int baseX = chunkX * 16, baseZ = chunkZ * 16;
            for (OsmWater.Shapes s : shapes) {
                // POIs whose block falls inside this chunk.
                for (OsmWater.Poi poi : s.pois()) {
                    if (poi.x() < sx0 - 2 || poi.x() > sx1 + 2 || poi.y() < sy0 - 2 || poi.y() > sy1 + 2) continue;
                    double[] b = Buildings.toBlock(projection, poi.x(), poi.y(), baseX + 8);
                    int bx = (int) Math.floor(b[0]), bz = (int) Math.floor(b[1]);
                    if (bx >= baseX && bx < baseX + 16 && bz >= baseZ && bz < baseZ + 16)
                        pois.add(new ChunkTerrain.Poi(bx, bz, poi.cls(), poi.subclass(), poi.name()));
                }
                // Parks and grounds: plain parks set the park flag, the special classes set a ground type; a column
                // keeps the first one that claims it.
                for (OsmWater.Land park : s.parks()) {
                    if (park.maxX() < sx0 || park.minX() > sx1 || park.maxY() < sy0 || park.minY() > sy1) continue;
                    byte ground = (byte) switch (park.cls()) {
                        case "cemetery" -> 1;
                        case "allotments" -> 2;
                        case "flowerbed" -> 3;
                        case "pitch" -> 4;
                        default -> 0;
                    };
                    for (int k = 0; k < n * n; k++)
                        if (onGlobe[k] && (ground == 0 ? !t.park[k] : t.grounds[k] == 0)
                                && BuildingPlan.contains(park.rings(), sx[k], sy[k])) {
                            if (ground == 0) t.park[k] = true; else t.grounds[k] = ground;
                        }
                }
            }
            t.pois = List.copyOf(pois);
            // Roads, railways, bridges and tunnels.
            if (config.useRoads || config.useRailways) {
                long started = Perf.start();
                long minX = Long.MAX_VALUE, minY = Long.MAX_VALUE, maxX = Long.MIN_VALUE, maxY = Long.MIN_VALUE;
                for (int k = 0; k < n * n; k++) if (onGlobe[k]) {
                    minX = Math.min(minX, (long) Math.floor(sx[k])); maxX = Math.max(maxX, (long) Math.ceil(sx[k]));
                    minY = Math.min(minY, (long) Math.floor(sy[k])); maxY = Math.max(maxY, (long) Math.ceil(sy[k]));
                }
                long x0 = minX, y0 = minY, x1 = maxX, y1 = maxY;
                // x0..y1 are copied into effectively final locals so the lambda can capture them.
                Bridges.Network bridges = Bridges.network(this, tiles, ways, runs, r -> nearChunk(r, x0, y0, x1, y1));
                WayRaster.apply(this, t, tiles, sx, sy, onGlobe, ways, bridges, chunkX, chunkZ,
                        config.useRoads, config.useRailways);
                List<Tunnels.Run> tunnels = new ArrayList<>(Tunnels.near(this, shapes, x0, y0, x1, y1, 8.0D));
                tunnels.removeIf(r -> r.rail() ? !config.useRailways : !config.useRoads);
                if (!tunnels.isEmpty()) Tunnels.apply(this, t, tunnels, sx, sy, onGlobe, chunkX, chunkZ);
                Perf.stop("terrain.ways", started);
            }
        }

        // This must follow the way rasterizing, which can change groundMeters, waterMeters and
        // deckMeters before they are turned into block heights.
        for (int k = 0; k < n * n; k++) finishColumn(t, k);
        if (!candidates.isEmpty()) {
            long started = Perf.start();
            Buildings.plan(this, t, candidates, tiles, details, sx, sy, onGlobe, chunkX, chunkZ,
                    config.storeyMeters, config.maxFloors);
            Perf.stop("terrain.buildings", started);
        }
        return t;
    }

    /** Adds the (wrapped, clamped) source tiles of a sample-coordinate box to the dependency set. */
    private void addTiles(Map<Long, CompletableFuture<ProcessedTile>> out, long minX, long maxX, long minY, long maxY) {
        // lastY is 2^23 - 1, the last sample row; y is clamped before dividing so boxes past the
        // poles map onto the edge tile rows.
        long lastY = (1L << 23) - 1;
        int tx0 = (int) Math.floorDiv(minX, 256), tx1 = (int) Math.floorDiv(maxX, 256);
        int ty0 = (int) Math.floorDiv(Math.max(0, Math.min(lastY, minY)), 256), ty1 = (int) Math.floorDiv(Math.max(0, Math.min(lastY, maxY)), 256);
        for (int ty = ty0; ty <= ty1; ty++) {
            int row = ty;
            for (int txx = tx0; txx <= tx1; txx++) {
                int wx = Math.floorMod(txx, 32768);
                // computeIfAbsent on the local map avoids a second lookup in the shared cache for
                // a tile this chunk already has.
                out.computeIfAbsent(key(wx, row), k -> processedTile(wx, row));
            }
        }
    }

    /** Whether a bridge run comes within the bridge reach of the given sample box. */
    private static boolean nearChunk(Bridges.Run r, long minX, long minY, long maxX, long maxY) {
        int pad = BRIDGE_REACH_SAMPLES;
        return r.maxX >= minX - pad && r.minX <= maxX + pad && r.maxY >= minY - pad && r.minY <= maxY + pad;
    }

    // ---- sampling ----

    private static ProcessedTile tileFor(Map<Long, ProcessedTile> tiles, long gx, long gy) {
        long wx = Math.floorMod(gx, 1L << 23);
        long wy = Math.max(0, Math.min((1L << 23) - 1, gy));
        return tiles.get(key((int) (wx / 256), (int) (wy / 256)));
    }

    private static int indexIn(long gx, long gy) {
        long wx = Math.floorMod(gx, 1L << 23);
        long wy = Math.max(0, Math.min((1L << 23) - 1, gy));
        // The result is a row-major index within the 256×256 tile after the same wrap and clamp as
        // tileFor.
        return (int) ((wy % 256) * 256 + (wx % 256));
    }

    /** The uniform cubic B-spline basis weights at a unit fraction. */
    private static void bspline(double t, double[] w) {
        double t2 = t * t, t3 = t2 * t, u = 1 - t;
        // The four weights always sum to 1; at t = 0 they are 1/6, 4/6, 1/6, 0.
        w[0] = u * u * u / 6D;
        w[1] = (3 * t3 - 6 * t2 + 4) / 6D;
        w[2] = (-3 * t3 + 3 * t2 + 3 * t + 1) / 6D;
        w[3] = t3 / 6D;
    }

    /** The B-spline height at a position, without water; NaN if a needed tile isn't loaded. */
    static double splineHeight(Map<Long, ProcessedTile> tiles, double sx, double sy) {
        long x0 = (long) Math.floor(sx), y0 = (long) Math.floor(sy);
        double[] wx = new double[4], wy = new double[4];
        bspline(sx - x0, wx);
        bspline(sy - y0, wy);
        double land = 0;
        for (int b = 0; b < 4; b++) {
            double row = 0;
            for (int a = 0; a < 4; a++) {
                // Support runs from x0-1 to x0+2, matching the -1/+2 margin used when collecting
                // tiles.
                long gx = x0 - 1 + a, gy = y0 - 1 + b;
                ProcessedTile tile = tileFor(tiles, gx, gy);
                if (tile == null) return Double.NaN;
                row += wx[a] * tile.height[indexIn(gx, gy)];
            }
            land += wy[b] * row;
        }
        return land;
    }

    /** Samples one column into the chunk terrain: ground, water surface and lake flag. */
    private void sampleColumn(Map<Long, ProcessedTile> tiles, double sx, double sy, ChunkTerrain out, int k) {
        float[] g = new float[3];
        sample(tiles, sx, sy, g);
        out.groundMeters[k] = g[0];
        out.waterMeters[k] = g[1];
        if (g[2] != 0F) out.lake[k] = true;
    }

    /** The water surface (meters) at a position, NaN over land or when a needed tile isn't loaded. */
    static double waterSurface(Map<Long, ProcessedTile> tiles, double sx, double sy) {
        long x0 = (long) Math.floor(sx), y0 = (long) Math.floor(sy);
        // Same 4×4 coverage as sample().
        for (int b = -1; b <= 2; b++)
            for (int a = -1; a <= 2; a++)
                if (tileFor(tiles, x0 + a, y0 + b) == null) return Double.NaN;
        float[] g = new float[3];
        sample(tiles, sx, sy, g);
        return g[1];
    }

    /**
     * {@code [ground, water, lakeFlag]} meters at an interpolated position; water = NaN over land. The land term is a 4×4
     * cubic B-spline; the water comes from the map water mask where the tile has one, else from the bilinear lake weights.
     */
    private static void sample(Map<Long, ProcessedTile> tiles, double sx, double sy, float[] out) {
        long x0 = (long) Math.floor(sx), y0 = (long) Math.floor(sy);
        double[] wx = new double[4], wy = new double[4];
        bspline(sx - x0, wx);
        bspline(sy - y0, wy);
        double land = 0;
        for (int b = 0; b < 4; b++) {
            double row = 0;
            for (int a = 0; a < 4; a++) {
                long gx = x0 - 1 + a, gy = y0 - 1 + b;
                // Unlike splineHeight, this doesn't check for null, so callers must ensure all 16
                // support tiles are loaded; waterSurface checks this first.
                row += wx[a] * tileFor(tiles, gx, gy).height[indexIn(gx, gy)];
            }
            land += wy[b] * row;
        }

        double fx = sx - x0, fy = sy - y0;
        double wet = 0, depth = 0, levelSum = 0;
        float level = Float.NaN;
        for (int b = 0; b < 2; b++)
            for (int a = 0; a < 2; a++) {
                long gx = x0 + a, gy = y0 + b;
                ProcessedTile tile = tileFor(tiles, gx, gy);
                int idx = indexIn(gx, gy);
                float l = tile.lakeLevel[idx];
                if (!Float.isNaN(l)) {
                    // Bilinear weights over the 2×2 cells; wet is the total weight of the cells
                    // that have a lake level.
                    double w = (a == 0 ? 1 - fx : fx) * (b == 0 ? 1 - fy : fy);
                    wet += w;
                    depth += w * tile.lakeDepth[idx];
                    levelSum += w * l;
                    // level keeps the highest lake level among the corners, used in the fallback
                    // path below.
                    level = Float.isNaN(level) ? l : Math.max(level, l);
                }
            }
        // The mask is read at the position shifted by half a sample, the cell's corner rather than
        // its centre.
        double px = sx + 0.5D, py = sy + 0.5D;
        ProcessedTile own = tileFor(tiles, (long) Math.floor(px), (long) Math.floor(py));
        // The map water mask (4 cells per sample): 0 is land, 2 is sea, anything else inland water.
        if (own.mapWater != null) {
            long wpx = Math.floorMod((long) Math.floor(px), 1L << 23);
            // With 4 mask cells per sample and 256 samples per tile the mask index is 0..1023; the
            // clamp guards against rounding at the tile edge.
            int fi = (int) Math.floor((px - Math.floor(px) + wpx % 256) * ProcessedTile.FINE);
            int fj = (int) Math.floor((py - Math.floor(py) + Math.max(0L, Math.min((1L << 23) - 1, (long) Math.floor(py))) % 256) * ProcessedTile.FINE);
            fi = Math.max(0, Math.min(ProcessedTile.FINE_SIZE - 1, fi));
            fj = Math.max(0, Math.min(ProcessedTile.FINE_SIZE - 1, fj));
            int mapped = own.mapWater[fj * ProcessedTile.FINE_SIZE + fi];
            if (mapped == 0) { // land
                out[1] = Float.NaN;
                out[0] = (float) land;
                return;
            }
            // Inland water without lake data takes the land height as its surface; at 0.5 m or
            // below it is treated as sea below.
            double surface = mapped == 2 ? 0 : wet > 0 ? levelSum / wet : land;
            // Water is always at least 1 m deep.
            double below = wet > 0 ? Math.max(1, depth / wet) : 1;
            if (mapped == 2 || surface <= 0.5) { // sea-level water
                out[1] = 0F;
                out[0] = (float) Math.min(land, -below);
            } else { // inland water above sea level
                out[2] = 1F;
                out[1] = (float) surface;
                out[0] = (float) Math.min(land, surface - below);
            }
            return;
        }
        // With at least half the weight wet, the blend is treated as water; below that, the sample
        // counts as land.
        if (wet >= 0.5 && level > 0.5F) {
            // Lake above sea level: keep the ground below the surface.
            out[2] = 1F;
            out[1] = level;
            out[0] = (float) Math.min(land, level - depth / wet);
        } else if (wet >= 0.5) { // water at sea level
            out[1] = 0F;
            out[0] = (float) Math.min(land, -depth / wet);
        } else if (land < 0) { // land below sea level becomes sea
            out[1] = 0F;
            out[0] = (float) land;
        } else { // dry land
            out[1] = Float.NaN;
            out[0] = (float) land;
        }
    }

    /** Converts a column's meters to block heights: top solid block, bridge deck and water top. */
    private void finishColumn(ChunkTerrain t, int k) {
        // -1 turns a rounded height into the topmost block below that height.
        int top = (int) Math.round(toY(t.groundMeters[k], t.latitude[k])) - 1;
        // A bridge deck stays at least three blocks above the ground or water below it.
        if (!Float.isNaN(t.deckMeters[k])) {
            int deck = (int) Math.round(toY(t.deckMeters[k], t.latitude[k])) - 1;
            // waterMeters != waterMeters is a NaN test; with no water the deck is measured from
            // the ground.
            int below = Math.max(top, t.waterMeters[k] != t.waterMeters[k] ? top
                    : (int) Math.round(toY(t.waterMeters[k], t.latitude[k])) - 1);
            // deck > below+2 keeps the deck only if it is at least 3 blocks above; otherwise it is
            // set to exactly below+3.
            t.deckY[k] = deck > below + 2 ? deck : below + 3;
        }
        t.topSolidY[k] = top;
        if (!Float.isNaN(t.waterMeters[k])) {
            int waterY = (int) Math.round(toY(t.waterMeters[k], t.latitude[k])) - 1;
            if (waterY <= top) {
                // Ground at or above the water: lower it to at least one block below the surface.
                double perM = projection.blocksPerMeter(t.latitude[k]);
                // The ground is lowered by one block's worth of meters at this latitude, so the
                // column keeps at least one water block above it.
                t.groundMeters[k] = (float) Math.min(t.groundMeters[k], t.waterMeters[k] - 1 / perM);
                top = Math.min(waterY - 1, (int) Math.round(toY(t.groundMeters[k], t.latitude[k])) - 1);
                t.topSolidY[k] = top;
            }
            t.waterTopY[k] = waterY;
        } else {
            // MIN_VALUE marks a column with no water; openGround and dryColumn test for it.
            t.waterTopY[k] = Integer.MIN_VALUE;
        }
    }

    /** Starts fetching the building-detail tiles around a block position. */
    public void prefetchDetail(double blockX, double blockZ) {
        OsmDetail detail = map == null ? null : map.detail();
        if (detail == null || !config.useBuildings) return;
        double lat = projection.latitudeAt(blockZ), lon = projection.longitudeAt(blockX, lat);
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 85) return;
        // A detail tile spans 512 samples, with the same +0.5 centre shift as the coarse lookup.
        double perTile = 512;
        int tx = (int) Math.floor((Mercator.sampleX(Projection.wrapLongitude(lon)) + 0.5D) / perTile);
        int ty = (int) Math.floor((Mercator.sampleY(lat) + 0.5D) / perTile);
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                detail.tile(tx + dx, ty + dy);
    }

    @Override
    public void close() {
        // The workers are stopped before the store and map are closed, so no queued build reads
        // from a closed source.
        workers.shutdownNow();
        store.close();
        if (map != null) map.close();
    }
}
