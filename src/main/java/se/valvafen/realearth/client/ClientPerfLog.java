/*
 * Adds client rows to the perf log for the Earth dimension. Each chunk load there is passed to
 * ChunkTimes, and a tick handler periodically writes one line with frame rate, chunks still
 * missing within render distance, and figures taken from ChunkTimes.
 */
package se.valvafen.realearth.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.world.ChunkTimes;
import se.valvafen.realearth.world.PerfLog;

/**
 * Client-side rows for the perf log: chunk arrival times and how many chunks
 * are still missing around the player. Nothing is written while the perf log
 * is off.
 */
final class ClientPerfLog {
    private ClientPerfLog() {
    }

    static void install() {
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            // Arrivals are recorded only while the perf log is on and only for Earth, so nothing
            // builds up otherwise.
            if (PerfLog.seconds() > 0 && level.dimension() == RealEarth.EARTH) {
                ChunkTimes.arrived(chunk.getPos().x(), chunk.getPos().z());
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientPerfLog::tick);
    }

    private static int ticks;

    private static void tick(Minecraft mc) {
        int every = PerfLog.seconds();
        // The counter only advances once the log is on and a world and player exist. With every =
        // 5, a row is due on each 100th such tick, and it is skipped if the player is then outside
        // Earth.
        if (every <= 0 || mc.level == null || mc.player == null || ++ticks % (every * 20) != 0
                || mc.level.dimension() != RealEarth.EARTH) {
            return;
        }

        int view = mc.options.getEffectiveRenderDistance();
        int cx = mc.player.chunkPosition().x(), cz = mc.player.chunkPosition().z();
        int missing = 0, nearest = Integer.MAX_VALUE;
        // Scans the square around the player's chunk. nearest is the ring distance, the larger of
        // |dx| and |dz|, of the closest missing chunk; view 8 gives 17 × 17 = 289 chunks.
        for (int dz = -view; dz <= view; dz++) {
            for (int dx = -view; dx <= view; dx++) {
                // With load false this only checks whether the chunk is already present at FULL
                // status, without requesting it.
                if (mc.level.getChunkSource().getChunk(cx + dx, cz + dz, ChunkStatus.FULL, false) == null) {
                    missing++;
                    nearest = Math.min(nearest, Math.max(Math.abs(dx), Math.abs(dz)));
                }
            }
        }
        int all = (2 * view + 1) * (2 * view + 1);

        // The nearest distance is printed only when a chunk is missing, since otherwise it is
        // still Integer.MAX_VALUE.
        PerfLog.write(String.format(Locale.ROOT,
                "[perf client] %d fps; render distance %d: %d of %d chunks not here yet%s; " +
                        "arrived %s (first generation step to here), sending %s (last step to here), " +
                        "%d from disk; " +
                        "%d sections waiting to be built; %s",
                mc.getFps(), view, missing, all, missing == 0 ? "" : ", nearest " + nearest + " chunks away",
                ChunkTimes.TO_CLIENT.take(), ChunkTimes.SENDING.take(), ChunkTimes.takeFromDisk(),
                mc.levelRenderer.getSectionRenderDispatcher().getCompileQueueSize(),
                mc.levelRenderer.getSectionStatistics()));
    }
}
