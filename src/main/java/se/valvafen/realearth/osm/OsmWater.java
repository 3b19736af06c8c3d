/*
 * Turns vector map tiles at zoom 14 into world-sample geometry and memoises the result for each
 * tile. A call to tile wraps and clamps the address, then returns the pending future from a small
 * access-ordered cache, or starts load on the download executor. load reads the tile file from
 * disk, or fetches it through a URL template taken lazily from tile metadata, and convert sorts
 * each decoded feature by layer and class into one of the Shapes lists. Failed loads drop their
 * cache entry so a later call retries. Place labels at coarser zooms take a parallel path through
 * placeCache and loadPlaces, and tilesCovering maps a world-sample rectangle to tile addresses.
 */
package se.valvafen.realearth.osm;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.data.Http;
import se.valvafen.realearth.data.TileStore;

/**
 * Reads OpenStreetMap vector tiles and converts them into world-sample
 * geometry: water areas and lines, roads, buildings, labels, land use
 * and parks.
 */
public final class OsmWater {

    /** Tile zoom the geometry is read at: dense enough for rivers. */
    public static final int ZOOM = 14;

    /** A closed water polygon, in world samples. */
    public record Area(List<double[]> rings, boolean sea) {}
    /** An open water line, in world samples, width in metres. */
    public record Line(double[] points, double widthMeters) {}
    /** A road-network line, in world samples. */
    public record Way(double[] points, double widthMeters, byte kind,
                      boolean bridge, double minX, double minY,
                      double maxX, double maxY, int tileX, int tileY) {}
    /** A building footprint in world samples; rings[0] is the outline. */
    public record Building(List<double[]> rings, double heightMeters,
                           int colour, int index, double minX, double minY,
                           double maxX, double maxY) {}
    /** A point feature (shop, hospital, attraction) for the map browser. */
    public record Poi(double x, double y, String cls, String subclass,
                      String name, int level) {}
    /** A populated place: city/town/village/neighbourhood label. */
    public record Place(double x, double y, String cls, String name,
                        int rank, int capital) {}
    /** A named road centreline, for street labels. */
    public record Street(double[] points, String name, String cls,
                         double minX, double minY, double maxX,
                         double maxY) {}
    /** A park or landuse polygon, flat-filled in its class colour. */
    public record Land(List<double[]> rings, String cls,
                       double minX, double minY, double maxX, double maxY) {}
    /**
     * A raised part of a building: its base sits above the ground
     * ({@code minMeters}) and it reaches up to {@code heightMeters}.
     */
    public record Part(List<double[]> rings, double minMeters,
                       double heightMeters, int colour,
                       double minX, double minY, double maxX, double maxY) {}

    /** All geometry of one map tile. */
    public record Shapes(List<Area> areas, List<Line> lines, boolean known,
                         List<Way> ways, List<Building> buildings,
                         List<Poi> pois, List<Land> landuse,
                         List<Place> places, List<Street> streets,
                         List<Part> parts, List<Land> parks,
                         List<Way> tunnels) {
        /**
         * Returned by load when the server reports no tile at the address. known is false, and
         * unlike FAILED this result stays in the cache.
         */
        public static final Shapes UNKNOWN = new Shapes(List.of(), List.of(),
                false, List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of());

        /**
         * The tile could not be downloaded or read. Distinct from a read
         * tile that merely has no water here.
         */
        public static final Shapes FAILED = new Shapes(List.of(), List.of(),
                false, List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of());

        /**
         * Compares by identity, so only the FAILED constant counts as failed, even though UNKNOWN
         * holds the same empty contents.
         */
        public boolean failed() { return this == FAILED; }
    }

    /**
     * Only these layers are requested from the decoder for a zoom-14 tile. convert has a branch
     * for each of them and for no other layer name.
     */
    private static final Set<String> LAYERS = Set.of(
            "water", "waterway", "transportation", "building", "poi",
            "landuse", "place", "transportation_name", "landcover");

    private final String tileJsonUrl;
    private final Path root;
    private final Executor downloads;
    /**
     * The tile URL template with {z}, {x} and {y} placeholders, filled in on first use by
     * template().
     */
    private volatile String template;

    /**
     * Memoised tile futures, keyed by column in the high 32 bits and row in the low 32. The map is
     * in access order, so once it holds more than 96 entries the least recently requested one is
     * dropped after each insert. Every access goes through synchronized(cache), because
     * LinkedHashMap is not thread-safe and access order changes the map even on a lookup.
     */
    private final Map<Long, CompletableFuture<Shapes>> cache =
            new LinkedHashMap<>(64, 0.75f, true) {
                protected boolean removeEldestEntry(
                        Map.Entry<Long, CompletableFuture<Shapes>> eldest) {
                    return size() > 96;
                }
            };

    /**
     * Null until enableDetail runs. close reads it once into a local, so the null check and the
     * call see the same object.
     */
    private volatile OsmDetail detail;

    public OsmWater(String tileJsonUrl, Path root,
                    Executor downloads) {
        this.tileJsonUrl = tileJsonUrl;
        this.root = root;
        this.downloads = downloads;
    }

    /** Turn on the per-object detail layer. */
    public void enableDetail(String template, String release, String catalog,
                             Path detailRoot) {
        this.detail = new OsmDetail(template, release, catalog, detailRoot);
    }

    /** The per-object detail layer, or null when not configured. */
    public OsmDetail detail() {
        return detail;
    }

    /** Closes the detail layer, if any. */
    public void close() {
        OsmDetail d = detail;
        if (d != null) d.close();
    }

    /**
     * Geometry of tile {@code x/y} (row clamped, column wrapped). Cheap:
     * a disk hit, or one network fetch off-thread.
     */
    public CompletableFuture<Shapes> tile(int x, int y) {
        int n = 1 << ZOOM;
        // Columns wrap round the world and rows clamp to the grid: with n = 16384, x = -1 becomes
        // 16383 and y = 20000 becomes 16383.
        int wx = Math.floorMod(x, n);
        int wy = Math.max(0, Math.min(n - 1, y));
        // wy is never negative after clamping, so OR-ing it into the low half cannot spill sign
        // bits into the column.
        long key = ((long) wx << 32) | wy;
        synchronized (cache) {
            // Creating the future inside computeIfAbsent under the lock means concurrent callers
            // for one tile share a single load. The lock is released as soon as the future is
            // queued, not when it completes.
            return cache.computeIfAbsent(key, k -> CompletableFuture
                    .supplyAsync(() -> load(wx, wy), downloads));
        }
    }

    /**
     * Double-checked lazy initialisation of the volatile template. The fast path reads it once
     * without locking, and only the first caller to get the lock fetches the tile metadata.
     */
    private String template() throws IOException {
        String t = template;
        if (t == null) synchronized (this) {
            if (template == null) {
                // The last template that worked is kept on disk, so tiles can still be addressed
                // when the metadata URL is down.
                Path cached = root.resolve("tilejson-template.txt");
                try {
                    byte[] json = Http.get(tileJsonUrl, 0, 0);
                    // The first entry of the metadata's tiles array is taken as the URL template.
                    template = JsonParser.parseString(new String(json,
                                    StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("tiles")
                            .get(0).getAsString();
                    Http.writeCache(cached, template.getBytes(
                            StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    // Metadata down but the template was used before:
                    // the cached tile files are still good.
                    byte[] old = Http.readCache(cached);
                    // With no saved template the error propagates, wrapped as an IOException when
                    // it was a parse or other runtime failure. load then treats it like a failed
                    // download.
                    if (old == null) throw (e instanceof IOException io)
                            ? io : new IOException(e);
                    template = new String(old, StandardCharsets.UTF_8);
                }
            }
            t = template;
        }
        return t;
    }

    /**
     * Runs on the download executor. It tries the disk copy first, then the network through the
     * template, then decodes, and each failure path decides whether the cache entry survives.
     */
    private Shapes load(int x, int y) {
        Path file = root.resolve(Integer.toString(ZOOM))
                .resolve(Integer.toString(x)).resolve(y + ".pbf");
        // A file already on disk never calls template(), so cached tiles load even when the
        // metadata cannot be reached.
        byte[] data = Http.readCache(file);
        if (data == null) {
            try {
                String url = template().replace("{z}", Integer.toString(ZOOM))
                        .replace("{x}", Integer.toString(x))
                        .replace("{y}", Integer.toString(y));
                data = Http.get(url, 0, 0);
                Http.writeCache(file, data);
            } catch (Http.Missing e) {
                // A definite absence: the UNKNOWN result stays cached, so this address is not
                // requested again until it is evicted.
                return Shapes.UNKNOWN; // no tile at this address
            } catch (IOException e) {
                // No map data for this tile: water there falls back to
                // elevation alone.
                RealEarth.LOGGER.warn("Map data for tile {}/{}/{} unavailable "
                        + "({}); water there comes from elevation alone",
                        ZOOM, x, y, e.getMessage());
                forget(x, y); // transient failure: never pin it as failed
                return Shapes.FAILED;
            }
        }
        try {
            // Only the LAYERS set is passed to the decoder. The tile column and row place the
            // local coordinates in world samples.
            return convert(VectorTile.decode(data, LAYERS), x, y);
        } catch (IOException | RuntimeException e) {
            RealEarth.LOGGER.warn("Unreadable map tile {}; discarding: {}",
                    file, e.toString());
            try { Files.deleteIfExists(file); }
            catch (IOException ignored) { }
            forget(x, y); // let the next request see a fresh download
            return Shapes.FAILED;
        }
    }

    /** Drop a tile's memoised result so it can be tried again. */
    private void forget(int x, int y) {
        // The key must be built exactly as in tile(). Callers pass the already wrapped and clamped
        // address.
        synchronized (cache) { cache.remove(((long) x << 32) | y); }
    }

    /**
     * Guarantee one tile on disk without building its geometry. Returns
     * {@code CACHED} (already on disk, or no tile exists), {@code DOWNLOADED}
     * (bytes stored) or {@code FAILED}.
     */
    public TileStore.Prefetch prefetch(int x, int y) {
        int n = 1 << ZOOM;
        int wx = Math.floorMod(x, n);
        int wy = Math.max(0, Math.min(n - 1, y));
        // Uses the same wrapping, clamping and file layout as tile() and load, so a prefetched
        // file is the one load later reads.
        Path file = root.resolve(Integer.toString(ZOOM))
                .resolve(Integer.toString(wx)).resolve(wy + ".pbf");
        // Only existence is checked here. The contents are first decoded, and an unreadable file
        // deleted, when load reads it.
        if (Files.exists(file)) return TileStore.Prefetch.CACHED;
        try {
            String url = template().replace("{z}", Integer.toString(ZOOM))
                    .replace("{x}", Integer.toString(wx))
                    .replace("{y}", Integer.toString(wy));
            // The in-memory cache is not touched, so an already memoised result for this tile
            // stays as it is.
            Http.writeCache(file, Http.get(url, 0, 0));
            return TileStore.Prefetch.DOWNLOADED;
        } catch (Http.Missing e) {
            return TileStore.Prefetch.CACHED; // missing tile: nothing to fetch
        } catch (IOException e) {
            return TileStore.Prefetch.FAILED;
        }
    }

    /**
     * World samples per zoom-14 tile edge: tile x covers world x from 512 * x up to 512 * (x + 1).
     */
    private static final double SAMPLES_PER_TILE = 512;

    /**
     * Walks the features once and routes each by layer and geometry type through an else-if chain,
     * so the order of branches matters. Building polygons, place points, street names and POIs are
     * claimed before the park test, and non-park land cover is dropped before landuse and water
     * are checked. Every list is new per call.
     */
    private static Shapes convert(List<VectorTile.Feature> features,
                                  int tileX, int tileY) {
        List<Area> areas = new ArrayList<>();
        List<Line> lines = new ArrayList<>();
        List<Way> ways = new ArrayList<>();
        List<Building> buildings = new ArrayList<>();
        List<Poi> pois = new ArrayList<>();
        List<Land> landuse = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        List<Street> streets = new ArrayList<>();
        List<Part> raised = new ArrayList<>();
        List<Land> parks = new ArrayList<>();
        List<Way> tunnels = new ArrayList<>();
        for (VectorTile.Feature f : features) {
            // brunnel is read before the filter, because tunnel lines on the transportation layer
            // are still needed for the tunnels list further down.
            boolean tunnel = "tunnel".equals(f.string("brunnel"));
            // Tunnels are dropped, except on the transportation layer,
            // where they are kept in a list of their own.
            if (f.flag("intermittent")
                    || (tunnel && !f.layer().equals("transportation"))) {
                continue;
            }
            String cls = f.string("class");
            // Vector tile coordinates run from 0 to extent, and scaling maps that span onto 512
            // samples.
            double scale = SAMPLES_PER_TILE / f.extent();
            List<double[]> parts = new ArrayList<>();
            for (int[] p : f.parts()) {
                double[] d = new double[p.length];
                for (int i = 0; i < p.length; i += 2) {
                    // Subtracting 0.5 puts integer coordinates on sample centres, the same
                    // convention Rasterizer uses for its cells. Example: extent 4096, tile column
                    // 3, local x 2048 gives 3 * 512 + 2048 * 0.125 - 0.5 = 1791.5, and local 0
                    // lands on the left edge of sample 1536.
                    d[i] = tileX * SAMPLES_PER_TILE + p[i] * scale - 0.5;
                    d[i + 1] = tileY * SAMPLES_PER_TILE + p[i + 1] * scale - 0.5;
                }
                parts.add(d);
            }
            // park is decided before the branch chain: a landcover feature whose subclass is in
            // PARKS, or a landuse feature whose class is in GREEN_LANDUSE.
            boolean park = (f.layer().equals("landcover")
                            && PARKS.contains(f.string("subclass")))
                    || (f.layer().equals("landuse")
                            && GREEN_LANDUSE.contains(cls));
            if (f.layer().equals("building") && f.type() == VectorTile.POLYGON) {
                double base = f.number("render_min_height");
                // hide_3d is checked before the base height, so such features are skipped whole,
                // raised parts included.
                if (f.flag("hide_3d")) {
                    continue;
                }
                // A missing base reads as NaN and counts as ground level. A base of 0.5 m or less
                // is also treated as ground.
                if (!Double.isNaN(base) && base > 0.5) {
                    // A raised part: its base sits above the ground.
                    addPart(raised, parts, base, f.number("render_height"),
                            Colours.parse(f.string("colour")));
                    continue;
                }
                int colour = Colours.parse(f.string("colour"));
                // Each positive-area ring closes the current footprint and starts a new one, and
                // the rings after it join it as holes. The first ring starts a footprint whatever
                // its sign. Example: rings with areas +40, -5, +12 give two buildings, the first
                // with one hole.
                List<double[]> current = null;
                for (double[] ring : parts) {
                    // A positively wound ring starts a new footprint.
                    if (current == null || signedArea(ring) > 0) {
                        if (current != null) addBuilding(buildings, current,
                                f.number("render_height"), colour);
                        current = new ArrayList<>();
                    }
                    current.add(ring);
                }
                // Flushes the last footprint. A feature with no rings adds nothing.
                if (current != null) addBuilding(buildings, current,
                        f.number("render_height"), colour);
            } else if (f.layer().equals("place") && f.type() == VectorTile.POINT) {
                addPlaces(places, f, parts);
            } else if (f.layer().equals("transportation_name")
                    && f.type() == VectorTile.LINE && f.string("name") != null) {
                for (double[] part : parts) {
                    // Parts with under four numbers hold fewer than two points and are skipped.
                    if (part.length < 4) continue;
                    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                            maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                    for (int i = 0; i < part.length; i += 2) {
                        minX = Math.min(minX, part[i]);
                        maxX = Math.max(maxX, part[i]);
                        minY = Math.min(minY, part[i + 1]);
                        maxY = Math.max(maxY, part[i + 1]);
                    }
                    streets.add(new Street(part, f.string("name"), cls,
                            minX, minY, maxX, maxY));
                }
            } else if (f.layer().equals("poi") && f.type() == VectorTile.POINT) {
                // A missing level becomes 0. The int cast truncates toward zero, so 1.5 becomes 1.
                double level = f.number("level");
                for (double[] p : parts) {
                    pois.add(new Poi(p[0], p[1], cls, f.string("subclass"),
                            f.string("name"), Double.isNaN(level) ? 0
                            : (int) level));
                }
            } else if (f.layer().equals("landcover") && !park) {
                // Land cover other than parks is not drawn.
            } else if (park && f.type() == VectorTile.POLYGON) {
                // Parks and green land use; green land use also counts as
                // ordinary land use.
                double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                        maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                // The bounding box spans every ring of the feature, holes included.
                for (double[] ring : parts) for (int i = 0; i < ring.length; i += 2) {
                    minX = Math.min(minX, ring[i]);
                    maxX = Math.max(maxX, ring[i]);
                    minY = Math.min(minY, ring[i + 1]);
                    maxY = Math.max(maxY, ring[i + 1]);
                }
                // Landuse parks are labelled by class and landcover parks by subclass, matching
                // the field each was tested on.
                parks.add(new Land(parts,
                        f.layer().equals("landuse") ? cls : f.string("subclass"),
                        minX, minY, maxX, maxY));
                // Green landuse goes into both lists, sharing the same ring arrays, so it is drawn
                // as a park and also counted as land use.
                if (f.layer().equals("landuse")) {
                    landuse.add(new Land(parts, cls, minX, minY, maxX, maxY));
                }
            } else if (f.layer().equals("landuse") && f.type() == VectorTile.POLYGON
                    && cls != null) {
                // Non-green land use that has a class. Features without a class are dropped.
                double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                        maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                for (double[] ring : parts) for (int i = 0; i < ring.length; i += 2) {
                    minX = Math.min(minX, ring[i]);
                    maxX = Math.max(maxX, ring[i]);
                    minY = Math.min(minY, ring[i + 1]);
                    maxY = Math.max(maxY, ring[i + 1]);
                }
                landuse.add(new Land(parts, cls, minX, minY, maxX, maxY));
            } else if (f.layer().equals("water") && f.type() == VectorTile.POLYGON) {
                // Swimming pools are left out; only other water bodies here.
                if ("swimming_pool".equals(cls)) continue;
                // Only class ocean marks an area as sea; every other class is inland water.
                areas.add(new Area(parts, "ocean".equals(cls)));
            } else if (f.layer().equals("transportation") && f.type() == VectorTile.LINE) {
                // Ways.kind decides whether a road class is kept at all, and NONE drops the
                // feature before any geometry is stored.
                byte kind = Ways.kind(cls, f.string("subclass"));
                if (kind == Ways.NONE) continue;
                boolean bridge = "bridge".equals(f.string("brunnel"));
                double width = Ways.widthMeters(kind, cls);
                // As with streets, single-point parts are skipped. Tunnel parts keep the same
                // kind, width and bounding box but go to their own list.
                for (double[] part : parts) if (part.length >= 4) {
                    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                            maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                    for (int i = 0; i < part.length; i += 2) {
                        minX = Math.min(minX, part[i]);
                        maxX = Math.max(maxX, part[i]);
                        minY = Math.min(minY, part[i + 1]);
                        maxY = Math.max(maxY, part[i + 1]);
                    }
                    (tunnel ? tunnels : ways).add(new Way(part, width, kind, bridge,
                            minX, minY, maxX, maxY, tileX, tileY));
                }
            } else if (f.layer().equals("waterway") && f.type() == VectorTile.LINE) {
                // Widths in metres for each waterway class. A null class is mapped to the empty
                // string so the switch cannot throw, and any class not listed gets 0 and is
                // dropped.
                double width = switch (cls == null ? "" : cls) {
                    case "river" -> 12;
                    case "canal" -> 8;
                    case "stream" -> 3;
                    case "drain" -> 2;
                    case "ditch" -> 1.5;
                    default -> 0;
                };
                if (width > 0) for (double[] part : parts) {
                    lines.add(new Line(part, width));
                }
            }
        }
        // known is true even when every list is empty, which separates a read tile with no
        // features from UNKNOWN and FAILED.
        return new Shapes(areas, lines, true, ways, buildings, pois,
                landuse, places, streets, raised, parks, tunnels);
    }

    /**
     * Shared by convert and loadPlaces, so every zoom applies the same class filter and defaults.
     * Each point part of a kept feature yields one Place.
     */
    private static void addPlaces(List<Place> places,
                                  VectorTile.Feature f, List<double[]> parts) {
        String cls = f.string("class");
        String name = f.string("name");
        if (name == null || cls == null) return;
        switch (cls) {
            case "city", "town", "village", "hamlet",
                 "suburb", "quarter", "neighbourhood" -> {
                // A missing rank defaults to 99 and a missing capital to 0.
                double rank = f.number("rank");
                double capital = f.number("capital");
                for (double[] p : parts) {
                    places.add(new Place(p[0], p[1], cls, name,
                            Double.isNaN(rank) ? 99 : (int) rank,
                            Double.isNaN(capital) ? 0 : (int) capital));
                }
            }
            default -> { }
        }
    }

    /**
     * playground is in both sets, so it counts as a park whether it comes from landcover or from
     * landuse.
     */
    private static final Set<String> PARKS = Set.of(
            "park", "garden", "village_green", "recreation_ground",
            "playground", "allotments", "flowerbed");
    private static final Set<String> GREEN_LANDUSE = Set
            .of("playground", "cemetery", "pitch");

    /**
     * Place-label futures for tiles below zoom 14, kept in access order, trimmed to 64 entries and
     * locked the same way as cache.
     */
    private final Map<Long, CompletableFuture<List<Place>>> placeCache =
            new LinkedHashMap<>(64, 0.75f, true) {
                protected boolean removeEldestEntry(
                        Map.Entry<Long, CompletableFuture<List<Place>>> e) {
                    return size() > 64;
                }
            };

    /**
     * Place labels for a tile at any zoom. Below {@link #ZOOM} only the
     * place layer of that zoom's tile is decoded, converted to world
     * samples; from {@link #ZOOM} up, those of the {@link #ZOOM} tile
     * holding it.
     */
    public CompletableFuture<List<Place>> places(int zoom, int x, int y) {
        // From zoom 14 up, the address is shifted down to its zoom-14 tile, and the places come
        // from the shared tile cache. Example: at zoom 16, x = 40000 becomes 40000 >> 2 = 10000.
        if (zoom >= ZOOM) return tile(x >> (zoom - ZOOM), y >> (zoom - ZOOM)).thenApply(Shapes::places);
        int n = 1 << zoom;
        int wx = Math.floorMod(x, n);
        int wy = Math.max(0, Math.min(n - 1, y));
        // Below zoom 14 a column or row is under 2^13, so 28 bits each, with the zoom above bit
        // 56, keep keys of different zooms apart.
        long key = ((long) zoom << 56) | ((long) wx << 28) | wy;
        synchronized (placeCache) {
            return placeCache.computeIfAbsent(key, k -> CompletableFuture
                    .supplyAsync(() -> loadPlaces(zoom, wx, wy), downloads));
        }
    }

    /**
     * Reads the zoom's own tile file under root/zoom/x/y.pbf and decodes only the place layer,
     * without going through convert.
     */
    private List<Place> loadPlaces(int zoom, int x, int y) {
        Path file = root.resolve(Integer.toString(zoom))
                .resolve(Integer.toString(x)).resolve(y + ".pbf");
        try {
            byte[] data = Http.readCache(file);
            if (data == null) {
                String url = template().replace("{z}", Integer.toString(zoom))
                        .replace("{x}", Integer.toString(x))
                        .replace("{y}", Integer.toString(y));
                data = Http.get(url, 0, 0);
                Http.writeCache(file, data);
            }
            // Precedence makes this 256 * 2^(15 - zoom), the world-sample width of a tile at this
            // zoom. Zoom 14 gives 512, matching SAMPLES_PER_TILE, and zoom 10 gives 8192, the
            // width of sixteen zoom-14 tiles.
            double perTile = 256.0 * (1 << 15 - zoom);
            List<Place> places = new ArrayList<>();
            for (VectorTile.Feature f : VectorTile.decode(data,
                    Set.of("place"))) {
                if (f.type() != VectorTile.POINT) continue;
                double scale = perTile / f.extent();
                List<double[]> parts = new ArrayList<>();
                for (int[] p : f.parts()) {
                    // Each part contributes its first coordinate pair, scaled with the same
                    // half-sample shift as convert.
                    parts.add(new double[]{x * perTile + p[0] * scale - 0.5,
                            y * perTile + p[1] * scale - 0.5});
                }
                addPlaces(places, f, parts);
            }
            return places;
        } catch (Http.Missing e) {
            return List.of();
        } catch (IOException | RuntimeException e) {
            synchronized (placeCache) {
                placeCache.remove(((long) zoom << 56) | ((long) x << 28) | y);
            }
            return List.of();
        }
    }

    /**
     * Raised parts with no height, or a top at or below their base, are skipped. Rings are grouped
     * into footprints the same way as ground buildings.
     */
    private static void addPart(List<Part> raised, List<double[]> rings,
                                double min, double height, int colour) {
        if (Double.isNaN(height) || height <= min) return;
        List<double[]> current = null;
        for (double[] ring : rings) {
            if (current == null || signedArea(ring) > 0) {
                if (current != null) raised.add(part(current, min, height, colour));
                current = new ArrayList<>();
            }
            current.add(ring);
        }
        if (current != null) raised.add(part(current, min, height, colour));
    }

    private static Part part(List<double[]> rings, double min, double height,
                             int colour) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] ring : rings) for (int i = 0; i < ring.length; i += 2) {
            minX = Math.min(minX, ring[i]);
            maxX = Math.max(maxX, ring[i]);
            minY = Math.min(minY, ring[i + 1]);
            maxY = Math.max(maxY, ring[i + 1]);
        }
        return new Part(rings, min, height, colour, minX, minY, maxX, maxY);
    }

    /**
     * index is the building's position in this tile's list when it is added, so indices run 0, 1,
     * 2 and so on within one Shapes.
     */
    private static void addBuilding(List<Building> buildings, List<double[]> rings,
                                    double height, int colour) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE,
                maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] ring : rings) for (int i = 0; i < ring.length; i += 2) {
            minX = Math.min(minX, ring[i]);
            maxX = Math.max(maxX, ring[i]);
            minY = Math.min(minY, ring[i + 1]);
            maxY = Math.max(maxY, ring[i + 1]);
        }
        buildings.add(new Building(rings, height, colour, buildings.size(),
                minX, minY, maxX, maxY));
    }

    /**
     * Shoelace area over x,y pairs, with j trailing i so the last point closes the ring. A unit
     * square (0,0),(1,0),(1,1),(0,1) gives +1, and a positive result is what convert and addPart
     * take as the start of a new outer ring.
     */
    private static double signedArea(double[] ring) {
        double a = 0;
        int n = ring.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            a += ring[j * 2] * ring[i * 2 + 1] - ring[i * 2] * ring[j * 2 + 1];
        }
        return a / 2;
    }

    /** Every map tile covering a world-sample rectangle. */
    public static List<int[]> tilesCovering(long minX, long minY,
                                            long maxX, long maxY) {
        // Tile ranges are inclusive and found by floor division, so negative coordinates map to
        // negative tiles: minX = -1 and maxX = 512 give columns -1, 0 and 1. Columns are not
        // wrapped here; tile() wraps them.
        int per = (int) SAMPLES_PER_TILE;
        List<int[]> out = new ArrayList<>();
        Map<Long, Boolean> seen = new HashMap<>();
        for (long ty = Math.floorDiv(minY, per); ty <= Math.floorDiv(maxY, per); ty++)
            for (long tx = Math.floorDiv(minX, per); tx <= Math.floorDiv(maxX, per); tx++) {
                // seen keys each pair by column in the high half and the row's low 32 bits, and
                // only its first occurrence is added.
                if (seen.putIfAbsent((tx << 32) | (ty & 0xFFFFFFFFL), Boolean.TRUE) == null)
                    out.add(new int[]{(int) tx, (int) ty});
            }
        return out;
    }
}
