package se.valvafen.realearth.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.data.TileStore;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Downloads everything a region needs, ahead of generating it.
 *
 * The elevation tiles at every zoom level, the map tiles and the land cover of
 * an area are fetched straight into the caches, so the area can afterwards be
 * generated without a connection.
 */
public final class AreaDownload
{
    /** Most elevation tiles one download may take. */
    public static final int MAX_TILES = 20_000;

    private static final int COARSEST_ZOOM = 6;

    private static final int COARSEST_COVER_LEVEL = 6;

    /** How often progress is reported to chat. */
    private static final long REPORT_EVERY_MS = 5_000L;

    /** Failures in a row before giving up on the connection rather than on one tile. */
    private static final int GIVE_UP_AFTER = 40;

    /** The one running download. */
    private static volatile AreaDownload running;

    private final CommandSourceStack source;
    private final MinecraftServer server;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicInteger done = new AtomicInteger();
    private final AtomicInteger downloaded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger failedInRow = new AtomicInteger();

    private ExecutorService pool;
    private int total;

    private AreaDownload(CommandSourceStack source)
    {
        this.source = source;
        this.server = source.getServer();
    }

    /** Whether a download is running. */
    public static boolean isRunning()
    {
        return running != null;
    }

    /** Stops the running download; its finished files are kept. */
    public static boolean cancel()
    {
        AreaDownload d = running;
        if (d == null)
        {
            return false;
        }
        d.cancelled.set(true);
        return true;
    }

    /** One file to prefetch. */
    private interface Job extends Supplier<TileStore.Prefetch>
    {
    }

    /** The files needed to generate an area, and how many of them are native elevation tiles. */
    public record Plan(List<Job> jobs, int elevationTiles)
    {
    }

    /**
     * Plans the downloads for the square of the given radius around a block.
     *
     * The area is walked in steps smaller than a tile; every zoom-15 elevation
     * tile it touches is listed with a one-tile margin, and the coarser zoom
     * levels, map tiles and land cover are derived from that set.
     */
    public static Plan plan(TerrainField field, double centreX, double centreZ, int radius)
    {
        Projection p = field.projection();

        // The step is sized from the tile width at the latitude farthest from the equator.
        double north = Math.max(-85.0511287798066,
                Math.min(85.0511287798066, p.latitudeAt(centreZ - radius)));
        double south = Math.max(-85.0511287798066,
                Math.min(85.0511287798066, p.latitudeAt(centreZ + radius)));
        double worstLat = Math.max(Math.abs(north), Math.abs(south));
        // If the area straddles the equator, the equator's latitude is also considered for the
        // step.
        if (Math.signum(north) != Math.signum(south))
        {
            worstLat = Math.max(worstLat, 0.0);
        }
        double tileBlocks = Mercator.sampleSpacingMeters(worstLat) * 256.0
                * p.blocksPerMeter(worstLat);
        // Sampling three times per tile width keeps every tile crossed by the area hit at least
        // once, and the step stays between 8 and 256 blocks.
        int step = (int) Math.max(8, Math.min(256, tileBlocks / 3.0));

        Set<Long> z15 = new LinkedHashSet<>();
        List<double[]> coverPoints = new ArrayList<>();
        // Land cover is probed about every 1000 blocks; with a step of 256 that is every third row
        // and column.
        int coverEvery = Math.max(1, 1000 / step);
        int row = 0;
        // The bound goes up to one step past the edge, and the min below snaps the last sample
        // onto the edge itself, so the far border is always sampled.
        for (double z = centreZ - radius; z <= centreZ + radius + step - 1.0; z += step, row++)
        {
            double zz = Math.min(z, centreZ + radius);
            double lat = Math.max(-85.0511287798066, Math.min(
                    85.0511287798066, p.latitudeAt(zz)));
            int col = 0;
            for (double x = centreX - radius; x <= centreX + radius + step - 1.0; x += step, col++)
            {
                double xx = Math.min(x, centreX + radius);
                double offset = p.longitudeOffsetAt(xx, lat);
                // Points off the globe are skipped both for elevation and for land cover.
                if (!p.onGlobe(lat, offset))
                {
                    continue;
                }
                double lon = Projection.wrapLongitude(p.originLongitude() + offset);
                int tx = (int) Math.floor(Mercator.sampleX(lon) / 256.0);
                int ty = (int) Math.floor(Mercator.sampleY(lat) / 256.0);
                for (int dy = -1; dy <= 1; dy++)
                {
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        // The margin wraps around in x across the antimeridian, but is clamped in
                        // y at the poles.
                        z15.add(key(Math.floorMod(tx + dx, 1 << 15),
                                Math.max(0, Math.min((1 << 15) - 1, ty + dy))));
                    }
                }
                // Land cover is far coarser than elevation, so only every
                // coverEvery-th column and row is probed for it.
                if (row % coverEvery == 0 && col % coverEvery == 0)
                {
                    coverPoints.add(new double[]{ lat, lon });
                }
            }
        }
        // And the four corners, for land cover.
        for (int[] c : new int[][]{ { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } })
        {
            double lat = Math.max(-85.0511287798066, Math.min(
                    85.0511287798066, p.latitudeAt(centreZ + c[1] * radius)));
            double offset = p.longitudeOffsetAt(centreX + c[0] * radius, lat);
            if (p.onGlobe(lat, offset))
            {
                coverPoints.add(new double[]{ lat,
                        Projection.wrapLongitude(p.originLongitude() + offset) });
            }
        }

        TileStore store = field.store();
        OsmWater map = field.map();
        WorldCover cover = field.landCover();
        List<Job> jobs = new ArrayList<>();

        for (long k : z15)
        {
            jobs.add(() -> store.prefetch(15, x(k), y(k)));
        }
        for (int zoom = 15 - 1; zoom >= COARSEST_ZOOM; zoom--)
        {
            int shift = 15 - zoom;
            Set<Long> parents = new LinkedHashSet<>();
            for (long k : z15)
            {
                // Shifting right by the zoom difference gives the parent tile; the set collapses
                // the four children of a parent into one job, and many more at coarser zooms.
                parents.add(key(x(k) >> shift, y(k) >> shift));
            }
            // A copy of the loop variable, because lambdas can only capture effectively final
            // locals.
            int z = zoom;
            for (long k : parents)
            {
                jobs.add(() -> store.prefetch(z, x(k), y(k)));
            }
        }

        if (map != null)
        {
            // Map tiles are one zoom level coarser than the elevation tiles.
            Set<Long> mapTiles = new LinkedHashSet<>();
            // Map tiles are at zoom 14, one level above the zoom-15 elevation tiles.
            int shift = 15 - OsmWater.ZOOM;
            for (long k : z15)
            {
                mapTiles.add(key(x(k) >> shift, y(k) >> shift));
            }
            for (long k : mapTiles)
            {
                jobs.add(() -> map.prefetch(x(k), y(k)));
            }
        }

        if (cover != null)
        {
            // Every land-cover level, at every probed point.
            for (int level = 0; level <= COARSEST_COVER_LEVEL; level++)
            {
                int l = level;
                for (double[] point : coverPoints)
                {
                    jobs.add(() -> cover.prefetch(point[0], point[1], l));
                }
            }
        }

        return new Plan(jobs, z15.size());
    }

    private static long key(int x, int y)
    {
        // y is masked so a negative y cannot sign-extend over the x half; y() recovers it with a
        // plain int cast.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private static int x(long key)
    {
        return (int) (key >> 32);
    }

    private static int y(long key)
    {
        return (int) key;
    }

    /**
     * Plans and runs a download, on a thread of its own, so that neither the
     * planning nor the download holds up the caller.
     */
    public static synchronized boolean start(CommandSourceStack source, Supplier<Plan> planner,
                                             String where)
    {
        // start is synchronized, so this check and the assignment below admit only one download at
        // a time.
        if (running != null)
        {
            return false;
        }
        AreaDownload d = new AreaDownload(source);
        running = d;

        Thread thread = new Thread(() ->
        {
            Plan plan;
            try
            {
                plan = planner.get();
            }
            catch (RuntimeException e)
            {
                // running is cleared on every early exit; otherwise no later download could start.
                running = null;
                d.tell(Component.literal("Could not plan the download: "
                        + e.getMessage()).withStyle(ChatFormatting.RED));
                return;
            }
            if (plan.elevationTiles > MAX_TILES)
            {
                running = null;
                d.tell(Component.literal(String.format(Locale.ROOT,
                        "That area needs %d elevation tiles (about %d MB); the most one download takes is %d. Choose a smaller radius, or download it in pieces.",
                        plan.elevationTiles, estimateMegabytes(plan), MAX_TILES))
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // total is written before run starts the workers, and only this thread reads it for
            // progress.
            d.total = plan.jobs.size();
            d.tell(Component.literal(String.format(Locale.ROOT,
                    "Downloading %s: %d files, up to about %d MB. /earth download cancel stops it.",
                    where, d.total, estimateMegabytes(plan))).withStyle(ChatFormatting.GRAY));
            d.run(plan, where);
        }, "RealEarth-AreaDownload");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** A rough size estimate: about 0.15 MB per elevation tile, at least 1 MB. */
    private static long estimateMegabytes(Plan plan)
    {
        // 0.1 MB per tile times 1.5 is the 0.15 MB in the doc comment; 20,000 tiles come to about
        // 3000 MB.
        return Math.max(1, Math.round(plan.elevationTiles * 0.1 * 1.5));
    }

    private void run(Plan plan, String where)
    {
        TerrainField field = RealEarth.terrain();
        int threads = Math.max(1, RealEarth.config().downloadThreads);
        pool = Executors.newFixedThreadPool(threads, r ->
        {
            Thread t = new Thread(r, "RealEarth-AreaDownload-Worker");
            t.setDaemon(true);
            return t;
        });

        long started = System.currentTimeMillis();
        long lastReport = started;
        String outcome;
        try
        {
            List<Future<?>> futures = new ArrayList<>();
            for (Job job : plan.jobs)
            {
                futures.add(pool.submit(() ->
                {
                    // Queued jobs of a cancelled run, or of a terrain that has
                    // since been replaced, are skipped.
                    if (cancelled.get() || RealEarth.terrain() != field)
                    {
                        return;
                    }
                    TileStore.Prefetch result;
                    try
                    {
                        result = job.get();
                    }
                    catch (RuntimeException e)
                    {
                        // A job that throws counts as a failed file and cannot end the whole run.
                        result = TileStore.Prefetch.FAILED;
                    }
                    switch (result)
                    {
                        case DOWNLOADED:
                            downloaded.incrementAndGet();
                            failedInRow.set(0);
                            break;
                        case FAILED:
                            failed.incrementAndGet();
                            // Any success or already-cached file resets the streak, so only
                            // GIVE_UP_AFTER consecutive failures stop the download.
                            if (failedInRow.incrementAndGet() >= GIVE_UP_AFTER)
                            {
                                // One dead tile is nothing; forty in a row is a
                                // connection worth stopping for.
                                cancelled.set(true);
                            }
                            break;
                        default:
                            failedInRow.set(0);
                    }
                    done.incrementAndGet();
                }));
            }

            // Progress is reported from this thread, not from the workers.
            for (Future<?> f : futures)
            {
                // f.get is polled in 250 ms slices so progress can be reported every
                // REPORT_EVERY_MS even while one job runs a long time.
                while (!f.isDone())
                {
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= REPORT_EVERY_MS)
                    {
                        lastReport = now;
                        int percent = (int) (100L * done.get() / Math.max(1, total));
                        tell(Component.literal(String.format(Locale.ROOT,
                                "Downloading %s: %d%% (%d of %d files, %d new)",
                                where, percent, done.get(), total, downloaded.get()))
                                .withStyle(ChatFormatting.GRAY));
                    }
                    try
                    {
                        f.get(250, TimeUnit.MILLISECONDS);
                    }
                    catch (TimeoutException ignored)
                    {
                        // Still running - check the clock again.
                    }
                }
            }

            long seconds = (System.currentTimeMillis() - started) / 1000;
            // Checked before cancelled, since the give-up streak also sets cancelled and needs its
            // own message.
            if (failedInRow.get() >= GIVE_UP_AFTER)
            {
                outcome = "Download of " + where + " stopped: the data servers cannot be reached. "
                        + downloaded.get() + " files were downloaded first. Run the command "
                        + "again once you are online; finished files are kept.";
            }
            else if (cancelled.get())
            {
                outcome = "Download of " + where + " cancelled after " + done.get() + " of "
                        + total + " files (" + downloaded.get() + " new). Finished files are kept.";
            }
            else
            {
                outcome = String.format(Locale.ROOT,
                        "Downloaded %s in %d s: %d new files, %d already cached%s. It can now be generated without a connection.",
                        where, seconds, downloaded.get(),
                        done.get() - downloaded.get() - failed.get(),
                        failed.get() > 0 ? ", " + failed.get() + " failed (run the command again to retry them)" : "");
            }
        }
        catch (Exception e)
        {
            RealEarth.LOGGER.warn("Area download failed", e);
            outcome = "Download of " + where + " failed: " + e.getMessage();
        }
        finally
        {
            // shutdownNow interrupts the workers and drops queued jobs, even after an exception.
            pool.shutdownNow();
            running = null;
        }
        ChatFormatting colour = failed.get() > 0 || cancelled.get()
                ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        tell(Component.literal(outcome).withStyle(colour));
    }

    /** Chat from off the server thread, which is where this runs. */
    private void tell(Component message)
    {
        // sendSuccess goes through server.execute, so chat is always sent from the server thread.
        server.execute(() -> source.sendSuccess(() -> message, false));
    }
}
