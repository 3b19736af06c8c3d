// Stand-in for the data behind the elevation, map, land cover and building detail servers: the made-up place of place.txt.
package localdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The made-up place, read from its description: map and building-detail features in world
 * samples (zoom 15, 256-pixel tiles), and the heights and land cover at any latitude/longitude.
 */
final class Place {
    /** Mean Earth radius, metres. */
    private static final double R = 6371008.8;
    /** World samples per axis. */
    static final double N = 8388608;
    /** How far, in metres, the coast, hills and valleys reach beyond the items. */
    private static final double MARGIN = 1000;

    /** A feature in world samples: type 1 point, 2 line, 3 polygon; rings are not closed. */
    record Feature(String layer, Map<String, Object> tags, int type, List<double[]> parts,
                   double minX, double minY, double maxX, double maxY) {}

    /** A water body or area in metres, with its depth, level or land cover code. */
    private record Shape(double[] points, double value) {}

    /** OpenMapTiles-style map features. */
    final List<Feature> map = new ArrayList<>();
    /** Overture-style building features. */
    final List<Feature> detail = new ArrayList<>();

    private double lat0, lon0, land, swell;
    private final List<Shape> seas = new ArrayList<>(), lakes = new ArrayList<>(),
            rivers = new ArrayList<>(), areas = new ArrayList<>(), hills = new ArrayList<>();
    private double minE = Double.MAX_VALUE, minN = Double.MAX_VALUE,
            maxE = -Double.MAX_VALUE, maxN = -Double.MAX_VALUE;

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** Reads a description; see place.txt for its format. */
    static Place read(String text) {
        Place p = new Place();
        int number = 0;
        for (String line : text.split("\n")) {
            number++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int colon = line.indexOf(" : ");
            List<String> args = new ArrayList<>();
            Map<String, Object> extra = new LinkedHashMap<>();
            String name = null;
            Matcher m = TOKEN.matcher(colon < 0 ? line : line.substring(0, colon));
            while (m.find()) {
                if (m.group(1) != null) name = m.group(1);
                else if (m.group(2).indexOf('=') > 0) {
                    String[] kv = m.group(2).split("=", 2);
                    extra.put(kv[0], value(kv[1]));
                } else args.add(m.group(2));
            }
            double[] pts = new double[0];
            if (colon >= 0) {
                String[] xy = line.substring(colon + 3).trim().split("[\\s,]+");
                pts = new double[xy.length];
                for (int i = 0; i < xy.length; i++) pts[i] = Double.parseDouble(xy[i]);
            }
            try {
                p.item(args, name, extra, pts);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("place description line " + number + ": " + line, e);
            }
        }
        return p;
    }

    /** A tag value: a whole number, a decimal, or text. */
    private static Object value(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return s;
            }
        }
    }

    private void item(List<String> a, String name, Map<String, Object> extra, double[] pts) {
        String kind = a.get(0);
        if (!kind.equals("origin") && !kind.equals("land")) {
            for (int i = 0; i < pts.length; i += 2) {
                minE = Math.min(minE, pts[i]); maxE = Math.max(maxE, pts[i]);
                minN = Math.min(minN, pts[i + 1]); maxN = Math.max(maxN, pts[i + 1]);
            }
        }
        switch (kind) {
            case "origin" -> { lat0 = num(a, 1); lon0 = num(a, 2); }
            case "land" -> { land = num(a, 1); swell = num(a, 2); }
            case "sea" -> {
                seas.add(new Shape(pts, num(a, 1)));
                map.add(feature("water", tags("class", "ocean"), 3, pts));
            }
            case "lake" -> {
                lakes.add(new Shape(pts, num(a, 1)));
                map.add(feature("water", tags("class", "lake"), 3, pts));
            }
            case "river" -> {
                rivers.add(new Shape(pts, num(a, 1)));
                map.add(feature("waterway", named(tags("class", "river"), name), 2, pts));
            }
            case "hill" -> {
                hills.add(new Shape(new double[]{pts[0], pts[1], num(a, 2)}, num(a, 1)));
                // Its slopes reach about two radii.
                minE = Math.min(minE, pts[0] - 2 * num(a, 2)); maxE = Math.max(maxE, pts[0] + 2 * num(a, 2));
                minN = Math.min(minN, pts[1] - 2 * num(a, 2)); maxN = Math.max(maxN, pts[1] + 2 * num(a, 2));
            }
            case "way" -> {
                Map<String, Object> tags = tags("class", a.get(1));
                tags.putAll(extra);
                map.add(feature("transportation", tags, 2, pts));
                if (name != null) {
                    map.add(feature("transportation_name", named(tags("class", a.get(1)), name), 2, pts));
                }
            }
            case "area" -> {
                Map<String, Object> tags = tags("class", a.get(2));
                tags.putAll(extra);
                map.add(feature(a.get(1), tags, 3, pts));
                if (num(a, 3) > 0) areas.add(new Shape(pts, num(a, 3)));
            }
            case "building" -> building(pts[0], pts[1], num(a, 1), num(a, 2), num(a, 3), 0,
                    num(a, 4), a.get(5), a.get(6), a.get(7), extra, false);
            case "part" -> building(pts[0], pts[1], num(a, 1), num(a, 2), num(a, 3), num(a, 4),
                    num(a, 5), a.get(6), a.get(7), a.get(8), extra, true);
            case "row" -> {
                int count = (int) num(a, 1);
                String[] facades = a.get(5).split("/"), roofColours = a.get(7).split("/");
                double angle = Math.toDegrees(Math.atan2(pts[3] - pts[1], pts[2] - pts[0]));
                for (int i = 0; i < count; i++) {
                    double t = (i + 0.5) / count;
                    building(pts[0] + t * (pts[2] - pts[0]), pts[1] + t * (pts[3] - pts[1]),
                            num(a, 2), num(a, 3), angle, 0, num(a, 4), facades[i % facades.length],
                            a.get(6), roofColours[i % roofColours.length], extra, false);
                }
            }
            case "poi" -> {
                Map<String, Object> tags = named(tags("class", a.get(1)), name);
                tags.put("subclass", a.get(2));
                tags.putAll(extra);
                map.add(feature("poi", tags, 1, pts));
            }
            case "place" -> {
                Map<String, Object> tags = named(tags("class", a.get(1)), name);
                tags.putAll(extra);
                map.add(feature("place", tags, 1, pts));
            }
            default -> throw new IllegalArgumentException("unknown item " + kind);
        }
    }

    private static double num(List<String> a, int i) {
        return Double.parseDouble(a.get(i));
    }

    private static Map<String, Object> tags(String key, Object value) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put(key, value);
        return t;
    }

    private static Map<String, Object> named(Map<String, Object> tags, String name) {
        if (name != null) tags.put("name", name);
        return tags;
    }

    /**
     * A rectangular building or raised part: a map footprint (render heights and colour) and a
     * detail shape (heights, roof and colours, plus the extra tags).
     */
    private void building(double e, double n, double w, double d, double angle, double min,
                          double height, String facade, String roof, String roofColour,
                          Map<String, Object> extra, boolean part) {
        double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle));
        double[] ring = new double[8];
        double[][] corners = {{-w / 2, -d / 2}, {w / 2, -d / 2}, {w / 2, d / 2}, {-w / 2, d / 2}};
        for (int i = 0; i < 4; i++) {
            ring[i * 2] = e + corners[i][0] * c - corners[i][1] * s;
            ring[i * 2 + 1] = n + corners[i][0] * s + corners[i][1] * c;
        }
        Map<String, Object> outline = tags("render_height", height);
        if (part) outline.put("render_min_height", min);
        if (!facade.equals("-")) outline.put("colour", facade);
        map.add(feature("building", outline, 3, ring));

        Map<String, Object> shape = tags("height", height);
        if (part) shape.put("min_height", min);
        shape.put("roof_shape", roof);
        if (!roofColour.equals("-")) shape.put("roof_color", roofColour);
        if (!facade.equals("-")) shape.put("facade_color", facade);
        shape.putAll(extra);
        detail.add(feature(part ? "building_part" : "building", shape, 3, ring));
    }

    /** A feature from points in metres. */
    private Feature feature(String layer, Map<String, Object> tags, int type, double[] metres) {
        double[] s = new double[metres.length];
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (int i = 0; i < metres.length; i += 2) {
            double lat = lat0 + Math.toDegrees(metres[i + 1] / R);
            double lon = lon0 + Math.toDegrees(metres[i] / (R * Math.cos(Math.toRadians(lat0))));
            s[i] = (lon + 180) / 360 * N - 0.5;
            s[i + 1] = (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI)) * N - 0.5;
            x0 = Math.min(x0, s[i]); x1 = Math.max(x1, s[i]);
            y0 = Math.min(y0, s[i + 1]); y1 = Math.max(y1, s[i + 1]);
        }
        return new Feature(layer, tags, type, List.of(s), x0, y0, x1, y1);
    }

    /** The place's box as {south, west, north, east} in degrees, with the margin. */
    double[] bounds() {
        double k = R * Math.cos(Math.toRadians(lat0));
        return new double[]{lat0 + Math.toDegrees((minN - MARGIN) / R), lon0 + Math.toDegrees((minE - MARGIN) / k),
                lat0 + Math.toDegrees((maxN + MARGIN) / R), lon0 + Math.toDegrees((maxE + MARGIN) / k)};
    }

    /** Metres east of the origin. */
    private double east(double lon) {
        return Math.toRadians(lon - lon0) * R * Math.cos(Math.toRadians(lat0));
    }

    /** Metres north of the origin. */
    private double north(double lat) {
        return Math.toRadians(lat - lat0) * R;
    }

    /** Whether a spot is within reach of the items; beyond lies plain land. */
    private boolean near(double e, double n) {
        return e > minE - MARGIN && e < maxE + MARGIN && n > minN - MARGIN && n < maxN + MARGIN;
    }

    /** Ground or water-surface height in metres; the sea floor at sea. */
    double height(double lat, double lon) {
        double e = east(lon), n = north(lat);
        // Plain land swelling gently over a few kilometres.
        double h = land + swell * Math.sin(e / 1100) * Math.sin(n / 1700);
        if (!near(e, n)) return h;
        double coast = Double.MAX_VALUE;
        for (Shape sea : seas) {
            double d = nearest(sea.points, true, e, n)[0];
            if (inside(sea.points, e, n)) return -Math.min(sea.value, 1 + d / 20);
            coast = Math.min(coast, d);
        }
        for (Shape hill : hills) {
            double x = (e - hill.points[0]) / hill.points[2], y = (n - hill.points[1]) / hill.points[2];
            h += hill.value * Math.exp(-x * x - y * y);
        }
        // Land falls to 1.5 m at the shore.
        h = 1.5 + (h - 1.5) * smooth(coast / 600);
        // A river's surface falls evenly from its source level to the sea; its banks slope down
        // to it over 150 m.
        for (Shape river : rivers) {
            double[] near = nearest(river.points, false, e, n);
            double level = river.value * (1 - near[1] / near[2]);
            if (near[0] < 6) h = level;
            else h = Math.min(h, level + 1 + (h - level - 1) * smooth((near[0] - 6) / 150));
        }
        // A lake lies flat; its shores rise from half a metre above the water.
        for (Shape lake : lakes) {
            if (inside(lake.points, e, n)) return lake.value;
            double d = nearest(lake.points, true, e, n)[0];
            h = Math.min(h, lake.value + 0.5 + (h - lake.value - 0.5) * smooth(d / 150));
        }
        return h;
    }

    /** The land cover code the description gives a spot, or -1 where it says nothing. */
    int cover(double lat, double lon) {
        double e = east(lon), n = north(lat);
        if (!near(e, n)) return -1;
        for (Shape w : seas) if (inside(w.points, e, n)) return 80;
        for (Shape w : lakes) if (inside(w.points, e, n)) return 80;
        for (Shape w : rivers) if (nearest(w.points, false, e, n)[0] < 8) return 80;
        for (int i = areas.size() - 1; i >= 0; i--) {
            if (inside(areas.get(i).points, e, n)) return (int) areas.get(i).value;
        }
        return -1;
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** Even-odd point in ring. */
    private static boolean inside(double[] ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
            if ((ring[i + 1] > y) != (ring[j + 1] > y)
                    && x < ring[j] + (y - ring[j + 1]) * (ring[i] - ring[j]) / (ring[i + 1] - ring[j + 1])) {
                in = !in;
            }
        }
        return in;
    }

    /** {distance to the line, distance along it to the nearest point, its length}. */
    private static double[] nearest(double[] p, boolean closed, double x, double y) {
        double best = Double.MAX_VALUE, at = 0, run = 0;
        int n = p.length / 2;
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            int j = (i + 1) % n;
            double dx = p[j * 2] - p[i * 2], dy = p[j * 2 + 1] - p[i * 2 + 1];
            double len = Math.sqrt(dx * dx + dy * dy);
            double u = len == 0 ? 0 : Math.max(0, Math.min(1,
                    ((x - p[i * 2]) * dx + (y - p[i * 2 + 1]) * dy) / (len * len)));
            double ex = p[i * 2] + u * dx - x, ey = p[i * 2 + 1] + u * dy - y;
            double d = Math.sqrt(ex * ex + ey * ey);
            if (d < best) {
                best = d;
                at = run + u * len;
            }
            run += len;
        }
        return new double[]{best, at, run};
    }
}
