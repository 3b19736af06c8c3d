/*
 * Registers the /earth command tree and implements each subcommand as a static handler that reads
 * the shared terrain field or disk cache, answers the caller in chat, and returns 1 or 0 as the
 * Brigadier result. The cache, cache clear and tp handlers start their slow part asynchronously
 * with CompletableFuture. Each then hands its result back through server.execute, so players and
 * chat are only touched on the server thread. Download and repair pass the work to AreaDownload
 * and ChunkRepair, which report through a boolean whether they could start.
 */
package se.valvafen.realearth.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.data.DiskCache;
import se.valvafen.realearth.terrain.TerrainField;

/** The /earth command tree. */
public final class EarthCommand {
    /** Largest radius /earth download takes. */
    private static final int MAX_DOWNLOAD_RADIUS = 50_000;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private EarthCommand() { }

    /**
     * Maps a configured number to a permission check: 0 is everyone, 1 moderators, 3 admins, 4
     * owners, and any other value falls to gamemasters. That includes 2 and out-of-range settings
     * such as -1 or 7.
     */
    private static net.minecraft.server.permissions.PermissionCheck permission(int level) {
        return switch (level) {
            case 0 -> Commands.LEVEL_ALL;
            case 1 -> Commands.LEVEL_MODERATORS;
            case 3 -> Commands.LEVEL_ADMINS;
            case 4 -> Commands.LEVEL_OWNERS;
            default -> Commands.LEVEL_GAMEMASTERS;
        };
    }

    /**
     * Only tp uses teleportPermissionLevel; perf, download, repair and cache are fixed at
     * gamemasters. Because cache clear sits under cache, both requirements apply to it, so it
     * needs owners. The latitude bound of about 85.0511 degrees is the Web Mercator limit. The
     * radius-only download form passes NaN for latitude and longitude as the marker for "use the
     * caller's position".
     */
    public static void register(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher,
                                int teleportPermissionLevel) {
        dispatcher.register(Commands.literal("earth")
                .then(Commands.literal("where").executes(ctx -> where(ctx.getSource())))
                // Generation timing and download counts.
                .then(Commands.literal("perf")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> {
                            // Stage timings come first as one line, then the download and wait
                            // counts, one indented line each.
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Generation time by stage, since start or reset (ms/runs): "
                                            + se.valvafen.realearth.Perf.report()), false);
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Downloads and waits, since start or reset:")
                                            .withStyle(ChatFormatting.GOLD), false);
                            java.util.List<String> lines = se.valvafen.realearth.data.Net.report();
                            // An empty report still gets one line, so the heading never stands
                            // alone.
                            if (lines.isEmpty()) {
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal("  nothing downloaded or waited for yet"), false);
                            }
                            for (String line : lines) {
                                ctx.getSource().sendSuccess(() -> Component.literal("  " + line), false);
                            }
                            return 1;
                        })
                        .then(Commands.literal("log")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 600))
                                        .executes(ctx -> {
                                            final int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                            // Only the in-memory config changes, which is why the
                                            // reply says it lasts until restart unless the config
                                            // file is edited. A value of 0 turns the log off.
                                            RealEarth.config().perfLogSeconds = seconds;
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal(seconds == 0
                                                            ? "Performance log off."
                                                            : "Performance log every " + seconds
                                                                + " s, in logs/realearth-perf.log (until restart;"
                                                                + " perfLogSeconds in the config keeps it)."), false);
                                            return 1;
                                        })))
                        .then(Commands.literal("reset").executes(ctx -> {
                            // Both counters are reset together so the next perf output covers the
                            // same span for timings and downloads.
                            se.valvafen.realearth.Perf.reset();
                            se.valvafen.realearth.data.Net.reset();
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Generation timers and download counts reset."), false);
                            return 1;
                        })))
                // Credits for the open data the world is built from.
                .then(Commands.literal("credits").executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("Real Earth is built from open data:"), false);
                    for (Component line : se.valvafen.realearth.Credits.full()) {
                        // Each credit component is sent as its own chat message.
                        ctx.getSource().sendSuccess(() -> line, false);
                    }
                    return 1;
                }))
                // Which map projection the world uses and where players start.
                .then(Commands.literal("origin").executes(ctx -> origin(ctx.getSource())))
                // Jump somewhere by latitude and longitude.
                .then(Commands.literal("tp")
                        .requires(Commands.hasPermission(permission(teleportPermissionLevel)))
                        .then(Commands.argument("latitude", DoubleArgumentType.doubleArg(-85.0511287798066, 85.0511287798066))
                                .then(Commands.argument("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                        .executes(ctx -> teleport(ctx.getSource(),
                                                DoubleArgumentType.getDouble(ctx, "latitude"),
                                                DoubleArgumentType.getDouble(ctx, "longitude"))))))
                // Bulk download of the data for an area, around the player or a given point.
                .then(Commands.literal("download")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("cancel").executes(ctx -> cancelDownload(ctx.getSource())))
                        .then(Commands.argument("radius",
                                        IntegerArgumentType.integer(16, MAX_DOWNLOAD_RADIUS))
                                .executes(ctx -> download(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                        Double.NaN, Double.NaN))
                                .then(Commands.argument("latitude",
                                                DoubleArgumentType.doubleArg(-85.0511287798066, 85.0511287798066))
                                        .then(Commands.argument("longitude", DoubleArgumentType.doubleArg(-180, 180))
                                                .executes(ctx -> download(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                                        DoubleArgumentType.getDouble(ctx, "latitude"),
                                                        DoubleArgumentType.getDouble(ctx, "longitude")))))))
                // Regenerate the chunks that were built from placeholders while the fetch was failing.
                .then(Commands.literal("repair")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> repair(ctx.getSource(), false))
                        .then(Commands.literal("all").executes(ctx -> repair(ctx.getSource(), true))))
                .then(Commands.literal("cache")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> cache(ctx.getSource()))
                        .then(Commands.literal("clear")
                                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                                .executes(ctx -> clearCache(ctx.getSource())))));
    }

    /**
     * Resolves a centre in block coordinates and a human-readable description, then asks
     * AreaDownload to start. It passes a supplier rather than a finished plan, so
     * AreaDownload.start decides whether and when the plan is built. A false return from start
     * means another download holds the slot.
     */
    private static int download(CommandSourceStack source, int radius, double lat, double lon) {
        final TerrainField field = RealEarth.terrain();
        if (field == null) {
            source.sendFailure(Component.literal("Real Earth is not running."));
            return 0;
        }
        final double x;
        final double z;
        final String where;
        // Testing only latitude is enough, because the command tree supplies both coordinates or
        // neither.
        if (Double.isNaN(lat)) {
            // Positions in another dimension do not correspond to Earth coordinates, so the caller
            // must stand on Earth or give a point.
            if (!RealEarth.isEarth(source.getLevel())) {
                source.sendFailure(Component.literal(
                        "Stand on Earth, or give a latitude and longitude: /earth download <radius> <latitude> <longitude>"));
                return 0;
            }
            x = source.getPosition().x;
            z = source.getPosition().z;
            // Latitude is computed first because the projection needs it to turn x into longitude.
            final double here = field.projection().latitudeAt(z);
            where = String.format(Locale.ROOT, "%d m around %.4f, %.4f", radius, here,
                    field.projection().longitudeAt(x, here));
        } else {
            // Block x depends on both latitude and longitude, while block z depends on latitude
            // alone.
            x = field.projection().blockX(lat, lon);
            z = field.projection().blockZ(lat);
            where = String.format(Locale.ROOT, "%d m around %.4f, %.4f", radius, lat, lon);
        }
        if (!AreaDownload.start(source, () -> AreaDownload.plan(field, x, z, radius), where)) {
            source.sendFailure(Component.literal("A download is already running; /earth download cancel stops it."));
            return 0;
        }
        return 1;
    }

    /**
     * AreaDownload.cancel returns false when nothing is running. The reply says "Cancelling"
     * rather than "cancelled", since stopping is only requested here.
     */
    private static int cancelDownload(CommandSourceStack source) {
        if (!AreaDownload.cancel()) {
            source.sendFailure(Component.literal("No download is running."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Cancelling the download..."), false);
        return 1;
    }

    /**
     * includeChanged is true only for /earth repair all. The degraded count is read first. A count
     * of zero ends with a success result, so the command reports 1 without starting ChunkRepair.
     */
    private static int repair(CommandSourceStack source, boolean includeChanged) {
        final int count = se.valvafen.realearth.world.DegradedChunks.count();
        if (count == 0) {
            source.sendSuccess(() -> Component.literal("Nothing to repair: every chunk was generated from the real data."), false);
            return 1;
        }
        if (!ChunkRepair.start(source, includeChanged)) {
            source.sendFailure(Component.literal("A repair is already running."));
            return 0;
        }
        // Plural handling, for example count 1 gives "1 chunk that were..." and count 3 gives "3
        // chunks".
        source.sendSuccess(() -> Component.literal("Fetching the data for " + count + " chunk"
                + (count == 1 ? "" : "s") + " that were generated from placeholders...")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Both the cache and the terrain field must exist before measuring starts. The measure result
     * is read on the server thread, where it is turned into up to three messages: total usage,
     * elevation store stats, and a degraded-chunk reminder.
     */
    private static int cache(CommandSourceStack source) {
        final DiskCache cache = DiskCache.current();
        final TerrainField field = RealEarth.terrain();
        if (cache == null || field == null) {
            source.sendFailure(Component.literal("Real Earth is not running."));
            return 0;
        }
        // Measuring runs off the server thread and reports back on it when done.
        java.util.concurrent.CompletableFuture.supplyAsync(cache::measure).thenAccept(usage ->
                source.getServer().execute(() -> {
                    // Builds "name size" pairs separated by commas; the separator is added only
                    // once the builder already holds a part.
                    final StringBuilder parts = new StringBuilder();
                    for (final DiskCache.Part p : usage.parts()) {
                        if (!parts.isEmpty()) parts.append(", ");
                        parts.append(partName(p.name())).append(' ').append(DiskCache.megabytes(p.bytes()));
                    }
                    // A limit of zero or below is reported as no limit. Otherwise the total is
                    // shown as a share of the limit, for example "120 MB of 500 MB" if megabytes
                    // formats that way.
                    final String limit = cache.limitBytes() > 0L
                            ? " of " + DiskCache.megabytes(cache.limitBytes())
                            : " (no limit)";
                    source.sendSuccess(() -> Component.literal("Download cache: "
                            + DiskCache.megabytes(usage.bytes()) + limit + " in "
                            + String.format(Locale.ROOT, "%,d", usage.files()) + " files"
                            + (parts.isEmpty() ? "" : " - " + parts) + "."), false);
                    source.sendSuccess(() -> Component.literal("Elevation this session: "
                            + field.store().stats() + ". Network: "
                            + (field.store().offline() ? "unreachable, retrying shortly" : "fine") + ".")
                            .withStyle(ChatFormatting.GRAY), false);
                    // The degraded count is read again when the report runs, not when the command
                    // was typed, so it reflects any repairs finished in between.
                    final int degraded = se.valvafen.realearth.world.DegradedChunks.count();
                    if (degraded > 0) {
                        source.sendSuccess(() -> Component.literal(degraded + " chunk"
                                + (degraded == 1 ? " was" : "s were")
                                + " generated from placeholders while offline; /earth repair regenerates them.")
                                .withStyle(ChatFormatting.GOLD), false);
                    }
                }));
        return 1;
    }

    /** Readable name for a cache folder. */
    private static String partName(String folder) {
        // Known cache folders get friendlier names; any other folder name is shown unchanged.
        return switch (folder) {
            case "terrarium" -> "elevation";
            case "openfreemap" -> "map water";
            case "worldcover" -> "land cover";
            default -> folder;
        };
    }

    /**
     * Refuses while AreaDownload reports a running download. The deletion itself runs
     * asynchronously, and the freed byte count comes back on the server thread. Passing true to
     * sendSuccess also broadcasts the message to operators.
     */
    private static int clearCache(CommandSourceStack source) {
        final DiskCache cache = DiskCache.current();
        if (cache == null) {
            source.sendFailure(Component.literal("Real Earth is not running."));
            return 0;
        }
        if (AreaDownload.isRunning()) {
            source.sendFailure(Component.literal("A download is running; cancel it first."));
            return 0;
        }
        java.util.concurrent.CompletableFuture.supplyAsync(cache::clear).thenAccept(freed ->
                source.getServer().execute(() -> source.sendSuccess(() -> Component.literal(
                        "Deleted " + DiskCache.megabytes(freed) + " of downloaded data. Everything will be"
                                + " downloaded again as it is needed."), true)));
        return 1;
    }

    /** A clickable link to this spot on OpenStreetMap. */
    private static Component mapLink(double lat, double lon) {
        // The same coordinates are used twice: once for the marker (mlat and mlon) and once to
        // centre the map at zoom 15. Six decimals keep roughly decimetre precision.
        final String url = String.format(Locale.ROOT,
                "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=15/%.6f/%.6f", lat, lon, lat, lon);
        // The URL is always built from the fixed format above, so URI.create receives a
        // well-formed link.
        return Component.literal("[map]").withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(java.net.URI.create(url))));
    }

    /**
     * Converts the caller's block position to latitude, longitude and metres above sea level.
     * Local town or district names and a map link are added to the reply.
     */
    private static int where(CommandSourceStack source) {
        TerrainField field = RealEarth.terrain();
        if (field == null || !RealEarth.isEarth(source.getLevel())) {
            source.sendFailure(Component.literal("You are not on Earth. Step through a lapis portal lit with a Globe Banner Pattern."));
            return 0;
        }
        Vec3 p = source.getPosition();
        double lat = field.projection().latitudeAt(p.z);
        // Longitude is derived from x and the latitude just computed, matching the projection's
        // calling order.
        double lon = field.projection().longitudeAt(p.x, lat);
        double elevation = field.toElevation(p.y, lat);
        // What one block means in metres at this latitude, shown only where it is not about one metre.
        double metersPerBlock = 1.0 / field.projection().blocksPerMeter(lat);
        // The scale note is hidden within 0.005 of one metre. For example, 1.003 m shows nothing,
        // while 1.25 m shows "1 block = 1.25 m here".
        String scale = Math.abs(metersPerBlock - 1) < 0.005 ? ""
                : String.format(Locale.ROOT, ", 1 block = %.2f m here", metersPerBlock);
        // Town and district names, where known.
        se.valvafen.realearth.world.Places.Here here =
                se.valvafen.realearth.world.Places.at(field, p.x, p.z);
        // Both names give "district, town  -  ", either one alone gives just that name, and a null
        // result or two null names give an empty prefix.
        final String place = here != null && (here.town() != null || here.district() != null)
                ? (here.district() == null ? here.town()
                        : here.town() == null ? here.district() : here.district() + ", " + here.town())
                        + "  -  " : "";
        // Example reading: "Gamla stan, Stockholm  -  59.32500, 18.07100  -  12 m above sea level
        // " followed by the map link.
        final String reading = String.format(Locale.ROOT, "%s%.5f, %.5f  -  %.0f m above sea level%s ",
                place, lat, lon, elevation, scale);
        source.sendSuccess(() -> Component.literal(reading).append(mapLink(lat, lon)), false);
        return 1;
    }

    /** Which projection the world uses, and where players start. */
    private static int origin(CommandSourceStack source) {
        // Returns 0 without a message when the terrain field is missing.
        TerrainField field = RealEarth.terrain();
        if (field == null) return 0;
        // The +0.5 measures from the centre of the start block rather than its corner.
        double lat = field.projection().latitudeAt(field.startZ() + 0.5);
        double lon = field.projection().longitudeAt(field.startX() + 0.5, lat);
        final String map;
        // For Mercator worlds the reply reports the latitude where one block is one metre. The
        // sign picks the hemisphere letter, for example -33.9 prints as 33.9S.
        if (field.projection() instanceof se.valvafen.realearth.geo.Projection.WebMercator m) {
            map = String.format(Locale.ROOT,
                    "Mercator map with 0, 0 at block 0, 0; one block is one metre at %.1f%s latitude,"
                            + " smaller further from the equator and larger nearer it. ",
                    Math.abs(m.scaleLatitude()), m.scaleLatitude() >= 0 ? "N" : "S");
        } else {
            // Any projection other than WebMercator is described as sinusoidal around its origin
            // latitude and longitude.
            map = String.format(Locale.ROOT,
                    "Sinusoidal map centred on %.4f, %.4f at one block per metre; it leans far from that"
                            + " meridian. ",
                    field.projection().originLatitude(), field.projection().originLongitude());
        }
        source.sendSuccess(() -> Component.literal(map + String.format(Locale.ROOT,
                "Players start at %.4f, %.4f (block %d, %d), and Overworld portals lead to the same"
                        + " distance from there. ", lat, lon, field.startX(), field.startZ()))
                .append(mapLink(lat, lon)), false);
        return 1;
    }

    /** Teleports the player to a latitude and longitude once the elevation around it has loaded. */
    private static int teleport(CommandSourceStack source, double lat, double lon) throws CommandSyntaxException {
        // Throws a command syntax exception when the source is not a player, such as the server
        // console.
        ServerPlayer player = source.getPlayerOrException();
        TerrainField field = RealEarth.terrain();
        ServerLevel earth = RealEarth.earthLevel(source.getServer());
        if (field == null || earth == null) {
            source.sendFailure(Component.literal("The Earth dimension is not available."));
            return 0;
        }
        // Math.floor is used instead of a plain cast so negative coordinates round down. For
        // example -0.5 becomes block -1, not 0, which keeps the chunk index below correct.
        final int x = (int) Math.floor(field.projection().blockX(lat, lon));
        final int z = (int) Math.floor(field.projection().blockZ(lat));
        // Far from the centre of a sinusoidal map terrain looks sheared; tell the player why.
        if (field.projection().shear(lat, lon) > 0.5) {
            source.sendSuccess(() -> Component.literal(
                    "Note: this world uses the older sinusoidal map, and this place is far from its"
                            + " centre, so north-south lines lean here and terrain looks sheared. New"
                            + " worlds use a Mercator map, which has no lean anywhere.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.literal("Fetching elevation for "
                + String.format(Locale.ROOT, "%.4f, %.4f", lat, lon) + "...").withStyle(ChatFormatting.GRAY), false);
        // Wait for the 3x3 chunks around the target before placing the player.
        java.util.List<java.util.concurrent.CompletableFuture<?>> pending = new java.util.ArrayList<>();
        // x >> 4 is the chunk index with floor semantics for negatives, for example x = -1 gives
        // chunk -1. The loop requests the 3x3 chunks centred on it, nine futures in all.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                pending.add(field.chunk((x >> 4) + dx, (z >> 4) + dz));
            }
        }
        java.util.concurrent.CompletableFuture.allOf(pending.toArray(java.util.concurrent.CompletableFuture[]::new))
                .whenComplete((v, error) -> source.getServer().execute(() -> {
                    // If any chunk fails, the player gets the error text and is not moved.
                    if (error != null) {
                        player.sendSystemMessage(Component.literal("Could not load elevation data: "
                                + error.getMessage()).withStyle(ChatFormatting.RED));
                        return;
                    }
                    // openGround returns an x,z pair near the target, and that pair becomes the
                    // landing column. The surface y of that column comes from the MOTION_BLOCKING
                    // heightmap.
                    int[] open = field.openGround(x, z, 24);
                    int y = RealEarth.surfaceY(earth, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            open[0], open[1]);
                    player.teleportTo(earth, open[0] + 0.5, y, open[1] + 0.5,
                            java.util.Set.of(), player.getYRot(), player.getXRot(), true);
                    double ground = field.groundMetersAt(open[0], open[1]);
                    // Uses the terrain's ground height in metres when known; a NaN falls back to
                    // converting the landing y at this latitude.
                    double elevation = Double.isNaN(ground) ? field.toElevation(y, lat) : ground;
                    player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                            "Welcome to %.4f, %.4f, %.0f m above sea level. ", lat, lon, elevation))
                            .append(mapLink(lat, lon)));
                }));
        // Returns 1 straight away; the teleport itself happens later, once the chunks have loaded.
        return 1;
    }
}
