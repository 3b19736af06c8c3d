package se.valvafen.realearth.command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.entity.EntityPersistentStorage;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.mixin.ChunkMapAccessor;
import se.valvafen.realearth.mixin.EntityStorageAccessor;
import se.valvafen.realearth.mixin.PersistentEntitySectionManagerAccessor;
import se.valvafen.realearth.mixin.ServerLevelAccessor;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.world.DegradedChunks;

/**
 * The off-thread half of the repair command: re-fetch the terrain of every chunk that was
 * ever stored without data, and - for all that are safe to touch - delete their saved region data,
 * so it generates again the next time the chunk loads for any reason. The outcome is reported
 * back to the command source from the server thread once finished.
 */
public final class ChunkRepair {
    private static final int BATCH = 256;

    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private ChunkRepair() {
    }

    /**
     * remaining is the degraded count after the run; report takes it from DegradedChunks.count()
     * at report time.
     */
    public record Result(int repaired, int stillMissingData, int loaded, int changed, int remaining) {
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Start a repair run. Returns false when no terrain is available or a run is already in progress.
     * Chunks that players have built in are kept out unless {@code repairChanged} is true.
     */
    public static boolean start(CommandSourceStack source, boolean repairChanged) {
        MinecraftServer server = source.getServer();
        TerrainField field = RealEarth.terrain();
        // The terrain check comes before compareAndSet, so a missing terrain field never sets the
        // running flag, which nothing would then clear.
        if (field == null || !RUNNING.compareAndSet(false, true)) {
            return false;
        }
        Thread worker = new Thread(() -> {
            try {
                // fetch terrain again for every degraded chunk and note which ones got real data
                List<Target> targets = fetchAgain(field);
                // remove the saved region data of every target that is safe to remove
                CompletableFuture<Result> deleted = new CompletableFuture<>();
                // Deletion runs on the server thread because it reads and writes the chunk map and
                // entity storage; this worker only blocks for up to 60 seconds waiting for it, and
                // a timeout ends up in the failure report.
                server.execute(() -> {
                    try {
                        deleted.complete(delete(server, targets, repairChanged));
                    } catch (Throwable t) {
                        deleted.completeExceptionally(t);
                    }
                });
                Result result = deleted.get(60, TimeUnit.SECONDS);
                // Targets that never got fresh terrain are skipped by delete, which always returns
                // zero for stillMissingData, so that count is added here.
                int waiting = result.stillMissingData + countNotReady(targets);
                server.execute(() -> report(source,
                        new Result(result.repaired, waiting, result.loaded, result.changed, DegradedChunks.count())));
            } catch (Exception e) {
                RealEarth.LOGGER.warn("Chunk repair failed", e);
                server.execute(() -> source.sendFailure(Component.literal(
                        "Repair failed: " + e.getMessage())));
            } finally {
                // The flag is cleared in finally, so a failed or timed-out run never blocks the
                // next start.
                RUNNING.set(false);
            }
        }, "RealEarth-Repair");
        // As a daemon thread, the worker does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /**
     * The position is a packed chunk long as stored by DegradedChunks; ready means a fresh
     * non-degraded terrain fetch succeeded.
     */
    private record Target(String level, long pos, boolean ready) {
    }

    private static int countNotReady(List<Target> targets) {
        return (int) targets.stream().filter(t -> !t.ready).count();
    }

    /**
     * Re-fetch the terrain of every degraded chunk in batches and report whether each
     * one got terrain again - deleting the saved region data may only happen for targets where
     * fresh terrain is already standing by. Stops early when the provider is clearly offline.
     */
    private static List<Target> fetchAgain(TerrainField field) throws Exception {
        List<Target> out = new ArrayList<>();
        for (String level : DegradedChunks.levels()) {
            long[] positions = DegradedChunks.degraded(level);
            for (int from = 0; from < positions.length; from += BATCH) {
                int to = Math.min(positions.length, from + BATCH);
                List<CompletableFuture<ChunkTerrain>> fetches = new ArrayList<>();
                for (int i = from; i < to; i++) {
                    int cx = ChunkPos.getX(positions[i]);
                    int cz = ChunkPos.getZ(positions[i]);
                    // drop the cached copy so the refetch asks the provider instead
                    field.forgetChunk(cx, cz);
                    fetches.add(field.chunk(cx, cz));
                }
                for (int i = from; i < to; i++) {
                    boolean ready;
                    try {
                        // The index is offset by the batch start, since fetches only holds this
                        // batch; with from = 256 and i = 300 it reads fetches[44]. A timeout or
                        // failed fetch counts as not ready, so that chunk's region data is kept.
                        ready = !fetches.get(i - from).get(180, TimeUnit.SECONDS).degraded;
                    } catch (Exception e) {
                        ready = false;
                    }
                    out.add(new Target(level, positions[i], ready));
                }
                // nothing ready after the first batch while the store is offline -
                // mark the rest of the level as not ready instead of queueing up hopeless refetches.
                if (from == 0 && out.stream().noneMatch(Target::ready) && field.store().offline()) {
                    for (int i = to; i < positions.length; i++) {
                        out.add(new Target(level, positions[i], false));
                    }
                    break;
                }
            }
        }
        return out;
    }

    private static Result delete(MinecraftServer server, List<Target> targets, boolean repairChanged) {
        int repaired = 0;
        int loaded = 0;
        int changed = 0;
        for (Target t : targets) {
            if (!t.ready) {
                continue;
            }
            // Levels are stored by dimension id; a dimension that is not loaded now is skipped and
            // stays recorded as degraded.
            ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(t.level)));
            if (level == null) {
                continue;
            }
            // a chunk that players have built in is still tracked but stays untouched by default
            if (!repairChanged && DegradedChunks.isTouched(t.level, t.pos)) {
                changed++;
                continue;
            }
            ChunkMap chunkMap = level.getChunkSource().chunkMap;
            // A chunk held in the updating map, waiting in the pending-unload queue, or with
            // entities still loaded could write its in-memory copy back over the deletion, so it
            // is counted as loaded and left alone until the player moves away.
            if (chunkMap.getUpdatingChunkIfPresent(t.pos) != null
                    || ((ChunkMapAccessor) chunkMap).realearth$pendingUnloads().containsKey(t.pos)
                    || level.areEntitiesLoaded(t.pos)) {
                loaded++;
                continue;
            }
            ChunkPos pos = ChunkPos.unpack(t.pos);
            // Writing STORE_EMPTY clears the saved chunk so it generates again on its next load;
            // the entity region is cleared as well, so entities saved for the old terrain do not
            // come back on top of the new one.
            chunkMap.write(pos, IOWorker.STORE_EMPTY);
            EntityPersistentStorage<?> entityStorage = ((PersistentEntitySectionManagerAccessor)
                    ((ServerLevelAccessor) level).realearth$entityManager()).realearth$permanentStorage();
            if (entityStorage instanceof EntityStorage es) {
                ((EntityStorageAccessor) es).realearth$simpleRegionStorage().write(pos, IOWorker.STORE_EMPTY);
            }
            DegradedChunks.remove(t.level, t.pos);
            repaired++;
        }
        // The degraded list is saved once after the whole pass, not after each removal.
        DegradedChunks.save();
        return new Result(repaired, 0, loaded, changed, DegradedChunks.count());
    }

    private static void report(CommandSourceStack source, Result r) {
        StringBuilder msg = new StringBuilder();
        if (r.repaired > 0) {
            msg.append(chunks(r.repaired)).append(" will be generated again from the real data the next time ")
                    .append(r.repaired == 1 ? "it loads." : "they load.");
        } else {
            msg.append("No chunks could be repaired right now.");
        }
        if (r.stillMissingData > 0) {
            msg.append(' ').append(chunks(r.stillMissingData))
                    .append(r.stillMissingData == 1 ? " still lacks" : " still lack")
                    .append(" data (are you online?).");
        }
        if (r.loaded > 0) {
            msg.append(' ').append(chunks(r.loaded))
                    .append(r.loaded == 1 ? " is" : " are")
                    .append(" loaded at the moment; move away and run /earth repair again.");
        }
        if (r.changed > 0) {
            msg.append(' ').append(chunks(r.changed))
                    .append(r.changed == 1 ? " has" : " have")
                    .append(" blocks placed or broken by players and stayed as ").append(r.changed == 1 ? "it is" : "they are")
                    .append("; /earth repair all regenerates those too, losing what was built there.");
        }
        // The message is green only when no degraded chunk is left anywhere, not merely when this
        // run repaired everything it could.
        boolean clean = r.remaining == 0;
        source.sendSuccess(() -> Component.literal(msg.toString()).withStyle(clean ? ChatFormatting.GREEN : ChatFormatting.GOLD), true);
    }

    private static String chunks(int n) {
        return n + (n == 1 ? " chunk" : " chunks");
    }
}
