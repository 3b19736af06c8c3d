// Stand-in for the elevation, map, land cover and building detail servers the mod downloads from.
package localdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One local HTTP server for all the mod's data, computed from the place description: Terrarium
 * elevation tiles, a TileJSON and its vector map tiles, WorldCover-style land cover GeoTIFFs, and a
 * PMTiles archive of building detail with its STAC catalogue. Range requests get 206.
 *
 * <p>Run: {@code java localdata.DataServer PORT [description]}.
 */
public final class DataServer {
    /** The building-detail release the catalogue names. */
    static final String RELEASE = "2025-01-22.0";

    private static final Pattern TERRARIUM = Pattern.compile("/elevation-tiles/terrarium/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern MAP = Pattern.compile("/planet/(\\d+)/(\\d+)/(\\d+)\\.pbf");
    private static final Pattern COVER = Pattern.compile(
            "/worldcover/ESA_WorldCover_10m_2021_v200_([NS])(\\d\\d)([EW])(\\d\\d\\d)_Map\\.tif");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /** Place classes labelled below zoom 14. */
    private static final Set<String> TOWNS = Set.of("city", "town", "village");
    /** Land cover: pixels per degree at level 0, levels, tile edge, and the outside pattern's cell. */
    private static final int PER_DEGREE = 12000, LEVELS = 7, TILE = 1200, CELL = 60;

    private final Place place;
    private final byte[] archive;
    private final Map<String, byte[]> covers = new ConcurrentHashMap<>();

    private DataServer(Place place) {
        this.place = place;
        TreeMap<Long, byte[]> tiles = new TreeMap<>();
        for (Place.Feature f : place.detail) {
            for (int x = (int) Math.floor(f.minX() / 512) - 1; x <= (int) Math.floor(f.maxX() / 512) + 1; x++) {
                for (int y = (int) Math.floor(f.minY() / 512) - 1; y <= (int) Math.floor(f.maxY() / 512) + 1; y++) {
                    long id = Formats.tileId(14, x, y);
                    if (tiles.containsKey(id)) continue;
                    byte[] t = Mvt.tile(place.detail, 14, x, y, g -> true);
                    if (t.length > 0) tiles.put(id, t);
                }
            }
        }
        this.archive = Formats.pmtiles(tiles, 14, place.bounds());
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
    }

    /**
     * Serves the place of a description on a localhost port (0 for any free one) and returns the
     * running server. Without a path the description is stubs/localdata/place.txt under the
     * working directory, else the one on the class path.
     */
    public static HttpServer start(int port, Path description) throws IOException {
        String text, from;
        Path bundled = Path.of("stubs/localdata/place.txt");
        if (description != null || Files.exists(bundled)) {
            Path p = description != null ? description : bundled;
            text = Files.readString(p);
            from = p.toString();
        } else {
            try (InputStream in = DataServer.class.getResourceAsStream("place.txt")) {
                if (in == null) throw new IOException("no place description: give its path");
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                from = "bundled place.txt";
            }
        }
        DataServer server = new DataServer(Place.read(text));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "Local data server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        System.out.println("Local data server on http://localhost:" + http.getAddress().getPort() + "/ (place from " + from + ")");
        return http;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            String type = "application/octet-stream";
            Matcher m;
            if ((m = TERRARIUM.matcher(path)).matches()) {
                int[] t = tile(m, 15);
                body = t == null ? null : elevation(t[0], t[1], t[2]);
                type = "image/png";
            } else if (path.equals("/planet")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
                // The TileJSON here carries only the tile address and the zoom range 0 to 14,
                // without the vector_layers list, bounds or attribution that a full TileJSON
                // document lists, so a reader expecting those gets nothing for them from this
                // server.
                body = ("{\"tilejson\":\"3.0.0\",\"tiles\":[\"http://" + host
                        + "/planet/{z}/{x}/{y}.pbf\"],\"minzoom\":0,\"maxzoom\":14}").getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if ((m = MAP.matcher(path)).matches()) {
                int[] t = tile(m, 14);
                // Below zoom 14 only features of the place layer whose class is city, town or
                // village are kept, whereas real map tiles at lower zooms also carry roads, water,
                // land use and other layers in simplified form; zoom 14 tiles keep every feature.
                body = t == null ? null : Mvt.tile(place.map, t[0], t[1], t[2],
                        f -> t[0] == 14 || (f.layer().equals("place") && TOWNS.contains(f.tags().get("class"))));
                type = "application/x-protobuf";
            } else if ((m = COVER.matcher(path)).matches()) {
                int lat = Integer.parseInt(m.group(2)) * (m.group(1).equals("N") ? 1 : -1);
                int lon = Integer.parseInt(m.group(4)) * (m.group(3).equals("E") ? 1 : -1);
                // Any square whose corner lies on a multiple of 3 degrees gets a GeoTIFF here,
                // open sea included, unlike WorldCover, which publishes tiles only where there is
                // land, so requests over the ocean that would give 404 there succeed here.
                if (lat % 3 == 0 && lon % 3 == 0 && lat >= -90 && lat < 90 && lon >= -180 && lon < 180) {
                    body = covers.computeIfAbsent(path, k -> landCover(lat, lon));
                    type = "image/tiff";
                }
            } else if (path.equals("/overture/" + RELEASE + "/buildings.pmtiles")) {
                body = archive;
            } else if (path.equals("/stac/catalog.json")) {
                body = ("{\"type\":\"Catalog\",\"id\":\"local\",\"stac_version\":\"1.0.0\",\"description\":"
                        + "\"Building detail of the made-up place\",\"links\":[{\"rel\":\"self\",\"href\":"
                        + "\"./catalog.json\"},{\"rel\":\"child\",\"href\":\"./" + RELEASE + "/catalog.json\"}]}")
                        .getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            }
            send(ex, body, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
    }

    /** {z, x, y} of a matched tile address, or null past the zoom limit or the world's edge. */
    private static int[] tile(Matcher m, int maxZoom) {
        int z = Integer.parseInt(m.group(1));
        if (z > maxZoom) return null;
        int x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        return x < 1 << z && y < 1 << z ? new int[]{z, x, y} : null;
    }

    /** The body, or the requested range of it with 206; 404 when there is none. */
    private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equals("HEAD");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range.strip());
        if (r == null || !r.matches() || r.group(1).isEmpty() && r.group(2).isEmpty()) {
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            return;
        }
        long n = body.length, from, to;
        if (r.group(1).isEmpty()) {
            from = Math.max(0, n - Long.parseLong(r.group(2)));
            to = n - 1;
        } else {
            from = Long.parseLong(r.group(1));
            to = r.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(r.group(2)));
        }
        if (from >= n || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
        ex.sendResponseHeaders(206, head ? -1 : to - from + 1);
        if (!head) ex.getResponseBody().write(body, (int) from, (int) (to - from + 1));
    }

    /** A 256-pixel Terrarium tile: height + 32768 m as R*256 + G + B/256. */
    private byte[] elevation(int z, int x, int y) {
        byte[] rows = new byte[256 * (1 + 256 * 3)];
        double world = 256.0 * (1L << z);
        for (int py = 0; py < 256; py++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y * 256 + py + 0.5) / world))));
            int at = py * (1 + 256 * 3) + 1;
            for (int px = 0; px < 256; px++, at += 3) {
                double v = place.height(lat, (x * 256 + px + 0.5) / world * 360 - 180) + 32768;
                int whole = (int) Math.floor(v);
                rows[at] = (byte) (whole >> 8);
                rows[at + 1] = (byte) whole;
                rows[at + 2] = (byte) ((v - whole) * 256);
            }
        }
        return Formats.png(256, 256, rows);
    }

    /**
     * The land cover GeoTIFF of the 3-degree square with this south-west corner: the place's own
     * cover where it reaches, a field-and-wood pattern of 600 m cells elsewhere. Tiles away from
     * the place are alike, so each level stores one of them.
     */
    private byte[] landCover(int latSW, int lonSW) {
        double[] b = place.bounds();
        int[] sizes = new int[LEVELS];
        byte[][][] tiles = new byte[LEVELS][][];
        for (int level = 0; level < LEVELS; level++) {
            sizes[level] = (3 * PER_DEGREE + (1 << level) - 1) >> level;
            int across = (sizes[level] + TILE - 1) / TILE;
            double span = (double) (TILE << level) / PER_DEGREE;
            tiles[level] = new byte[across * across][];
            byte[] plain = null;
            for (int ty = 0; ty < across; ty++) {
                for (int tx = 0; tx < across; tx++) {
                    double north = latSW + 3 - ty * span, west = lonSW + tx * span;
                    boolean near = north - span < b[2] && north > b[0] && west < b[3] && west + span > b[1];
                    if (!near && plain != null) {
                        tiles[level][ty * across + tx] = plain;
                        continue;
                    }
                    byte[] t = Formats.deflate(coverTile(latSW, lonSW, level, tx, ty, near));
                    if (!near) plain = t;
                    tiles[level][ty * across + tx] = t;
                }
            }
        }
        return Formats.tiff(sizes, TILE, tiles);
    }

    /** One tile's pixels, each the class at its centre. */
    private byte[] coverTile(int latSW, int lonSW, int level, int tx, int ty, boolean near) {
        byte[] t = new byte[TILE * TILE];
        int half = (1 << level) >> 1;
        int[] kinds = outside(Math.abs(latSW + 1.5));
        for (int py = 0; py < TILE; py++) {
            long y0 = ((long) (ty * TILE + py) << level) + half;
            double lat = latSW + 3 - (y0 + 0.5) / PER_DEGREE;
            long cy = Math.floorDiv(y0, CELL) + (87L - latSW) * PER_DEGREE / CELL;
            for (int px = 0; px < TILE; px++) {
                long x0 = ((long) (tx * TILE + px) << level) + half;
                // Outside the place the classes are not observed cover but a repeating pick from
                // five latitude-dependent classes, fixed per 60-pixel cell by (cx*3 + cy*7) mod 5,
                // so neighbouring cells differ in a regular diagonal pattern.
                int c = near ? place.cover(lat, lonSW + (x0 + 0.5) / PER_DEGREE) : -1;
                long cx = Math.floorDiv(x0, CELL) + (180L + lonSW) * PER_DEGREE / CELL;
                t[py * TILE + px] = (byte) (c >= 0 ? c : kinds[Math.floorMod(cx * 3 + cy * 7, 5)]);
            }
        }
        return t;
    }

    /** Five land cover classes mixed over plain land, by the distance from the equator. */
    private static int[] outside(double latitude) {
        if (latitude >= 72) return new int[]{70, 70, 60, 70, 100};
        if (latitude >= 63) return new int[]{100, 60, 30, 20, 100};
        if (latitude >= 35) return new int[]{10, 40, 30, 10, 40};
        if (latitude >= 15) return new int[]{60, 60, 20, 30, 60};
        return new int[]{10, 10, 30, 10, 40};
    }
}
