package se.valvafen.realearth.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A png of elevation tiles, in the Terrarium encoding: each colour channel is
 * a base-256 digit of the height in metres, red being the most significant
 * and the whole thing offset by 32768 so depths are representable. The
 * decoder is kept simple: eight-bit images only, no interlacing; chunks other
 * than the header, palette, image data and end are skipped.
 */
public final class TerrariumPng {
    private static final long SIGNATURE = 0x89504e470d0a1a0aL;

    private TerrariumPng() {}

    /**
     * The heights, row-major from the top-left pixel, one per pixel.
     *
     * @throws IOException for anything but an 8-bit non-interlaced png of the
     *     expected size, and for truncated or corrupt input
     */
    public static float[] decode(byte[] png, int expectedSize) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(png);
        if (png.length < 8 || in.getLong() != SIGNATURE) {
            throw new IOException("not a PNG");
        }
        int width = 0;
        int height = 0;
        int colorType = -1;
        byte[] palette = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream(png.length);
        while (in.remaining() >= 12) {
            int length = in.getInt();
            int type = in.getInt();
            // The 4 bytes kept back are the CRC that follows the data.
            if (length < 0 || length > in.remaining() - 4) {
                throw new IOException("truncated chunk");
            }
            byte[] data = new byte[length];
            in.get(data);
            in.getInt(); // CRC, not checked
            switch (type) {
                case 0x49484452 -> { // IHDR
                    ByteBuffer h = ByteBuffer.wrap(data);
                    width = h.getInt();
                    height = h.getInt();
                    int bitDepth = h.get() & 0xff;
                    colorType = h.get() & 0xff;
                    h.get(); // compression
                    h.get(); // filter method
                    int interlace = h.get() & 0xff;
                    if (bitDepth != 8 || interlace != 0) {
                        throw new IOException("unsupported PNG: depth " + bitDepth + ", interlace " + interlace);
                    }
                }
                case 0x504c5445 -> palette = data; // PLTE
                case 0x49444154 -> idat.write(data); // IDAT
                // Moving to the limit ends the loop, so data after IEND is ignored.
                case 0x49454e44 -> in.position(in.limit()); // IEND: nothing after it is needed
                default -> {}
            }
        }
        // A png with no IHDR keeps width and height at zero and fails here.
        if (width != expectedSize || height != expectedSize) {
            throw new IOException("tile is " + width + "x" + height + ", expected " + expectedSize);
        }
        int bytesPerPixel;
        switch (colorType) {
            case 0 -> bytesPerPixel = 1; // grey
            case 2 -> bytesPerPixel = 3;
            case 6 -> bytesPerPixel = 4;
            case 3 -> bytesPerPixel = 1; // palette indices, resolved below
            case 4 -> bytesPerPixel = 2;
            default -> throw new IOException("unsupported colour type " + colorType);
        }
        if (colorType == 3 && palette == null) {
            throw new IOException("palette image without PLTE");
        }
        int stride = width * bytesPerPixel;
        // Each row is preceded by one filter-type byte, hence the stride plus one.
        byte[] raw = inflate(idat.toByteArray(), (stride + 1) * height);
        // Each row carries its filter type and is reconstructed against the
        // one above.
        byte[] prev = new byte[stride];
        byte[] cur = new byte[stride];
        float[] heights = new float[width * height];
        for (int y = 0; y < height; y++) {
            int rowStart = y * (stride + 1);
            int filter = raw[rowStart] & 0xff;
            System.arraycopy(raw, rowStart + 1, cur, 0, stride);
            unfilter(filter, cur, prev, bytesPerPixel);
            for (int x = 0; x < width; x++) {
                int o = x * bytesPerPixel;
                int r;
                int g;
                int b;
                switch (colorType) {
                    case 3 -> {
                        // A palette entry is three bytes, red, green and blue; an index past the
                        // palette fails with an index error, not an IOException.
                        int p = (cur[o] & 0xff) * 3;
                        r = palette[p] & 0xff;
                        g = palette[p + 1] & 0xff;
                        b = palette[p + 2] & 0xff;
                    }
                    case 2, 6 -> {
                        r = cur[o] & 0xff;
                        g = cur[o + 1] & 0xff;
                        b = cur[o + 2] & 0xff; // an alpha channel, if any, is not a height
                    }
                    default -> {
                        // Grey and grey-with-alpha use the grey value for all three digits.
                        r = cur[o] & 0xff;
                        g = r;
                        b = r;
                    }
                }
                // Terrarium: red * 256 + green + blue / 256, less 32768.
                heights[y * width + x] = (float) (r * 256.0 + g + b / 256.0 - 32768.0);
            }
            // Swapping buffers keeps the just-finished row as the next row's reference without
            // copying.
            byte[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return heights;
    }

    /** Inflates to exactly the expected length, since the header already says
     * what to expect and a short tile means the terrain is missing. */
    private static byte[] inflate(byte[] data, int expected) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            byte[] out = new byte[expected];
            int n = 0;
            while (n < expected && !inflater.finished()) {
                int got = inflater.inflate(out, n, expected - n);
                // Out of input or needing a dictionary means no more output can come, so the loop
                // stops and the length check below reports it.
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += got;
            }
            if (n != expected) {
                throw new IOException("image data is " + n + " bytes, expected " + expected);
            }
            return out;
        } catch (DataFormatException e) {
            throw new IOException("corrupt image data", e);
        } finally {
            inflater.end();
        }
    }

    /** Reverses one row's filter; all sums wrap at a byte, which is why these
     * work on the signed bytes as they already are. */
    private static void unfilter(int filter, byte[] cur, byte[] prev, int bpp) throws IOException {
        int n = cur.length;
        switch (filter) {
            case 0 -> {}
            case 1 -> {
                for (int i = bpp; i < n; i++) {
                    cur[i] += cur[i - bpp];
                }
            }
            case 2 -> {
                for (int i = 0; i < n; i++) {
                    cur[i] += prev[i];
                }
            }
            case 3 -> {
                for (int i = 0; i < n; i++) {
                    int left = i >= bpp ? cur[i - bpp] & 0xff : 0;
                    // Average of left and up, rounded down, as the png format defines.
                    cur[i] += (left + (prev[i] & 0xff)) >> 1;
                }
            }
            case 4 -> {
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? cur[i - bpp] & 0xff : 0; // left
                    int b = prev[i] & 0xff;                     // up
                    int c = i >= bpp ? prev[i - bpp] & 0xff : 0; // upper left
                    int p = a + b - c;
                    int pa = Math.abs(p - a);
                    int pb = Math.abs(p - b);
                    int pc = Math.abs(p - c);
                    // Ties favour left, then up, then upper left, as the png format requires.
                    int pred = (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
                    cur[i] += pred;
                }
            }
            default -> throw new IOException("bad filter type " + filter);
        }
    }
}
