// Stand-in for the map and building-detail servers' tile encoder: Mapbox Vector Tiles of the place's features.
package localdata;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Encodes features into one vector tile, clipped to the tile and a small buffer round it. */
final class Mvt {
    private Mvt() {}

    static final int EXTENT = 4096;
    private static final int BUFFER = 64;

    /** Tile {@code z/x/y} of the kept features; zero bytes when none falls in it. */
    static byte[] tile(List<Place.Feature> features, int z, int x, int y, Predicate<Place.Feature> keep) {
        double per = 256.0 * Math.pow(2, 15 - z);
        double scale = EXTENT / per, ox = x * per - 0.5, oy = y * per - 0.5;
        double lo = -BUFFER, hi = EXTENT + BUFFER;
        Map<String, Layer> layers = new LinkedHashMap<>();
        for (Place.Feature f : features) {
            if (!keep.test(f) || (f.maxX() - ox) * scale < lo || (f.minX() - ox) * scale > hi
                    || (f.maxY() - oy) * scale < lo || (f.minY() - oy) * scale > hi) continue;
            List<int[]> parts = new ArrayList<>();
            for (double[] p : f.parts()) {
                double[] t = new double[p.length];
                for (int i = 0; i < p.length; i += 2) {
                    t[i] = (p[i] - ox) * scale;
                    t[i + 1] = (p[i + 1] - oy) * scale;
                }
                if (f.type() == 1) {
                    // Points get no buffer: a point outside 0..EXTENT is dropped, while lines and
                    // polygons keep the 64-unit margin around the tile.
                    if (t[0] >= 0 && t[0] < EXTENT && t[1] >= 0 && t[1] < EXTENT) parts.add(round(t, false));
                } else if (f.type() == 2) {
                    for (double[] l : clipLine(t, lo, hi)) {
                        int[] r = round(l, false);
                        if (r.length >= 4) parts.add(r);
                    }
                } else {
                    double[] c = clipRing(t, lo, hi);
                    int[] r = c == null ? null : round(c, true);
                    // Every kept ring is given exterior winding, so no part is encoded as a hole.
                    // This differs from the vector tile format, where a negative-area ring is an
                    // interior ring.
                    if (r == null || r.length < 6 || area(r) == 0) continue;
                    // Exterior rings have a positive area in tile coordinates (y down).
                    parts.add(area(r) > 0 ? r : reverse(r));
                }
            }
            if (!parts.isEmpty()) layers.computeIfAbsent(f.layer(), Layer::new).add(f.tags(), f.type(), parts);
        }
        Pb tile = new Pb();
        for (Layer l : layers.values()) tile.bytes(3, l.encode());
        // With no features in the tile, the result is an empty byte array.
        return tile.toByteArray();
    }

    /** Sutherland-Hodgman: the ring cut to the square lo..hi, or null when nothing is left. */
    private static double[] clipRing(double[] r, double lo, double hi) {
        for (int edge = 0; edge < 4; edge++) {
            int axis = edge & 1;
            double bound = edge < 2 ? lo : hi;
            List<Double> out = new ArrayList<>();
            int n = r.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + n - 1) % n;
                boolean in = edge < 2 ? r[i * 2 + axis] >= bound : r[i * 2 + axis] <= bound;
                boolean prevIn = edge < 2 ? r[j * 2 + axis] >= bound : r[j * 2 + axis] <= bound;
                if (in != prevIn) {
                    double t = (bound - r[j * 2 + axis]) / (r[i * 2 + axis] - r[j * 2 + axis]);
                    out.add(r[j * 2] + t * (r[i * 2] - r[j * 2]));
                    out.add(r[j * 2 + 1] + t * (r[i * 2 + 1] - r[j * 2 + 1]));
                }
                if (in) {
                    out.add(r[i * 2]);
                    out.add(r[i * 2 + 1]);
                }
            }
            if (out.size() < 6) return null;
            r = out.stream().mapToDouble(Double::doubleValue).toArray();
        }
        return r;
    }

    /** Liang-Barsky per segment: the pieces of the line inside the square lo..hi. */
    private static List<double[]> clipLine(double[] l, double lo, double hi) {
        List<List<Double>> pieces = new ArrayList<>();
        List<Double> current = null;
        for (int i = 0; i + 3 < l.length; i += 2) {
            double x0 = l[i], y0 = l[i + 1], dx = l[i + 2] - x0, dy = l[i + 3] - y0;
            double[] p = {-dx, dx, -dy, dy}, q = {x0 - lo, hi - x0, y0 - lo, hi - y0};
            double t0 = 0, t1 = 1;
            for (int k = 0; k < 4; k++) {
                if (p[k] == 0) {
                    if (q[k] < 0) t0 = 2;
                } else if (p[k] < 0) t0 = Math.max(t0, q[k] / p[k]);
                else t1 = Math.min(t1, q[k] / p[k]);
            }
            if (t0 > t1) {
                current = null;
                continue;
            }
            if (current == null || t0 > 0) {
                current = new ArrayList<>(List.of(x0 + t0 * dx, y0 + t0 * dy));
                pieces.add(current);
            }
            current.add(x0 + t1 * dx);
            current.add(y0 + t1 * dy);
            if (t1 < 1) current = null;
        }
        return pieces.stream().map(c -> c.stream().mapToDouble(Double::doubleValue).toArray()).toList();
    }

    /** Rounds to whole tile units, dropping repeated points (and a ring's closing point). */
    private static int[] round(double[] d, boolean ring) {
        int[] out = new int[d.length];
        int n = 0;
        for (int i = 0; i < d.length; i += 2) {
            int x = (int) Math.round(d[i]), y = (int) Math.round(d[i + 1]);
            if (n > 0 && out[n - 2] == x && out[n - 1] == y) continue;
            out[n++] = x;
            out[n++] = y;
        }
        if (ring && n > 2 && out[0] == out[n - 2] && out[1] == out[n - 1]) n -= 2;
        return java.util.Arrays.copyOf(out, n);
    }

    /** Twice the shoelace area, positive for clockwise rings on screen. */
    private static long area(int[] r) {
        long a = 0;
        for (int i = 0, j = r.length - 2; i < r.length; j = i, i += 2) {
            a += (long) r[j] * r[i + 1] - (long) r[i] * r[j + 1];
        }
        return a;
    }

    private static int[] reverse(int[] r) {
        int[] out = new int[r.length];
        for (int i = 0; i < r.length; i += 2) {
            out[r.length - 2 - i] = r[i];
            out[r.length - 1 - i] = r[i + 1];
        }
        return out;
    }

    /** One layer: its features, and the key and value tables they index. */
    private static final class Layer {
        final String name;
        final Map<String, Integer> keys = new LinkedHashMap<>();
        final Map<Object, Integer> values = new LinkedHashMap<>();
        final Pb features = new Pb();

        Layer(String name) {
            this.name = name;
        }

        void add(Map<String, Object> tags, int type, List<int[]> parts) {
            List<Integer> t = new ArrayList<>();
            for (Map.Entry<String, Object> e : tags.entrySet()) {
                t.add(keys.computeIfAbsent(e.getKey(), k -> keys.size()));
                t.add(values.computeIfAbsent(e.getValue(), v -> values.size()));
            }
            List<Integer> g = new ArrayList<>();
            int cx = 0, cy = 0;
            for (int[] p : parts) {
                for (int i = 0; i < p.length; i += 2) {
                    // MoveTo the first point, LineTo with the count of the rest.
                    if (i == 0) g.add(1 | 1 << 3);
                    else if (i == 2) g.add(2 | (p.length / 2 - 1) << 3);
                    g.add(zigzag(p[i] - cx));
                    g.add(zigzag(p[i + 1] - cy));
                    cx = p[i];
                    cy = p[i + 1];
                }
                if (type == 3) g.add(7 | 1 << 3);
            }
            // No feature id (field 1) is written. The vector tile format makes the id optional, so
            // readers get these features without ids.
            Pb f = new Pb();
            f.packed(2, t);
            f.tag(3, 0);
            f.varint(type);
            f.packed(4, g);
            features.bytes(2, f.toByteArray());
        }

        byte[] encode() {
            Pb l = new Pb();
            l.tag(15, 0);
            l.varint(2);
            l.bytes(1, name.getBytes(StandardCharsets.UTF_8));
            l.writeBytes(features.toByteArray());
            for (String k : keys.keySet()) l.bytes(3, k.getBytes(StandardCharsets.UTF_8));
            for (Object v : values.keySet()) {
                Pb p = new Pb();
                if (v instanceof String s) p.bytes(1, s.getBytes(StandardCharsets.UTF_8));
                else if (v instanceof Double d) {
                    p.tag(3, 1);
                    long bits = Double.doubleToLongBits(d);
                    // Doubles are always written as the double value (field 3), never as float
                    // (field 2), and in little-endian byte order as the fixed64 wire type
                    // requires.
                    for (int i = 0; i < 8; i++) p.write((int) (bits >>> (8 * i)));
                } else if (v instanceof Long n && n >= 0) {
                    p.tag(5, 0);
                    p.varint(n);
                } else if (v instanceof Long n) {
                    p.tag(6, 0);
                    p.varint((n << 1) ^ (n >> 63));
                } else {
                    p.tag(7, 0);
                    p.varint(Boolean.TRUE.equals(v) ? 1 : 0);
                }
                l.bytes(4, p.toByteArray());
            }
            l.tag(5, 0);
            l.varint(EXTENT);
            return l.toByteArray();
        }
    }

    private static int zigzag(int n) {
        return (n << 1) ^ (n >> 31);
    }

    /** Protocol buffer wire format. */
    private static final class Pb extends ByteArrayOutputStream {
        void varint(long v) {
            while ((v & ~0x7FL) != 0) {
                write((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            write((int) v);
        }

        void tag(int field, int wire) {
            varint(field << 3 | wire);
        }

        void bytes(int field, byte[] b) {
            tag(field, 2);
            varint(b.length);
            writeBytes(b);
        }

        void packed(int field, List<Integer> values) {
            Pb p = new Pb();
            for (int v : values) p.varint(v & 0xFFFFFFFFL);
            bytes(field, p.toByteArray());
        }
    }
}
