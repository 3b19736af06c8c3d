package se.valvafen.realearth;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Cumulative pipeline timers and counts, shown by /earth perf. Overlapping stages
 * (downloads run on worker threads) are timed separately, so their sum may exceed wall-clock time.
 */
public final class Perf {
    /**
     * Concurrent maps with LongAdder because stages are recorded from download worker threads at
     * once.
     */
    private static final Map<String, LongAdder> NANOS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();

    /**
     * Static utility; not instantiated.
     */
    private Perf() {}

    /** Marks the start of a timed stage. */
    public static long start() {
        // Monotonic clock, so wall-clock changes do not skew stage times.
        return System.nanoTime();
    }

    /** Ends a timed stage: adds the elapsed time and one count. */
    public static void stop(String stage, long started) {
        // Time and count are added separately, so a concurrent snapshot may briefly see one
        // without the other.
        NANOS.computeIfAbsent(stage, k -> new LongAdder()).add(System.nanoTime() - started);
        COUNTS.computeIfAbsent(stage, k -> new LongAdder()).increment();
    }

    /** Records a count without timing it. */
    public static void count(String what, long n) {
        COUNTS.computeIfAbsent(what, k -> new LongAdder()).add(n);
    }

    /** Total count recorded under this name. */
    public static long total(String what) {
        // An unknown name reads as zero rather than null.
        LongAdder c = COUNTS.get(what);
        return c == null ? 0 : c.sum();
    }

    /** nanos and count per stage, always pairwise. nanos is -1 for pure counters. */
    public static Map<String, long[]> snapshot() {
        // TreeMap sorts stages by name for stable output.
        Map<String, long[]> out = new TreeMap<>();
        // Keyed on COUNTS: every timed stage also has a count, while pure counters have no NANOS
        // entry.
        COUNTS.forEach((stage, count) -> {
            LongAdder nanos = NANOS.get(stage);
            out.put(stage, new long[] {nanos == null ? -1 : nanos.sum(), count.sum()});
        });
        return out;
    }

    /**
     * Clearing the two maps is not atomic; a stop racing with reset may leave a count without
     * time.
     */
    public static void reset() {
        NANOS.clear();
        COUNTS.clear();
    }

    /** All stages on one line: `name total ms/count`, or `name count` for pure counters. */
    public static String report() {
        StringBuilder b = new StringBuilder();
        // Copied into a TreeMap for alphabetical order.
        Map<String, LongAdder> counts = new TreeMap<>(COUNTS);
        counts.forEach((stage, count) -> {
            LongAdder nanos = NANOS.get(stage);
            if (!b.isEmpty()) b.append(", ");
            // Root locale keeps the decimal format independent of the server locale; e.g.
            // 2,500,000 ns over 3 calls prints "name 3 ms/3".
            b.append(nanos == null
                    ? String.format(Locale.ROOT, "%s %d", stage, count.sum())
                    : String.format(Locale.ROOT, "%s %.0f ms/%d", stage, nanos.sum() / 1e6, count.sum()));
        });
        return b.toString();
    }
}
