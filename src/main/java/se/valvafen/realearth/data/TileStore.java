package se.valvafen.realearth.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import se.valvafen.realearth.RealEarth;

/**
 * Terrarium elevation tiles by zoom, x and y, decoded to heights in metres:
 * from memory, from the disk cache, or downloaded.
 *
 * <p>A tile that cannot be had is handed out as a flat stand-in at sea level,
 * which {@link #isDegraded} tells apart, so terrain can still be built and
 * rebuilt later. Stand-ins are never kept.
 */
public final class TileStore {
    /** Pixels along a tile's edge. */
    private static final int SIZE = 256;
    /** The one stand-in tile: flat ground at 0 m. Known by identity, never written to. */
    private static final float[] STAND_IN = new float[SIZE * SIZE];

    /** What {@link #prefetch} did about one tile. */
    public enum Prefetch {
        /** It was on disk already, or there is nothing to fetch. */
        CACHED,
        /**
         * Fetched and written to disk just now.
         */
        DOWNLOADED,
        /**
         * Could not be fetched this time; asking again later may work.
         */
        FAILED
    }

    private final String urlTemplate;
    private final Path root;
    private final ExecutorService downloads;
    /**
     * Decoded tiles and tiles on their way, by zoom, x and y; the least
     * recently asked for goes first. Every access locks on the map.
     */
    private final Map<Long, CompletableFuture<float[]>> memory;

    /**
     * LongAdder, since these are bumped from many download threads at once.
     */
    private final LongAdder fromMemory = new LongAdder();
    private final LongAdder fromDisk = new LongAdder();
    private final LongAdder downloaded = new LongAdder();
    private final LongAdder standIns = new LongAdder();

    /**
     * @param urlTemplate where tiles are downloaded from, with {@code {z}},
     *     {@code {x}} and {@code {y}} in it
     * @param root the cache folder; tiles are kept as {@code z/x/y.png}
     * @param threads how many tiles download at once
     * @param memoryTiles how many decoded tiles are kept in memory
     */
    public TileStore(String urlTemplate, Path root, int threads, int memoryTiles) {
        this.urlTemplate = urlTemplate;
        this.root = root;
        AtomicInteger n = new AtomicInteger();
        // Daemon threads, so a stuck download cannot keep the JVM alive.
        this.downloads = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, "RealEarth-Elevation-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        Net.pool("elevation", downloads);
        // Access order (the true), so every get moves a tile to the end and removeEldestEntry
        // drops the least recently used. With memoryTiles 0, each tile is dropped as soon as it is
        // put.
        this.memory = new LinkedHashMap<>(memoryTiles, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<float[]>> eldest) {
                // A future dropped while loading keeps running, and callers already holding it
                // still get its result.
                return size() > memoryTiles;
            }
        };
    }

    /** The zoom-15 tile at {@code x, y}. */
    public CompletableFuture<float[]> tile(int x, int y) {
        return tile(15, x, y);
    }

    /**
     * The heights of one tile, row-major from the top-left pixel; x wraps
     * around the world and y is held at the poles. Never fails: a tile that
     * cannot be had completes as a stand-in.
     */
    public CompletableFuture<float[]> tile(int z, int x, int y) {
        // At zoom 15, n is 32768: x = -1 wraps to 32767, and y = -5 is held to 0.
        int n = 1 << z;
        int wx = Math.floorMod(x, n);
        int wy = Math.max(0, Math.min(n - 1, y));
        // Zoom, x and y all fit in 20 bits up to zoom 20, so the key is unique.
        long key = ((long) z << 40) | ((long) wx << 20) | wy;
        synchronized (memory) {
            // get on an access-ordered map reorders it, so it needs the lock as much as put does.
            CompletableFuture<float[]> f = memory.get(key);
            if (f != null) {
                fromMemory.increment();
                return f;
            }
            // Stored before the load runs, so everyone asking meanwhile shares one download.
            CompletableFuture<float[]> created = CompletableFuture.supplyAsync(() -> load(z, wx, wy), downloads);
            memory.put(key, created);
            // Attached after the put, so a stand-in that is already done is still removed.
            created.thenAccept(t -> {
                if (t == STAND_IN) {
                    synchronized (memory) {
                        // Removed only if the key still maps to this future, so a newer load of
                        // the same tile is kept.
                        memory.remove(key, created);
                    }
                }
            });
            return created;
        }
    }

    private float[] load(int z, int x, int y) {
        Path file = file(z, x, y);
        byte[] data = Http.readCache(file);
        if (data != null) {
            try {
                float[] t = TerrariumPng.decode(data, SIZE);
                fromDisk.increment();
                return t;
            } catch (IOException e) {
                RealEarth.LOGGER.warn("Unreadable elevation tile {}; downloading it again: {}", file, e.getMessage());
                try {
                    // Deleted first, so a download that fails too leaves no broken file behind.
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            }
        }
        try {
            data = Http.get(url(z, x, y), 0, 0);
            // Decoded before it is written, so a broken download never reaches the disk.
            float[] t = TerrariumPng.decode(data, SIZE);
            Http.writeCache(file, data);
            downloaded.increment();
            return t;
        } catch (IOException e) {
            // Nothing is logged per tile: Http logs a server that keeps failing, and stats and
            // Net count the rest.
            standIns.increment();
            // The shared array, which callers must not write to.
            return STAND_IN;
        }
    }

    /** Whether a tile is a stand-in for one that could not be had. */
    public boolean isDegraded(float[] tile) {
        return tile == STAND_IN;
    }

    /** Whether downloads are paused after repeated failures; they resume by themselves. */
    public boolean offline() {
        // Any tile's URL names the server, so tile 0/0/0 stands for all of them.
        return Http.pausedFor(url(0, 0, 0));
    }

    /** This session's counts, for people. */
    public String stats() {
        return String.format(Locale.ROOT, "%d from memory, %d from disk, %d downloaded, %d stand-ins",
            fromMemory.sum(), fromDisk.sum(), downloaded.sum(), standIns.sum());
    }

    /** The cache folder. */
    public Path root() {
        return root;
    }

    /**
     * Puts one tile on disk without decoding it, unless it is there already.
     * x wraps and y is held as in {@link #tile}.
     */
    public Prefetch prefetch(int z, int x, int y) {
        int n = 1 << z;
        int wx = Math.floorMod(x, n);
        int wy = Math.max(0, Math.min(n - 1, y));
        Path file = file(z, wx, wy);
        // Only the file's existence is checked, so an unreadable file counts as cached; load
        // deletes and fetches it again when it is asked for.
        if (Files.exists(file)) {
            return Prefetch.CACHED;
        }
        try {
            // Written without decoding, unlike in load.
            Http.writeCache(file, Http.get(url(z, wx, wy), 0, 0));
            downloaded.increment();
            return Prefetch.DOWNLOADED;
        } catch (Http.Missing e) {
            // As for map tiles: a tile the server does not have is not asked for again.
            return Prefetch.CACHED;
        } catch (IOException e) {
            return Prefetch.FAILED;
        }
    }

    /** Stops the downloads. */
    public void close() {
        downloads.shutdownNow();
    }

    private Path file(int z, int x, int y) {
        // Tile z 15, x 17000, y 10000 is kept as 15/17000/10000.png.
        return root.resolve(Integer.toString(z)).resolve(Integer.toString(x)).resolve(y + ".png");
    }

    private String url(int z, int x, int y) {
        return urlTemplate.replace("{z}", Integer.toString(z))
            .replace("{x}", Integer.toString(x))
            .replace("{y}", Integer.toString(y));
    }
}
