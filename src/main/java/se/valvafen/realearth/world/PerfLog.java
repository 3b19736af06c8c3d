package se.valvafen.realearth.world;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import se.valvafen.realearth.Perf;
import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.data.Net;

/**
 * The performance log, {@code logs/realearth-perf.log}. While {@code perfLogSeconds} is above zero
 * the server adds rows every that many seconds: the generation timers, downloads, thread pools and
 * chunk data waits since its last rows. The client adds its own rows through {@link #write}.
 */
public final class PerfLog {
    /**
     * Locale.ROOT keeps the time of day the same whatever the system locale is.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

    /** Where Net.since left off, so each row tells only what happened since the last. */
    private static final Map<String, long[]> NET = new HashMap<>();
    /** The stage timers at the last row. */
    private static Map<String, long[]> stages = Map.of();
    /**
     * Server ticks counted while the log is on; a row is written each time this reaches a multiple
     * of the interval.
     */
    private static int ticks;

    private PerfLog() {
    }

    /**
     * Seconds between rows, 0 when the log is off. Read from the running config on every call, so
     * /earth perf log takes effect at once.
     */
    public static int seconds() {
        return RealEarth.config().perfLogSeconds;
    }

    /** Call every server tick. */
    public static void tick(MinecraftServer server) {
        // Read on every tick, so a changed interval applies from the next tick.
        int every = seconds();
        // Off: the count starts again when the log is turned back on.
        if (every <= 0) {
            ticks = 0;
            return;
        }
        // At 20 ticks a second, an interval of 5 writes a row on ticks 100, 200, 300 and so on.
        if (++ticks % (every * 20) != 0) return;

        Map<String, long[]> now = Perf.snapshot();
        StringBuilder row = new StringBuilder();
        now.forEach((stage, v) -> {
            // A stage not seen at the last row counts from zero.
            long[] was = stages.getOrDefault(stage, new long[] {0, 0});
            long runs = v[1] - was[1];
            // Stages that did not run since the last row are left out.
            if (runs <= 0) return;
            if (!row.isEmpty()) row.append(", ");
            // nanos is -1 for pure counters, which only have a count.
            row.append(v[0] < 0 ? String.format(Locale.ROOT, "%s %d", stage, runs)
                    : String.format(Locale.ROOT, "%s %.0f ms/%d", stage, (v[0] - Math.max(0, was[0])) / 1e6, runs));
        });
        // Kept so the next row shows only what ran after this one.
        stages = now;

        // The mean of the tick times the server keeps, leaving out the slots of ticks not run yet.
        long sum = 0;
        int count = 0;
        for (long t : server.getTickTimesNanos()) {
            if (t > 0) {
                sum += t;
                count++;
            }
        }
        write(String.format(Locale.ROOT, "[perf server] mean tick %.1f ms; generation: %s",
                count == 0 ? 0 : sum / (double) count / 1e6, row.isEmpty() ? "nothing" : row));
        for (String line : Net.since(NET)) write("[perf server] " + line);
    }

    /**
     * Adds one line, with the time of day, to the log. Called from the server and the client
     * threads; a failure to write is logged, not thrown.
     */
    public static synchronized void write(String line) {
        // The path is resolved on every call. Being synchronized keeps lines written from the
        // server and client threads from mixing.
        Path file = FabricLoader.getInstance().getGameDir().resolve("logs").resolve("realearth-perf.log");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, LocalTime.now().format(TIME) + " " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            RealEarth.LOGGER.warn("Could not write the performance log {}", file, e);
        }
    }

    /** Forgets where the last rows left off, for the next server. */
    public static synchronized void clear() {
        // Without this, the next server's first rows would be measured from where the old server's
        // counts left off.
        NET.clear();
        stages = Map.of();
        ticks = 0;
    }
}
