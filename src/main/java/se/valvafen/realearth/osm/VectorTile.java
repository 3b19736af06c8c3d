/*
 * Decodes the protobuf bytes of a vector tile into Feature records, but only for a chosen set of
 * layer names. decode scans the top-level layer messages and passes each one to readLayer.
 * readLayer collects the layer's name, extent, key table, value table and the byte spans of its
 * features, and decodes those features only once the whole layer is read, so both tables are
 * complete. readFeature turns tag index pairs into a property map, and geometry expands the
 * command stream into absolute coordinates. Every Reader shares one byte array but keeps its own
 * cursor and end bound.
 */
package se.valvafen.realearth.osm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Minimal Mapbox Vector Tile reader. Dependency-free: walks the protobuf wire format directly and
 * only materialises the wanted layers, their tags and geometry commands.
 */
public final class VectorTile {
    private VectorTile() {
    }

    /**
     * These match the type number read from a feature's field 3; a feature without that field
     * keeps type 0.
     */
    public static final int POINT = 1;
    public static final int LINE = 2;
    public static final int POLYGON = 3;

    /** A decoded feature: geometry as a list of parts, each a flat (x,y,x,y,...) array. */
    public record Feature(String layer, Map<String, Object> tags, int type, List<int[]> parts, int extent) {
        public String string(String key) {
            Object v = tags.get(key);
            return v == null ? null : v.toString();
        }

        /**
         * Missing or non-numeric tags give NaN, so a string value such as "5" is not parsed.
         */
        public double number(String key) {
            Object v = tags.get(key);
            return v instanceof Number n ? n.doubleValue() : Double.NaN;
        }

        /**
         * A Number is true when non-zero and a Boolean is taken as is; any other value is true
         * only if its text is exactly "1", so the string "true" gives false.
         */
        public boolean flag(String key) {
            Object v = tags.get(key);
            return v instanceof Number n ? n.longValue() != 0
                    : v instanceof Boolean b ? b : v != null && "1".equals(v.toString());
        }
    }

    /** Decodes only the layers whose names are in {@code wanted}. */
    public static List<Feature> decode(byte[] data, Set<String> wanted) throws IOException {
        List<Feature> out = new ArrayList<>();
        Reader r = new Reader(data, 0, data.length);
        while (r.more()) {
            int tag = (int) r.varint();
            // The upper bits of a tag are the field number and the low three bits the wire type;
            // only length-delimited field 3 entries are layers.
            if (tag >>> 3 == 3 && (tag & 7) == 2) {
                int len = (int) r.varint();
                readLayer(new Reader(data, r.pos, r.pos + len), wanted, out);
                // readLayer works on its own bounded Reader, so the outer cursor must be moved
                // past the layer by hand.
                r.pos += len;
            } else {
                r.skip(tag & 7);
            }
        }
        return out;
    }

    private static void readLayer(Reader r, Set<String> wanted, List<Feature> out) throws IOException {
        String name = null;
        // Used when the layer carries no extent field.
        int extent = 4096;
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<int[]> featureSpans = new ArrayList<>();
        while (r.more()) {
            int tag = (int) r.varint();
            int field = tag >>> 3, wire = tag & 7;
            if (wire != 2) {
                if (field == 5 && wire == 0) extent = (int) r.varint();
                else r.skip(wire);
                continue;
            }
            int len = (int) r.varint();
            int start = r.pos;
            switch (field) {
                // An unwanted layer is abandoned as soon as its name is seen, and the rest of its
                // bytes are never scanned.
                case 1 -> { name = new String(r.data, start, len, StandardCharsets.UTF_8); if (!wanted.contains(name)) return; }
                case 2 -> featureSpans.add(new int[]{start, start + len});
                case 3 -> keys.add(new String(r.data, start, len, StandardCharsets.UTF_8));
                case 4 -> values.add(readValue(new Reader(r.data, start, start + len)));
                default -> { }
            }
            // Sets the cursor past the payload whatever the case read, including readValue's
            // separate Reader.
            r.pos = start + len;
        }
        // A layer with no name field is dropped here.
        if (name == null || !wanted.contains(name)) return;
        for (int[] span : featureSpans) {
            Feature f = readFeature(new Reader(r.data, span[0], span[1]), name, keys, values, extent);
            if (f != null) out.add(f);
        }
    }

    /**
     * If a field repeats, the last one wins; an empty message gives null. Integer kinds come back
     * as Long.
     */
    private static Object readValue(Reader r) throws IOException {
        Object v = null;
        while (r.more()) {
            int tag = (int) r.varint();
            switch (tag >>> 3) {
                case 1 -> { int len = (int) r.varint(); v = new String(r.data, r.pos, len, StandardCharsets.UTF_8); r.pos += len; }
                case 2 -> v = Float.intBitsToFloat((int) r.fixed(4));
                case 3 -> v = Double.longBitsToDouble(r.fixed(8));
                case 4, 5 -> v = r.varint();
                // Zigzag decode on 64 bits: z = 3 gives 1 ^ -1 = -2.
                case 6 -> { long z = r.varint(); v = (z >>> 1) ^ -(z & 1); }
                case 7 -> v = r.varint() != 0;
                default -> r.skip(tag & 7);
            }
        }
        return v;
    }

    private static Feature readFeature(Reader r, String layer, List<String> keys, List<Object> values, int extent)
            throws IOException {
        int type = 0;
        int[] tags = new int[0], geom = new int[0];
        while (r.more()) {
            int tag = (int) r.varint();
            int field = tag >>> 3, wire = tag & 7;
            if (field == 2 && wire == 2) tags = r.packed();
            else if (field == 3 && wire == 0) type = (int) r.varint();
            else if (field == 4 && wire == 2) geom = r.packed();
            else r.skip(wire);
        }
        Map<String, Object> props = new HashMap<>();
        // Tags are key-index, value-index pairs; a trailing odd entry and pairs whose indices fall
        // outside the tables are skipped.
        for (int i = 0; i + 1 < tags.length; i += 2) {
            if (tags[i] < keys.size() && tags[i + 1] < values.size()) props.put(keys.get(tags[i]), values.get(tags[i + 1]));
        }
        return new Feature(layer, props, type, geometry(geom), extent);
    }

    /** Decodes the command/parameter stream into tile-space coordinate parts. */
    private static List<int[]> geometry(int[] g) {
        List<int[]> parts = new ArrayList<>();
        int x = 0, y = 0, i = 0;
        int[] current = null;
        int n = 0;
        while (i < g.length) {
            // The low 3 bits are the command and the rest the repeat count: 9 is MoveTo once.
            int command = g[i] & 7, count = g[i] >>> 3;
            i++;
            if (command == 1 || command == 2) {
                // Each step reads two zigzag deltas from the running cursor, which carries over
                // between parts; MoveTo 50,34 from the origin gives 25,17. The loop stops early if
                // fewer than two values remain.
                for (int c = 0; c < count && i + 1 < g.length; c++) {
                    x += zigzag(g[i++]);
                    y += zigzag(g[i++]);
                    if (command == 1) { // MoveTo starts a new part
                        // Each MoveTo closes the previous part, so every polygon ring and every
                        // point of a multi-point becomes its own part.
                        if (current != null && n > 0) parts.add(Arrays.copyOf(current, n));
                        current = new int[64]; n = 0;
                    }
                    // A LineTo that comes before any MoveTo still opens a part.
                    if (current == null) { current = new int[64]; n = 0; }
                    if (n + 2 > current.length) current = Arrays.copyOf(current, current.length * 2);
                    current[n++] = x;
                    current[n++] = y;
                }
            } else if (command == 7) { // ClosePath
                // carries no coordinates
            } else break;
        }
        if (current != null && n > 0) parts.add(Arrays.copyOf(current, n));
        return parts;
    }

    /**
     * Maps 0, 1, 2, 3 to 0, -1, 1, -2.
     */
    private static int zigzag(int v) {
        return (v >>> 1) ^ -(v & 1);
    }

    private static final class Reader {
        final byte[] data;
        int pos;
        final int end;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        boolean more() {
            return pos < end;
        }

        /**
         * Reads 7 bits per byte, lowest group first, while the high bit is set: 0xAC 0x02 gives 44
         * + 2·128 = 300. It throws if the bytes run out or pass 64 bits.
         */
        long varint() throws IOException {
            long result = 0;
            int shift = 0;
            while (pos < end) {
                int b = data[pos++] & 0xFF;
                result |= (long) (b & 0x7F) << shift;
                if (b < 0x80) return result;
                shift += 7;
                if (shift > 63) break;
            }
            throw new IOException("bad varint");
        }

        long fixed(int bytes) {
            long v = 0;
            // Little-endian, as fixed32 and fixed64 are encoded.
            for (int i = 0; i < bytes; i++) v |= (long) (data[pos++] & 0xFF) << (8 * i);
            return v;
        }

        int[] packed() throws IOException {
            int len = (int) varint();
            int stop = pos + len;
            // Each varint takes at least one byte, so len bounds the count; the array is trimmed
            // afterwards.
            int[] out = new int[Math.max(4, len)];
            int n = 0;
            while (pos < stop) out[n++] = (int) varint();
            return Arrays.copyOf(out, n);
        }

        void skip(int wire) throws IOException {
            // Wire types 3 and 4 (groups) are not handled and throw.
            switch (wire) {
                case 0 -> varint();
                case 1 -> pos += 8;
                case 2 -> pos += (int) varint();
                case 5 -> pos += 4;
                default -> throw new IOException("unsupported wire type " + wire);
            }
        }
    }
}
