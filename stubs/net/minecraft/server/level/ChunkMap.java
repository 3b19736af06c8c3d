// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only the members this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import se.valvafen.realearth.mixin.ChunkMapAccessor;

/**
 * Loads, generates, holds and unloads one level's chunks, and keeps the unloaded ones in its
 * storage. A chunk is wanted while a player is within the view distance of it, while it is forced,
 * or for a while after a portal trip; an unwanted chunk waits a second in the pending unloads and
 * is then saved and dropped. Generation runs on worker threads, step by step in the order of the
 * chunk statuses; a chunk joins the level on the server thread. Implements the project's accessor
 * mixin, as Mixin would at run time.
 */
public class ChunkMap extends SimpleRegionStorage implements ChunkMapAccessor {
    /** Chunks round each player that are kept loaded; -Drealearth.host.viewDistance changes it. */
    static final int VIEW_DISTANCE = Integer.getInteger("realearth.host.viewDistance", 3);
    private static final int UNLOAD_DELAY = 20;
    private static final int PORTAL_TICKET_TICKS = 300;
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
                Thread t = new Thread(r, "Worldgen-Worker-" + THREADS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final StructureManager structureManager = new StructureManager();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2IntOpenHashMap unloadAt = new Long2IntOpenHashMap();
    private final LongSet forced = new LongOpenHashSet();
    private final Long2IntOpenHashMap portalTickets = new Long2IntOpenHashMap();
    private LongSet wanted = new LongOpenHashSet();
    private int ticks;

    ChunkMap(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    ChunkGenerator generator() {
        return generator;
    }

    public synchronized ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return updatingChunkMap.get(pos);
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<ChunkHolder> realearth$pendingUnloads() {
        return pendingUnloads;
    }

    /** Forces a chunk, which starts loading it at once, or releases it. */
    boolean setForced(long pos, boolean on) {
        synchronized (this) {
            if (!on) return forced.remove(pos);
            if (!forced.add(pos)) return false;
        }
        schedule(holder(pos, true), ChunkStatus.FULL);
        return true;
    }

    synchronized void addPortalTicket(long pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                portalTickets.put(ChunkPos.pack(ChunkPos.getX(pos) + dx, ChunkPos.getZ(pos) + dz), ticks + PORTAL_TICKET_TICKS);
            }
        }
    }

    synchronized boolean isTicking(long pos) {
        ChunkHolder h = updatingChunkMap.get(pos);
        // A chunk ticks here whenever it is full and wanted; Minecraft goes by ticket level, which
        // for players is bounded by the simulation distance.
        return h != null && h.full != null && wanted.contains(pos);
    }

    LevelChunk getChunkNow(int x, int z) {
        ChunkHolder h = getUpdatingChunkIfPresent(ChunkPos.pack(x, z));
        return h == null ? null : h.full;
    }

    /** The chunk at a status, generating or loading it and waiting when create is set. */
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        ChunkHolder h = holder(ChunkPos.pack(x, z), create);
        if (h == null) return null;
        ChunkAccess now = h.at(status);
        if (now != null || !create) return now;
        return level.getServer().waitFor(schedule(h, status));
    }

    private synchronized ChunkHolder holder(long pos, boolean create) {
        ChunkHolder h = updatingChunkMap.get(pos);
        if (h == null) {
            h = pendingUnloads.remove(pos);
            if (h == null && create) h = new ChunkHolder(ChunkPos.unpack(pos));
            if (h != null) updatingChunkMap.put(pos, h);
        }
        return h;
    }

    /** Starts or joins the work that brings a chunk to a status. */
    private CompletableFuture<ChunkAccess> schedule(ChunkHolder h, ChunkStatus status) {
        synchronized (h) {
            if (h.future != null && h.target.isOrAfter(status)) return h.future;
            CompletableFuture<ChunkAccess> before = h.future == null
                    ? CompletableFuture.completedFuture(null) : h.future.exceptionally(e -> null);
            CompletableFuture<ChunkAccess> work = before.thenApplyAsync(c -> generate(h, status), WORKERS);
            if (status == ChunkStatus.FULL) {
                work = work.thenApplyAsync(c -> promote(h), level.getServer());
            }
            work.exceptionally(e -> {
                se.valvafen.realearth.RealEarth.LOGGER.error("Chunk {} failed to generate", h.getPos(), e);
                return null;
            });
            h.target = status;
            h.future = work;
            return work;
        }
    }

    /** Reads the chunk back from storage or runs the generation steps up to the status, short of joining the level. */
    private ChunkAccess generate(ChunkHolder h, ChunkStatus status) {
        if (h.full != null) return h.full;
        if (h.restored != null) return h.restored;
        if (h.proto == null) {
            Optional<CompoundTag> saved = read(h.getPos()).join();
            if (saved.isPresent() && saved.get() instanceof Saved s) {
                h.restored = s.chunk;
                return s.chunk;
            }
            h.proto = new ProtoChunk(h.getPos(), level);
        }
        ProtoChunk proto = h.proto;
        for (ChunkStatus step : ChunkStatus.ALL) {
            if (step.isOrAfter(ChunkStatus.FULL) || !status.isOrAfter(step)
                    || proto.getPersistedStatus().isOrAfter(step)) continue;
            run(step, proto);
            proto.setPersistedStatus(step);
        }
        return proto;
    }

    private void run(ChunkStatus step, ProtoChunk chunk) {
        WorldGenRegion region = new WorldGenRegion(level, chunk);
        if (step == ChunkStatus.BIOMES) {
            generator.createBiomes(randomState, Blender.empty(), structureManager, chunk).join();
        } else if (step == ChunkStatus.NOISE) {
            generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk).join();
        } else if (step == ChunkStatus.SURFACE) {
            generator.buildSurface(region, structureManager, randomState, chunk);
        } else if (step == ChunkStatus.CARVERS) {
            generator.applyCarvers(region, level.getSeed(), randomState, new BiomeManager(), structureManager, chunk);
        } else if (step == ChunkStatus.FEATURES) {
            generator.applyBiomeDecoration(region, chunk, structureManager);
        } else if (step == ChunkStatus.SPAWN) {
            generator.spawnOriginalMobs(region);
        }
    }

    /** Puts a generated or restored chunk into the level; on the server thread. */
    private ChunkAccess promote(ChunkHolder h) {
        if (h.full != null) return h.full;
        ChunkAccess data = h.restored != null ? h.restored : h.proto;
        LevelChunk full = new LevelChunk(level, data);
        List<net.minecraft.world.entity.Entity> generated = h.restored == null ? h.proto.getEntities() : List.of();
        h.full = full;
        h.proto = null;
        h.restored = null;
        level.chunkLoaded(full, generated);
        return full;
    }

    /** Once a tick: works out which chunks are wanted, starts loading them and unloads the rest. */
    void tick() {
        ticks++;
        LongSet now = new LongOpenHashSet();
        List<ChunkHolder> toLoad = new ArrayList<>();
        List<ChunkHolder> toUnload = new ArrayList<>();
        synchronized (this) {
            for (ServerPlayer player : level.players()) {
                ChunkPos at = player.chunkPosition();
                for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                    for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) now.add(ChunkPos.pack(at.x() + dx, at.z() + dz));
                }
            }
            now.addAll(forced);
            portalTickets.long2IntEntrySet().removeIf(e -> e.getIntValue() < ticks);
            now.addAll(portalTickets.keySet());
            wanted = now;
            for (long pos : now) {
                ChunkHolder h = holder(pos, true);
                if (h.full == null) toLoad.add(h);
            }
            for (var it = updatingChunkMap.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
                var e = it.next();
                if (!now.contains(e.getLongKey())) {
                    // Read before the removal, which may move another entry into this one's slot.
                    long pos = e.getLongKey();
                    ChunkHolder h = e.getValue();
                    it.remove();
                    pendingUnloads.put(pos, h);
                    unloadAt.put(pos, ticks + UNLOAD_DELAY);
                }
            }
            for (var it = pendingUnloads.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
                var e = it.next();
                long pos = e.getLongKey();
                ChunkHolder h = e.getValue();
                boolean busy;
                synchronized (h) {
                    busy = h.future != null && !h.future.isDone();
                }
                if (unloadAt.get(pos) <= ticks && !busy) {
                    it.remove();
                    unloadAt.remove(pos);
                    toUnload.add(h);
                }
            }
        }
        for (ChunkHolder h : toLoad) schedule(h, ChunkStatus.FULL);
        for (ChunkHolder h : toUnload) {
            if (h.full == null) continue;
            level.chunkUnloaded(h.getPos());
            LevelChunk full = h.full;
            write(h.getPos(), () -> new Saved(full));
        }
    }

    /** The saved form of a chunk. */
    private static final class Saved extends CompoundTag {
        private final ChunkAccess chunk;

        Saved(ChunkAccess chunk) {
            this.chunk = chunk;
        }
    }
}
