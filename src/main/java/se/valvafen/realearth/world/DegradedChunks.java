package se.valvafen.realearth.world;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import se.valvafen.realearth.RealEarth;

/**
 * Every chunk that was generated without all its map data, so that {@code /earth repair} can
 * regenerate it later. Operators are told in-game when new chunks go unmapped.
 *
 * Per dimension there are two sets: {@code degraded} (every chunk still waiting for repair) and
 * {@code touched} (which of those have been entered since they were recorded). The file is read
 * at level-load time and written on save; between saves additions are in-memory set operations.
 */
public final class DegradedChunks {
    private static final Gson GSON = new Gson();
    /** At most one in-game notification per this many milliseconds, no matter how many chunks are recorded. */
    private static final long NOTIFY_EVERY_MS = 5 * 60_000L;

    /** Stored per dimension as plain arrays. */
    private record Entry(long[] degraded, long[] touched) {}

    private static final Map<String, LongSet> DEGRADED = new HashMap<>();
    private static final Map<String, LongSet> TOUCHED = new HashMap<>();
    private static Path storage;
    private static boolean dirty;
    private static long lastNotice;
    private static int sinceNotice;

    private DegradedChunks() {
    }

    /** Loads the list from {@code file} (call per level load). */
    public static synchronized void load(Path file) {
        // Stored before reading, so a missing or unreadable file still leaves a live target for
        // later saves and records.
        storage = file;
        // State from a previous level must not leak into this one, even when the read below fails.
        DEGRADED.clear();
        TOUCHED.clear();
        dirty = false;
        sinceNotice = 0;
        lastNotice = 0;
        try {
            if (Files.exists(file)) {
                // A blank or empty file deserializes to null rather than throwing, hence the null
                // check below.
                Map<String, Entry> read = GSON.fromJson(
                        Files.readString(file),
                        new TypeToken<Map<String, Entry>>() {
                        }.getType()
                );
                if (read != null) {
                    read.forEach((level, entry) -> {
                        // A missing array deserializes as null: drop it, don't crash.
                        if (entry.degraded != null && entry.degraded.length > 0) {
                            // The linked set keeps insertion order, so repair visits chunks
                            // roughly in the order they were recorded.
                            DEGRADED.put(level, new LongLinkedOpenHashSet(entry.degraded));
                        }
                        if (entry.touched != null && entry.touched.length > 0) {
                            TOUCHED.put(level, new LongOpenHashSet(entry.touched));
                        }
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            RealEarth.LOGGER.warn("Could not read the list of degraded chunks from {}", file, e);
        }
        int total = count();
        if (total > 0) {
            RealEarth.LOGGER.warn("{} chunks were generated without all their data (offline); run /earth repair when online", total);
        }
    }

    /** Writes the list if it changed since the last write. */
    public static void save() {
        String json;
        Path file;
        // Only the snapshot is taken under the lock; file I/O runs outside it so generation
        // threads are not blocked by disk writes.
        synchronized (DegradedChunks.class) {
            // Nothing is written before the first load or after unload, when storage is null.
            if (!dirty || storage == null) {
                return;
            }
            Map<String, Entry> out = new HashMap<>();
            DEGRADED.forEach((level, set) -> {
                LongSet touched = TOUCHED.getOrDefault(level, LongSet.of());
                // Only touched keys that are still degraded are written, so stale entries drop out
                // of the file.
                long[] t = touched.longStream().filter(set::contains).toArray();
                out.put(level, new Entry(set.toLongArray(), t));
            });
            json = GSON.toJson(out);
            file = storage;
            // Cleared before the write; if the write fails the change is not retried until the
            // next modification marks the state dirty again.
            dirty = false;
        }
        try {
            // Writing to a sibling and moving it over the target means a crash mid-write never
            // leaves a truncated list.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, json);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            RealEarth.LOGGER.warn("Could not save the list of degraded chunks to {}", file, e);
        }
    }

    /**
     * Records a chunk that was written with fallback data. Re-notifies operators periodically,
     * at most once per {@link #NOTIFY_EVERY_MS}, with the number of chunks recorded since the last notice.
     */
    public static void record(String level, ChunkPos pos) {
        boolean notify = false;
        int count;
        synchronized (DegradedChunks.class) {
            // Unloaded state or a chunk already listed returns early, so duplicates neither mark
            // dirty nor count toward the notice.
            if (storage == null || !DEGRADED.computeIfAbsent(level, k -> new LongLinkedOpenHashSet()).add(pos.pack())) {
                return;
            }
            LongSet touched = TOUCHED.get(level);
            if (touched != null) {
                // A chunk degraded again starts out untouched.
                touched.remove(pos.pack());
            }
            dirty = true;
            sinceNotice++;
            long now = System.currentTimeMillis();
            // With lastNotice at zero after load, the first recorded chunk always notifies.
            // Example: chunks at 0 s, 10 s and 6 min give notices carrying counts 1 and 2.
            if (now - lastNotice > NOTIFY_EVERY_MS) {
                lastNotice = now;
                notify = true;
            }
            // Read under the lock so the count sent matches exactly the chunks since the previous
            // notice.
            count = sinceNotice;
            if (notify) {
                sinceNotice = 0;
            }
        }
        if (notify) {
            // Called outside the lock so scheduling server work never happens while holding it.
            notifyOperators(count);
        }
    }

    /**
     * Tells every online operator, in-game, that the map data is unreachable and new chunks are
     * being generated from stand-ins.
     */
    private static void notifyOperators(int newSinceLast) {
        MinecraftServer server = RealEarth.server();
        if (server == null) {
            return;
        }
        RealEarth.LOGGER.warn("Map data could not be downloaded; new chunks are being generated from stand-ins (flat ground, no land cover). They are listed for /earth repair.");
        // Players are messaged on the server thread.
        server.execute(() -> {
            Component message = Component.literal("[Real Earth] Map data could not be downloaded, so new terrain is being generated "
                    + "from placeholders. Once you are back online, run /earth repair to regenerate it ("
                    + newSinceLast + " chunk" + (newSinceLast == 1 ? "" : "s") + " so far).").withStyle(ChatFormatting.GOLD);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (server.getPlayerList().isOp(player.nameAndId())) {
                    player.sendSystemMessage(message);
                }
            }
        });
    }

    /** Notes that this chunk has been entered; only has an effect for already-degraded chunks. */
    public static void touch(String level, int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        synchronized (DegradedChunks.class) {
            LongSet set = DEGRADED.get(level);
            // Entries are only added for chunks already degraded, so touched stays a subset of
            // degraded.
            if (set != null && set.contains(key) && TOUCHED.computeIfAbsent(level, k -> new LongOpenHashSet()).add(key)) {
                dirty = true;
            }
        }
    }

    /** All still-degraded chunks for one dimension (snapshot). */
    public static synchronized long[] degraded(String level) {
        LongSet set = DEGRADED.get(level);
        return set == null ? new long[0] : set.toLongArray();
    }

    /** Whether this degraded chunk has been entered. */
    public static synchronized boolean isTouched(String level, long key) {
        LongSet set = TOUCHED.get(level);
        return set != null && set.contains(key);
    }

    /** Drops a chunk after it was (re)written with its complete data. */
    public static synchronized void remove(String level, long key) {
        LongSet set = DEGRADED.get(level);
        if (set != null && set.remove(key)) {
            dirty = true;
            LongSet touched = TOUCHED.get(level);
            if (touched != null) {
                touched.remove(key);
            }
            // Empty dimensions are dropped so levels() lists only dimensions with work left.
            if (set.isEmpty()) {
                DEGRADED.remove(level);
                TOUCHED.remove(level);
            }
        }
    }

    public static synchronized int count() {
        return DEGRADED.values().stream().mapToInt(Set::size).sum();
    }

    /** Dimensions that have degraded chunks (snapshot). */
    public static synchronized Iterable<String> levels() {
        return new ArrayList<>(DEGRADED.keySet());
    }

    /** Drops the in-memory state, flushing pending changes first (call on level unload). */
    public static synchronized void unload() {
        // Flushes while storage is still set; after it is cleared, save and record do nothing.
        save();
        storage = null;
        DEGRADED.clear();
        TOUCHED.clear();
    }
}
