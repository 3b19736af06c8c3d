package se.valvafen.realearth.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import se.valvafen.realearth.RealEarth;

/**
 * The folder downloads are cached in, kept under a size limit: when it grows
 * past the limit, the files written longest ago are deleted until it is well
 * under it again.
 */
public final class DiskCache {
    /** A trim goes down to this share of the limit, so it does not run again at the next file. */
    private static final double LOW_WATER = 0.9;

    /** One top-level folder of the cache, one per kind of data. */
    public record Part(String name, long bytes) {}

    /** What the cache holds, in all and per folder. */
    public record Usage(long bytes, long files, List<Part> parts) {}

    /** One cached file, as a trim sees it. */
    private record Entry(Path path, long bytes, long modified) {}

    /**
     * Volatile, so a cache installed on one thread is seen by Http.writeCache on the download
     * threads.
     */
    private static volatile DiskCache current;

    private final Path root;
    private final long limitBytes;
    /** Runs trims in the background, or null for a cache nothing is installed for. */
    private final ExecutorService trimmer;
    /** The size on disk as last measured, plus what was written since. */
    private final AtomicLong estimate = new AtomicLong();
    /**
     * True while a trim is queued or running, so at most one is ever waiting in the trimmer.
     */
    private final AtomicBoolean trimming = new AtomicBoolean();

    private DiskCache(Path root, long limitBytes, ExecutorService trimmer) {
        this.root = root;
        this.limitBytes = limitBytes;
        this.trimmer = trimmer;
    }

    /**
     * Makes this the cache that {@link Http#writeCache} reports to, and trims
     * it in the background whenever it passes the limit. A limit of zero or
     * below means no limit.
     */
    public static void install(Path root, long limitBytes) {
        // The previous cache's trimmer is shut down first, so only one trimmer is left running.
        uninstall();
        ExecutorService trimmer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "RealEarth-Cache");
            // Daemon, so a trim under way cannot keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        DiskCache cache = new DiskCache(root, limitBytes, trimmer);
        current = cache;
        // The limit may have been lowered since the last run, so the first trim starts at once.
        cache.trimLater();
    }

    /** Stops trimming; {@link #current()} is null afterwards. */
    public static void uninstall() {
        DiskCache cache = current;
        current = null;
        if (cache != null) {
            // shutdownNow interrupts a trim that is running and drops one that is queued.
            cache.trimmer.shutdownNow();
        }
    }

    /** The installed cache, or null when Real Earth is not running. */
    public static DiskCache current() {
        return current;
    }

    /** A cache that is only trimmed when asked to, and not installed. */
    public static DiskCache unmanaged(Path root, long limitBytes) {
        return new DiskCache(root, limitBytes, null);
    }

    /** A size for people, in mebibytes. */
    public static String megabytes(long bytes) {
        // 1048576 is 2^20; 1572864 bytes prints as "1.5 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    public long limitBytes() {
        return limitBytes;
    }

    /** Counts what the cache holds, walking all of it. */
    public Usage measure() {
        // The sources in the order /earth cache names them, then any other folder by name.
        List<String> sources = List.of("terrarium", "openfreemap", "worldcover");
        // Known names sort by their place in the list; every other name ties on the first key and
        // falls back to its own name. So "zz", "worldcover" and "terrarium" come out as terrarium,
        // worldcover, zz.
        Map<String, Long> parts = new TreeMap<>(Comparator.comparingInt((String name) ->
                sources.contains(name) ? sources.indexOf(name) : sources.size()).thenComparing(name -> name));
        long bytes = 0;
        long files = 0;
        for (Entry e : files()) {
            bytes += e.bytes();
            files++;
            // Files straight under the root belong to no part.
            Path rel = root.relativize(e.path());
            // root/terrarium/15/1/2.png has a relative name count of 4 and counts under
            // "terrarium"; root/x.bin has 1.
            if (rel.getNameCount() > 1) {
                parts.merge(rel.getName(0).toString(), e.bytes(), Long::sum);
            }
        }
        List<Part> list = new ArrayList<>();
        parts.forEach((name, b) -> list.add(new Part(name, b)));
        return new Usage(bytes, files, list);
    }

    /** Deletes every cached file; returns the bytes freed. */
    public long clear() {
        long freed = 0;
        for (Entry e : files()) {
            if (delete(e.path())) {
                freed += e.bytes();
            }
        }
        // Reset even when some deletes failed; the next walk corrects it.
        estimate.set(0);
        return freed;
    }

    /**
     * Deletes the files written longest ago until the cache is down to
     * {@link #LOW_WATER} of its limit, if it is over the limit; returns the
     * bytes freed.
     */
    public long trimNow() {
        List<Entry> files = files();
        long total = files.stream().mapToLong(Entry::bytes).sum();
        long freed = 0;
        if (limitBytes > 0 && total > limitBytes) {
            // With a limit of 1000 MB, the trim stops at 900 MB.
            long target = (long) (limitBytes * LOW_WATER);
            // Oldest modification time first; Http.writeCache moves in a fresh file, so this is
            // when it was written.
            files.sort(Comparator.comparingLong(Entry::modified));
            for (Entry e : files) {
                // A file that could not be deleted adds nothing to freed, so the loop goes on to
                // the next one.
                if (total - freed <= target) {
                    break;
                }
                if (delete(e.path())) {
                    freed += e.bytes();
                }
            }
            RealEarth.LOGGER.info("Download cache over its limit of {}: deleted {} of the oldest files",
                megabytes(limitBytes), megabytes(freed));
        }
        // The walk's count replaces the estimate, which between trims only grows through added.
        estimate.set(total - freed);
        return freed;
    }

    /** Counts a file just written, and trims when that takes the cache past its limit. */
    void added(long bytes) {
        // With no limit nothing is counted, and no trim is ever started from here.
        if (limitBytes > 0 && estimate.addAndGet(bytes) > limitBytes) {
            trimLater();
        }
    }

    private void trimLater() {
        // One trim at a time; writes while it runs are counted by the next one's walk.
        if (trimmer != null && trimming.compareAndSet(false, true)) {
            try {
                trimmer.execute(() -> {
                    try {
                        trimNow();
                    } finally {
                        // In finally, so a trim that throws still lets the next one start.
                        trimming.set(false);
                    }
                });
            } catch (RejectedExecutionException e) {
                // Uninstalled meanwhile.
                trimming.set(false);
            }
        }
    }

    /** Every regular file under the root; none when there is no root yet. */
    private List<Entry> files() {
        List<Entry> out = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return out;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            walk.forEach(p -> {
                try {
                    BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
                    if (a.isRegularFile()) {
                        out.add(new Entry(p, a.size(), a.lastModifiedTime().toMillis()));
                    }
                } catch (IOException e) {
                    // Deleted while walking: it no longer counts.
                }
            });
        } catch (IOException | UncheckedIOException e) {
            // The stream from Files.walk throws UncheckedIOException when it fails part way; the
            // files gathered until then are still returned.
            RealEarth.LOGGER.warn("Could not walk the download cache {}: {}", root, e.toString());
        }
        return out;
    }

    /**
     * False both when the file is gone already and when it could not be deleted; either way its
     * bytes are not counted as freed.
     */
    private static boolean delete(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            return false;
        }
    }
}
