package se.valvafen.realearth.climate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import se.valvafen.realearth.RealEarth;

/**
 * The Köppen climate classification.
 *
 * The map is a bundled KGZ1 raster with one byte per pixel - the index of the
 * Köppen-Geiger climate zone in {@link #CODES}. It is stored as deflated square
 * tiles, which are decompressed on demand and cached.
 */
public final class Koppen
{
    /** The value the map gives over sea, which is why 0 is not a climate. */
    public static final int SEA = 0;

    /** The mapped codes, indexed by the map's value. */
    private static final String[] CODES = {
        "sea", "Af", "Am", "Aw", "BWh", "BWk", "BSh", "BSk", "Csa", "Csb", "Csc",
        "Cwa", "Cwb", "Cwc", "Cfa", "Cfb", "Cfc", "Dsa", "Dsb", "Dsc", "Dsd",
        "Dwa", "Dwb", "Dwc", "Dwd", "Dfa", "Dfb", "Dfc", "Dfd", "ET", "EF"
    };

    /** Names for the chat, because "Dfb" means nothing to anyone. */
    private static final String[] NAMES = {
        "sea", "tropical rainforest", "tropical monsoon", "tropical savanna",
        "hot desert", "cold desert", "hot steppe", "cold steppe",
        "hot-summer Mediterranean", "warm-summer Mediterranean", "cold-summer Mediterranean",
        "monsoon humid subtropical", "subtropical highland", "cold subtropical highland",
        "humid subtropical", "oceanic", "subpolar oceanic",
        "hot dry-summer continental", "warm dry-summer continental",
        "dry-summer subarctic", "very cold dry-summer subarctic",
        "hot monsoon continental", "warm monsoon continental",
        "monsoon subarctic", "very cold monsoon subarctic",
        "hot-summer humid continental", "warm-summer humid continental",
        "subarctic", "very cold subarctic", "tundra", "ice cap"
    };

    /** The map's resolution: 120 pixels per degree. */
    private static final double PIXELS_PER_DEGREE = 120.0;

    private static volatile Koppen instance;

    private final int width;
    private final int height;
    private final int tileSize;
    private final int tilesAcross;
    private final byte[] file;
    private final int dataStart;

    /** Decompressed tiles; empty arrays stand for tiles with no data (all sea). */
    private final Map<Integer, byte[]> tiles = new LinkedHashMap<>(64, 0.75F, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest)
        {
            // Access order plus this limit keeps at most 256 tiles, evicting the least recently
            // used one.
            return size() > 256;
        }
    };

    private Koppen(byte[] file) throws IOException
    {
        ByteBuffer b = ByteBuffer.wrap(file);
        // The first four bytes must spell the KGZ1 magic; any other file is refused before its
        // header is read.
        if (b.getInt() != 0x4B475A31)
        {
            throw new IOException("not a KGZ1 climate file");
        }
        width = b.getInt();
        height = b.getInt();
        tileSize = b.getInt();
        int count = b.getInt();
        // Rounded up, so a partial tile at the right edge still gets a column: width 1000 with
        // tiles of 256 gives 4 tiles across.
        tilesAcross = (width + tileSize - 1) / tileSize;
        this.file = file;
        // The header is five ints (20 bytes), followed by one 8-byte entry per tile holding its
        // offset and length; tile data starts right after that index.
        dataStart = 20 + count * 8;
    }

    /** The bundled map, or null if it is missing. */
    public static Koppen get()
    {
        // Double-checked locking: the volatile field is read once into a local, so the
        // unsynchronised path only ever sees a fully built map.
        Koppen k = instance;
        if (k == null)
        {
            synchronized (Koppen.class)
            {
                if (instance == null)
                {
                    // A missing resource makes the stream null, so readAllBytes throws the
                    // NullPointerException that is caught below alongside read failures.
                    try (InputStream in = Koppen.class.getResourceAsStream("/realearth/koppen.kgz"))
                    {
                        instance = new Koppen(in.readAllBytes());
                    }
                    catch (IOException | NullPointerException e)
                    {
                        RealEarth.LOGGER.error("Could not load the bundled climate map; climate falls back to latitude", e);
                        // Returning null without storing anything means every later call tries the
                        // load again and logs again.
                        return null;
                    }
                }
                k = instance;
            }
        }
        return k;
    }

    /** The climate zone ID at a geographical position; {@link #SEA} over water. */
    public int classAt(double latitude, double longitude)
    {
        // Longitude -180 maps to column 0 and latitude 90 to row 0; at 120 pixels per degree,
        // longitude 0 gives x = 21600.
        int x = (int) Math.floor((longitude + 180.0) * PIXELS_PER_DEGREE);
        int y = (int) Math.floor((90.0 - latitude) * PIXELS_PER_DEGREE);
        // floorMod wraps longitudes past the antimeridian around instead of reading outside the
        // map, while latitude is clamped to the top or bottom row.
        x = Math.floorMod(x, width);
        y = Math.max(0, Math.min(height - 1, y));
        byte[] tile = tile((y / tileSize) * tilesAcross + x / tileSize);
        // The byte is masked so that values above 127 come back as positive zone IDs instead of
        // negative ones.
        return tile == null ? SEA : tile[(y % tileSize) * tileSize + (x % tileSize)] & 0xFF;
    }

    private byte[] tile(int index)
    {
        // The lookup and the store are locked separately so decompression runs outside the lock;
        // two threads may then inflate the same tile, and the later put simply replaces the
        // earlier one.
        synchronized (tiles)
        {
            byte[] cached = tiles.get(index);
            if (cached != null)
            {
                // An empty array is the cached marker for an all-sea or damaged tile, and callers
                // get null for it.
                return cached.length == 0 ? null : cached;
            }
        }
        ByteBuffer b = ByteBuffer.wrap(file);
        int offset = b.getInt(20 + index * 8);
        int length = b.getInt(20 + index * 8 + 4);
        byte[] out = new byte[0]; // cache the empty ones too, so the sea costs nothing twice
        if (length > 0)
        {
            Inflater inflater = new Inflater();
            try
            {
                inflater.setInput(file, dataStart + offset, length);
                out = new byte[tileSize * tileSize];
                int n = 0;
                // Stops once the tile is full or the stream ends; a stream that ends early leaves
                // the remaining bytes at 0, which reads as sea.
                while (n < out.length && !inflater.finished())
                {
                    n += inflater.inflate(out, n, out.length - n);
                }
            }
            catch (DataFormatException e)
            {
                RealEarth.LOGGER.warn("Damaged climate tile {}", index);
                // A damaged tile is cached as empty, so it is warned about once and then treated
                // as sea.
                out = new byte[0];
            }
            finally
            {
                inflater.end();
            }
        }
        synchronized (tiles)
        {
            tiles.put(index, out);
        }
        return out.length == 0 ? null : out;
    }

    /** The code for a map value. */
    public static String code(int climate)
    {
        return climate >= 0 && climate < CODES.length ? CODES[climate] : "?";
    }

    /** The name for a map value. */
    public static String name(int climate)
    {
        return climate >= 0 && climate < NAMES.length ? NAMES[climate] : "unknown";
    }

    // ---- groupings ----------------------------------------------------------

    /** Rainforest, monsoon and savanna. */
    public static boolean tropical(int c)
    {
        return c >= 1 && c <= 3;
    }

    /** Both deserts and both steppes. */
    public static boolean arid(int c)
    {
        return c >= 4 && c <= 7;
    }

    /** Hot and cold deserts. */
    public static boolean desert(int c)
    {
        return c == 4 || c == 5;
    }

    /** Hot desert and hot steppe. */
    public static boolean hotArid(int c)
    {
        return c == 4 || c == 6;
    }

    /** Mediterranean, monsoon-subtropical, highland, humid-subtropical and oceanic. */
    public static boolean temperate(int c)
    {
        return c >= 8 && c <= 16;
    }

    /** Mediterranean's hot, warm or cold summer. */
    public static boolean mediterranean(int c)
    {
        return c >= 8 && c <= 10;
    }

    /** Every continental zone. */
    public static boolean continental(int c)
    {
        return c >= 17 && c <= 28;
    }

    /** Every subarctic zone, whether dry-summer, monsoon or humid. */
    public static boolean subarctic(int c)
    {
        // These are the c and d third letters (cold and very cold summer) across the s, w and f
        // continental groups.
        return c == 19 || c == 20 || c == 23 || c == 24 || c == 27 || c == 28;
    }

    /** The very cold subarctics. */
    public static boolean veryCold(int c)
    {
        return c == 20 || c == 24 || c == 28;
    }

    /** Tundra and ice cap. */
    public static boolean polar(int c)
    {
        return c == 29 || c == 30;
    }

    /** Ice cap specifically. */
    public static boolean iceCap(int c)
    {
        return c == 30;
    }

    /** Cold summers: the cold-summer temperate zones and every subarctic. */
    public static boolean coolSummer(int c)
    {
        // 10, 13 and 16 are Csc, Cwc and Cfc.
        return c == 10 || c == 13 || c == 16 || subarctic(c);
    }
}
