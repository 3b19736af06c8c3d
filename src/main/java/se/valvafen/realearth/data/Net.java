package se.valvafen.realearth.data;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import se.valvafen.realearth.RealEarth;

/**
 * What hits the network, told per source, and how long chunks wait for it.
 */
public final class Net {
    /** What one source did with the network, plus what it asked it to do. */
    static final class Source {
        /** How many times the caller asked. */
        final LongAdder requests = new LongAdder();
        /** How many asked while the same tile was already on its way, and got
         * that download instead of starting another. */
        final LongAdder shared = new LongAdder();
        /** How many times it actually asked the source. */
        final LongAdder attempts = new LongAdder();
        final LongAdder ok = new LongAdder();
        final LongAdder missing = new LongAdder();
        final LongAdder rateLimited = new LongAdder();
        final LongAdder serverErrors = new LongAdder();
        final LongAdder otherErrors = new LongAdder();
        /** Timeouts and other failures without an HTTP status. */
        final LongAdder networkErrors = new LongAdder();
        final LongAdder failed = new LongAdder();
        final LongAdder paused = new LongAdder();
        final LongAdder bytes = new LongAdder();
        final LongAdder okNanos = new LongAdder();
        final AtomicLong maxNanos = new AtomicLong();
        final AtomicInteger inFlight = new AtomicInteger();
    }

    /** What chunks waiting for one kind of data spent on it. */
    static final class Wait {
        final LongAdder count = new LongAdder();
        final LongAdder nanos = new LongAdder();
        final AtomicLong maxNanos = new AtomicLong();
        /** How many of the waits ended without the data. */
        final LongAdder without = new LongAdder();
    }

    /** One download, which may fail with an {@link IOException}. */
    @FunctionalInterface
    public interface Download<T> {
        T run() throws IOException;
    }

    private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();
    private static final Map<String, Wait> WAITS = new ConcurrentHashMap<>();
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();
    /** Downloads on their way, by what they downloaded; a caller that wants a
     * running one's result waits for this instead of starting another. */
    private static final Map<String, CompletableFuture<Object>> RUNNING = new ConcurrentHashMap<>();
    /** What {@link #logTrouble()} read last time, per source. */
    private static final Map<String, long[]> LAST = new ConcurrentHashMap<>();

    private Net() {}

    /** The source name a URL's downloads are counted under. */
    public static String sourceOf(String url) {
        String host;
        try {
            host = URI.create(url).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        if (host == null) {
            return "other";
        }
        // The path is checked too, for elevation tiles served from a host whose name does not say
        // so.
        if (host.contains("elevation-tiles") || url.contains("/elevation-tiles")) {
            return "elevation";
        }
        if (host.contains("openfreemap")) {
            return "map";
        }
        // Must come before the broader overturemaps check below, which would otherwise catch the
        // catalogue host too.
        if (host.startsWith("stac.overturemaps")) {
            return "building catalogue";
        }
        if (host.contains("overturemaps")) {
            return "building detail";
        }
        if (host.contains("worldcover")) {
            return "land cover";
        }
        // Any other host is counted under its own name.
        return host;
    }

    private static Source source(String name) {
        return SOURCES.computeIfAbsent(name, k -> new Source());
    }

    /**
     * Runs {@code download} under {@code key}, unless a download under the
     * same key is already on its way: then this joins it.
     *
     * <p>A failure of the joined download is handed back as an
     * {@link IOException}, never as a {@link CompletionException}.
     */
    public static <T> T once(String key, String sourceName, Download<T> download) throws IOException {
        Source s = source(sourceName);
        s.requests.increment();
        CompletableFuture<Object> mine = new CompletableFuture<Object>();
        // putIfAbsent makes exactly one caller the owner of a key; every other caller gets the
        // owner's future and never runs the download.
        CompletableFuture<Object> running = RUNNING.putIfAbsent(key, mine);
        if (running != null) {
            s.shared.increment();
            try {
                // The future only ever holds what this same key's download returned, so the cast
                // matches whenever callers sharing a key expect the same type.
                return (T) running.join();
            } catch (CompletionException e) {
                if (e.getCause() instanceof IOException io) {
                    throw io;
                }
                // Runtime failures of the owner reach joiners wrapped as an IOException, which
                // keeps the promise in the method's description.
                throw new IOException(e.getCause());
            }
        }
        // Only the owner counts as in flight; joiners do not add to it.
        s.inFlight.incrementAndGet();
        try {
            T value = download.run();
            mine.complete(value);
            return value;
        } catch (IOException | RuntimeException e) {
            // Joiners must be completed before the entry is removed in finally, or they would wait
            // forever on a future nobody completes.
            mine.completeExceptionally(e);
            throw e;
        } finally {
            // The two-argument remove only drops this call's own future, so it cannot evict a
            // newer download started under the same key.
            RUNNING.remove(key, mine);
            s.inFlight.decrementAndGet();
        }
    }

    /** Records what one attempt got back, whether it succeeded or not. */
    public static void attempt(String sourceName, int status, long nanos, long bytes) {
        Source s = source(sourceName);
        s.attempts.increment();
        // 206 is a partial response to a range request, which counts as success here.
        if (status == 200 || status == 206) {
            s.ok.increment();
            s.bytes.add(bytes);
            s.okNanos.add(nanos);
            s.maxNanos.accumulateAndGet(nanos, Math::max);
        } else if (status == 404 || status == 403) {
            s.missing.increment();
        } else if (status == 429) {
            s.rateLimited.increment();
        } else if (status >= 500) {
            s.serverErrors.increment();
        } else if (status < 0) {
            s.networkErrors.increment();
        } else {
            s.otherErrors.increment();
        }
    }

    /** Records a download that has now been given up on. */
    public static void failed(String sourceName) {
        source(sourceName).failed.increment();
    }

    /** Records a download that was skipped while its source was paused
     * after failures. */
    public static void paused(String sourceName) {
        source(sourceName).paused.increment();
    }

    /**
     * Records that a chunk waited {@code nanos} for {@code what}, and whether
     * it went without it in the end.
     */
    public static void waited(String what, long nanos, boolean without) {
        Wait w = WAITS.computeIfAbsent(what, k -> new Wait());
        w.count.increment();
        w.nanos.add(nanos);
        w.maxNanos.accumulateAndGet(nanos, Math::max);
        if (without) {
            w.without.increment();
        }
    }

    /** Registers a thread pool by name, so reports show how busy it is. */
    public static void pool(String name, ExecutorService pool) {
        POOLS.put(name, pool);
    }

    /**
     * What happened between this call and the last one, and how much is in
     * flight and waiting right now.
     *
     * {@code before} is where the last reading left off; a source or wait seen
     * for the first time counts from nothing, and this call leaves its own
     * reading in it.
     */
    public static List<String> since(Map<String, long[]> before) {
        List<String> parts = new ArrayList<String>();
        new TreeMap<String, Source>(SOURCES).forEach((name, s) -> {
            long[] now = {
                s.ok.sum(), s.okNanos.sum(), s.attempts.sum() - s.requests.sum() + s.shared.sum(),
                s.rateLimited.sum(), s.serverErrors.sum() + s.otherErrors.sum() + s.networkErrors.sum(),
                s.failed.sum(), s.shared.sum()
            };
            // A key seen for the first time is compared with zeros, so its whole total so far
            // counts as new.
            long[] was = before.getOrDefault("source:" + name, new long[now.length]);
            // The new reading is stored before the checks below, so a source that prints nothing
            // is still caught up for the next call.
            before.put("source:" + name, now);
            long ok = now[0] - was[0];
            long trouble = now[2] - was[2] + now[3] - was[3] + now[4] - was[4] + now[5] - was[5];
            // Sources with nothing done, nothing wrong and nothing in flight since the last
            // reading are left out of the line.
            if (ok <= 0 && trouble <= 0 && s.inFlight.get() <= 0) {
                return;
            }
            StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "%s %d", name, ok));
            if (ok > 0) {
                // Average over successful attempts only; failed attempts add no time to okNanos.
                b.append(" (").append(time((now[1] - was[1]) / ok)).append(')');
            }
            if (now[6] - was[6] > 0) {
                b.append(", ").append(now[6] - was[6]).append(" shared");
            }
            if (trouble > 0) {
                b.append(String.format(Locale.ROOT, ", %d retries, %d rate limited, %d errors, %d given up",
                    now[2] - was[2], now[3] - was[3], now[4] - was[4], now[5] - was[5]));
            }
            if (s.inFlight.get() > 0) {
                b.append(", ").append(s.inFlight.get()).append(" on the way");
            }
            parts.add(b.toString());
        });
        List<String> lines = new ArrayList<String>();
        lines.add("downloads: " + (parts.isEmpty() ? "none" : String.join("; ", parts)));

        // What is being worked on right now, and what is waiting to be.
        List<String> pools = new ArrayList<String>();
        new TreeMap<String, ExecutorService>(POOLS).forEach((name, pool) -> {
            if (pool instanceof ThreadPoolExecutor t) {
                pools.add(String.format(Locale.ROOT, "%s %d/%d busy, %d queued",
                    name, t.getActiveCount(), t.getMaximumPoolSize(), t.getQueue().size()));
            }
        });
        lines.add("threads: " + String.join("; ", pools));

        List<String> waits = new ArrayList<String>();
        new TreeMap<String, Wait>(WAITS).forEach((what, w) -> {
            long[] now = {w.count.sum(), w.nanos.sum(), w.without.sum()};
            long[] was = before.getOrDefault("wait:" + what, new long[now.length]);
            before.put("wait:" + what, now);
            long n = now[0] - was[0];
            if (n > 0) {
                waits.add(String.format(Locale.ROOT, "%s %s avg over %d%s", what,
                    time((now[1] - was[1]) / n), n,
                    now[2] - was[2] > 0 ? ", " + (now[2] - was[2]) + " without" : ""));
            }
        });
        lines.add("chunk data waits: " + (waits.isEmpty() ? "none" : String.join("; ", waits)));
        return lines;
    }

    /** Drops everything, for a fresh run. */
    public static void reset() {
        // Pools stay registered, since their executors outlive a run.
        SOURCES.clear();
        WAITS.clear();
        LAST.clear();
    }

    /** One line per source, pool and wait, with the totals so far. */
    public static List<String> report() {
        List<String> lines = new ArrayList<String>();
        new TreeMap<String, Source>(SOURCES).forEach((name, s) -> {
            long ok = s.ok.sum();
            StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "%s: %d asked", name, s.requests.sum()));
            if (s.shared.sum() > 0) {
                b.append(String.format(Locale.ROOT, " (%d shared a download already on its way)", s.shared.sum()));
            }
            b.append(String.format(Locale.ROOT, ", %d downloaded, %.1f MB", ok, s.bytes.sum() / 1.0e6));
            if (ok > 0) {
                b.append(String.format(Locale.ROOT, ", %s average, %s slowest",
                    time(s.okNanos.sum() / ok), time(s.maxNanos.get())));
            }
            // Same retry sum as in since: attempts beyond the requests that started their own
            // download.
            append(b, s.attempts.sum() - s.requests.sum() + s.shared.sum(), "retries");
            append(b, s.rateLimited.sum(), "rate limited (HTTP 429)");
            append(b, s.serverErrors.sum(), "server errors (5xx)");
            append(b, s.otherErrors.sum(), "other HTTP errors");
            append(b, s.networkErrors.sum(), "timeouts or network errors");
            append(b, s.missing.sum(), "not there (404)");
            append(b, s.failed.sum(), "given up");
            append(b, s.paused.sum(), "skipped while paused after failures");
            append(b, s.inFlight.get(), "on their way now");
            lines.add(b.toString());
        });
        new TreeMap<String, ExecutorService>(POOLS).forEach((name, pool) -> {
            if (pool instanceof ThreadPoolExecutor t) {
                lines.add(String.format(Locale.ROOT, "%s threads: %d of %d busy, %d waiting for a thread",
                    name, t.getActiveCount(), t.getMaximumPoolSize(), t.getQueue().size()));
            }
        });
        new TreeMap<String, Wait>(WAITS).forEach((what, w) -> {
            long n = w.count.sum();
            if (n <= 0) {
                return;
            }
            String without = w.without.sum() > 0
                ? String.format(Locale.ROOT, ", %d went without", w.without.sum()) : "";
            lines.add(String.format(Locale.ROOT, "chunks waited for %s: %s average, %s longest, over %d chunks%s",
                what, time(w.nanos.sum() / n), time(w.maxNanos.get()), n, without));
        });
        return lines;
    }

    private static void append(StringBuilder b, long n, String what) {
        if (n > 0) {
            b.append(", ").append(n).append(' ').append(what);
        }
    }

    private static String time(long nanos) {
        // Below one second the time is truncated to whole milliseconds, so 999.9 ms prints as 999
        // ms.
        return nanos >= 1_000_000_000L
            ? String.format(Locale.ROOT, "%.1f s", nanos / 1.0e9)
            : String.format(Locale.ROOT, "%d ms", nanos / 1_000_000);
    }

    /**
     * Complains in the log when a source has had errors since this was last
     * called. Nothing is said when everything is going well.
     */
    public static void logTrouble() {
        SOURCES.forEach((name, s) -> {
            long[] now = {s.rateLimited.sum(), s.serverErrors.sum() + s.otherErrors.sum(),
                          s.networkErrors.sum(), s.failed.sum(), s.ok.sum(), s.okNanos.sum()};
            // put returns the previous reading, so reading and storing happen in one step per
            // source.
            long[] before = LAST.put(name, now);
            if (before == null) {
                before = new long[now.length];
            }
            long limited = now[0] - before[0];
            long errors = now[1] - before[1];
            long network = now[2] - before[2];
            long failed = now[3] - before[3];
            // Sources with no errors since the last call stay silent, even if they were slow.
            if (limited + errors + network + failed <= 0) {
                return;
            }
            long ok = now[4] - before[4];
            String average = ok > 0 ? time((now[5] - before[5]) / ok) : "-";
            RealEarth.LOGGER.warn("Downloads of {} in the last minute: {} done ({} average), {} rate limited, {} HTTP errors, {} timeouts or network errors, {} given up",
                name, ok, average, limited, errors, network, failed);
        });
    }
}
