// Stand-in for the data servers' file formats: PNG, tiled GeoTIFF and PMTiles writers.
package localdata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Writers for the files the servers hand out. */
final class Formats {
    private Formats() {}

    /** A zlib stream of the bytes. */
    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    /** An 8-bit RGB PNG of rows that each start with their filter byte. */
    static byte[] png(int width, int height, byte[] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", deflate(rows));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The size of the TIFF header area: IFDs and tables live in it, tiles after it. */
    private static final int HEADER = 65536;

    /**
     * A little-endian tiled TIFF with one 8-bit grey image per level, deflate-compressed:
     * {@code tiles[level]} are the level's compressed tiles row by row; a tile array shared by
     * several entries is stored once.
     */
    static byte[] tiff(int[] sizes, int tileSize, byte[][][] tiles) {
        ByteBuffer h = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        h.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Map<byte[], Long> stored = new IdentityHashMap<>();
        int at = 8;
        for (int level = 0; level < sizes.length; level++) {
            byte[][] t = tiles[level];
            int entries = 11;
            int tables = at + 2 + entries * 12 + 4;
            int next = t.length > 1 ? tables + t.length * 8 : tables;
            h.position(at);
            h.putShort((short) entries);
            entry(h, 254, 4, 1, level == 0 ? 0 : 1);
            entry(h, 256, 4, 1, sizes[level]);
            entry(h, 257, 4, 1, sizes[level]);
            entry(h, 258, 3, 1, 8);
            entry(h, 259, 3, 1, 8);
            entry(h, 262, 3, 1, 1);
            entry(h, 277, 3, 1, 1);
            entry(h, 322, 3, 1, tileSize);
            entry(h, 323, 3, 1, tileSize);
            // One tile's offset and count fit in the entries themselves.
            int[] offsets = new int[t.length];
            for (int i = 0; i < t.length; i++) {
                byte[] tile = t[i];
                offsets[i] = (int) (long) stored.computeIfAbsent(tile, k -> {
                    long o = HEADER + data.size();
                    data.writeBytes(k);
                    return o;
                });
            }
            entry(h, 324, 4, t.length, t.length > 1 ? tables : offsets[0]);
            entry(h, 325, 4, t.length, t.length > 1 ? tables + t.length * 4 : t[0].length);
            h.putInt(level + 1 < sizes.length ? next : 0);
            if (t.length > 1) {
                h.position(tables);
                for (int o : offsets) h.putInt(o);
                for (byte[] tile : t) h.putInt(tile.length);
            }
            at = next;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(h.array());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private static void entry(ByteBuffer h, int tag, int type, int count, int value) {
        h.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3) h.putShort((short) value).putShort((short) 0);
        else h.putInt(value);
    }

    /**
     * A PMTiles v3 archive of MVT tiles keyed by tile id, uncompressed, all in the root
     * directory; {@code bounds} is {south, west, north, east}.
     */
    static byte[] pmtiles(SortedMap<Long, byte[]> tiles, int zoom, double[] bounds) {
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        varint(dir, tiles.size());
        long last = 0;
        for (long id : tiles.keySet()) {
            varint(dir, id - last);
            last = id;
        }
        for (int i = 0; i < tiles.size(); i++) varint(dir, 1);
        for (byte[] t : tiles.values()) varint(dir, t.length);
        for (byte[] t : tiles.values()) {
            varint(dir, data.size() + 1L);
            data.writeBytes(t);
        }
        byte[] meta = "{}".getBytes(StandardCharsets.UTF_8);
        long root = 127, metaAt = root + dir.size(), dataAt = metaAt + meta.length;
        ByteBuffer h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN);
        h.put("PMTiles".getBytes(StandardCharsets.US_ASCII)).put((byte) 3);
        h.putLong(root).putLong(dir.size()).putLong(metaAt).putLong(meta.length)
                .putLong(dataAt).putLong(0).putLong(dataAt).putLong(data.size())
                .putLong(tiles.size()).putLong(tiles.size()).putLong(tiles.size());
        // Clustered, no internal or tile compression, MVT tiles.
        h.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 1).put((byte) zoom).put((byte) zoom);
        h.putInt(e7(bounds[1])).putInt(e7(bounds[0])).putInt(e7(bounds[3])).putInt(e7(bounds[2]));
        h.put((byte) zoom).putInt(e7((bounds[1] + bounds[3]) / 2)).putInt(e7((bounds[0] + bounds[2]) / 2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(h.array());
        out.writeBytes(dir.toByteArray());
        out.writeBytes(meta);
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private static int e7(double degrees) {
        return (int) Math.round(degrees * 1e7);
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** A tile's id in a PMTiles archive: the tiles of lower zooms, then its place on a Hilbert curve. */
    static long tileId(int z, long x, long y) {
        long id = 0;
        for (int t = 0; t < z; t++) id += 1L << (2 * t);
        long n = 1L << z;
        for (long s = n / 2; s > 0; s /= 2) {
            long rx = (x & s) > 0 ? 1 : 0, ry = (y & s) > 0 ? 1 : 0;
            id += s * s * ((3 * rx) ^ ry);
            if (ry == 0) {
                if (rx == 1) {
                    x = n - 1 - x;
                    y = n - 1 - y;
                }
                long swap = x;
                x = y;
                y = swap;
            }
        }
        return id;
    }
}
