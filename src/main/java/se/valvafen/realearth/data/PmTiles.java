package se.valvafen.realearth.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PMTiles v3 archive read over HTTP range requests.
 *
 * <p>Only the none and gzip compressions are accepted. Asking for a tile the
 * archive does not contain returns null.
 */
public final class PmTiles {
    private static final int HEADER = 127;
    private static final int COMPRESSION_NONE = 1;
    private static final int COMPRESSION_GZIP = 2;

    private record Dir(long tileId, long offset, int length, int runLength) {}

    private final String url;
    private long rootOffset;
    private long rootLength;
    private long leafOffset;
    private long dataOffset;
    private int maxZoom = -1;
    private Dir[] root;
    private final Map<Long, Dir[]> leaves = new LinkedHashMap<Long, Dir[]>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Dir[]> eldest) {
            return size() > 48;
        }
    };

    public PmTiles(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    /**
     * The bytes of one tile, or null when the archive does not have it or
     * the zoom is beyond what the archive covers.
     */
    public byte[] tile(int z, int x, int y) throws IOException {
        Dir[] dir = root();
        // The root must be loaded first, since it is what sets maxZoom; before that it is -1.
        if (z > maxZoom) {
            return null;
        }
        long id = tileId(z, x, y);
        // Root and at most three leaf levels; a deeper or looping archive
        // gives null.
        for (int depth = 0; depth < 4; depth++) {
            Dir e = find(dir, id);
            if (e == null) {
                return null;
            }
            // A positive run length points at tile data; zero points at a leaf directory.
            if (e.runLength() > 0) {
                return Http.get(url, dataOffset + e.offset(), e.length());
            }
            Dir[] next;
            synchronized (leaves) {
                // Leaves are cached by their offset in the leaf section, at most 48, the least
                // recently used dropped first.
                next = leaves.get(e.offset());
            }
            if (next == null) {
                // Two threads may both miss and fetch the same leaf; the later put just replaces
                // an equal directory.
                next = directory(Http.get(url, leafOffset + e.offset(), e.length()));
                synchronized (leaves) {
                    leaves.put(e.offset(), next);
                }
            }
            dir = next;
        }
        return null;
    }

    private synchronized Dir[] root() throws IOException {
        if (root == null) {
            byte[] h = Http.get(url, 0L, HEADER);
            // Byte 7 is the spec version; only version 3 is read.
            if (h.length < HEADER || h[0] != 'P' || h[1] != 'M' || h[7] != 3) {
                throw new IOException("not a PMTiles v3 archive: " + url);
            }
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            rootOffset = b.getLong(8);
            rootLength = b.getLong(16);
            leafOffset = b.getLong(40);
            dataOffset = b.getLong(56);
            int internal = h[97];
            int tiles = h[98];
            if ((internal != COMPRESSION_GZIP && internal != COMPRESSION_NONE)
                || (tiles != COMPRESSION_GZIP && tiles != COMPRESSION_NONE)) {
                throw new IOException("unsupported PMTiles compression in " + url);
            }
            maxZoom = h[101];
            // The root length is cast to int for a single range request.
            root = directory(Http.get(url, rootOffset, (int) rootLength));
        }
        return root;
    }

    /** The entry for a tile id, by the directory's own rules: exact, or the
     * run a repeated tile hangs off. */
    private static Dir find(Dir[] dir, long id) {
        int lo = 0;
        int hi = dir.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long c = dir[mid].tileId();
            if (c < id) {
                lo = mid + 1;
            } else if (c > id) {
                hi = mid - 1;
            } else {
                return dir[mid];
            }
        }
        if (hi >= 0) {
            Dir e = dir[hi];
            // Without an exact match, hi is the last entry below the id. A leaf pointer covers
            // everything after it, while a tile run covers ids up to its tileId plus runLength
            // minus one, so a run at 10 of length 3 covers 10, 11 and 12.
            if (e.runLength() == 0 || id - e.tileId() < e.runLength()) {
                return e;
            }
        }
        return null;
    }

    /** A directory as the format stores it: columns of varints, with tile ids
     * stored as deltas. */
    private static Dir[] directory(byte[] b) {
        int[] at = {0};
        long count = varint(b, at);
        // Every entry takes at least one byte in each of its four columns.
        if (count < 0 || count > (b.length - at[0]) / 4) {
            throw new IllegalArgumentException("PMTiles directory of " + count + " entries in " + b.length + " bytes");
        }
        int n = (int) count;
        long[] ids = new long[n];
        long last = 0;
        for (int i = 0; i < n; i++) {
            last += varint(b, at);
            ids[i] = last;
        }
        int[] runs = new int[n];
        for (int i = 0; i < n; i++) runs[i] = (int) varint(b, at);
        int[] lengths = new int[n];
        for (int i = 0; i < n; i++) lengths[i] = (int) varint(b, at);
        Dir[] out = new Dir[n];
        long offset = 0;
        for (int i = 0; i < n; i++) {
            long v = varint(b, at);
            // Zero means this entry starts where the previous one ended.
            offset = (v == 0 && i > 0) ? offset + lengths[i - 1] : v - 1;
            out[i] = new Dir(ids[i], offset, lengths[i], runs[i]);
        }
        return out;
    }

    private static long varint(byte[] b, int[] at) {
        long r = 0;
        int shift = 0;
        while (true) {
            // Seven payload bits per byte, least significant group first; a byte below 128 ends
            // the number.
            int c = b[at[0]++] & 0xff;
            r |= (long) (c & 127) << shift;
            if (c < 128) {
                break;
            }
            shift += 7;
        }
        return r;
    }

    /** The spec's id of a tile on a Hilbert curve within each zoom, zooms
     * laid end to end. */
    static long tileId(int z, int x, int y) {
        long acc = 0;
        for (int t = 0; t < z; t++) {
            // Adds the tile count of every lower zoom, 4 to the power t; for z = 2 that is 1 + 4 =
            // 5, so zoom 2 ids start at 5.
            acc += 1L << (2 * t);
        }
        long n = 1L << z;
        long d = 0;
        long xx = x;
        long yy = y;
        // Walks from the top bit of the coordinates down, adding the index of the quadrant at each
        // level.
        for (long s = n / 2; s > 0; s /= 2) {
            long rx = (xx & s) > 0 ? 1 : 0;
            long ry = (yy & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
            // Rotate the quadrant, the way the curve is walked.
            if (ry == 0) {
                if (rx == 1) {
                    xx = s - 1 - xx;
                    yy = s - 1 - yy;
                }
                long t = xx;
                xx = yy;
                yy = t;
            }
        }
        return acc + d;
    }
}
