package se.valvafen.realearth.world;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;

/**
 * How long Earth chunks take from generation to the player, for the perf log. The generator notes
 * when each chunk's first and last generation steps run; the client, in the same game as the
 * integrated server, looks each arriving chunk up and adds its waits to the two timers. Nothing is
 * noted while the perf log is off.
 */
public final class ChunkTimes {

    /** From a chunk's first generation step to its arrival on the client. */
    public static final Timer TO_CLIENT = new Timer();
    /** From a chunk's last generation step to its arrival on the client. */
    public static final Timer SENDING = new Timer();

    /**
     * Records waiting for an arrival are all dropped past this many: chunks generated but never
     * sent (forced ones, or any on a dedicated server) would otherwise pile up.
     */
    private static final int MOST_WAITING = 8192;

    /** Per packed chunk position: nano times of the first and the last step, 0 until it ran. */
    private static final Map<Long, long[]> WAITING = new ConcurrentHashMap<>();
    private static final AtomicInteger FROM_DISK = new AtomicInteger();

    private ChunkTimes() {
    }

    /** Server side: the chunk's first generation step starts now. */
    static void started(int chunkX, int chunkZ) {
        // With the perf log off nothing is recorded, but arrived still runs, so every arrival then
        // counts as from disk.
        if (PerfLog.seconds() <= 0) return;
        // The whole map is cleared at once, not the oldest records. Chunks still in flight lose
        // theirs and are counted as from disk when they arrive.
        if (WAITING.size() >= MOST_WAITING) WAITING.clear();
        WAITING.put(ChunkPos.pack(chunkX, chunkZ), new long[] { System.nanoTime(), 0 });
    }

    /** Server side: the chunk's last generation step runs now. */
    static void finished(int chunkX, int chunkZ) {
        if (PerfLog.seconds() <= 0) return;
        // A fresh array rather than a write into the old one, so the client thread sees it whole.
        WAITING.computeIfPresent(ChunkPos.pack(chunkX, chunkZ), (k, t) -> new long[] { t[0], System.nanoTime() });
    }

    /** Client side: the chunk has arrived. A chunk with no record came from disk. */
    public static void arrived(int chunkX, int chunkZ) {
        // Removed on arrival, so each record is used once; a chunk sent again later counts as from
        // disk.
        long[] t = WAITING.remove(ChunkPos.pack(chunkX, chunkZ));
        if (t == null) {
            FROM_DISK.incrementAndGet();
            return;
        }
        long now = System.nanoTime();
        TO_CLIENT.add(now - t[0]);
        // A 0 means the last step was not yet noted, so only the wait from the first step is
        // known.
        if (t[1] != 0) SENDING.add(now - t[1]);
    }

    /** Arrivals without a generation record since the last call; starts the count over. */
    public static int takeFromDisk() {
        // getAndSet reads and resets in one step, so no arrival between the two is lost.
        return FROM_DISK.getAndSet(0);
    }

    /** Count, mean and longest of a kind of wait. */
    public static final class Timer {
        private long count, nanos, longest;

        synchronized void add(long wait) {
            count++;
            nanos += wait;
            longest = Math.max(longest, wait);
        }

        /** The waits since the last call, e.g. "12 chunks, mean 840 ms, longest 2100 ms"; starts over. */
        public synchronized String take() {
            // Integer division truncates: 12 waits totalling 10,080,000,000 ns give a mean of 840
            // ms.
            String s = count == 0 ? "no chunks" : String.format(Locale.ROOT, "%d chunks, mean %d ms, longest %d ms",
                    count, nanos / count / 1_000_000, longest / 1_000_000);
            // Reset under the same lock as the read, so no wait can be added between them and
            // lost.
            count = nanos = longest = 0;
            return s;
        }
    }
}
