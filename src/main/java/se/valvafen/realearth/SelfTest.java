/*
 * Drives the generator through a live server as an end-to-end test and ends with one PASS or FAIL
 * verdict. install hooks server start and hands run to a daemon thread. From that thread, run
 * checks the vertical scale, the projections, sampled terrain, distant-terrain patches and chunk
 * seams, then calls offlineAndCache, then asks inWorld on the server thread for a named list of
 * phases and runs each phase as its own server task, followed by a soak. Last come the checks that
 * need chunks the Buildings phase recorded in homesAt, harbourAt and lootrCheck. Every check
 * appends to FAILURES, which decides the verdict before the server is halted.
 */
package se.valvafen.realearth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import se.valvafen.realearth.api.RealEarthApi;
import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.command.AreaDownload;
import se.valvafen.realearth.command.ChunkRepair;
import se.valvafen.realearth.data.DiskCache;
import se.valvafen.realearth.data.Net;
import se.valvafen.realearth.data.TileStore;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.lod.LodSampler;
import se.valvafen.realearth.osm.OsmDetail;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.portal.PortalFrame;
import se.valvafen.realearth.portal.PortalTravel;
import se.valvafen.realearth.terrain.BuildingPlan;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.Interior;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.terrain.VerticalScale;
import se.valvafen.realearth.world.BiomePicker;
import se.valvafen.realearth.world.DegradedChunks;
import se.valvafen.realearth.world.Facades;
import se.valvafen.realearth.world.MapWaypoints;
import se.valvafen.realearth.world.Places;
import se.valvafen.realearth.world.Townsfolk;

/**
 * Survey and self-test, run on its own thread once the server has started:
 * checks where real-world places land, drives the generator in the world phase
 * by phase on the server thread, logs every fact and expectation that is
 * checked, and halts the server at the end.
 */
final class SelfTest {
    /**
     * No instances are made; install is the only entry point, and all state is static.
     */
    private SelfTest() {
    }

    /**
     * Holds the message of every failed check and every crash, in order. run prints it at the end,
     * and an empty list is the only way to get PASS. It is written from the self-test thread and,
     * inside phases, from the server thread; each phase is joined before the next step, so the
     * writes never overlap in time.
     */
    private static final List<String> FAILURES = new ArrayList<>();

    /**
     * Registers once on SERVER_STARTED and starts a named platform thread per started server. The
     * thread is a daemon, so it never keeps the JVM alive on its own. Running off the server
     * thread lets run block on submit(...).join() and Thread.sleep without stopping ticks;
     * anything touching the world goes back through server.submit or server.execute.
     */
    static void install() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> Thread.ofPlatform().daemon()
            .name("RealEarth-SelfTest").start(() -> run(server)));
    }

    /**
     * Formats with Locale.ROOT so decimals always print with a dot, whatever the host locale, and
     * tags every line with the [selftest] prefix so the run can be grepped out of the server log.
     */
    private static void log(String format, Object... args) {
        RealEarth.LOGGER.info("[selftest] " + String.format(Locale.ROOT, format, args));
    }

    /**
     * Formats the message once, then logs it behind a marker padded to four characters so ok and
     * FAIL lines line up. Only failures are kept; a passing check leaves no trace beyond the log
     * line.
     */
    private static void check(boolean ok, String format, Object... args) {
        String line = String.format(Locale.ROOT, format, args);
        log("%s %s", ok ? "ok  " : "FAIL", line);
        if (!ok) FAILURES.add(line);
    }

    /**
     * One surveyed place: minM and maxM bound the measured elevation in metres, inclusive. lake is
     * three-valued: null skips lake detection, true measures the water surface and expects a lake,
     * and false expects sea or no water. water asks only that the column is under water.
     */
    private record Place(
        String name, double lat, double lon, double minM, double maxM,
        Boolean lake, boolean water
    ) {
        /** A place that is under water exactly when it is a lake. */
        Place(String name, double lat, double lon, double minM, double maxM, Boolean lake) {
            // Derives water from lake: true gives water true, while false and null give false, so
            // sea places use the full constructor to ask for water explicitly.
            this(name, lat, lon, minM, maxM, lake, Boolean.TRUE.equals(lake));
        }
    }

    /**
     * Runs the whole test. The order matters: offline and cache checks run before any phase, the
     * phases are built on the server thread and then run one per task, the soak follows, and the
     * Lootr, harbour and townsfolk checks read chunk positions set by the Buildings phase. Any
     * Throwable is caught, so the verdict is always logged and the server always halted.
     */
    private static void run(MinecraftServer server) {
        try {
            // The one shared terrain field; every later check that does not build its own field or
            // projection reads through it.
            TerrainField field = RealEarth.terrain();

            VerticalScale scale = field.scale();
            // Sea level, 0 m, must map to Y -1200 within a billionth of a block.
            check(Math.abs(scale.toY(0) - -1200) < 1e-9,
                "sea level maps to Y %d", -1200);
            // 1000 m must land at Y -200, that is -1200 + 1000, so near sea level one block is one
            // metre of height.
            check(Math.abs(scale.toY(1000) - -200) < 1e-9,
                "1000 m maps to sea level + 1000 blocks");
            // Everest must fit under the top block of the world, Y 2031, but within 20 blocks of
            // it. At the one block per metre seen near sea level it would reach Y 7649, so the
            // check requires the scale to compress great heights.
            check(scale.toY(8849) <= 2031 && scale.toY(8849) > 2011,
                "Everest fits under the build limit: Y %.1f", scale.toY(8849));
            // The deepest sea, 10994 m down, must stay at or above the world floor Y -2032; at one
            // block per metre it would sit at Y -12194.
            check(scale.toY(-10994) >= -2032,
                "Challenger Deep fits above the floor: Y %.1f", scale.toY(-10994));
            // Converts 4000 m to Y and back and allows a hundredth of a metre of drift, so
            // toElevation must invert toY.
            check(Math.abs(scale.toElevation(scale.toY(4000)) - 4000) < 0.01,
                "vertical scale round-trips at 4000 m");

            // The world's own projection round-trips near the start.
            double lat = 59.3293;
            // A point 0.1 degrees north and 0.2 degrees east of the start is used, not the start
            // itself, so an offset that vanishes only at the origin still shows up.
            double lon = 18.0686;
            double bx = field.projection().blockX(lat + 0.1, lon + 0.2);
            double bz = field.projection().blockZ(lat + 0.1);
            // latitudeAt needs only Z, while longitudeAt needs the latitude as well, so the
            // latitude is recovered first and fed back in.
            double backLat = field.projection().latitudeAt(bz);
            double backLon = field.projection().longitudeAt(bx, backLat);
            // Both coordinates must come back within a billionth of a degree.
            check(Math.abs(backLat - (lat + 0.1)) < 1e-9
                    && Math.abs(backLon - (lon + 0.2)) < 1e-9,
                "%s projection round-trips", field.projection().id());
            // A degree of longitude spans as many blocks as its metres at the
            // projection's scale.
            double perMeter = field.projection().blocksPerMeter(lat);
            // blocksPerMeter gives the projection's scale at the start latitude; degree is the run
            // in X for one degree of longitude at that latitude.
            double degree = field.projection().blockX(lat, lon + 1)
                            - field.projection().blockX(lat, lon);
            // A degree of longitude is about 111195 m at the equator and shrinks with
            // cos(latitude); at 59.33N that is about 0.510 x 111195, roughly 56700 m. Scaled by
            // blocks per metre, the projected run must match within 50 blocks.
            check(Math.abs(degree - 111_195d * Math.cos(Math.toRadians(lat)) * perMeter) < 50,
                "one degree of longitude at %.2fN is %.0f blocks (%.3f blocks per metre)",
                lat, degree, perMeter);
            // Both projections round-trip anywhere, not only at home.
            for (Projection probe : List.of(
                    new Projection.Sinusoidal(59.3293, 18.0686),
                    new Projection.WebMercator(59.3293))) {
                double px = probe.blockX(37, -112);  // the Grand Canyon
                double pz = probe.blockZ(37);
                double rLat = probe.latitudeAt(pz);
                double rLon = probe.longitudeAt(px, rLat);
                // rLon + 112 is the distance from the expected longitude of -112.
                check(Math.abs(rLat - 37) < 1e-9 && Math.abs(rLon + 112) < 1e-9,
                    "%s round-trips at the Grand Canyon", probe.id());
            }
            // Mercator keeps shapes true: no lean, and the same scale north-south
            // as east-west, measured at the Grand Canyon.
            Projection m = new Projection.WebMercator(59.3293);
            // The WebMercator instance takes 59.3293 as its scale latitude; there it must give
            // exactly one block per metre, to a trillionth.
            check(Math.abs(m.blocksPerMeter(59.3293) - 1) < 1e-12,
                "Mercator: one block is one metre at the scale latitude");
            // The X of a meridian must not change between 36N and 37N, and shear must be exactly
            // zero, so north stays straight along Z.
            check(Math.abs(m.blockX(36, -112.1) - m.blockX(37, -112.1)) < 1e-6
                        && m.shear(36.1, -112.1) == 0,
                "Mercator: no lean at the Grand Canyon");
            // The projection's own scale at 36.1N; both measured scales below are compared to it
            // as ratios.
            double kGc = m.blocksPerMeter(36.1);
            // 2223.9016046706583 is the length in metres of 0.02 degrees of arc.
            double ns = (m.blockZ(36.09) - m.blockZ(36.11)) / 2223.9016046706583;
            // ns divides the Z run over 0.02 degrees of latitude by that arc's length; the larger
            // Z must be at 36.09, so Z grows southward. ew does the same across 0.02 degrees of
            // longitude, whose length is the arc times cos(36.1).
            double ew = (m.blockX(36.10, -112.09) - m.blockX(36.10, -112.11))
                        / (2223.9016046706583 * Math.cos(Math.toRadians(36.1)));
            // Both ratios must be within 0.2 percent of 1, so the map is equally stretched both
            // ways at this spot.
            check(Math.abs(ns / kGc - 1) < 0.002 && Math.abs(ew / kGc - 1) < 0.002,
                "Mercator: true shapes at the Grand Canyon (%.3f blocks per metre "
                    + "north-south, %.3f east-west)", ns, ew);
            // Flying east past the date line carries on at the other side.
            double wrapped = m.longitudeAt(m.blockX(10, 179.9) + 10_000, 10);
            // 10000 blocks east of 179.9E at 10N must read back as a longitude below -179, so
            // longitudeAt wraps past the date line instead of returning a value above 180.
            check(wrapped < -179, "Mercator: flying east past 180 degrees carries on at %.2f",
                wrapped);

            // A null lake flag skips the lake detection check; sea places are
            // marked as under water explicitly.
            List<Place> places = List.of(
                new Place("Stockholm (start)", 59.3293, 18.0686, -5, 60, null),
                new Place("Riddarfjarden (Malaren)", 59.3240, 18.0520, -15, 6, null, true),
                new Place("Saltsjon (Baltic)", 59.3205, 18.1100, -60, 0, false, true),
                new Place("Nacka strand (Baltic)", 59.3195, 18.1600, -60, 0, false, true),
                new Place("Lilla Vartan (Baltic)", 59.3500, 18.1200, -60, 0, false, true),
                new Place("Lake Siljan", 60.8800, 14.7500, 140, 165, true),
                new Place("Lake Vattern", 58.3000, 14.5000, 60, 90, true),
                new Place("Kebnekaise", 67.9000, 18.5300, 1700, 2120, false),
                new Place("Mont Blanc", 45.8326, 6.8652, 4300, 4830, false),
                new Place("Half Dome", 37.7459, -119.5332, 2400, 2700, false),
                new Place("Mid-Atlantic", 45.0000, -30.0000, -5000, -1000, false, true));

            // For each place: project to a block column, floor before the int cast so negative
            // coordinates round down (X -0.5 becomes -1, chunk -1, column 15), then take the chunk
            // with x >> 4 and the column with x & 15. chunkBlocking waits for the chunk's terrain;
            // the same pattern recurs through the file.
            for (Place p : places) {
                long t0 = System.nanoTime();
                int x = (int) Math.floor(field.projection().blockX(p.lat, p.lon));
                int z = (int) Math.floor(field.projection().blockZ(p.lat));
                ChunkTerrain t = field.chunkBlocking(x >> 4, z >> 4, 120);
                int k = ChunkTerrain.index(x & 15, z & 15);
                double ground = t.groundMeters[k];
                double water = t.waterMeters[k];
                // Lakes are judged by the height of their water surface, the rest by ground. For
                // Lake Siljan the ground is the lake bed, so only the water value can fall in 140
                // to 165 m.
                double measured = Boolean.TRUE.equals(p.lake) ? water : ground;
                boolean inRange = measured >= p.minM && measured <= p.maxM;
                // The log line shows the water as none when waterMeters is NaN, else the height
                // tagged lake or sea.
                check(inRange,
                    "%-20s ground %7.1f m, water %s, top Y %d (%d ms)",
                    p.name, ground,
                    Double.isNaN(water) ? "none"
                        : String.format(Locale.ROOT, "%.1f m%s", water, t.lake[k] ? " (lake)" : " (sea)"),
                    t.topSolidY[k], (System.nanoTime() - t0) / 1_000_000);
                // waterMeters is read as a float here; NaN in it means no water over the column.
                if (p.water) check(!Float.isNaN(t.waterMeters[k]),
                    "%-20s is under water", p.name);
                // Unboxing p.lake is safe here because the null case is skipped first.
                if (p.lake != null) check(t.lake[k] == p.lake,
                    "%-20s lake detection says %s", p.name, t.lake[k]);
            }

            // Climate, land cover, biome and water at real places.
            record Real(
                String name, double lat, double lon, String climate,
                int cover, String biome, Boolean wet
            ) {
            }
            // Each expectation can be switched off: cover -1 skips the land-cover check, a null
            // biome skips the biome check, and a null wet skips the water check. The climate code
            // is always checked.
            List<Real> reals = List.of(
                new Real("Stockholm city", 59.3346, 18.0632, "Dfb", WorldCover.BUILT, null, false),
                new Real("Norrstrom (city water)", 59.3326, 18.0649, "Dfb", -1, null, true),
                new Real("Sahara (Algeria)", 26.0, 3.0, "BWh", WorldCover.BARE, "desert", false),
                new Real("Amazon", -4.0, -63.0, "Af", WorldCover.TREES, "jungle", null),
                new Real("Haarlemmermeer polder", 52.30, 4.69, "Cfb", -1, null, false),
                new Real("Kebnekaise", 67.9, 18.53, "ET", -1, null, false),
                new Real("Beauce farmland", 48.25, 1.75, "Cfb", WorldCover.CROPS, "plains", false));
            for (Real p : reals) {
                int x = (int) Math.floor(field.projection().blockX(p.lat, p.lon));
                int z = (int) Math.floor(field.projection().blockZ(p.lat));
                // A longer wait, 180, than the 120 used elsewhere.
                ChunkTerrain t = field.chunkBlocking(x >> 4, z >> 4, 180);
                int k = ChunkTerrain.index(x & 15, z & 15);
                // climate and cover are masked with 0xFF, which reads them as unsigned 0 to 255,
                // the form Koppen and WorldCover take.
                int climate = t.climate[k] & 0xFF;
                int cover = t.cover[k] & 0xFF;
                // Water counts only with both a water height and a water top Y; Integer.MIN_VALUE
                // in waterTopY stands for no water surface there.
                boolean wet = !Float.isNaN(t.waterMeters[k]) && t.waterTopY[k] != Integer.MIN_VALUE;
                // The biome is picked here with the same inputs the generator uses: position,
                // ground, the water flags, water depth only when wet (else 0), climate and cover.
                // Only the path of the identifier is kept, for example desert.
                String biome = BiomePicker.pick(t.latitude[k], t.longitude[k],
                        t.groundMeters[k], wet, t.lake[k], wet ? t.waterMeters[k] : 0,
                        climate, cover).identifier().getPath();
                log("%-22s climate %s (%s), cover %s, biome %s, ground %.1f m, %s",
                    p.name, Koppen.code(climate), Koppen.name(climate),
                    WorldCover.name(cover), biome, t.groundMeters[k],
                    wet ? String.format(Locale.ROOT, "water at %.1f m", t.waterMeters[k]) : "dry");
                check(Koppen.code(climate).equals(p.climate),
                    "%s climate is %s", p.name, p.climate);
                if (p.cover >= 0) check(cover == p.cover,
                    "%s land cover is %s", p.name, WorldCover.name(p.cover));
                if (p.biome != null) check(biome.equals(p.biome),
                    "%s biome is %s", p.name, p.biome);
                if (p.wet != null) check(wet == p.wet,
                    "%s is %s", p.name, p.wet ? "under water" : "dry land");
            }

            // Distant-terrain patch over Kebnekaise.
            int cx = (int) field.projection().blockX(67.9, 18.53);
            // cx and cz are the block column at Kebnekaise, cast without floor since both are far
            // from zero.
            int cz = (int) field.projection().blockZ(67.9);
            long t0 = System.nanoTime();
            // patch(x, z, n, size) returns n x n columns of size blocks each, row by row along Z,
            // starting at the given corner. Here 64 columns of 256 blocks span 16384 blocks, and
            // the corner is 8192 back on each axis so the patch is centred on the mountain.
            LodSampler.Column[] cols = new LodSampler(field).patch(cx - 8192, cz - 8192, 64, 256);
            long ms = (System.nanoTime() - t0) / 1_000_000;
            Map<String, Integer> surfaces = new TreeMap<>();
            int trees = 0;
            int maxTop = Integer.MIN_VALUE;
            for (LodSampler.Column c : cols) {
                // Surfaces are counted by block id without the minecraft namespace, so the snow
                // check below can look for plain snow_block.
                surfaces.merge(c.surface().replace("minecraft:", ""), 1, Integer::sum);
                // A column counts as forested when it has any canopy.
                trees += c.canopy() != null ? 1 : 0;
                maxTop = Math.max(maxTop, c.groundTop());
            }
            log("LOD patch 64x64 x 256 m around Kebnekaise in %d ms: highest %.0f m, %d forested, surfaces %s",
                ms, field.toElevation(maxTop, 67.9), trees, surfaces);
            // The highest column, turned back into metres at the mountain's latitude, must top
            // 1500 m, and snow and forest must both appear somewhere in the patch.
            check(field.toElevation(maxTop, 67.9) > 1500 && surfaces.containsKey("snow_block")
                    && trees > 0, "LOD patch has mountains, snow and forest");

            // LOD columns must sit on the real chunks' ground: the real block
            // at the middle of each column is compared, for every column size.
            int gx = (int) field.projection().blockX(62.1, 7.13);
            // A place at 62.1N 7.13E is sampled at column sizes from 1 to 64 blocks; each size
            // covers a 16 x 16 grid of columns from the same corner.
            int gz = (int) field.projection().blockZ(62.1);
            for (int size : new int[]{1, 2, 4, 8, 16, 32, 64}) {
                LodSampler.Column[] columns = new LodSampler(field).patch(gx, gz, 16, size);
                int worst = 0;
                double sum = 0;
                for (int j = 0; j < 16; j++) {
                    for (int i = 0; i < 16; i++) {
                        // The real column compared is the middle of each LOD column: with size 8,
                        // column i = 3 starts 24 blocks in and is checked at 28.
                        int px = gx + i * size + size / 2;
                        int pz = gz + j * size + size / 2;
                        ChunkTerrain t = field.chunkBlocking(px >> 4, pz >> 4, 120);
                        int real = t.topSolidY[ChunkTerrain.index(px & 15, pz & 15)];
                        // Columns are stored row by row, so column (i, j) is entry j * 16 + i. A
                        // positive diff means the LOD column stands above the real ground.
                        int diff = columns[j * 16 + i].groundTop() - real;
                        sum += diff;
                        worst = Math.max(worst, Math.abs(diff));
                    }
                }
                // Mean and worst are both over the 256 columns of the grid.
                log("LOD vs chunks at %3d m columns: mean %+.1f blocks, worst %d", size, sum / 256, worst);
                // Midpoint sampling can miss a one-block feature, so the worst
                // column is only logged; the mean has to sit on the real ground.
                if (size <= 64) check(Math.abs(sum / 256) < 1.5,
                    "LOD %d m columns sit on the real ground (mean offset %+.1f)", size, sum / 256);
            }

            // Neighbouring chunks must agree on their shared columns: column 16
            // of one chunk's border ring is column 0 of the next.
            int seamMismatches = 0;
            // The chunks are around chunk 0,0 of the world, not the start. 49 chunks are each
            // compared with their east and south neighbours over 16 columns, 1568 shared columns
            // in all.
            int seamChecks = 0;
            for (int sx = -3; sx <= 3; sx++) {
                for (int sz = -3; sz <= 3; sz++) {
                    ChunkTerrain a = field.chunkBlocking(sx, sz, 120);
                    ChunkTerrain east = field.chunkBlocking(sx + 1, sz, 120);
                    ChunkTerrain south = field.chunkBlocking(sx, sz + 1, 120);
                    for (int i = 0; i < 16; i++) {
                        seamChecks += 2;
                        // index accepts 16 and, elsewhere, -1, so ChunkTerrain carries a
                        // one-column ring beyond its 16 x 16 core; this check requires that ring
                        // to agree with the neighbour's own core.
                        if (a.topSolidY[ChunkTerrain.index(16, i)]
                                != east.topSolidY[ChunkTerrain.index(0, i)]) seamMismatches++;
                        if (a.topSolidY[ChunkTerrain.index(i, 16)]
                                != south.topSolidY[ChunkTerrain.index(i, 0)]) seamMismatches++;
                    }
                }
            }
            check(seamMismatches == 0, "chunk seams agree: %d of %d shared columns differ",
                seamMismatches, seamChecks);

            // How rough the terrain around the start is: the share of columns
            // with a neighbour more than two blocks higher or lower.
            int steps = 0;
            // 7 x 7 chunks round the start give 12544 columns; slope(x, z) above 2 means some
            // neighbour is more than two blocks higher or lower.
            int bigSteps = 0;
            for (int rx = -3; rx <= 3; rx++) {
                for (int rz = -3; rz <= 3; rz++) {
                    ChunkTerrain c = field.chunkBlocking(
                        (field.startX() >> 4) + rx, (field.startZ() >> 4) + rz, 120);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            steps++;
                            if (c.slope(x, z) > 2) bigSteps++;
                        }
                    }
                }
            }
            // Only logged: terrain roughness differs by place, so it has no pass mark.
            log("terrain around the start: %.1f%% of columns have a neighbour more than 2 blocks away",
                100.0 * bigSteps / steps);

            log("tiles: %s", field.store().stats());

            // Runs before any phase so the offline and repair work sees the world before the
            // phases fill it with chunks; it also deletes its scratch directory when done.
            offlineAndCache(server, field);

            // Generator behaviour, phase by phase on the server thread.
            List<Map.Entry<String, Runnable>> phases =
                server.submit(() -> inWorld(server)).join();

            // The longest single server task is what a player would feel as lag.
            long longest = 0;
            // The name of the slowest phase; it stays empty when no phase ran.
            String longestName = "";

            // -Drealearth.selftestOnly picks phases by words in their names.
            String only = System.getProperty("realearth.selftestOnly", "");
            // Without the property every phase runs. With it, for example
            // -Drealearth.selftestOnly=Slimes,Portal, a phase is kept when its name contains any
            // listed word, case-sensitively; Railways would keep the five rail phases and their
            // verdict.
            if (!only.isBlank()) {
                List<String> words = Arrays.stream(only.split(","))
                    .map(String::trim).filter(w -> !w.isEmpty()).toList();
                // inWorld returns a fresh ArrayList, so it can be filtered in place.
                phases.removeIf(e -> words.stream()
                    .noneMatch(w -> e.getKey().contains(w)));
                log("running only the phases with %s: %s", words,
                    phases.stream().map(Map.Entry::getKey).toList());
            }
            // Each phase is one server task, joined before the next is sent, so phases run in list
            // order on the server thread and never overlap. The time measured includes the wait in
            // the server's task queue.
            for (Map.Entry<String, Runnable> phase : phases) {
                long started = System.nanoTime();
                // The Throwable is caught inside the task so a crashing phase records a failure
                // and the loop goes on; letting it escape would make join throw and end the whole
                // run early.
                server.submit(() -> {
                    try {
                        phase.getValue().run();
                    } catch (Throwable t) {
                        RealEarth.LOGGER.error("[selftest] " + phase.getKey() + " crashed", t);
                        FAILURES.add("crash in " + phase.getKey() + ": " + t);
                    }
                }).join();
                long phaseMs = (System.nanoTime() - started) / 1_000_000;
                // Phases holding the server more than a second are named in the log.
                if (phaseMs > 1000) log("  phase '%s' held the server %d ms",
                    phase.getKey(), phaseMs);
                if (phaseMs > longest) {
                    longest = phaseMs;
                    longestName = phase.getKey();
                }
                // Let the chunk work queued behind a phase drain before the next.
                Thread.sleep(1500);
            }
            log("%d phases in the world; the longest, %s, took %d ms in one server task",
                phases.size(), longestName, longest);

            soak(server);

            // With Lootr installed, the loot containers found in the buildings
            // must have become Lootr's own.
            if (lootrCheck != null
                    && FabricLoader.getInstance().isModLoaded("lootr")) {
                // lootrCheck holds {chunk x, chunk z, containers with a loot table} from the
                // Buildings phase; it stays null when that phase was filtered out or failed before
                // setting it.
                ServerLevel earth = RealEarth.earthLevel(server);
                // Radius 4 forces 9 x 9 chunks round the recorded chunk, so the 3 x 3 chunks
                // counted stay fully loaded while they are read.
                int r = 4;
                server.submit(() -> forceArea(earth, lootrCheck[0], lootrCheck[1], r, true)).join();
                // Ten seconds for Lootr to replace the loaded containers.
                Thread.sleep(10_000);
                int converted = server.submit(() -> {
                    int n = 0;
                    for (int lx = lootrCheck[0] - 1; lx <= lootrCheck[0] + 1; lx++) {
                        for (int lz = lootrCheck[1] - 1; lz <= lootrCheck[1] + 1; lz++) {
                            for (var be : earth.getChunk(lx, lz).getBlockEntities().values()) {
                                // Lootr's block entities are matched by the package of their class
                                // name, so no Lootr type is needed to compile this code.
                                if (be.getClass().getName().startsWith("noobanidus.mods.lootr")) n++;
                            }
                        }
                    }
                    return n;
                }).join();
                server.submit(() -> forceArea(earth, lootrCheck[0], lootrCheck[1], r, false)).join();
                // Every container that had a loot table must have become a Lootr one; more are
                // allowed.
                check(converted >= lootrCheck[2],
                    "Lootr turned the containers with loot into its own (%d of %d)",
                    converted, lootrCheck[2]);
            }

            // Boats lie by the harbour found in the Buildings phase.
            if (harbourAt != null) {
                // harbourAt is the chunk of the first marina, dock or ferry terminal the Buildings
                // phase found in both the map tile and its chunk.
                ServerLevel earth = RealEarth.earthLevel(server);
                server.submit(() -> forceArea(earth, harbourAt[0], harbourAt[1], 1, true)).join();
                Thread.sleep(3000); // let the forced chunks load
                // The box spans the 3 x 3 forced chunks, from 16 blocks before the harbour chunk
                // to 32 after it, over the whole build height from Y -2032 to 2031.
                int boats = server.submit(() -> earth.getEntitiesOfClass(AbstractBoat.class,
                    new AABB(harbourAt[0] * 16 - 16, -2032, harbourAt[1] * 16 - 16,
                        harbourAt[0] * 16 + 32, 2031,
                        harbourAt[1] * 16 + 32)).size()).join();
                server.submit(() -> forceArea(earth, harbourAt[0], harbourAt[1], 1, false)).join();
                log("boats by the harbour in chunk %d,%d: %d", harbourAt[0], harbourAt[1], boats);
                // One boat anywhere in those nine chunks is enough.
                check(boats >= 1, "boats lie by the map's marinas, docks and ferry terminals (%d)", boats);
            }

            // Townsfolk come home to the beds round the busiest chunk of beds,
            // and leave again.
            if (homesAt != null) {
                // homesAt is the chunk with the most beds in the Buildings phase's search; radius
                // 4 keeps 9 x 9 chunks loaded for the trips below.
                ServerLevel earth = RealEarth.earthLevel(server);
                server.submit(() -> forceArea(earth, homesAt[0], homesAt[1], 4, true)).join();
                Thread.sleep(3000);
                int[] seen = server.submit(() -> {
                    // The centre is the middle of that chunk at Y 0; the box reaches 56 blocks out
                    // each way horizontally and 2000 blocks up and down, which covers nearly all
                    // of the world's height.
                    BlockPos centre = new BlockPos(homesAt[0] * 16 + 8, 0, homesAt[1] * 16 + 8);
                    AABB box = new AABB(centre).inflate(56, 2000, 56);
                    int before = earth.getEntitiesOfClass(Villager.class, box).size();
                    int came = 0;
                    // comeHome is called 40 times with the configured townsfolk count; each
                    // non-null result is one villager that came home.
                    for (int trip = 0; trip < 40; trip++) {
                        if (Townsfolk.comeHome(
                                earth, field, centre, RealEarth.config().townsfolk,
                                List.of()) != null) came++;
                    }
                    int after = earth.getEntitiesOfClass(Villager.class, box).size();
                    // leave sends townsfolk away again and returns how many went; the check below
                    // wants exactly as many gone as came.
                    int gone = Townsfolk.leave(earth, List.of());
                    // Home points of interest, that is beds, in a square of 56 blocks round the
                    // centre, of any occupancy.
                    List<BlockPos> homes = earth.getPoiManager()
                        .getInSquare(type -> type.is(PoiTypes.HOME), centre, 56,
                            PoiManager.Occupancy.ANY)
                        .map(PoiRecord::getPos).toList();
                    long ticking = homes.stream()
                        .filter(earth::isPositionEntityTicking).count();
                    // A bed counts as built-in when its column belongs to a building; chunkIfReady
                    // gives null for terrain not built yet, and such beds count as outside.
                    long built = homes.stream().filter(b -> {
                        ChunkTerrain terrain = field.chunkIfReady(b.getX() >> 4, b.getZ() >> 4);
                        return terrain != null && terrain.building[ChunkTerrain.index(
                            b.getX() & 15, b.getZ() & 15)] != 0;
                    }).count();
                    log("townsfolk: %d beds round the centre, %d in buildings, %d where entities tick; "
                        + "centre ticking %s", homes.size(), built, ticking,
                        earth.isPositionEntityTicking(centre));
                    // Returned as {villagers before, came home, villagers after, went again}.
                    return new int[]{before, came, after, gone};
                }).join();
                server.submit(() -> forceArea(earth, homesAt[0], homesAt[1], 4, false)).join();
                log("townsfolk round the centre of Stockholm: %d villagers there, %d came home "
                        + "(%d there then), %d went again", seen[0], seen[1], seen[2], seen[3]);
                // The centre fills up to the configured number of townsfolk,
                // and everyone who came goes again.
                int most = RealEarth.config().townsfolk;
                // Passes when at least one came, the count after equals before plus those who
                // came, the count after is at least min(12, most) and at most max(most, before),
                // and everyone who came left. With most 20 and nobody there at first: 20 come, 20
                // are there, 20 go.
                check(seen[1] >= 1 && seen[2] == seen[0] + seen[1]
                        && seen[2] >= Math.min(12, most) && seen[2] <= Math.max(most, seen[0])
                        && seen[3] == seen[1],
                    "a city centre fills with villagers, up to %d, and they go again "
                        + "(%d there, %d came, %d went)", most, seen[2], seen[1], seen[3]);
            }
        } catch (Throwable t) {
            // A crash outside the phases ends the remaining checks but still reaches the verdict
            // and the halt below.
            RealEarth.LOGGER.error("[selftest] crashed", t);
            FAILURES.add("crash: " + t);
        }
        // On success the format is just PASS, and the size and list arguments are passed but not
        // printed.
        log(FAILURES.isEmpty() ? "PASS" : "FAIL (%d): %s", FAILURES.size(), FAILURES);
        // The test ends by stopping the server.
        server.execute(() -> server.halt(false));
    }

    /** The chunk with the most beds, found in the Buildings phase for the townsfolk check. */
    private static volatile int[] homesAt;

    /** The chunk the map's harbour was found in. */
    private static volatile int[] harbourAt;

    /** A chunk of buildings and its number of loot containers, for the Lootr check. */
    private static volatile int[] lootrCheck;

    /**
     * Generates new land across Stockholm one forced area at a time, the way a
     * travelling player does, logs tick times and heap use, and checks that the
     * heap levels off.
     */
    private static void soak(MinecraftServer server) throws Exception {
        // The soak walks eastward along the start's row of chunks from 17.98E. Each step forces a
        // 9 x 9 area six chunks further on, waits until it is loaded, then releases the area
        // before. Over 30 steps that covers 180 chunks, about 2880 blocks, of new land.
        ServerLevel earth = RealEarth.earthLevel(server);
        TerrainField field = RealEarth.terrain();
        int z = field.startZ() >> 4;
        int x0 = (int) Math.floor(field.projection().blockX(59.3293, 17.98)) >> 4;
        int radius = 4;  // 9 x 9 chunks
        int steps = 30;
        int stride = 6;  // little overlap, so nearly all chunks are new land
        Runtime rt = Runtime.getRuntime();
        // Heap readings, one after every fifth step, for the log.
        List<String> heaps = new ArrayList<>();

        long early = 0;
        long late = 0;
        long slowest = 0;
        long sum = 0;
        long count = 0;
        // Integer.MIN_VALUE marks that no area has been forced yet, so nothing is released on the
        // first step.
        int previous = Integer.MIN_VALUE;
        long started = System.nanoTime();
        for (int step = 0; step < steps; step++) {
            int x = x0 + step * stride;
            server.submit(() -> forceArea(earth, x, z, radius, true)).join();

            // Waits at most two minutes for all 81 chunks of the area, asking every 200 ms on the
            // server thread. getChunkNow returns null while a chunk is not yet loaded and never
            // starts loading one, so the question itself stays cheap.
            long until = System.currentTimeMillis() + 120_000;
            while (System.currentTimeMillis() < until && !server.submit(() -> {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (earth.getChunkSource().getChunkNow(x + dx, z + dz) == null) return false;
                    }
                }
                return true;
            }).join()) {
                Thread.sleep(200);
                // The slowest tick is also sampled while waiting, so a long tick during loading is
                // not missed.
                for (long t : server.getTickTimesNanos()) slowest = Math.max(slowest, t);
            }

            // The old area is released only after the new one is loaded; with a stride of 6 and a
            // width of 9 the two share three columns of chunks for that moment.
            if (previous != Integer.MIN_VALUE) {
                int p = previous;
                server.submit(() -> forceArea(earth, p, z, radius, false)).join();
            }
            previous = x;

            // getTickTimesNanos covers recent ticks only; zeros are empty slots and are skipped. A
            // tick can fall in the window of more than one step, so the mean is a rough figure.
            for (long t : server.getTickTimesNanos()) {
                if (t > 0) {
                    slowest = Math.max(slowest, t);
                    sum += t;
                    count++;
                }
            }

            // After steps 4, 9, 14 and so on: two seconds to settle, a GC request, then used heap
            // in MB (the shift by 20 divides by 1048576). early is the reading after ten steps and
            // late the one after the last.
            if (step % 5 == 4) {
                Thread.sleep(2000);
                System.gc();
                long heap = (rt.totalMemory() - rt.freeMemory()) >> 20;
                heaps.add(heap + " MB");
                if (step == 9) early = heap;
                late = heap;
            }
        }

        int last = previous;
        // The last forced area is released so the soak leaves no forced chunks behind.
        server.submit(() -> forceArea(earth, last, z, radius, false)).join();

        log("soak: %d steps of %d x %d chunks across Stockholm in %d s; heap after "
                + "each 5 steps %s; ticks: slowest %d ms, mean %.1f ms",
            steps, radius * 2 + 1, radius * 2 + 1,
            (System.nanoTime() - started) / 1_000_000_000L, heaps,
            slowest / 1_000_000, count == 0 ? 0 : sum / (double) count / 1e6);

        // The heap may grow by at most a quarter plus 512 MB between the tenth and the last step:
        // with 2000 MB early, late may reach 3012 MB.
        check(late <= early * 1.25 + 512,
            "the heap levels off while new land is generated (%d MB after 10 steps, %d MB after %d)",
            early, late, steps);
    }

    /** Forces or releases the chunks within r of a chunk. */
    private static void forceArea(ServerLevel level, int cx, int cz, int r, boolean forced) {
        // Covers (2r + 1)^2 chunks round cx, cz; r = 4 is 81 chunks. setChunkForced must be called
        // on the server thread, which is why every caller wraps this in server.submit or
        // server.execute.
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) level.setChunkForced(x, z, forced);
        }
    }

    /**
     * Offline mode, chunk repair, the disk cache limit and area downloads, each
     * tried against scratch data next to the server.
     */
    private static void offlineAndCache(MinecraftServer server, TerrainField field) throws Exception {
        // Scratch data lives next to the server and is wiped first, so leftovers from an earlier
        // run cannot affect the checks.
        Path scratch = server.getServerDirectory().resolve("selftest-scratch");
        deleteTree(scratch);

        // Offline: nothing listens at this address, so every fetch fails,
        // hands out a stand-in, and downloads pause.
        TerrainField offlineField;
        {
            // A tile store pointed at a local port that takes no connections, with its own
            // directory; the two numeric arguments are passed as they stand.
            TileStore offline = new TileStore(
                "http://127.0.0.1:9/{z}/{x}/{y}.png", scratch.resolve("offline"), 2, 16);
            // A second terrain field over the failing store, sharing the real field's projection
            // and scale, so the same chunk position can be built both offline and online.
            offlineField = new TerrainField(
                offline, RealEarth.config(), field.projection(), field.scale(), null, null);
            long t0 = System.nanoTime();
            var first = offline.tile(15, 17000, 9000);
            float[] standIn = first.get(60, TimeUnit.SECONDS);
            check(offline.isDegraded(standIn),
                "offline: a tile that cannot be downloaded is flagged as a stand-in (%d ms)",
                (System.nanoTime() - t0) / 1_000_000);
            Thread.sleep(100); // let the stand-in be dropped from memory
            check(offline.tile(15, 17000, 9000) != first,
                "offline: a stand-in tile is not kept in memory");
            check(offline.offline(),
                "offline: downloads pause after repeated failures");
            // The same chunk position is built offline and online: only the offline one may carry
            // the degraded flag.
            ChunkTerrain degraded = offlineField.chunkBlocking(5, 5, 60);
            check(degraded.degraded, "offline: chunk terrain built from stand-ins is flagged");
            ChunkTerrain good = field.chunkBlocking(5, 5, 120);
            check(!good.degraded, "online: chunk terrain from real data is not flagged");
            // The offline field is closed here; the real field stays in use.
            offlineField.close();
        }

        ServerLevel earth = RealEarth.earthLevel(server);
        // DegradedChunks is keyed by this dimension id string.
        String level = earth.dimension().identifier().toString();

        // Repair: generate a chunk, let it unload and be saved, then record it
        // as built from stand-ins and check the command acts on it.
        ChunkPos saved = new ChunkPos(9000, 9004);
        // Chunk 9000,9004 lies at block X 144000, Z 144064. getChunk has to run on the server
        // thread, so it is queued there and this thread waits on a future for up to three minutes.
        var generated = new CompletableFuture<Void>();
        server.execute(() -> {
            earth.getChunk(saved.x(), saved.z());
            generated.complete(null);
        });
        generated.get(180, TimeUnit.SECONDS);
        // Wait until it is unloaded and on disk.
        long unloadBy = System.currentTimeMillis() + 120_000;
        // Polls for up to two minutes. The chunk counts as gone once the chunk map has no holder
        // for it and its entities are unloaded; then a full save is queued and the region file is
        // read back.
        boolean onDisk = false;
        while (System.currentTimeMillis() < unloadBy) {
            var gone = new CompletableFuture<Boolean>();
            server.execute(() -> gone.complete(earth.getChunkSource().chunkMap
                    .getUpdatingChunkIfPresent(saved.pack()) == null
                && !earth.areEntitiesLoaded(saved.pack())));
            if (gone.get(10, TimeUnit.SECONDS)) {
                // synchronize(true) is queued on the server thread and not awaited, so the read
                // may come too early; the loop then retries half a second later.
                server.execute(() -> earth.getChunkSource().chunkMap.synchronize(true));
                onDisk = earth.getChunkSource().chunkMap.read(saved)
                    .get(30, TimeUnit.SECONDS).isPresent();
                if (onDisk) break;
            }
            Thread.sleep(500);
        }
        check(onDisk, "repair: test chunk generated, unloaded and saved");
        DegradedChunks.record(level, saved);

        // Three more recorded chunks: one untouched, one players built in, and
        // one held loaded by a forced ticket.
        ChunkPos free = new ChunkPos(9000, 9000);
        // free is never loaded here, built is marked as changed by players, and loaded is chunk
        // 0,0, held by a forced ticket; each tests a different rule of the repair.
        ChunkPos built = new ChunkPos(9002, 9000);
        var loadedPos = new CompletableFuture<ChunkPos>();
        server.execute(() -> {
            // Forcing chunk 0,0 keeps it loaded throughout the repair run below.
            earth.setChunkForced(0, 0, true);
            loadedPos.complete(new ChunkPos(0, 0));
        });
        ChunkPos loaded = loadedPos.get(120, TimeUnit.SECONDS);
        DegradedChunks.record(level, free);
        DegradedChunks.record(level, built);
        DegradedChunks.record(level, loaded);
        // touch marks the chunk as changed by players; isTouched must then tell it apart from the
        // untouched one.
        DegradedChunks.touch(level, built.x(), built.z());
        check(DegradedChunks.isTouched(level, built.pack())
                && !DegradedChunks.isTouched(level, free.pack()),
            "repair: player changes are tracked per chunk");

        // ChunkRepair.start runs on the server thread with a server command source; false leaves
        // out the 'all' mode, so chunks players changed must be kept.
        var started = new CompletableFuture<Boolean>();
        server.execute(() -> started.complete(
            ChunkRepair.start(server.createCommandSourceStack(), false)));
        check(started.get(10, TimeUnit.SECONDS),
            "repair: starts");
        long until = System.currentTimeMillis() + 180_000;
        // Waits up to three minutes for the repair to finish; there is no explicit failure on
        // timeout, but the checks below catch an unfinished run.
        while (ChunkRepair.isRunning() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        List<Long> left = new ArrayList<>();
        // A copy of the remaining list, taken once, so the checks below all see the same state.
        for (long k : DegradedChunks.degraded(level)) {
            left.add(k);
        }
        check(!left.contains(free.pack()),
            "repair: an untouched, unloaded chunk is cleared for regeneration");
        // Awaits a full save before reading, so a deletion still pending in memory does not look
        // like a chunk still on disk.
        earth.getChunkSource().chunkMap.synchronize(true).get(30, TimeUnit.SECONDS);
        check(!left.contains(saved.pack())
                && earth.getChunkSource().chunkMap.read(saved)
                    .get(30, TimeUnit.SECONDS).isEmpty(),
            "repair: the saved chunk is deleted from the save, to be generated afresh");
        check(left.contains(built.pack()),
            "repair: a chunk players built in is kept unless 'all' is given");
        check(left.contains(loaded.pack()),
            "repair: a loaded chunk waits until it is unloaded");

        // Cleanup: the forced ticket is released and the two kept entries removed, then the list
        // is saved, and it must be empty.
        server.execute(() -> earth.setChunkForced(0, 0, false));
        DegradedChunks.remove(level, built.pack());
        DegradedChunks.remove(level, loaded.pack());
        DegradedChunks.save();
        check(DegradedChunks.count() == 0, "repair: list empty after clean-up");

        // Cache limit: ten tiles of known age, trimmed to a budget for half of
        // them; the oldest must go first.
        Path cache = scratch.resolve("cache");
        // Ten files of 100000 bytes each, file i dated 10 - i days ago: 0.png is the oldest, at
        // ten days, and 9.png the newest, at one.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            Path f = cache.resolve("terrarium").resolve("15").resolve("1").resolve(i + ".png");
            Files.createDirectories(f.getParent());
            Files.write(f, new byte[100_000]);
            Files.setLastModifiedTime(f, FileTime.fromMillis(now - (10 - i) * 86_400_000L));
        }
        // A budget of 500000 bytes would fit exactly five files, but the check below allows at
        // most 450000, four files, so trimming has to end below the budget.
        DiskCache.unmanaged(cache, 500_000).trimNow();
        long kept = 0;
        // The newest file must survive and the oldest must go, so age decides the order of
        // removal.
        boolean newestKept = Files.exists(cache.resolve("terrarium/15/1/9.png"));
        boolean oldestGone = !Files.exists(cache.resolve("terrarium/15/1/0.png"));
        // Bytes left are summed over every regular file under the cache directory.
        try (var files = Files.walk(cache)) {
            kept = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        check(kept <= 450_000 && newestKept && oldestGone,
            "cache limit: trimmed to %d bytes, oldest removed first", kept);

        // Area download round a place no earlier phase has fetched.
        double lat = 64.1466;
        // Reykjavik is used because no earlier check or phase fetches it, so the download really
        // has to fetch.
        double lon = -21.9426; // Reykjavik
        double x = field.projection().blockX(lat, lon);
        double z = field.projection().blockZ(lat);
        // A plan for a 300 m radius must need between 9 and 36 elevation tiles, a bound on both
        // over- and under-counting.
        var plan = AreaDownload.plan(field, x, z, 300);
        check(plan.elevationTiles() >= 9 && plan.elevationTiles() <= 36,
            "download: a 300 m radius needs %d elevation tiles", plan.elevationTiles());
        var dl = new CompletableFuture<Boolean>();
        // The command source is made on the server thread; the plan is handed over as a supplier.
        server.execute(() -> dl.complete(AreaDownload.start(
            server.createCommandSourceStack(), () -> plan, "Reykjavik")));
        check(dl.get(10, TimeUnit.SECONDS),
            "download: starts");
        // A short pause so isRunning already reports the new order when the wait starts; then up
        // to five minutes for it to finish.
        Thread.sleep(200);      // let the worker pick the order up
        until = System.currentTimeMillis() + 300_000;
        while (AreaDownload.isRunning()
                && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        // Elevation tiles are 256 samples square at zoom 15. The map tiles sit beside them in
        // openfreemap at zoom 14, where one tile covers two of these each way, hence the shift by
        // one.
        int tx = (int) Math.floor(Mercator.sampleX(lon) / 256.0);
        int ty = (int) Math.floor(Mercator.sampleY(lat) / 256.0);
        Path tile = field.store().root().resolve("15").resolve(Integer.toString(tx))
            .resolve(ty + ".png");
        Path map = field.store().root().getParent().resolve("openfreemap")
            .resolve("14").resolve(Integer.toString(tx >> 1)).resolve((ty >> 1) + ".pbf");
        // Both the zoom-15 elevation tile and the zoom-14 map tile over Reykjavik must exist on
        // disk.
        check(Files.exists(tile) && Files.exists(map),
            "download: elevation and map tiles of the area are on disk");

        // Scratch data is removed at the end as well.
        deleteTree(scratch);
    }

    /**
     * Checks every rail in a patch of chunks, following each of its exits.
     * Returns {rails, broken ends, powered rails, powered rails without power,
     * gaps, exits not joining, tunnel columns, lanterns in tunnels, track ends}.
     */
    private static int[] rideRails(ServerLevel level, TerrainField field, int cx0, int cz0, int r) {
        // Counters for the returned array, in the order the Javadoc lists. x0..x1 and z0..z1 are
        // the block bounds of the (2r + 1)^2 chunk patch; r = 3 gives 112 blocks.
        int rails = 0, broken = 0, powered = 0, unpowered = 0, gaps = 0;
        int mismatch = 0, tunnels = 0, lanterns = 0, ends = 0;
        int x0 = (cx0 - r) * 16, z0 = (cz0 - r) * 16;
        int x1 = (cx0 + r + 1) * 16 - 1, z1 = (cz0 + r + 1) * 16 - 1;
        for (int cx = cx0 - r; cx <= cx0 + r; cx++) {
            for (int cz = cz0 - r; cz <= cz0 + r; cz++) {
                // getChunk loads or generates the full chunk on the server thread; its terrain is
                // then usually ready, and a chunk without terrain is skipped.
                LevelChunk chunk = level.getChunk(cx, cz);
                ChunkTerrain t = field.chunkIfReady(cx, cz);
                if (t == null) continue;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Scan from below the lower of ground and deck to above
                        // the higher of them.
                        int ground = t.topSolidY[ChunkTerrain.index(x, z)];
                        int deck = t.deckY[ChunkTerrain.index(x, z)];
                        // Integer.MIN_VALUE in deckY means no deck, so the ground stands in for
                        // it. With ground -1190 and deck -1180 the scan runs from -1202 to -1172.
                        int lo = Math.min(ground, deck == Integer.MIN_VALUE ? ground : deck) - 12;
                        int hi = Math.max(ground, deck == Integer.MIN_VALUE ? ground : deck) + 8;
                        // A tunnel floor can hold track too.
                        if (t.tunnel[ChunkTerrain.index(x, z)] != 0) {
                            // Tunnel columns widen the scan to cover the tunnel floor and three
                            // blocks above it, and count lanterns from one to four blocks over the
                            // floor.
                            tunnels++;
                            int floor = t.tunnelY[ChunkTerrain.index(x, z)];
                            lo = Math.min(lo, floor);
                            hi = Math.max(hi, floor + 3);
                            for (int y = floor + 1; y <= floor + 4; y++) {
                                if (chunk.getBlockState(new BlockPos(x, y, z)).is(Blocks.LANTERN)) {
                                    lanterns++;
                                }
                            }
                        }
                        for (int y = lo; y <= hi; y++) {
                            // LevelChunk reads only the low four bits of x and z, so world
                            // coordinates work here as well as local ones.
                            BlockPos at = new BlockPos(cx * 16 + x, y, cz * 16 + z);
                            BlockState state = chunk.getBlockState(at);
                            if (!(state.getBlock() instanceof BaseRailBlock rail)) continue;
                            // Rails at the patch's edge lead out of it; they are
                            // not checked.
                            if (at.getX() <= x0 + 1 || at.getX() >= x1 - 1
                                || at.getZ() <= z0 + 1 || at.getZ() >= z1 - 1) continue;
                            // Rails within two blocks of the patch edge were skipped above, since
                            // their exits lead outside the scanned area.
                            rails++;
                            if (state.is(Blocks.POWERED_RAIL)) {
                                powered++;
                                // A powered rail without POWERED set counts against the
                                // powered-rail check in the verdict.
                                if (!state.getValue(BlockStateProperties.POWERED))
                                    unpowered++;
                            }
                            RailShape shape = state.getValue(rail.getShapeProperty());
                            // Each of the rail's two exits is tested on its own, so one rail can
                            // add up to two broken ends.
                            for (int[] exit : exits(shape)) {
                                int result = joins(level, at, exit);
                                // Where the way data has no link on this side,
                                // or a junction of three or more, the open exit
                                // is a track end, not a break.
                                if (result != 0) {
                                    // Links are bit masks: north 1, east 2, south 4, west 8. bit
                                    // is this exit's direction and back is the opposite one; an
                                    // exit east, {1, 0}, has bit 2 and back 8.
                                    int k = ChunkTerrain.index(x, z);
                                    int bit = exit[1] < 0 ? 1 : exit[0] > 0 ? 2 : exit[1] > 0 ? 4 : 8;
                                    int back = exit[1] < 0 ? 4 : exit[0] > 0 ? 8 : exit[1] > 0 ? 1 : 2;
                                    int nx = x + exit[0], nz = z + exit[1];
                                    // A neighbour inside the one-column ring, -1 to 16, is read
                                    // from this chunk's data; one beyond it is assumed to link
                                    // back.
                                    boolean inData = nx >= -1 && nx <= 16 && nz >= -1 && nz <= 16;
                                    int links = t.railLinks[k] | t.tunnelLinks[k];
                                    int theirs = inData
                                        ? t.railLinks[ChunkTerrain.index(nx, nz)]
                                            | t.tunnelLinks[ChunkTerrain.index(nx, nz)]
                                        : back;
                                    // The open exit counts as a track end when this column has no
                                    // link that way, the neighbour has no link back, or either
                                    // column joins three or more ways; only the rest are broken.
                                    if ((links & bit) == 0 || (theirs & back) == 0
                                            || Integer.bitCount(theirs) >= 3
                                            || Integer.bitCount(links) >= 3) {
                                        ends++;
                                        continue;
                                    }
                                }
                                // The first 14 breaks are described in the log: the blocks one up
                                // to two down beyond the exit, and the way, deck and link data on
                                // both sides.
                                if (result != 0 && broken < 14) {
                                    StringBuilder around = new StringBuilder();
                                    for (int dy = 1; dy >= -2; dy--) {
                                        BlockState n = level.getBlockState(
                                            at.offset(exit[0], dy, exit[1]));
                                        around.append(dy).append(':')
                                            .append(n.getBlock().getDescriptionId()
                                                .replace("block.minecraft.", ""))
                                            .append(n.getBlock() instanceof BaseRailBlock nextRail
                                                ? "/" + n.getValue(nextRail.getShapeProperty()) : "")
                                            .append(' ');
                                    }
                                    int k = ChunkTerrain.index(x, z);
                                    // The neighbour's index is clamped to the ring, -1 to 16, so
                                    // the logged data always comes from this chunk's arrays.
                                    int nk = ChunkTerrain.index(
                                        Math.max(-1, Math.min(16, x + exit[0])),
                                        Math.max(-1, Math.min(16, z + exit[1])));
                                    log("    broken rail at %s %s toward %d,%d (%s): way %d deck %s "
                                            + "links %d/%d y %d/%d; next links %d/%d y %d/%d tunnel "
                                            + "%d; next %s",
                                        at.toShortString(), shape, exit[0], exit[1],
                                        result == 1 ? "gap" : "not joining", t.way[k],
                                        t.deckY[k] == Integer.MIN_VALUE ? "-"
                                            : Integer.toString(t.deckY[k]),
                                        t.railLinks[k], t.tunnelLinks[k],
                                        t.railY[k], t.tunnelRailY[k],
                                        t.railLinks[nk], t.tunnelLinks[nk],
                                        t.railY[nk], t.tunnelRailY[nk],
                                        t.tunnel[nk], around);
                                }
                                // Code 1 from joins is a gap, code 2 a rail that does not join.
                                if (result != 0) {
                                    broken++;
                                    if (result == 1) gaps++;
                                    else mismatch++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new int[]{rails, broken, powered, unpowered, gaps, mismatch, tunnels, lanterns, ends};
    }

    /** The two exits of a rail shape, as {dx, dz, rises}. */
    private static int[][] exits(RailShape shape) {
        // Each exit is {dx, dz, rises}; only the uphill end of an ascending rail has rises 1, so
        // ASCENDING_EAST climbs to the east and leaves level to the west.
        return switch (shape) {
            case NORTH_SOUTH -> new int[][]{{0, -1, 0}, {0, 1, 0}};
            case EAST_WEST -> new int[][]{{1, 0, 0}, {-1, 0, 0}};
            case ASCENDING_EAST -> new int[][]{{1, 0, 1}, {-1, 0, 0}};
            case ASCENDING_WEST -> new int[][]{{-1, 0, 1}, {1, 0, 0}};
            case ASCENDING_NORTH -> new int[][]{{0, -1, 1}, {0, 1, 0}};
            case ASCENDING_SOUTH -> new int[][]{{0, 1, 1}, {0, -1, 0}};
            case SOUTH_EAST -> new int[][]{{0, 1, 0}, {1, 0, 0}};
            case SOUTH_WEST -> new int[][]{{0, 1, 0}, {-1, 0, 0}};
            case NORTH_WEST -> new int[][]{{0, -1, 0}, {-1, 0, 0}};
            case NORTH_EAST -> new int[][]{{0, -1, 0}, {1, 0, 0}};
        };
    }

    /** 0 when the exit meets a rail leading back, 1 for a gap, 2 for a rail that does not join. */
    private static int joins(ServerLevel level, BlockPos at, int[] exit) {
        // A rising exit leads one block up; a level one leads level or one down.
        boolean any = false;
        // A rising exit looks only one block up; a level one looks at the same height and then one
        // block down, where a rail climbing back would start.
        for (int dy : exit[2] == 1 ? new int[]{1} : new int[]{0, -1}) {
            BlockPos n = at.offset(exit[0], dy, exit[1]);
            BlockState state = level.getBlockState(n);
            if (!(state.getBlock() instanceof BaseRailBlock rail)) continue;
            any = true;
            // The rail there must have an exit pointing straight back.
            for (int[] back : exits(state.getValue(rail.getShapeProperty()))) {
                // The neighbour needs an exit pointing straight back. One block down, that exit
                // must rise toward us; at the same height it must be level; one block up any back
                // exit is accepted. An ASCENDING_EAST rail meeting an EAST_WEST rail one up and
                // east joins through that rail's {-1, 0, 0} exit.
                if (back[0] == -exit[0] && back[1] == -exit[1]
                        && (dy == -1 ? back[2] == 1 : back[2] == 0 || dy == 1)) return 0;
            }
        }
        // Rails were found but none led back gives 2; no rail at all gives 1, a gap.
        return any ? 2 : 1;
    }

    /**
     * Walks one building from outside its street doors through its rooms and
     * stairs, and returns {rooms reached, rooms}, leaving out landings.
     */
    private static int[] walkRooms(ServerLevel level, BuildingPlan plan) {
        // A breadth-first walk over positions where a person's feet can be, starting outside the
        // street doors. The walk is kept within 3 blocks of the footprint and between the floor
        // and one block over the roof base.
        var inside = plan.interior();
        int x0 = (int) Math.floor(plan.minX) - 3, z0 = (int) Math.floor(plan.minZ) - 3;
        int x1 = (int) Math.ceil(plan.maxX) + 3, z1 = (int) Math.ceil(plan.maxZ) + 3;
        int y0 = plan.floorY, y1 = plan.roofBaseY();
        // Start in front of every street door.
        Set<Long> visited = new HashSet<>();
        // visited also records the start points, so two doors with the same outside spot start the
        // walk once.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (var d : inside.doors) {
            if (!d.entrance()) continue;
            // facing runs 0 to 3 for north, east, south and west; the start is the block outside
            // the door at foot height on the ground floor.
            int[] dx = {0, 1, 0, -1}, dz = {-1, 0, 1, 0};
            BlockPos out = new BlockPos(d.x() + dx[d.facing()], y0 + 1, d.z() + dz[d.facing()]);
            if (visited.add(out.asLong())) queue.add(out);
        }
        Set<Long> rooms = new HashSet<>();
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            // Feet stand on floor f exactly when p.getY() - 1 - y0 is f storeys. With storey 5,
            // feet at y0 + 11 give 10 / 5 = 2 with no remainder, so floor 2; positions on stairs
            // between floors match no floor.
            int floor = (p.getY() - 1 - y0) / plan.storey;
            if ((p.getY() - 1 - y0) % plan.storey == 0 && floor >= 0 && floor < plan.floors) {
                var room = inside.roomAt(p.getX(), p.getZ(), floor);
                if (room != null && room.kind != Interior.Kind.LANDING) {
                    // A room on a floor is one key, id shifted left by eight with the floor in the
                    // low bits, so one room reached on two floors counts twice.
                    rooms.add(((long) room.id << 8) | floor);
                }
            }
            // Up and down only by ladder.
            boolean onLadder = level.getBlockState(p).is(Blocks.LADDER);
            // Horizontal moves may go one block up or down, a step or stair; up and down moves are
            // allowed only when leaving or entering a ladder.
            for (Direction d : Direction.values()) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (d.getAxis() == Direction.Axis.Y && dy != 0) continue;
                    BlockPos n = p.relative(d).above(dy);
                    if (d.getAxis() == Direction.Axis.Y && !onLadder
                            && !level.getBlockState(n).is(Blocks.LADDER)) continue;
                    if (n.getX() < x0 || n.getX() > x1 || n.getZ() < z0 || n.getZ() > z1) continue;
                    // Feet must stay above the ground floor level and at most one block over the
                    // roof base.
                    if (n.getY() <= y0 || n.getY() > y1 + 1) continue;
                    if (visited.contains(n.asLong())) continue;
                    boolean ladder = level.getBlockState(n).is(Blocks.LADDER);
                    // The body needs two free blocks, and something to stand on unless the feet
                    // are on a ladder.
                    if (!passable(level, n) || !passable(level, n.above())) continue;
                    if (!ladder && !standable(level, n.below())) continue;
                    // A step up needs headroom above the one taking it.
                    if (dy == 1 && !passable(level, p.above(2))) continue;
                    visited.add(n.asLong());
                    queue.add(n);
                }
            }
        }
        int total = 0;
        boolean dumped = false;
        // The total counts each non-landing room once per floor on which it has a column, so it
        // matches the keys collected by the walk.
        for (var room : inside.rooms) {
            if (room.kind == Interior.Kind.LANDING) continue;
            for (int f = 0; f < plan.floors; f++) {
                // Count the room only on floors where it has a column.
                boolean on = false;
                // A room is on a floor when any column of the footprint's bounding box belongs to
                // it there.
                for (int x = (int) Math.floor(plan.minX); x <= (int) Math.ceil(plan.maxX) && !on; x++) {
                    for (int z = (int) Math.floor(plan.minZ);
                            z <= (int) Math.ceil(plan.maxZ) && !on; z++) {
                        var r = inside.roomAt(x, z, f);
                        on = r != null && r.id == room.id;
                    }
                }
                if (on) {
                    total++;
                    if (!rooms.contains(((long) room.id << 8) | f)
                            && total - rooms.size() <= 3) {
                        log("    not reached: %s %d on floor %d; the floor:%n%s",
                            room.kind, room.id, f, inside.sketch(f));
                        // The structures near the building and block maps of the floor are dumped
                        // once per building, at the first unreached room.
                        if (!dumped) {
                            dumped = true;
                            // Structures reaching the building's chunks.
                            var registry = level.registryAccess()
                                .lookupOrThrow(Registries.STRUCTURE);
                            // The structure references of every chunk the footprint touches are
                            // listed, sorted, with the chunk they are in.
                            Set<String> near = new TreeSet<>();
                            for (int cx = (int) Math.floor(plan.minX) >> 4;
                                    cx <= (int) Math.ceil(plan.maxX) >> 4; cx++) {
                                for (int cz = (int) Math.floor(plan.minZ) >> 4;
                                        cz <= (int) Math.ceil(plan.maxZ) >> 4; cz++) {
                                    for (var s : level.getChunk(cx, cz).getAllReferences()
                                            .entrySet()) {
                                        if (!s.getValue().isEmpty()) {
                                            near.add(registry.getKey(s.getKey()) + " in "
                                                + cx + "," + cz);
                                        }
                                    }
                                }
                            }
                            log("    structures reaching the building: %s", near);
                            // The floor as built, and where the walk went.
                            for (int dy = 1; dy <= 2; dy++) {
                                // Two layers, foot and head height, drawn as air ., door D, stair
                                // S and anything else #.
                                int y = y0 + f * plan.storey + dy;
                                StringBuilder built = new StringBuilder();
                                for (int z = inside.z0; z < inside.z0 + inside.h; z++) {
                                    for (int x = inside.x0; x < inside.x0 + inside.w; x++) {
                                        BlockState b = level.getBlockState(new BlockPos(x, y, z));
                                        built.append(b.isAir() ? '.'
                                            : b.getBlock() instanceof DoorBlock ? 'D'
                                            : b.getBlock() instanceof StairBlock ? 'S'
                                            : '#');
                                    }
                                    built.append('\n');
                                }
                                log("    built on floor %d at Y %d:%n%s", f, y, built);
                            }
                            int feet = y0 + f * plan.storey + 1;
                            StringBuilder walked = new StringBuilder();
                            for (int z = inside.z0; z < inside.z0 + inside.h; z++) {
                                for (int x = inside.x0; x < inside.x0 + inside.w; x++) {
                                    // o marks foot positions the walk visited on this floor.
                                    walked.append(visited.contains(new BlockPos(x, feet, z).asLong())
                                        ? 'o' : '.');
                                }
                                walked.append('\n');
                            }
                            log("    walked on floor %d at Y %d:%n%s", f, feet, walked);
                        }
                    }
                }
            }
        }
        // Nothing reached: show the ground floor and the first street door.
        if (rooms.isEmpty()) {
            // Only when no room at all was reached: the ground floor at foot height, and the
            // blocks round the first street door, from the floor level up two blocks.
            StringBuilder built = new StringBuilder();
            for (int z = inside.z0; z < inside.z0 + inside.h; z++) {
                for (int x = inside.x0; x < inside.x0 + inside.w; x++) {
                    BlockState b = level.getBlockState(new BlockPos(x, y0 + 1, z));
                    built.append(b.isAir() ? '.'
                        : b.getBlock() instanceof DoorBlock ? 'D' : '#');
                }
                built.append('\n');
            }
            log("    built at Y %d (floor Y %d, %d floors of %d):%n%s",
                y0 + 1, plan.floorY, plan.floors, plan.storey, built);
            for (var d : inside.doors) {
                if (!d.entrance()) continue;
                log("    street door at %d,%d facing %d; around it from Y %d:",
                    d.x(), d.z(), d.facing(), y0);
                for (int y = y0; y <= y0 + 2; y++) {
                    StringBuilder rows = new StringBuilder();
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            BlockState b = level.getBlockState(new BlockPos(d.x() + dx, y, d.z() + dz));
                            rows.append(b.isAir() ? '.'
                                : b.getBlock() instanceof DoorBlock ? 'D'
                                : '#');
                        }
                        rows.append(' ');
                    }
                    log("      Y %d: %s", y, rows);
                }
                break;
            }
        }
        // Some room missed in a building with stairs: a side view of the first stairwell across
        // two storeys, along its run and side directions.
        if (rooms.size() < total && !inside.stairs.isEmpty()) {
            var st = inside.stairs.get(0);
            log("    stairwell at %d,%d (r %d,%d; s %d,%d; flights %d and %d):",
                st.ox(), st.oz(), st.rdx(), st.rdz(), st.sdx(), st.sdz(), st.a(), st.b());
            for (int y = y0; y <= y0 + 2 * plan.storey + 1; y++) {
                StringBuilder row = new StringBuilder();
                for (int s = -1; s <= 3; s++) {
                    for (int r = -1; r <= st.a() + 2; r++) {
                        BlockPos at = new BlockPos(st.ox() + r * st.rdx() + s * st.sdx(),
                            y, st.oz() + r * st.rdz() + s * st.sdz());
                        BlockState b = level.getBlockState(at);
                        // Stairs are drawn by their facing, using the 2D data values 2 north, 3
                        // east, 0 south and 1 west, as ^, >, v and <.
                        char ch = b.isAir() ? '.'
                            : b.getBlock() instanceof StairBlock
                                ? "^>v<".charAt(b.getValue(StairBlock.FACING)
                                    .get2DDataValue() == 2 ? 0
                                    : b.getValue(StairBlock.FACING)
                                        .get2DDataValue() == 3 ? 1
                                    : b.getValue(StairBlock.FACING)
                                        .get2DDataValue() == 0 ? 2 : 3)
                            : b.getBlock() instanceof DoorBlock ? 'D' : '#';
                        row.append(ch);
                    }
                    row.append(' ');
                }
                log("      Y %d: %s", y, row);
            }
        }
        // Capped at the total so the reached count never exceeds the count of rooms.
        return new int[]{Math.min(rooms.size(), total), total};
    }

    /** Space a person can stand in or pass through. */
    private static boolean passable(ServerLevel level, BlockPos p) {
        // Carpets are listed because they have a thin collision shape; doors and ladders because
        // people pass through or climb them.
        BlockState s = level.getBlockState(p);
        Block b = s.getBlock();
        return s.getCollisionShape(level, p).isEmpty()
            || b instanceof DoorBlock
            || b instanceof CarpetBlock
            || b == Blocks.LADDER;
    }

    /**
     * A solid block other than a door holds a person, as does a ladder or a carpet. && binds
     * tighter than ||, so the door exclusion applies only to the solid case.
     */
    private static boolean standable(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return !s.getCollisionShape(level, p).isEmpty()
            && !(s.getBlock() instanceof DoorBlock)
            || s.is(Blocks.LADDER)
            || s.getBlock() instanceof CarpetBlock;
    }

    /**
     * Walks a map way block by block, on its deck where it has one, and counts
     * the steps of more than one block. Returns {blocks, steps over one block,
     * worst step's block x, worst step's height, worst step's block z}.
     */
    private static int[] walkSteps(TerrainField field, double[] p, int extend) {
        // The line is walked a little past each end, onto what it joins.
        int count = p.length / 2;
        // p is a flat array of sample-grid x, y pairs and must hold at least two points. Each
        // point becomes a block position: (x + 0.5) / 8388608 * 360 - 180 is its longitude, since
        // 8388608 samples span the 360 degrees, and its latitude comes from Mercator.
        double[] bx = new double[count];
        double[] bz = new double[count];
        for (int i = 0; i < count; i++) {
            double lat = Mercator.latitudeOfSampleY(p[2 * i + 1]);
            double lon = Projection.wrapLongitude(
                (p[2 * i] + 0.5) / 8_388_608d * 360 - 180);
            bx[i] = field.projection().blockX(lat, lon);
            bz[i] = field.projection().blockZ(lat);
        }
        List<double[]> path = new ArrayList<>();
        double[] head = {bx[0] - bx[1], bz[0] - bz[1]};
        double[] tail = {bx[count - 1] - bx[count - 2], bz[count - 1] - bz[count - 2]};
        // A zero-length end segment would divide by zero; the floor of 1e-9 keeps the extension
        // finite.
        double hl = Math.max(1e-9, Math.hypot(head[0], head[1]));
        double tl = Math.max(1e-9, Math.hypot(tail[0], tail[1]));
        // The path is extended by extend blocks past each end along the direction of its end
        // segment, so the ramps onto what the way joins are walked too.
        path.add(new double[]{bx[0] + head[0] / hl * extend, bz[0] + head[1] / hl * extend});
        for (int i = 0; i < count; i++) path.add(new double[]{bx[i], bz[i]});
        path.add(new double[]{bx[count - 1] + tail[0] / tl * extend,
            bz[count - 1] + tail[1] / tl * extend});
        int blocks = 0, steps = 0, worstX = Integer.MIN_VALUE, worst = 0, worstZ = 0;
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
        String lastHere = "";
        for (int i = 0; i + 1 < path.size(); i++) {
            double[] a = path.get(i);
            double[] b = path.get(i + 1);
            // Each segment is sampled every half block or finer: a segment 3.2 blocks long gets n
            // = 8, so nine samples from start to end.
            int n = (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) * 2) + 1;
            for (int s = 0; s <= n; s++) {
                int x = (int) Math.floor(a[0] + (b[0] - a[0]) * s / n);
                int z = (int) Math.floor(a[1] + (b[1] - a[1]) * s / n);
                // A repeated column is skipped so a step is only ever measured between different
                // columns.
                if (x == lastX && z == lastZ) continue;
                ChunkTerrain c;
                try {
                    // A chunk whose terrain fails to come is skipped, and the walk goes on with
                    // the next sample.
                    c = field.chunkBlocking(x >> 4, z >> 4, 120);
                } catch (Exception e) {
                    continue;
                }
                int k = ChunkTerrain.index(x & 15, z & 15);
                // On a bridge the walk is on its deck.
                boolean onDeck = c.deckY[k] != Integer.MIN_VALUE && c.deckWay[k] != 0;
                // A column with no way and no deck resets lastY, so a step is only ever counted
                // between two way columns in a row.
                if (!onDeck && c.way[k] == 0) {
                    lastX = x; lastZ = z;
                    lastY = Integer.MIN_VALUE;
                    continue;
                }
                // On a deck the walking height is the deck, else the top solid block.
                int y = onDeck ? c.deckY[k] : c.topSolidY[k];
                String here = String.format("%d,%d y %d (deck %s way %d ground %.1f m water top %s)",
                    x, z, y,
                    c.deckY[k] == Integer.MIN_VALUE ? "-" : c.deckY[k] + "/" + c.deckWay[k]
                        + " " + String.format("%.1f m", c.deckMeters[k]),
                    c.way[k], c.groundMeters[k],
                    c.waterTopY[k] == Integer.MIN_VALUE ? "-"
                        : Integer.toString(c.waterTopY[k]));
                blocks++;
                // A change of more than one block between two consecutive way columns is a step;
                // the largest one is kept with its position.
                if (lastY != Integer.MIN_VALUE && Math.abs(y - lastY) > 1) {
                    steps++;
                    log("  step %d: %s -> %s", y - lastY, lastHere, here);
                    if (Math.abs(y - lastY) > worst) {
                        worstX = x;
                        worst = Math.abs(y - lastY);
                        worstZ = z;
                    }
                }
                lastHere = here;
                lastX = x;
                lastZ = z;
                lastY = y;
            }
        }
        return new int[]{blocks, steps, worstX, worst, worstZ};
    }

    /**
     * The length of a flat x, y polyline in the units of its coordinates, here samples; it is used
     * only to compare ways.
     */
    private static double length(double[] points) {
        double d = 0;
        for (int i = 0; i + 3 < points.length; i += 2) {
            d += Math.hypot(points[i + 2] - points[i], points[i + 3] - points[i + 1]);
        }
        return d;
    }

    /**
     * Deleting in reverse path order removes every file before the directory holding it.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (var walk = Files.walk(root)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * Runs on the server thread and only checks the dimension and its height; everything else is
     * wrapped into phases, named and in order, for run to execute one per task. An empty list is
     * returned when there is no Earth dimension.
     */
    private static List<Map.Entry<String, Runnable>> inWorld(MinecraftServer server) {
        List<Map.Entry<String, Runnable>> phases = new ArrayList<>();
        ServerLevel earth = RealEarth.earthLevel(server);
        check(earth != null, "Earth dimension is registered");
        if (earth == null) return phases;

        // The world must span exactly Y -2032 to 2031, the range the vertical scale checks above
        // assumed.
        check(earth.getMinY() == -2032
                && earth.getMaxY() == 2031,
            "Earth spans Y %d to %d", earth.getMinY(), earth.getMaxY());

        // A 5 x 5 block of full chunks at the start point.
        int startCx = RealEarth.terrain().startX() >> 4;
        // The start's chunk coordinates, shared by several phases.
        int startCz = RealEarth.terrain().startZ() >> 4;
        phases.add(Map.entry("chunks round the start", (Runnable) () -> {
            long t0 = System.nanoTime();
            int generated = 0;
            // 25 full chunks round the start; getChunk blocks the server thread until each is
            // generated.
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    earth.getChunk(startCx + cx, startCz + cz);
                    generated++;
                }
            }
            log("generated %d full chunks around the start in %d ms",
                generated, (System.nanoTime() - t0) / 1_000_000);
        }));

        // Full chunks in central Gothenburg, with their terrain fetched first,
        // so this measures chunk generation and not the network.
        phases.add(Map.entry("Throughput in a city", (Runnable) () -> {
            // Terrain for 13 x 13 chunks, the 10 x 10 block and a ring round it, is built and
            // awaited first, and Perf is reset after that, so the timing and counts below cover
            // only the generation of full chunks.
            TerrainField field = RealEarth.terrain();
            int bx = (int) field.projection().blockX(57.706, 11.968) >> 4;
            int bz = (int) field.projection().blockZ(57.706) >> 4;
            List<CompletableFuture<ChunkTerrain>> warm = new ArrayList<>();
            for (int dx = -1; dx <= 11; dx++) {
                for (int dz = -1; dz <= 11; dz++) warm.add(field.chunk(bx + dx, bz + dz));
            }
            CompletableFuture.allOf(warm.toArray(CompletableFuture[]::new)).join();
            Perf.reset();
            long tc0 = System.nanoTime();
            for (int dx = 0; dx < 10; dx++) {
                for (int dz = 0; dz < 10; dz++) earth.getChunk(bx + dx, bz + dz);
            }
            long tc1 = System.nanoTime();
            int sections = 0;
            int blockEntities = 0;
            for (int dx = 0; dx < 10; dx++) {
                for (int dz = 0; dz < 10; dz++) {
                    blockEntities += earth.getChunk(bx + dx, bz + dz).getBlockEntities().size();
                    // A section that holds only air is not counted.
                    for (var section : earth.getChunk(bx + dx, bz + dz).getSections()) {
                        if (!section.hasOnlyAir()) sections++;
                    }
                }
            }
            log("perf city: 100 full chunks of central Gothenburg (terrain fetched " +
                    "before) in %d ms; %d non-empty sections, %d block entities; %s",
                (tc1 - tc0) / 1_000_000, sections, blockEntities, Perf.report());
            // Perf.total gives what the generation recorded under a name since the reset; here the
            // villagers placed in those 100 chunks.
            long villagers = Perf.total("villagers");
            check(villagers >= 2 && villagers <= 15,
                "a city gets a few villagers, not a crowd: %d in 100 chunks", villagers);
            check(blockEntities < 2500,
                "a city's rooms keep block entities few: %d in 100 chunks", blockEntities);
        }));

        // Terrain and full chunks at a place far from the start.
        phases.add(Map.entry("Throughput at a fresh place", (Runnable) () -> {
            // One chunk's terrain is built first, so data shared by the area is in place; then 100
            // terrains are asked for at once and awaited, then the full chunks are made one by one
            // on the server thread.
            TerrainField field = RealEarth.terrain();
            int bx = (int) field.projection().blockX(62.1, 7.13) >> 4;
            int bz = (int) field.projection().blockZ(62.1) >> 4;
            field.chunk(bx, bz).join();
            Perf.reset();
            long ta = System.nanoTime();
            List<CompletableFuture<ChunkTerrain>> all = new ArrayList<>();
            for (int dx = 0; dx < 10; dx++) {
                for (int dz = 0; dz < 10; dz++) all.add(field.chunk(bx + dx, bz + dz));
            }
            CompletableFuture.allOf(all.toArray(CompletableFuture[]::new)).join();
            long tb = System.nanoTime();
            for (int dx = 0; dx < 10; dx++) {
                for (int dz = 0; dz < 10; dz++) earth.getChunk(bx + dx, bz + dz);
            }
            long tc = System.nanoTime();
            log("perf country breakdown: %s", Perf.report());
            log("perf: 100 chunk terrains in %d ms; 100 full chunks " +
                    "(sequential, server thread) in %d ms",
                (tb - ta) / 1_000_000, (tc - tb) / 1_000_000);
        }));

        // Caves and ores in 7 x 7 chunks around the start, 1 to 140 blocks
        // below the floor.
        phases.add(Map.entry("Underground", (Runnable) () -> {
            // From the ocean-floor heightmap of each of 12544 columns down through 140 blocks,
            // every block is sorted into cave air, lava or one of six ore kinds.
            int columns = 0;
            int air = 0;
            int lava = 0;
            Map<String, int[]> ores = new TreeMap<>();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int cx = -3; cx <= 3; cx++) {
                for (int cz = -3; cz <= 3; cz++) {
                    LevelChunk c = earth.getChunk(startCx + cx, startCz + cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int top = c.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                            columns++;
                            for (int depth = 1; depth <= 140; depth++) {
                                BlockState s = c.getBlockState(p.set(x, top - depth, z));
                                if (s.isAir()) air++;
                                else if (s.is(Blocks.LAVA)) lava++;
                                else if (s.is(BlockTags.COAL_ORES) || s.is(BlockTags.IRON_ORES)
                                        || s.is(BlockTags.DIAMOND_ORES) || s.is(BlockTags.GOLD_ORES)
                                        || s.is(BlockTags.REDSTONE_ORES) || s.is(BlockTags.COPPER_ORES)) {
                                    // Deepslate variants lose their prefix so both count under one
                                    // ore name.
                                    String name = s.getBlock().getDescriptionId()
                                        .replace("block.minecraft.", "")
                                        .replace("deepslate_", "");
                                    int[] stat = ores.computeIfAbsent(name, n -> new int[2]);
                                    stat[0]++;
                                    // stat is {blocks, sum of depths}, giving a mean depth by
                                    // integer division when logged.
                                    stat[1] += depth;
                                }
                            }
                        }
                    }
                }
            }
            // The cave share is air over all 12544 x 140 blocks scanned; 1 to 25 percent passes.
            double caveShare = 100.0 * air / (columns * 140.0);
            log("underground of %d columns, 1-140 m down: %.1f%% cave, %d lava",
                columns, caveShare, lava);
            ores.forEach((oreName, s) -> log("  %-14s %5d blocks, mean depth %3d m", oreName, s[0], s[1] / s[0]));
            check(caveShare > 1 && caveShare < 25, "caves exist underground (%.1f%% of the band)", caveShare);
            check(ores.containsKey("coal_ore") && ores.containsKey("iron_ore"), "vanilla coal and iron generate");
            int[] diamonds = ores.get("diamond_ore");
            // Diamonds must average more than 90 blocks down and coal less than 70.
            check(diamonds != null && diamonds[1] / diamonds[0] > 90,
                "diamonds generate deep: %s",
                diamonds == null ? "none" : diamonds[1] / diamonds[0] + " m mean depth");
            int[] coal = ores.get("coal_ore");
            check(coal != null && coal[1] / coal[0] < 70,
                "coal sits shallow: %s",
                coal == null ? "none" : coal[1] / coal[0] + " m mean depth");
        }));

        // Structure starts in the city and out in the Atlantic: underground
        // structures stay under the ground, monuments under the sea, and real
        // buildings take the place of villages.
        phases.add(Map.entry("Structures", (Runnable) () -> {
            // Two 64 x 64 chunk regions, one round the start and one at 45N 30W. Chunks are only
            // brought to STRUCTURE_STARTS status, so no blocks are generated.
            Registry<Structure> structures =
                earth.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            TerrainField field = RealEarth.terrain();
            int atlanticX = (int) field.projection().blockX(45, -30) >> 4;
            int atlanticZ = (int) field.projection().blockZ(45) >> 4;
            for (int[] region : new int[][]{{startCx, startCz}, {atlanticX, atlanticZ}}) {
            Map<String, Integer> counts = new TreeMap<>();
            long ts = System.nanoTime();
            for (int cx = region[0] - 32; cx < region[0] + 32; cx++) {
                for (int cz = region[1] - 32; cz < region[1] + 32; cz++) {
                    ChunkAccess c = earth.getChunk(cx, cz, ChunkStatus.STRUCTURE_STARTS, true);
                    for (var e : c.getAllStarts().entrySet()) {
                        // Starts that are not valid are skipped.
                        if (!e.getValue().isValid()) continue;
                        String name = structures.getKey(e.getKey()).getPath();
                        counts.merge(name, 1, Integer::sum);
                        var box = e.getValue().getBoundingBox();
                        ChunkTerrain t;
                        try {
                            // The terrain of the start's chunk gives the ground; a chunk whose
                            // terrain fails is skipped.
                            t = field.chunkBlocking(cx, cz, 60);
                        } catch (Exception ex) {
                            continue;
                        }
                        // The ground and water are sampled at the middle of the chunk holding the
                        // start, not across the structure's box.
                        int k = ChunkTerrain.index(8, 8);
                        int ground = t.topSolidY[k];
                        int water = t.waterTopY[k];
                        // Only the first two starts of each kind are logged.
                        if (counts.get(name) <= 2) {
                            log("  %-18s chunk %6d,%6d  Y %d..%d, ground at Y %d",
                                name, cx, cz, box.minY(), box.maxY(), ground);
                        }
                        if (name.startsWith("ancient_city") || name.startsWith("trial_chambers")) {
                            check(box.maxY() < ground + 10,
                                "%s is under the ground (top Y %d, ground Y %d)",
                                name, box.maxY(), ground);
                        }
                        if (name.equals("monument")) {
                            // A monument must start below sea level, Y -1200, and top out within
                            // two blocks of the water surface or the ground; the max covers
                            // waterTopY being Integer.MIN_VALUE.
                            check(box.minY() < -1200
                                    && box.maxY() <= Math.max(water, ground) + 2,
                                "monument sits under the sea (Y %d..%d, sea surface Y %d)",
                                box.minY(), box.maxY(), water);
                        }
                        if (name.equals("mineshaft") || name.equals("stronghold")) {
                            // Mineshafts and strongholds must start no deeper than Y -1340, 140
                            // blocks under sea level.
                            check(box.minY() >= -1340,
                                "%s within vanilla depth of sea level (Y %d)",
                                name, box.minY());
                        }
                    }
                }
            }
            log("structure starts in 64 x 64 chunks at %d,%d (%d ms, world seed %d): %s",
                region[0], region[1], (System.nanoTime() - ts) / 1_000_000,
                earth.getSeed(), counts);
            check(!counts.isEmpty(), "structures generate");
            int villages = counts.entrySet().stream()
                .filter(e -> e.getKey().startsWith("village"))
                .mapToInt(Map.Entry::getValue).sum();
            // The region is told apart by its x coordinate: at the start three villages at most
            // may appear, and none at sea.
            if (region[0] == startCx) {
                check(villages <= 3,
                    "real buildings replace villages in the city: %d villages in 1 km square",
                    villages);
                check(!counts.containsKey("pillager_outpost"),
                    "no pillager outposts in the city");
            } else {
                check(villages == 0, "no villages out at sea");
            }
            }
        }));

        // Streets, paths, bridge decks and railways in central Stockholm, and
        // the rails laid on the chunk with the most track.
        phases.add(Map.entry("Roads and railways", (Runnable) () -> {
            // Way kinds are counted over 41 x 41 chunks round the start, and the chunk with the
            // most rail columns is kept.
            TerrainField field = RealEarth.terrain();
            int paved = 0, paths = 0, track = 0;
            int decks = 0;
            int bestRails = 0, bestCx = 0, bestCz = 0;
            for (int cx = startCx - 20; cx <= startCx + 20; cx++) {
                for (int cz = startCz - 20; cz <= startCz + 20; cz++) {
                    ChunkTerrain c;
                    try {
                        c = field.chunkBlocking(cx, cz, 120);
                    } catch (Exception e) {
                        continue;
                    }
                    int rails = 0;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            byte w = c.way[k];
                            if (Ways.isPaved(w)) paved++;
                            else if (w == Ways.PATH) paths++;
                            else if (w == Ways.RAIL) rails++;
                            // A deck counts when it carries a way.
                            if (c.deckY[k] != Integer.MIN_VALUE && c.deckWay[k] != 0) decks++;
                        }
                    }
                    track += rails;
                    if (rails > bestRails) {
                        bestRails = rails;
                        bestCx = cx;
                        bestCz = cz;
                    }
                }
            }
            log("ways in 41 x 41 chunks of central Stockholm: %d paved, %d path, "
                + "%d rail, %d bridge deck columns", paved, paths, track, decks);
            check(paved > 20_000 && paths > 2_000, "streets and paths are drawn in the city");
            check(decks > 100, "bridges carry ways over the water");

            // Follow the longest railway in the map tile north of the centre.
            int mx = (int) Math.floor(Mercator.sampleX(18.0278) / 512.0);
            // Map tiles hold 512 samples a side. The longest non-bridge railway in the tile north
            // of the centre is the one with the most coordinates.
            int my = (int) Math.floor(Mercator.sampleY(59.3497) / 512.0);
            double[] longest = null;
            for (OsmWater.Way w : field.map().tile(mx, my).join().ways()) {
                if (w.kind() == Ways.RAIL && !w.bridge()
                        && (longest == null || w.points().length > longest.length)) {
                    longest = w.points();
                }
            }
            if (longest != null) {
                // length / 4 * 2 is an even index near the middle of the array, so it starts a
                // pair: 10 numbers give index 4, the third of five points.
                int mid = longest.length / 4 * 2;
                double rLat = Mercator.latitudeOfSampleY(longest[mid + 1]);
                double rLon = (longest[mid] + 0.5) / 8_388_608d * 360 - 180;
                int tCx = (int) field.projection().blockX(rLat, rLon) >> 4;
                int tCz = (int) field.projection().blockZ(rLat) >> 4;
                // 7 x 7 chunks round that point of the railway; their rail columns add to the
                // total and can replace the best chunk.
                for (int cx = tCx - 3; cx <= tCx + 3; cx++) {
                    for (int cz = tCz - 3; cz <= tCz + 3; cz++) {
                        ChunkTerrain c;
                        try {
                            c = field.chunkBlocking(cx, cz, 120);
                        } catch (Exception e) {
                            continue;
                        }
                        int rails = 0;
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) {
                                if (c.way[ChunkTerrain.index(x, z)] == Ways.RAIL) rails++;
                            }
                        }
                        track += rails;
                        if (rails > bestRails) {
                            bestRails = rails;
                            bestCx = cx;
                            bestCz = cz;
                        }
                    }
                }
                log("railway at %.5f, %.5f: %d track columns nearby; most in chunk %d,%d (%d)",
                    rLat, rLon, track, bestCx, bestCz, bestRails);
            }
            check(track > 40, "railways are drawn");

            if (bestRails > 0) {
                // The best chunk is generated in full and each track column checked for a plain
                // rail one block above its top solid block.
                LevelChunk c = earth.getChunk(bestCx, bestCz);
                ChunkTerrain terrain = RealEarth.terrain()
                    .chunkIfReady(bestCx, bestCz);
                int placed = 0, joined = 0;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (terrain == null || terrain.way[ChunkTerrain.index(x, z)] != Ways.RAIL) {
                            continue;
                        }
                        BlockState rail = c.getBlockState(new BlockPos(
                            x, terrain.topSolidY[ChunkTerrain.index(x, z)] + 1, z));
                        // The first track column without a rail is described, with the blocks
                        // below, at and above the ground, and the world-surface height.
                        if (placed == 0 && !rail.is(Blocks.RAIL)) {
                            int ty = terrain.topSolidY[ChunkTerrain.index(x, z)];
                            log("track column %d,%d top Y %d: %s / %s / %s; heightmap %d",
                                x, z, ty, c.getBlockState(new BlockPos(x, ty - 1, z)),
                                c.getBlockState(new BlockPos(x, ty, z)), rail,
                                c.getHeight(Heightmap.Types.WORLD_SURFACE, x, z));
                        }
                        if (rail.is(Blocks.RAIL)) {
                            placed++;
                            RailShape shape = rail.getValue(RailBlock.SHAPE);
                            // A lone rail takes the NORTH_SOUTH shape by default, so a rail counts
                            // as joined unless it is NORTH_SOUTH with no track north or south;
                            // index accepts -1 and 16 at the chunk edge.
                            if (shape != RailShape.NORTH_SOUTH
                                    || terrain.way[ChunkTerrain.index(x, z - 1)] == Ways.RAIL
                                    || terrain.way[ChunkTerrain.index(x, z + 1)] == Ways.RAIL) {
                                joined++;
                            }
                        }
                    }
                }
                // Rails must stand on at least 70 percent of track columns, and at least 90
                // percent of them must be joined.
                check(placed >= bestRails * 7 / 10 && joined >= placed * 9 / 10,
                    "rails are laid along the track: %d of %d track columns, "
                        + "%d joined to a neighbour", placed, bestRails, joined);
            }
        }));

        // Västerbron's deck stands over the water, and the paved bridges in
        // three map tiles of Stockholm are walked for steps.
        phases.add(Map.entry("Västerbron", (Runnable) () -> {
            // The longest paved bridge, by polyline length, in the map tile at 59.3228N 18.0262E
            // is taken as Västerbron.
            TerrainField field = RealEarth.terrain();
            int mx = (int) Math.floor(Mercator.sampleX(18.0262) / 512.0);
            int my = (int) Math.floor(Mercator.sampleY(59.3228) / 512.0);
            double[] longest = null;
            for (OsmWater.Way w : field.map().tile(mx, my).join().ways()) {
                if (w.bridge() && Ways.isPaved(w.kind())
                        && (longest == null || length(w.points()) > length(longest))) {
                    longest = w.points();
                }
            }
            Set<Long> along = new LinkedHashSet<>();
            if (longest != null) {
                // Chunks are collected at the way's points, in order and without repeats; a chunk
                // crossed only between two points is not included.
                for (int i = 0; i + 1 < longest.length; i += 2) {
                    double rLat = Mercator.latitudeOfSampleY(longest[i + 1]);
                    double rLon = (longest[i] + 0.5) / 8_388_608d * 360 - 180;
                    along.add(ChunkPos.pack(
                        (int) field.projection().blockX(rLat, rLon) >> 4,
                        (int) field.projection().blockZ(rLat) >> 4));
                }
            }
            int decks = 0, placed = 0, overWater = 0;
            for (long key : along) {
                try {
                    ChunkTerrain c = field.chunkBlocking(
                        ChunkPos.getX(key), ChunkPos.getZ(key), 120);
                    LevelChunk chunk = earth.getChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (c.deckY[k] == Integer.MIN_VALUE || c.deckWay[k] == 0) continue;
                            decks++;
                            if (c.waterTopY[k] != Integer.MIN_VALUE) overWater++;
                            BlockState at = chunk.getBlockState(new BlockPos(x, c.deckY[k], z));
                            // A deck column counts as built when its deck block is solid and holds
                            // no fluid.
                            if (!at.isAir() && at.getFluidState().isEmpty()) placed++;
                            else if (decks - placed == 1) {
                                log("deck column %d,%d: deck Y %d (%.1f m), water top %d, ground top %d, block there %s",
                                    x, z, c.deckY[k], c.deckMeters[k], c.waterTopY[k],
                                    c.topSolidY[k], at);
                            }
                        }
                    }
                } catch (Exception e) {
                    log("bridge chunk failed: %s", e);
                }
            }
            log("Västerbron: %d chunks along it, %d deck columns (%d over water), %d with a deck block",
                along.size(), decks, overWater, placed);
            // More than 50 deck columns must be over water, and at least 90 percent must carry a
            // block.
            check(overWater > 50 && placed >= decks * 9 / 10,
                "Västerbron's deck stands over the water (%d of %d columns)", placed, decks);

            // Every paved bridge in the map tiles of Kungsholmen, the centre
            // and Södermalm, walked step by step.
            int bridges = 0, columns = 0, steps = 0;
            // The three map tiles are packed with ChunkPos.pack only as a pair of ints; the set
            // drops a tile hit twice.
            Set<Long> walkedTiles = new LinkedHashSet<>();
            for (double[] at : new double[][]{{59.3228, 18.0262}, {59.3293, 18.0686}, {59.3195, 18.0717}}) {
                walkedTiles.add(ChunkPos.pack(
                    (int) Math.floor(Mercator.sampleX(at[1]) / 512.0),
                    (int) Math.floor(Mercator.sampleY(at[0]) / 512.0)));
            }
            for (long tile : walkedTiles) {
                for (OsmWater.Way w : field.map().tile(ChunkPos.getX(tile),
                        ChunkPos.getZ(tile)).join().ways()) {
                    if (!w.bridge() || !Ways.isPaved(w.kind())) continue;
                    bridges++;
                    // Each bridge is walked 8 blocks past both ends; walked is {blocks, steps,
                    // worst x, worst height, worst z}.
                    int[] walked = walkSteps(field, w.points(), 8);
                    columns += walked[0];
                    steps += walked[1];
                    if (walked[1] > 0 && walked[2] != Integer.MIN_VALUE) {
                        log("bridge step: %d blocks at block %d,%d", walked[3], walked[2], walked[4]);
                    }
                }
            }
            log("bridges in %d map tiles of Stockholm: %d, %d columns along them, %d steps of more than a block",
                walkedTiles.size(), bridges, columns, steps);
            // More than 10 bridges, and at most one step per 1000 columns walked.
            check(bridges > 10 && steps * 1000 <= columns,
                "bridges are walkable: %d steps over %d columns", steps, columns);
        }));

        // Towns and districts from the place data.
        phases.add(Map.entry("Place names", (Runnable) () -> {
            // Each row is latitude, longitude, town and district; null for both means the place
            // has no town and is not a capital.
            TerrainField field = RealEarth.terrain();
            String[][] expect = {
                {"59.3150", "18.0720", "Stockholm", "Södermalm"},
                {"59.3250", "18.0710", "Stockholm", "Gamla stan"},
                {"67.5000", "20.3000", null, null},
            };
            for (String[] e : expect) {
                double lat = Double.parseDouble(e[0]);
                double lon = Double.parseDouble(e[1]);
                double bx = field.projection().blockX(lat, lon);
                double bz = field.projection().blockZ(lat);
                // The place data arrives in the background: ask until it answers.
                Places.Here here = null;
                // Asks up to 300 times, 200 ms apart, at most about a minute; this phase runs on
                // the server thread, which waits meanwhile.
                for (int i = 0; i < 300 && here == null; i++) {
                    here = Places.at(field, bx, bz);
                    if (here == null) {
                        try { Thread.sleep(200); } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                log("place at %s, %s: %s", e[0], e[1], here);
                check(here != null && Objects.equals(here.town(), e[2])
                        && Objects.equals(here.district(), e[3]),
                    "%s, %s is in %s, %s", e[0], e[1], e[3], e[2]);
                // A capital is expected exactly where a town is expected, since both test towns
                // are Stockholm.
                check(here != null && here.capital() == (e[2] != null),
                    "%s, %s is %sa capital", e[0], e[1], e[2] != null ? "" : "not ");
            }
        }));

        // The API other mods use: coordinates, elevations, places, buildings
        // and streets.
        phases.add(Map.entry("The API for other mods", (Runnable) () -> {
            // toBlock and latLon must invert each other within a millionth of a degree.
            TerrainField field = RealEarth.terrain();
            RealEarthApi.Column column =
                RealEarthApi.toBlock(earth, 59.3293, 18.0686).orElseThrow();
            RealEarthApi.LatLon back = RealEarthApi.latLon(
                earth, column.x(), column.z()).orElseThrow();
            check(Math.abs(back.latitude() - 59.3293) < 1e-6
                    && Math.abs(back.longitude() - 18.0686) < 1e-6,
                "the API: lat/lon to block and back (%.7f, %.7f)",
                back.latitude(), back.longitude());

            // The Z is passed because the elevation conversion takes the position along Z; 25 m
            // must come back within a millionth of a metre.
            double y = RealEarthApi.yOf(earth, 25, column.z()).orElseThrow();
            double m = RealEarthApi.elevationMeters(earth, y, column.z()).orElseThrow();
            check(Math.abs(m - 25) < 1e-6,
                "elevation to Y and back (25 m -> Y %.1f -> %.3f m)", y, m);

            // Passes when the Overworld is not Earth, or when the Earth world type makes it Earth.
            check(!RealEarthApi.isEarth(server.overworld()) || RealEarth.earthIsOverworld(server),
                "the API answers nothing outside the Earth");

            RealEarthApi.Column gamla =
                RealEarthApi.toBlock(earth, 59.3250, 18.0710).orElseThrow();
            Optional<RealEarthApi.Place> place =
                RealEarthApi.place(earth, gamla.x(), gamla.z());
            check(place.isPresent() && place.get().town().equals("Stockholm")
                    && "Gamla stan".equals(place.get().district())
                    && place.get().capital(),
                "the API's place in Gamla stan is Gamla stan, Stockholm, a capital (%s)", place);

            // Buildings and streets across central Södermalm.
            int buildingColumns = 0, answered = 0, rooms = 0, wayColumns = 0, named = 0;
            // 7 x 7 chunks round central Södermalm: each building column is asked at the plan's
            // floor plus one, and each way column outside a building is asked for a street name.
            Map<String, Integer> uses = new TreeMap<>();
            Set<String> streets = new TreeSet<>();
            List<String> examples = new ArrayList<>();
            RealEarthApi.Column soder =
                RealEarthApi.toBlock(earth, 59.3150, 18.0720).orElseThrow();
            int sCx = (int) Math.floor(soder.x()) >> 4;
            int sCz = (int) Math.floor(soder.z()) >> 4;
            for (int cx = sCx - 3; cx <= sCx + 3; cx++) {
                for (int cz = sCz - 3; cz <= sCz + 3; cz++) {
                    ChunkTerrain c;
                    try {
                        c = field.chunkBlocking(cx, cz, 120);
                    } catch (Exception e) {
                        continue;
                    }
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            int bx = cx * 16 + x;
                            int bz = cz * 16 + z;
                            BuildingPlan plan = c.buildingAt(x, z);
                            if (plan != null) {
                                buildingColumns++;
                                Optional<RealEarthApi.Building> b = RealEarthApi.building(
                                    earth, new BlockPos(bx, plan.floorY + 1, bz));
                                if (b.isPresent()) {
                                    answered++;
                                    uses.merge(b.get().use(), 1, Integer::sum);
                                    if (b.get().room() != null) {
                                        rooms++;
                                        // Examples are taken where bx + bz divides by 97, up to
                                        // six, so they come from spread-out columns.
                                        if (examples.size() < 6 && (bx + bz) % 97 == 0) {
                                            examples.add(b.get().toString());
                                        }
                                    }
                                }
                            }
                            if (c.way[k] != 0 && plan == null) {
                                wayColumns++;
                                var st = RealEarthApi.street(earth, bx, bz);
                                if (st.isPresent()) {
                                    named++;
                                    streets.add(st.get());
                                }
                            }
                        }
                    }
                }
            }
            log("API on Södermalm: %d of %d building columns answered, %d in a room; "
                    + "uses %s; %d of %d street columns named, %d streets, e.g. %s",
                answered, buildingColumns, rooms, uses, named, wayColumns,
                streets.size(), streets.stream().limit(8).toList());
            for (String e : examples) log("  %s", e);
            // Over 1000 building columns, with 95 percent answered; rooms in over a third of the
            // answers; at least 5 street names covering over a quarter of way columns.
            check(buildingColumns > 1000 && answered > buildingColumns * 0.95,
                "the API knows the buildings on Södermalm (%d of %d)",
                answered, buildingColumns);
            check(rooms > answered / 3,
                "the API finds rooms on the ground floors (%d of %d)", rooms, answered);
            check(streets.size() >= 5 && named > wayColumns / 4,
                "the API names the streets on Södermalm (%d of %d columns, %d names)",
                named, wayColumns, streets.size());
        }));

        // Waypoints for minimap mods round central Stockholm, asked for until
        // the stations have arrived.
        phases.add(Map.entry("Waypoints for the minimap", (Runnable) () -> {
            // Asks up to 300 times, 200 ms apart, until a station is among the marks; the last
            // answer is kept even if no station came.
            TerrainField field = RealEarth.terrain();
            RealEarthApi.Column at =
                RealEarthApi.toBlock(earth, 59.3310, 18.0600).orElseThrow();
            List<MapWaypoints.Mark> marks = null;
            for (int i = 0; i < 300; i++) {
                marks = MapWaypoints
                    .around(field, at.x(), at.z());
                if (marks != null && marks.stream().anyMatch(m -> m.kind() == MapWaypoints.STATION)) break;
                try { Thread.sleep(200); } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            List<MapWaypoints.Mark> got =
                marks == null ? List.of() : marks;
            log("waypoints round central Stockholm: %s", got.stream()
                .map(m -> m.kind() + " " + m.name()).toList());
            Optional<MapWaypoints.Mark> stockholm = got.stream()
                .filter(m -> m.name().equals("Stockholm")).findFirst();
            check(stockholm.isPresent() && stockholm.get().kind() == MapWaypoints.CAPITAL,
                "Stockholm is a capital's waypoint round its centre");
            check(stockholm.isPresent()
                    && Math.hypot(stockholm.get().x() - at.x(), stockholm.get().z() - at.z()) < 3000,
                "Stockholm's waypoint is near its centre");
            // A few towns and stations, not a wall of them.
            long stations = got.stream().filter(m -> m.kind() == MapWaypoints.STATION).count();
            // Towns are every mark that is not a station, the capital included: 3 to 12 of them,
            // and 2 to 8 stations.
            long towns = got.size() - stations;
            check(stations >= 2 && stations <= 8 && towns >= 3 && towns <= 12,
                "a few towns and stations are marked (%d towns, %d stations)", towns, stations);
        }));

        // Eight asks for one resource at once share a single download.
        phases.add(Map.entry("Downloads", (Runnable) () -> {
            // ran counts how often the loader body runs; it must stay at 1.
            AtomicInteger ran =
                new AtomicInteger();
            // A latch, so that all the asks start at the same moment.
            CountDownLatch go = new CountDownLatch(1);
            // Eight tasks on virtual threads block on the latch, then all ask Net.once for the
            // same key at once.
            List<CompletableFuture<byte[]>> asks = new ArrayList<>();
            var threads = Executors.newVirtualThreadPerTaskExecutor();
            for (int i = 0; i < 8; i++) {
                asks.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        go.await();
                        return Net.once(
                            "selftest://same-resource", "selftest", () -> {
                                ran.incrementAndGet();
                                // Long enough that every ask lands while it runs.
                                try { Thread.sleep(300); } catch (InterruptedException ex) {
                                    // The loader sleeps 300 ms so every ask arrives while the one
                                    // download runs.
                                    Thread.currentThread().interrupt();
                                }
                                return new byte[]{42};
                            });
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }, threads));
            }
            go.countDown();
            // Every ask must get the loader's single byte, 42.
            boolean same = asks.stream().allMatch(f -> f.join()[0] == 42);
            threads.close();
            check(ran.get() == 1 && same,
                "eight asks for one resource at once make one download (%d made)", ran.get());
            for (String line : Net.report()) {
                log("  downloads: %s", line);
            }
        }));

        // The real-place advancements load.
        phases.add(Map.entry("Advancements for real places", (Runnable) () -> {
            // Nine advancements, each looked up by the mod's id for its name; all must load.
            int found = 0;
            for (String name : new String[]{
                    "root", "town", "capital", "equator", "polar_circle",
                    "prime_meridian", "date_line", "thin_air", "below_the_sea"}) {
                if (server.getAdvancements().get(RealEarth.id(name)) != null) found++;
            }
            check(found == 9, "the Real Earth advancements load (%d of 9)", found);
        }));

        // Cemeteries get headstones and allotments crops, at two places in
        // Stockholm.
        phases.add(Map.entry("Cemeteries and allotments", (Runnable) () -> {
            // Two places, each 5 x 5 chunks: cemetery columns with a headstone block above the
            // ground, and allotment columns with a crop above it.
            TerrainField field = RealEarth.terrain();
            ServerLevel level = RealEarth.earthLevel(server);
            int[] found = new int[4]; // {cemetery columns, with a headstone,
                                      //  allotment columns, with a crop}
            for (double[] place : new double[][]{{59.3555, 18.0225}, {59.3122, 18.0470}}) {
                int cx0 = (int) Math.floor(field.projection().blockX(place[0], place[1])) >> 4;
                int cz0 = (int) Math.floor(field.projection().blockZ(place[0])) >> 4;
                for (int cx = cx0 - 2; cx <= cx0 + 2; cx++) {
                    for (int cz = cz0 - 2; cz <= cz0 + 2; cz++) {
                        LevelChunk chunk = level.getChunk(cx, cz);
                        ChunkTerrain c = field.chunkIfReady(cx, cz);
                        // i walks 256 columns: x is its low four bits and z the high four.
                        for (int i = 0; c != null && i < 256; i++) {
                            // The world chunk is loaded above before its terrain is read, and a
                            // chunk with no terrain yet is skipped.
                            int x = i & 15, z = i >> 4;
                            int k = ChunkTerrain.index(x, z);
                            BlockState above = chunk.getBlockState(new BlockPos(x, c.topSolidY[k] + 1, z));
                            if (c.grounds[k] == ChunkTerrain.CEMETERY) {
                                found[0]++;
                                found[1] += above.is(Blocks.STONE_BRICK_WALL)
                                    || above.is(Blocks.MOSSY_STONE_BRICK_WALL)
                                    || above.is(Blocks.ANDESITE_WALL)
                                    || above.is(Blocks.CHISELED_STONE_BRICKS) ? 1 : 0;
                            } else if (c.grounds[k] == ChunkTerrain.ALLOTMENT) {
                                found[2]++;
                                found[3] += above.is(BlockTags.CROPS) ? 1 : 0;
                            }
                        }
                    }
                }
            }
            log("cemetery: %d columns, %d headstones; allotments: %d columns, %d crops",
                found[0], found[1], found[2], found[3]);
            // Over 100 cemetery columns with over 10 headstones, and over 50 allotment columns
            // with over 25 crops.
            check(found[0] > 100 && found[1] > 10 && found[2] > 50 && found[3] > 25,
                "cemeteries have headstones, allotments crops (%d, %d)", found[1], found[3]);
        }));

        // A start point in the sea moves to the nearest dry land.
        phases.add(Map.entry("Spawning on land", (Runnable) () -> {
            // landNear returns {x, z} of dry land near a point in Saltsjön; that column must have
            // no water top.
            TerrainField field = RealEarth.terrain();
            // Saltsjön off Stockholm.
            int x = (int) field.projection().blockX(59.3205, 18.1100);
            int z = (int) field.projection().blockZ(59.3205);
            int[] land = field.landNear(x, z);
            ChunkTerrain t = field.chunkIfReady(land[0] >> 4, land[1] >> 4);
            boolean dry = t != null && t.waterTopY[ChunkTerrain.index(land[0] & 15, land[1] & 15)]
                == Integer.MIN_VALUE;
            // The distance in blocks over blocks per metre, in km: 800 blocks at one block per
            // metre is 0.8 km. It must be between 50 m and 3 km.
            double km = Math.hypot(land[0] - x, land[1] - z)
                / field.projection().blocksPerMeter(59.32) / 1000;
            log("spawn from Saltsjön: land at %d,%d, %.2f km away, %s",
                land[0], land[1], km, dry ? "dry" : "in water");
            check(dry && km > 0.05 && km < 3.0,
                "a start point in the sea moves to the nearest land (%.2f km)", km);
        }));

        // Fish may spawn in Siljan, a lake well above sea level.
        phases.add(Map.entry("Fish in lakes above the sea", (Runnable) () -> {
            // Lake Siljan, well above sea level.
            TerrainField field = RealEarth.terrain();
            int x = (int) field.projection().blockX(60.88, 14.75);
            int z = (int) field.projection().blockZ(60.88);
            LevelChunk chunk = earth.getChunk(x >> 4, z >> 4);
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            // pos is two blocks under the height the chunk's WORLD_SURFACE heightmap gives for the
            // column; both it and the block two above must hold water.
            BlockPos pos = new BlockPos(x, top - 2, z);
            boolean water = earth.getFluidState(pos).is(FluidTags.WATER)
                && earth.getFluidState(pos.above(2)).is(FluidTags.WATER);
            int ok = 0;
            // The cod spawn rule is tried with 20 fixed seeds and must pass every time.
            for (long seed = 0; seed < 20; seed++) {
                ok += WaterAnimal.checkSurfaceWaterAnimalSpawnRules(
                    EntityType.COD, earth,
                    EntitySpawnReason.NATURAL, pos,
                    RandomSource.create(seed)) ? 1 : 0;
            }
            log("fish in Siljan: water surface at Y %d (%s), the spawn rule allows %d of 20",
                top - 1, water ? "deep enough" : "not water", ok);
            check(water && ok == 20, "fish may spawn in lakes above the sea (%d of 20)", ok);
        }));

        // Railways at five places; the totals are judged in the verdict phase.
        int[] ride = new int[9];
        // ride sums the nine counts of rideRails over the five places; the verdict phase reads it,
        // so it only sees the rail phases that ran before it.
        for (double[] place : new double[][]{
                {59.3458, 18.0182}, {59.6200, 17.8600}, {59.6141, 17.8612},
                {57.7150, 11.9904}, {59.3140, 18.0700}}) {
            // The coordinates are part of the phase's name, so -Drealearth.selftestOnly can pick a
            // single place.
            phases.add(Map.entry(String.format(Locale.ROOT, "Railways at %.4f, %.4f", place[0], place[1]), (Runnable) () -> {
                TerrainField field = RealEarth.terrain();
                int cx = (int) Math.floor(field.projection().blockX(place[0], place[1])) >> 4;
                int cz = (int) Math.floor(field.projection().blockZ(place[0])) >> 4;
                int[] r = rideRails(earth, field, cx, cz, 3);
                log("rails at %.4f, %.4f: %d rails, %d broken ends (%d on a gap, %d not joining), %d track ends, %d powered (%d without power); %d tunnel columns, %d lanterns",
                    place[0], place[1], r[0], r[1], r[4], r[5], r[8], r[2], r[3], r[6], r[7]);
                for (int i = 0; i < ride.length; i++) ride[i] += r[i];
            }));
        }

        // Tunnel bores: covered, lit, and no lantern hanging under open sky.
        // The third value says whether the main-tunnel checks apply there.
        for (double[] place : new double[][]{
                {59.3150, 18.0720, 1.0},
                {59.3335, 18.0587, 1.0},
                {57.7122, 11.9785, 1.0},
                {59.6141, 17.8612, 0.0}}) {
            // The third value is 1 where main tunnels must be covered and lit, and 0 where only
            // the hanging-lantern rule applies.
            phases.add(Map.entry(String.format(Locale.ROOT,
                "Tunnels under the ground at %.4f, %.4f", place[0], place[1]), (Runnable) () -> {
                TerrainField field = RealEarth.terrain();
                int cx0 = (int) Math.floor(field.projection().blockX(place[0], place[1])) >> 4;
                int cz0 = (int) Math.floor(field.projection().blockZ(place[0])) >> 4;
                int bores = 0, open = 0, mainBores = 0, mainOpen = 0, lanterns = 0, hanging = 0;
                Map<Integer, Integer> openKinds = new TreeMap<>();
                List<String> samples = new ArrayList<>();
                for (int cx = cx0 - 3; cx <= cx0 + 3; cx++) {
                    for (int cz = cz0 - 3; cz <= cz0 + 3; cz++) {
                        ChunkTerrain c;
                        try {
                            c = field.chunkBlocking(cx, cz, 120);
                        } catch (Exception e) {
                            continue;
                        }
                        // The world chunk is generated so the blocks and heightmap read below are
                        // real.
                        earth.getChunk(cx, cz);
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) {
                                int k = ChunkTerrain.index(x, z);
                                // Only bore columns, where the tunnel passes under ground, are
                                // judged.
                                if (c.tunnel[k] != ChunkTerrain.TUNNEL_BORE) continue;
                                bores++;
                                // Way kinds 5 to 9 are the main roads and railways.
                                byte kind = c.tunnelKind[k];
                                // Main tunnels carry major roads, motorways, rail beds, railways
                                // and trams.
                                boolean main = kind == Ways.MAJOR || kind == Ways.MOTORWAY
                                    || kind == Ways.RAIL_BED || kind == Ways.RAIL || kind == Ways.TRAM;
                                if (main) mainBores++;
                                int bx = cx * 16 + x, bz = cz * 16 + z;
                                // The roof is five blocks over the tunnel floor. A column is open
                                // when the world surface there is at most one block above the
                                // roof.
                                int roof = c.tunnelY[k] + 4 + 1;
                                int sky = earth.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                                boolean exposed = sky <= roof + 1;
                                if (exposed) {
                                    open++;
                                    openKinds.merge((int) c.tunnelKind[k], 1, Integer::sum);
                                    if (main) mainOpen++;
                                }
                                // A lantern hangs just under the roof; it hangs from nothing when
                                // the roof block itself is air.
                                if (earth.getBlockState(new BlockPos(bx, roof - 1, bz)).is(Blocks.LANTERN)) {
                                    lanterns++;
                                    if (earth.getBlockState(new BlockPos(bx, roof, bz)).isAir()) {
                                        hanging++;
                                    }
                                }
                                // A sparse, fixed sample of up to 12 columns is logged in detail.
                                if ((bx * 31 + bz) % 211 == 0 && samples.size() < 12) {
                                    samples.add(String.format(Locale.ROOT,
                                        "%d,%d floor %d roof %d ground %d (%.1f m) surface %d%s",
                                        bx, bz, c.tunnelY[k], roof, c.topSolidY[k],
                                        c.groundMeters[k], sky, exposed ? " OPEN" : ""));
                                }
                            }
                        }
                    }
                }
                log("tunnels at %.4f, %.4f: %d bore columns, %d open to the sky (by way kind %s); "
                        + "%d lanterns, %d hanging from nothing",
                    place[0], place[1], bores, open, openKinds, lanterns, hanging);
                for (String s : samples) log("  %s", s);
                if (place[2] > 0) {
                    // At main-tunnel places: over 50 main bore columns with at most 1 in 20 open,
                    // and at least one lantern.
                    check(mainBores > 50 && mainOpen * 20 <= mainBores,
                        "main road and rail tunnels at %.4f, %.4f run under the ground "
                            + "(%d of %d bore columns open)", place[0], place[1], mainOpen, mainBores);
                    check(lanterns > 0,
                        "tunnels at %.4f, %.4f are lit (%d lanterns)", place[0], place[1], lanterns);
                }
                // Holds at every place: no lantern hanging under open sky.
                check(hanging == 0,
                    "no tunnel lantern at %.4f, %.4f hangs under the open sky (%d)",
                    place[0], place[1], hanging);
            }));
        }

        phases.add(Map.entry("Railways: the verdict", (Runnable) () -> {
            // Over 100 rails with at most one broken end per 200 rails; powered rails at least 1
            // in 20 with none unpowered; over 50 tunnel columns and some lanterns.
            check(ride[0] > 100 && ride[1] * 200 <= ride[0],
                "rails join up end to end (%d broken ends over %d rails)", ride[1], ride[0]);
            check(ride[2] * 20 >= ride[0] && ride[3] == 0,
                "railways are powered (%d powered rails, %d without power, over %d rails)",
                ride[2], ride[3], ride[0]);
            check(ride[6] > 50 && ride[7] > 0,
                "railway tunnels are dug out and lit (%d tunnel columns, %d lanterns)",
                ride[6], ride[7]);
        }));

        // Slimes spawn deep in slime chunks, 60 blocks under sea level, and
        // not on the surface.
        phases.add(Map.entry("Slimes", (Runnable) () -> {
            // Searches 17 x 17 chunks round the start, rows along Z within each X, stopping after
            // three slime chunks.
            TerrainField field = RealEarth.terrain();
            int startChunkX = (int) field.projection().blockX(59.3293, 18.0686) >> 4;
            int startChunkZ = (int) field.projection().blockZ(59.3293) >> 4;
            int surface = 0;
            int deep = 0;
            int chunks = 0;
            // The first three slime chunks near the start.
            for (int cx = startChunkX - 8; cx <= startChunkX + 8 && chunks < 3; cx++) {
                // The vanilla slime chunk test: a chunk is one when this seeded random's
                // nextInt(10) is 0.
                for (int cz = startChunkZ - 8; cz <= startChunkZ + 8 && chunks < 3; cz++) {
                    if (WorldgenRandom.seedSlimeChunk(cx, cz, earth.getSeed(), 987234911L)
                            .nextInt(10) != 0) continue;
                    chunks++;
                    var chunk = earth.getChunk(cx, cz);
                    int x = cx * 16 + 8;
                    int z = cz * 16 + 8;
                    BlockPos top = new BlockPos(x, chunk.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 8, 8) + 1, z);
                    // Y -1260 is 60 blocks under sea level, Y -1200; the other test point is just
                    // above the surface at the chunk's middle.
                    BlockPos low = new BlockPos(x, -1260, z);
                    // 200 seeded tries at each point: none may pass at the surface, and some must
                    // pass deep down.
                    for (long seed = 0; seed < 200; seed++) {
                        surface += Slime.checkSlimeSpawnRules(EntityType.SLIME, earth,
                            EntitySpawnReason.NATURAL, top,
                            RandomSource.create(seed)) ? 1 : 0;
                        deep += Slime.checkSlimeSpawnRules(EntityType.SLIME, earth,
                            EntitySpawnReason.NATURAL, low,
                            RandomSource.create(seed)) ? 1 : 0;
                    }
                }
            }
            log("slime spawn rule in %d slime chunks, 200 tries each: %d on the surface, "
                + "%d 60 blocks under the sea", chunks, surface, deep);
            check(chunks > 0 && surface == 0 && deep > 0,
                "slimes spawn deep in slime chunks, not on the surface "
                    + "(%d surface, %d deep)", surface, deep);
        }));

        // Real buildings in central Stockholm: plans, blocks, loot, uses,
        // colours, roofs, street life, signs, nothing floating, and rooms that
        // can be walked to.
        phases.add(Map.entry("Buildings", (Runnable) () -> {
            // Plans are surveyed over 13 x 13 chunks round the start; ids counts each building
            // once though it may span several chunks.
            TerrainField field = RealEarth.terrain();
            int columns = 0;
            int maxFloors = 0;
            int minStorey = Integer.MAX_VALUE;
            int bestCx = 0, bestCz = 0, bestColumns = 0;
            Set<Long> ids = new HashSet<>();

            // A chunk whose terrain fails is skipped; the chunk with the most building columns
            // becomes the centre of the later checks.
            for (int cx = startCx - 6; cx <= startCx + 6; cx++) {
                for (int cz = startCz - 6; cz <= startCz + 6; cz++) {
                    ChunkTerrain c;
                    try {
                        c = field.chunkBlocking(cx, cz, 120);
                    } catch (Exception e) {
                        continue;
                    }
                    int here = 0;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            if (c.building[ChunkTerrain.index(x, z)] != 0) here++;
                        }
                    }
                    for (BuildingPlan plan : c.plans) {
                        ids.add(plan.id);
                        maxFloors = Math.max(maxFloors, plan.floors);
                        minStorey = Math.min(minStorey, plan.storey);
                    }
                    columns += here;
                    if (here > bestColumns) {
                        bestColumns = here;
                        bestCx = cx;
                        bestCz = cz;
                    }
                }
            }
            log("buildings in 13 x 13 chunks of central Stockholm: %d buildings over " +
                "%d columns; up to %d floors, storeys at least %d blocks",
                ids.size(), columns, maxFloors, minStorey);
            check(ids.size() > 20 && columns > 10_000, "the city's real buildings are planned");
            // Tallest building has 4 to maxFloors floors; every storey is at least 5 blocks.
            check(maxFloors <= RealEarth.config().maxFloors && maxFloors >= 4 && minStorey >= 5,
                "floors are 5+ blocks, at most %d of them",
                RealEarth.config().maxFloors);

            // The blocks in the 3 x 3 chunks round the chunk with the most
            // building columns.
            Map<String, Integer> blocks = new TreeMap<>();
            // Blocks are tallied in the 3 x 3 chunks round the busiest chunk, in every building
            // column from the plan's floor to one above its roof.
            for (int cx = bestCx - 1; cx <= bestCx + 1; cx++) {
                for (int cz = bestCz - 1; cz <= bestCz + 1; cz++) {
                    LevelChunk c = earth.getChunk(cx, cz);
                    ChunkTerrain t = field.chunkIfReady(cx, cz);
                    if (t == null) continue;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (t.building[k] == 0) continue;
                            // building[k] is a 1-based index into plans, with 0 meaning no
                            // building.
                            BuildingPlan plan = t.plans.get(t.building[k] - 1);
                            for (int y = plan.floorY; y <= t.roofY[k] + 1; y++) {
                                String name = c.getBlockState(new BlockPos(x, y, z))
                                    .getBlock().getDescriptionId().replace("block.minecraft.", "");
                                blocks.merge(name, 1, Integer::sum);
                            }
                        }
                    }
                }
            }
            log("blocks in 3 x 3 chunks of buildings: %s", blocks);

            int beds = 0;
            int mostBeds = 0;
            // Beds are counted over 13 x 13 chunks round the busiest chunk, each generated first;
            // the first chunk with the most beds becomes homesAt for the townsfolk check.
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    earth.getChunk(cx, cz);
                    ChunkTerrain t = field.chunkIfReady(cx, cz);
                    beds += t == null ? 0 : t.beds.size();
                    if (t != null && t.beds.size() > mostBeds) {
                        mostBeds = t.beds.size();
                        homesAt = new int[]{cx, cz};
                    }
                }
            }
            // Doors are counted as blocks whose name ends in _door; a door stands two blocks tall,
            // so one door counts twice.
            int doors = blocks.entrySet().stream()
                .filter(e -> e.getKey().endsWith("_door"))
                .mapToInt(Map.Entry::getValue).sum();
            check(blocks.getOrDefault("glass_pane", 0) > 100
                    && blocks.getOrDefault("lantern", 0) > 5
                    && blocks.getOrDefault("air", 0) > 1_000,
                "buildings have windows, lanterns and rooms");
            check(beds >= 5 && doors >= 6,
                "buildings have beds (%d) and door blocks (%d)", beds, doors);

            // Containers with loot tables, and books on chiseled shelves.
            int looted = 0;
            // Containers with a loot table and books on chiseled shelves in the 3 x 3 chunks; at
            // least 3 looted containers, and at least half of all.
            int containers = 0;
            int books = 0;
            for (int cx = bestCx - 1; cx <= bestCx + 1; cx++) {
                for (int cz = bestCz - 1; cz <= bestCz + 1; cz++) {
                    for (var be : earth.getChunk(cx, cz).getBlockEntities().values()) {
                        if (be instanceof RandomizableContainerBlockEntity r) {
                            containers++;
                            if (r.getLootTable() != null) looted++;
                        } else if (be instanceof ChiseledBookShelfBlockEntity shelf) {
                            books += shelf.getItems().stream()
                                .filter(item -> !item.isEmpty()).count();
                        }
                    }
                }
            }
            log("containers in 3 x 3 chunks of buildings: %d, %d with a loot table; "
                + "%d books on chiseled shelves", containers, looted, books);
            check(looted >= 3 && looted * 2 >= containers,
                "chests and storeroom barrels have loot tables (%d of %d)", looted, containers);
            // Set for the Lootr check after the soak: the chunk and how many of its containers
            // should convert.
            lootrCheck = new int[]{bestCx, bestCz, looted};
            LootTable storeroom = server.reloadableRegistries().getLootTable(
                ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.fromNamespaceAndPath("realearth", "chests/storeroom")));
            // getLootTable gives LootTable.EMPTY for an id it cannot find.
            check(storeroom != LootTable.EMPTY, "the storeroom loot table loads");
            // A bookshop's loot rolled in Gamla stan holds a map of the town.
            LootTable bookshop = server.reloadableRegistries().getLootTable(
                ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.fromNamespaceAndPath("realearth", "chests/shop_books")));
            // The loot origin is Gamla stan at Y 0, so a rolled map can name the town at that
            // spot.
            Vec3 at = new Vec3(field.projection().blockX(59.3250, 18.0710), 0,
                field.projection().blockZ(59.3250));
            LootParams params = new LootParams.Builder(earth)
                .withParameter(LootContextParams.ORIGIN, at)
                .create(LootContextParamSets.CHEST);
            ItemStack map = null;
            // Up to 200 seeds are tried, stopping at the first seed that gives any map.
            for (long seed = 0; seed < 200 && map == null; seed++) {
                for (ItemStack item : bookshop.getRandomItems(params, seed)) {
                    if (item.is(Items.FILLED_MAP) || item.is(Items.MAP)) map = item;
                }
            }
            String name = map == null ? "none" : map.getHoverName().getString();
            log("town map from a bookshop in Gamla stan: %s, %s",
                map == null ? "none" : map.getItem(), name);
            // The map must be filled, not blank, and its name must contain Stockholm.
            check(map != null && map.is(Items.FILLED_MAP) && name.contains("Stockholm"),
                "bookshops sell maps of their own town (%s)", name);

            // Building uses, shops and rooms.
            Map<String, Integer> uses = new TreeMap<>();
            // Over 13 x 13 chunks, each plan once: uses with any hall, how storeys are reached,
            // shop trades and room kinds.
            Map<String, Integer> trades = new TreeMap<>();
            Map<String, Integer> kinds = new TreeMap<>();
            Set<Long> seen = new HashSet<>();
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    ChunkTerrain c = field.chunkIfReady(cx, cz);
                    if (c == null) continue;
                    for (BuildingPlan plan : c.plans) {
                        if (!seen.add(plan.id)) continue;
                        uses.merge(plan.use + (plan.hall != null
                            ? "/" + plan.hall : ""), 1, Integer::sum);
                        // Storeyed buildings other than warehouses are reached
                        // by stairs or by ladder.
                        if (plan.floors > 1 && plan.use != BuildingPlan.Use.WAREHOUSE) {
                            // Buildings of more than one floor, warehouses aside, are tallied by
                            // stairs or ladder; each ladder one's ground floor is sketched in the
                            // log.
                            uses.merge(plan.interior().stairs.isEmpty()
                                ? "storeys by ladder" : "storeys by stairs", 1, Integer::sum);
                            if (plan.interior().stairs.isEmpty()) {
                                log("ladder building %d (%s, %d floors of %d): ground floor\n%s",
                                    plan.id, plan.use, plan.floors, plan.storey,
                                    plan.interior().sketch(0));
                            }
                        }
                        plan.shops.forEach(s -> trades.merge(s.trade().name(), 1, Integer::sum));
                        plan.interior().rooms.forEach(r -> kinds.merge(r.kind.name(), 1, Integer::sum));
                    }
                }
            }
            log("building uses in 13 x 13 chunks of Stockholm: %s; shops %s; rooms %s",
                uses, trades, kinds);
            // Over 10 flats or offices together, at least one shop, and over 20 bedrooms.
            check(uses.getOrDefault("FLATS", 0) + uses.getOrDefault("OFFICES", 0) > 10
                    && !trades.isEmpty()
                    && kinds.getOrDefault("BED", 0) > 20,
                "buildings are flats, offices and shops, divided into rooms");

            // Map colours: a building with a colour has a wall of its colour's
            // block on its second storey; towers stand on their roofs.
            int coloured = 0, matched = 0, towers = 0, standing = 0;
            // counted holds tower keys and building ids together, so each tower and each coloured
            // building is judged once.
            Map<String, Integer> walls = new TreeMap<>();
            Set<Long> counted = new HashSet<>();
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    ChunkTerrain c = field.chunkIfReady(cx, cz);
                    if (c == null) continue;
                    LevelChunk chunk = earth.getChunk(cx, cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (c.building[k] == 0) continue;
                            BuildingPlan plan = c.plans.get(c.building[k] - 1);
                            int wx = cx * 16 + x, wz = cz * 16 + z;
                            BuildingPlan.Tower tower = plan.towerAt(wx, wz);
                            // A tower is keyed by plan.id * 31 + its top Y; it stands when the
                            // block under its cap, topY - capRise, is not air.
                            if (tower != null && counted.add(plan.id * 31L + tower.topY())) {
                                towers++;
                                if (!chunk.getBlockState(new BlockPos(
                                        x, tower.topY() - tower.capRise(), z)).isAir()) {
                                    standing++;
                                }
                            }
                            // Facades.wall gives the block for the plan's map colour, or null when
                            // it has none.
                            Block wall = Facades.wall(plan.colour);
                            // A plan's id is added to counted so each building is looked at once;
                            // the tower keys above use a different formula.
                            if (wall == null || !counted.add(plan.id)) continue;
                            coloured++;
                            walls.merge(wall.getDescriptionId()
                                .replace("block.minecraft.", ""), 1, Integer::sum);
                            boolean found = false;
                            // Any column of this building in this chunk will do: the wall block
                            // must appear somewhere in the second storey, from floorY + storey + 1
                            // up one storey.
                            for (int i = 0; i < 16 && !found; i++) {
                                for (int j = 0; j < 16 && !found; j++) {
                                    int kk = ChunkTerrain.index(i, j);
                                    if (c.building[kk] == 0
                                            || c.plans.get(c.building[kk] - 1).id != plan.id) continue;
                                    for (int dy = 1; dy <= plan.storey && !found; dy++) {
                                        found = chunk.getBlockState(new BlockPos(
                                            i, plan.floorY + plan.storey + dy, j)).is(wall);
                                    }
                                }
                            }
                            if (found) matched++;
                        }
                    }
                }
            }
            log("map colours in 13 x 13 chunks of Stockholm: %d coloured buildings " +
                "(%d built in their colour's block), walls %s; %d towers, %d standing",
                coloured, matched, walls, towers, standing);
            // At least 3 coloured buildings, and 80 percent built in their colour's block; every
            // tower found must stand.
            check(coloured >= 3 && matched * 10 >= coloured * 8,
                "buildings are built in their colours from the map (%d of %d)",
                matched, coloured);
            check(towers >= 1 && standing == towers,
                "towers stand on the roofs of their buildings (%d of %d)", standing, towers);

            // Building detail: the shapes in central Stockholm's tile, and the
            // roofs the plans round it took.
            OsmDetail detail = field.map() == null ? null : field.map().detail();
            // shapes stays -1 without map detail or when the tile fails, which fails the check
            // below.
            int shapes = -1;
            try {
                shapes = detail == null ? -1
                    : detail.tile(9014, 4818).get(120, TimeUnit.SECONDS).shapes().size();
            } catch (Exception e) {
                log("building detail: %s", e);
            }
            Map<String, Integer> roofs = new TreeMap<>();
            Map<String, Integer> caps = new TreeMap<>();
            Set<Long> seenPlans = new HashSet<>();
            // Roofs are counted over 81 x 81 chunks, but only from terrain already built, so the
            // sample is what earlier work left.
            for (int cx = bestCx - 40; cx <= bestCx + 40; cx++) {
                for (int cz = bestCz - 40; cz <= bestCz + 40; cz++) {
                    ChunkTerrain c = field.chunkIfReady(cx, cz);
                    for (BuildingPlan plan : c == null ? List.<BuildingPlan>of() : c.plans) {
                        if (seenPlans.add(plan.id)) {
                            roofs.merge(plan.roof.name(), 1, Integer::sum);
                            plan.towers.forEach(t -> caps.merge(t.roof().name(), 1, Integer::sum));
                        }
                    }
                }
            }
            log("building detail: %d shapes in central Stockholm's tile; of %d buildings "
                    + "planned round it, roofs %s; tower caps %s",
                shapes, seenPlans.size(), roofs, caps);
            // A roof of NONE does not count as mapped; at least 1 in 20 buildings must have
            // another, among at least 30 buildings.
            int mapped = roofs.entrySet().stream()
                .filter(e -> !e.getKey().equals("NONE")).mapToInt(Map.Entry::getValue).sum();
            check(shapes > 100 && seenPlans.size() >= 30
                    && mapped * 20 >= seenPlans.size(),
                "buildings take their roofs as mapped (%d shapes in the tile, "
                    + "%d of %d buildings)", shapes, mapped, seenPlans.size());

            // Street life: what stands on the ground outside buildings, in
            // parks, cemeteries, allotments and flower beds.
            Map<String, Integer> life = new TreeMap<>();
            // Only columns outside buildings: kinds of grounds, park columns beside a way, and
            // what stands one to three blocks above the ground.
            int parkColumns = 0;
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    ChunkTerrain c = field.chunkIfReady(cx, cz);
                    if (c == null) continue;
                    LevelChunk chunk = earth.getChunk(cx, cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (c.building[k] != 0) continue;
                            parkColumns += c.park[k] ? 1 : 0;
                            if (c.grounds[k] != 0) {
                                // Any grounds kind other than the three named counts as a pitch.
                                life.merge(switch (c.grounds[k]) {
                                    case ChunkTerrain.CEMETERY -> "cemetery columns";
                                    case ChunkTerrain.ALLOTMENT -> "allotment columns";
                                    case ChunkTerrain.FLOWERBED -> "flower bed columns";
                                    default -> "pitch columns";
                                }, 1, Integer::sum);
                            }
                            // Park columns next to a way.
                            if (c.park[k] && c.way[k] == 0) {
                                boolean path = false;
                                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                                    // Neighbours one block off may sit in the ring beyond the
                                    // chunk, which index accepts.
                                    path |= c.way[ChunkTerrain.index(x + d[0], z + d[1])] != 0;
                                }
                                if (path) life.merge("park edges by paths", 1, Integer::sum);
                            }
                            int ground = c.topSolidY[k];
                            for (int y = ground + 1; y <= ground + 3; y++) {
                                BlockState state = chunk.getBlockState(new BlockPos(x, y, z));
                                // The first match in this chain names a block, so a stone brick
                                // wall on any column counts as a fountain column, never a
                                // headstone.
                                String what = state.is(Blocks.CAULDRON) ? "bins"
                                    : state.is(Blocks.WATER_CAULDRON) ? "drinking water"
                                    : state.is(Blocks.WAXED_OXIDIZED_CHISELED_COPPER) ? "statues"
                                    : state.is(Blocks.CHISELED_QUARTZ_BLOCK) ? "monuments"
                                    : state.is(Blocks.SPRUCE_STAIRS) ? "benches"
                                    : state.is(Blocks.STONE_BRICK_WALL) ? "fountain columns"
                                    : state.is(Blocks.OAK_PRESSURE_PLATE) ? "picnic tables"
                                    : c.park[k] && state.is(Blocks.LANTERN) ? "park lamps"
                                    : c.park[k] && state.is(BlockTags.SMALL_FLOWERS) ? "park flowers"
                                    : c.grounds[k] == ChunkTerrain.CEMETERY
                                        && (state.is(Blocks.STONE_BRICK_WALL)
                                            || state.is(Blocks.MOSSY_STONE_BRICK_WALL)
                                            || state.is(Blocks.ANDESITE_WALL)
                                            || state.is(Blocks.CHISELED_STONE_BRICKS))
                                        ? "headstones"
                                    : c.grounds[k] == ChunkTerrain.ALLOTMENT
                                        && state.is(BlockTags.CROPS) ? "crops"
                                    : c.grounds[k] == ChunkTerrain.FLOWERBED
                                        && state.is(BlockTags.SMALL_FLOWERS)
                                        ? "bedded flowers" : null;
                                if (what != null) life.merge(what, 1, Integer::sum);
                            }
                        }
                    }
                }
            }
            log("street life in 13 x 13 chunks of Stockholm: %s; %d park columns",
                life, parkColumns);
            // The first marina, dock or ferry terminal in central Stockholm's
            // map tile that its chunk carries too is where the boats are
            // counted later.
            try {
                // The first marina, dock or ferry terminal in the tile whose chunk, once
                // generated, also lists a point of that kind becomes harbourAt.
                for (var poi : field.map().tile(9014, 4818)
                        .get(60, TimeUnit.SECONDS).pois()) {
                    if (!Set.of("marina", "dock", "ferry_terminal").contains(poi.subclass())) continue;
                    double lat = Mercator.latitudeOfSampleY(poi.y());
                    double lon = (poi.x() + 0.5) / 8_388_608d * 360 - 180;
                    int bx = (int) Math.floor(field.projection().blockX(lat, lon));
                    int bz = (int) Math.floor(field.projection().blockZ(lat));
                    earth.getChunk(bx >> 4, bz >> 4);
                    ChunkTerrain c = field.chunkIfReady(bx >> 4, bz >> 4);
                    if (c != null && c.pois.stream().anyMatch(q -> poi.subclass().equals(q.subclass()))) {
                        harbourAt = new int[]{bx >> 4, bz >> 4};
                        log("harbour: %s %s at %d,%d",
                            poi.subclass(), poi.name(), bx, bz);
                        break;
                    }
                }
            } catch (Exception e) {
                log("harbour: %s", e);
            }
            check(life.getOrDefault("bins", 0) >= 1
                    && life.getOrDefault("benches", 0) >= 3
                    && parkColumns > 200,
                "streets and parks have their furniture (%s)", life);
            // Grounds large enough to judge must carry what grows or stands there.
            check((life.getOrDefault("cemetery columns", 0) < 50
                        || life.getOrDefault("headstones", 0) > 0)
                    && (life.getOrDefault("allotment columns", 0) < 50
                        || life.getOrDefault("crops", 0) > 0)
                    && (life.getOrDefault("flower bed columns", 0) < 20
                        || life.getOrDefault("bedded flowers", 0) > 0),
                "cemeteries have headstones, allotments crops, flower beds flowers (%s)", life);

            // No lava near the ground in the city.
            int lava = 0;
            // From six blocks under the ground to four above it, over 13 x 13 chunks, no block may
            // hold lava.
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    ChunkTerrain c = field.chunkIfReady(cx, cz);
                    if (c == null) continue;
                    LevelChunk chunk = earth.getChunk(cx, cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int ground = c.topSolidY[ChunkTerrain.index(x, z)];
                            for (int y = ground - 6; y <= ground + 4; y++) {
                                if (chunk.getFluidState(new BlockPos(x, y, z))
                                        .is(FluidTags.LAVA)) lava++;
                            }
                        }
                    }
                }
            }
            check(lava == 0, "no lava at the ground in the city (%d blocks)", lava);

            // Signs with text: standing street name posts, and wall signs over
            // doors.
            int streetSigns = 0, doorSigns = 0;
            // Signs with any front text: wall signs count as over doors, standing ones as street
            // name posts; up to 8 examples.
            List<String> examples = new ArrayList<>();
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    for (var be : earth.getChunk(cx, cz).getBlockEntities().values()) {
                        if (!(be instanceof SignBlockEntity sign)) continue;
                        StringBuilder text = new StringBuilder();
                        for (Component line : sign.getFrontText().getMessages(false)) {
                            if (!line.getString().isEmpty()) {
                                text.append(text.length() > 0 ? " " : "").append(line.getString());
                            }
                        }
                        if (text.length() == 0) continue;
                        boolean wall = sign.getBlockState().getBlock() instanceof WallSignBlock;
                        if (wall) doorSigns++; else streetSigns++;
                        if (examples.size() < 8) {
                            examples.add(wall ? "door: " + text : "street: " + text);
                        }
                    }
                }
            }
            log("signs in 13 x 13 chunks of Stockholm: %d street name posts, %d over doors; e.g. %s",
                streetSigns, doorSigns, examples);
            check(streetSigns >= 10 && doorSigns >= 1,
                "streets and shops have their names on signs (%d streets, %d doors)", streetSigns, doorSigns);

            // Nothing in the buildings may float: no block without any
            // neighbour, no carpet, plate, pot or bed over air, and no outer
            // door above the ground floor.
            int floating = 0, unsupported = 0, skyDoors = 0;
            // Every non-air block from just over a building's floor to one above its roof peak is
            // checked in the 3 x 3 chunks.
            for (int cx = bestCx - 1; cx <= bestCx + 1; cx++) {
                for (int cz = bestCz - 1; cz <= bestCz + 1; cz++) {
                    earth.getChunk(cx, cz);
                    ChunkTerrain c = field.chunkIfReady(cx, cz);
                    if (c == null) continue;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (c.building[k] == 0) continue;
                            BuildingPlan plan = c.plans.get(c.building[k] - 1);
                            for (int y = plan.floorY + 1; y <= plan.roofBaseY() + plan.roofRise + 1; y++) {
                                BlockPos pos = new BlockPos(cx * 16 + x, y, cz * 16 + z);
                                BlockState s = earth.getBlockState(pos);
                                if (s.isAir()) continue;
                                // A block floats when all 26 blocks round it are air.
                                boolean alone = true;
                                for (int dx = -1; dx <= 1 && alone; dx++) {
                                    for (int dy = -1; dy <= 1 && alone; dy++) {
                                        for (int dz = -1; dz <= 1 && alone; dz++) {
                                            if (dx == 0 && dy == 0 && dz == 0) continue;
                                            alone = earth.getBlockState(pos.offset(dx, dy, dz)).isAir();
                                        }
                                    }
                                }
                                // The post-increment counts every floating block but logs only the
                                // first five.
                                if (alone && floating++ < 5) {
                                    StringBuilder around = new StringBuilder();
                                    for (int d = 0; d < 4; d++) {
                                        // d runs north, east, south and west, and logs each
                                        // neighbour's building index and roof Y.
                                        int nx = x + (d == 1 ? 1 : d == 3 ? -1 : 0);
                                        int nz = z + (d == 2 ? 1 : d == 0 ? -1 : 0);
                                        int nk = ChunkTerrain.index(nx, nz);
                                        around.append(" ").append(c.building[nk])
                                            .append("/").append(c.building[nk] == 0 ? "-" : c.roofY[nk]);
                                    }
                                    log("  floating %s at %d,%d,%d: building %d (roof Y %d, %s, %d floors from Y %d); neighbours' buildings/roof Y:%s",
                                        s.getBlock().getDescriptionId(), pos.getX(), pos.getY(), pos.getZ(),
                                        c.building[k], c.roofY[k], plan.use, plan.floors, plan.floorY, around);
                                }
                                Block b = s.getBlock();
                                // Doors more than three blocks over the floor are above the ground
                                // floor door's height.
                                if (b instanceof DoorBlock
                                        && y > plan.floorY + 3) {
                                    // A door is in an outer wall when a
                                    // neighbouring column belongs to no building
                                    // or another one.
                                    boolean outer = false;
                                    for (Direction d : Direction.Plane.HORIZONTAL) {
                                        int nk = ChunkTerrain.index(
                                            x + d.getStepX(), z + d.getStepZ());
                                        // A door is in an outer wall when some horizontal
                                        // neighbour column has a different building index, none
                                        // included.
                                        outer |= c.building[nk] != c.building[k];
                                    }
                                    if (outer && skyDoors++ < 3) {
                                        log("  door to nowhere at %d,%d,%d", pos.getX(), pos.getY(), pos.getZ());
                                    }
                                }
                                boolean needsFloor = b instanceof CarpetBlock
                                    || b instanceof PressurePlateBlock
                                    || b instanceof FlowerPotBlock
                                    || b instanceof BedBlock;
                                // A block that needs a floor fails when the block under it is air;
                                // only the first five are logged.
                                if (needsFloor && earth.getBlockState(pos.below()).isAir()
                                        && unsupported++ < 5) {
                                    log("  unsupported %s at %d,%d,%d", b.getDescriptionId(), pos.getX(), pos.getY(), pos.getZ());
                                }
                            }
                        }
                    }
                }
            }
            log("in 3 x 3 chunks of buildings: %d floating blocks, %d with nothing under " +
                    "them, %d door blocks in outer walls above the ground floor",
                floating, unsupported, skyDoors);
            check(floating == 0 && unsupported == 0,
                "nothing in the buildings floats (%d floating, %d unsupported)",
                floating, unsupported);
            check(skyDoors == 0,
                "street doors are on the ground floor only (%d higher up)", skyDoors);

            // Every room of up to twelve blocks of flats and offices can be
            // walked to from the street.
            int buildings = 0, reached = 0, total = 0;
            // Candidates are kept sorted by plan id, so the same buildings are walked from run to
            // run: three or more floors, flats or offices, at most 48 blocks each way.
            Map<Long, BuildingPlan> candidates = new TreeMap<>();
            for (int cx = bestCx - 6; cx <= bestCx + 6; cx++) {
                for (int cz = bestCz - 6; cz <= bestCz + 6; cz++) {
                    ChunkTerrain c;
                    try {
                        c = field.chunkBlocking(cx, cz, 120);
                    } catch (Exception e) {
                        continue;
                    }
                    for (BuildingPlan plan : c.plans) {
                        if (plan.floors >= 3
                                && (plan.use == BuildingPlan.Use.FLATS || plan.use == BuildingPlan.Use.OFFICES)
                                && plan.maxX - plan.minX <= 48 && plan.maxZ - plan.minZ <= 48) {
                            candidates.put(plan.id, plan);
                        }
                    }
                }
            }
            for (var plan : candidates.values()) {
                if (buildings >= 12) break;
                // Only buildings that hold nearly all of their own footprint.
                int mine = 0, area = 0;
                // A building is walked only when at least 98 percent of its footprint's columns
                // belong to it; up to 12 are walked.
                for (int x = (int) Math.floor(plan.minX); x <= (int) Math.ceil(plan.maxX); x++) {
                    for (int z = (int) Math.floor(plan.minZ); z <= (int) Math.ceil(plan.maxZ); z++) {
                        if (!plan.contains(x, z)) continue;
                        area++;
                        ChunkTerrain c = field.chunkIfReady(x >> 4, z >> 4);
                        int k = ChunkTerrain.index(x & 15, z & 15);
                        if (c != null && c.building[k] != 0
                                && c.plans.get(c.building[k] - 1).id == plan.id) mine++;
                    }
                }
                if (mine < area * 0.98) continue;
                int[] walk = walkRooms(earth, plan);
                buildings++;
                reached += walk[0];
                total += walk[1];
                log("  %d-storey %s at %d,%d: %d of %d rooms reached (%d stairwells, %d doors)",
                    plan.floors, plan.use, (int) plan.minX, (int) plan.minZ, walk[0], walk[1],
                    plan.interior().stairs.size(), plan.interior().doors.size());
            }
            log("rooms reached in %d blocks of flats and offices: %d of %d", buildings, reached, total);
            // At least two buildings walked, with every room reached.
            check(buildings >= 2 && reached == total,
                "every room of the flats and offices can be walked to (%d of %d)", reached, total);

            // Villagers in 5 x 5 chunks round the busiest chunk, over the full height; only
            // logged.
            List<Villager> villagers = earth.getEntities(
                EntityType.VILLAGER,
                new AABB((bestCx - 2) * 16, -2032, (bestCz - 2) * 16,
                    (bestCx + 3) * 16, 2031, (bestCz + 3) * 16),
                v -> true);
            log("villagers in 5 x 5 chunks of buildings: %d", villagers.size());
        }));

        // Fagersjö: merged map buildings are split, and buildings stand on
        // their own ground.
        phases.add(Map.entry("Fagersjö", (Runnable) () -> {
            // More than 200 buildings in the tile means merged outlines were split.
            TerrainField field = RealEarth.terrain();
            int mx = (int) Math.floor(Mercator.sampleX(18.0623) / 512.0);
            int my = (int) Math.floor(Mercator.sampleY(59.2465) / 512.0);
            int count = field.map().tile(mx, my).join().buildings().size();
            check(count > 200, "merged map buildings are split into single buildings: "
                + "%d in Fagersjö's tile", count);

            int fx = (int) field.projection().blockX(59.2465, 18.0623) >> 4;
            int fz = (int) field.projection().blockZ(59.2465) >> 4;
            // Over 17 x 17 chunks, each building column's floor minus its ground: more than 6
            // blocks either way is off its ground, allowed in under a tenth of columns.
            int columns = 0, high = 0, worst = 0;
            for (int cx = fx - 8; cx <= fx + 8; cx++) {
                for (int cz = fz - 8; cz <= fz + 8; cz++) {
                    ChunkTerrain c;
                    try {
                        c = field.chunkBlocking(cx, cz, 120);
                    } catch (Exception e) {
                        continue;
                    }
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (c.building[k] == 0) continue;
                            int lift = c.plans.get(c.building[k] - 1).floorY - c.topSolidY[k];
                            columns++;
                            worst = Math.max(worst, Math.abs(lift));
                            if (Math.abs(lift) > 6) high++;
                        }
                    }
                }
            }
            log("Fagersjö: %d building columns, %d more than 6 blocks off their ground, worst %d",
                columns, high, worst);
            check(columns > 1_000 && high < columns / 10,
                "buildings stand on their own ground: %d of %d columns more than 6 blocks off",
                high, columns);
        }));

        // Central Paris: no building column towers past the floor limit, in
        // the chunks or in the distant terrain.
        phases.add(Map.entry("Paris", (Runnable) () -> {
            // Roof height above ground over 17 x 17 chunks of central Paris; with maxFloors 8 the
            // limit is 8 x 6 + 20 = 68 blocks.
            TerrainField field = RealEarth.terrain();
            int px = (int) field.projection().blockX(48.861, 2.342) >> 4;
            int pz = (int) field.projection().blockZ(48.861) >> 4;
            int worst = 0;
            String worstAt = "";
            for (int cx = px - 8; cx <= px + 8; cx++) {
                for (int cz = pz - 8; cz <= pz + 8; cz++) {
                    ChunkTerrain c;
                    try {
                        c = field.chunkBlocking(cx, cz, 120);
                    } catch (Exception e) {
                        continue;
                    }
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            int k = ChunkTerrain.index(x, z);
                            if (c.building[k] == 0) continue;
                            int tall = c.roofY[k] - c.topSolidY[k];
                            if (tall > worst) {
                                worst = tall;
                                var plan = c.plans.get(c.building[k] - 1);
                                worstAt = String.format(Locale.ROOT,
                                    "chunk %d,%d: roof Y %d over ground Y %d, floor Y %d, "
                                        + "%d floors x %d, rise %d", cx, cz, c.roofY[k],
                                    c.topSolidY[k], plan.floorY, plan.floors, plan.storey, plan.roofRise);
                            }
                        }
                    }
                }
            }
            log("tallest building column in central Paris: %d blocks (%s)", worst, worstAt);
            check(worst <= RealEarth.config().maxFloors * 6 + 20,
                "Paris buildings stay within %d storeys", RealEarth.config().maxFloors);

            try {
                // A distant-terrain patch of 64 columns of 4 blocks, 256 blocks square, round the
                // chunk's corner; every column must stay under Y -900, 300 blocks over sea level.
                LodSampler.Column[] lod = new LodSampler(field)
                    .patch(px * 16 - 128, pz * 16 - 128, 64, 4);
                int lodMax = Integer.MIN_VALUE;
                for (LodSampler.Column col : lod) lodMax = Math.max(lodMax, col.groundTop());
                log("distant terrain over central Paris: highest column Y %d", lodMax);
                check(lodMax < -900, "distant Paris has no towering columns (highest Y %d)", lodMax);
            } catch (Exception e) {
                check(false, "distant Paris: %s", e);
            }
        }));

        // The Grand Canyon's surface is red rock and earth; then the start
        // chunk: surface height, deepslate sections, bedrock, and the Earth
        // world type's spawn.
        phases.add(Map.entry("Dry country", (Runnable) () -> {
            // The top block of every column in 9 x 9 chunks at the Grand Canyon: over half must be
            // terracotta, red sand or coarse dirt, and over 1 in 20 terracotta.
            TerrainField field = RealEarth.terrain();
            int gx = (int) field.projection().blockX(36.087, -112.115) >> 4;
            int gz = (int) field.projection().blockZ(36.087) >> 4;
            Map<String, Integer> tops = new TreeMap<>();
            int desertTops = 0, banded = 0, all = 0;
            for (int cx = gx - 4; cx <= gx + 4; cx++) {
                for (int cz = gz - 4; cz <= gz + 4; cz++) {
                    LevelChunk c = earth.getChunk(cx, cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState s = c.getBlockState(new BlockPos(x,
                                c.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z), z));
                            String name = s.getBlock().getDescriptionId()
                                .replace("block.minecraft.", "");
                            tops.merge(name, 1, Integer::sum);
                            all++;
                            if (name.contains("terracotta") || name.contains("red_sand")
                                    || name.equals("coarse_dirt")) desertTops++;
                            if (name.contains("terracotta")) banded++;
                        }
                    }
                }
            }
            int climate = Koppen.get().classAt(36.087, -112.115);
            log("Grand Canyon surface (%s): %s", Koppen.code(climate), tops);
            check(desertTops > all / 2 && banded > all / 20,
                "Grand Canyon is red rock and earth (%d of %d columns, %d banded)",
                desertTops, all, banded);

            int x = startCx * 16 + 8;
            int z = startCz * 16 + 8;
            LevelChunk chunk = earth.getChunk(startCx, startCz);
            // The start surface must lie within 200 blocks of sea level, Y -1200; the floor block
            // and biome are only logged.
            int surface = RealEarth.surfaceY(earth, Heightmap.Types.WORLD_SURFACE, x, z);
            int floor = RealEarth.surfaceY(earth, Heightmap.Types.OCEAN_FLOOR, x, z);
            BlockState top = earth.getBlockState(new BlockPos(x, floor - 1, z));
            check(surface > -1400 && surface < -1_000,
                "start surface Y %d (%.0f m), floor block %s, biome %s",
                surface, field.toElevation(surface,
                    field.projection().latitudeAt(z)), top,
                earth.getBiome(new BlockPos(x, surface, z)).unwrapKey()
                    .map(k -> k.identifier().toString()).orElse("?"));

            int deepSections = 0;
            // A section counts when its first block is deepslate and its palette may hold nothing
            // else.
            for (var section : chunk.getSections()) {
                if (section.getStates().get(0, 0, 0).is(Blocks.DEEPSLATE)
                    && !section.maybeHas(
                        state -> !state.is(Blocks.DEEPSLATE))) {
                    deepSections++;
                }
            }
            log("start chunk: %d sections are uniform deepslate (stored as single values)",
                deepSections);
            // The bottom of the world at the start column must be bedrock.
            check(earth.getBlockState(new BlockPos(x, -2032, z)).is(Blocks.BEDROCK),
                "bedrock at the bottom of the world");

            // Only when the Earth world type makes Earth the Overworld: portals lead nowhere, and
            // the world spawn is on the ground within 200 blocks of the start.
            if (RealEarth.earthIsOverworld(server)) {
                Entity probe = EntityType.ARMOR_STAND.create(earth, EntitySpawnReason.COMMAND);
                check(PortalTravel.destination(earth, probe, BlockPos.ZERO) == null,
                    "Earth world type: portals lead nowhere");

                BlockPos spawn = earth.getRespawnData().globalPos().pos();
                check(spawn.getY() > -1240,
                    "Earth world type: spawn on the ground at Y %d", spawn.getY());
                check(Math.abs(spawn.getX() - x) < 200 && Math.abs(spawn.getZ() - z) < 200,
                    "Earth world type: spawn at the start point (%d, %d; start %d, %d)",
                    spawn.getX(), spawn.getZ(), x, z);
                return;
            }
        }));

        // Portal: lapis frame in, return portal out, distance from Earth's
        // start preserved across the boundary.
        phases.add(Map.entry("Portal", (Runnable) () -> {
            // A lapis frame four wide and five tall, 5 blocks over the Overworld surface at 100,
            // 100; its inside, 2 wide and 3 tall along X, is cleared with air.
            ServerLevel overworld = server.overworld();
            BlockPos base = new BlockPos(100,
                RealEarth.surfaceY(overworld, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 100, 100) + 5,
                100);
            for (int w = -1; w <= 2; w++) {
                for (int h = -1; h <= 3; h++) {
                    boolean edge = w == -1 || w == 2 || h == -1 || h == 3;
                    overworld.setBlock(base.east(w).above(h),
                        edge ? Blocks.LAPIS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            }
            // The frame is searched from one block up inside it, and must be 2 by 3 along X.
            Optional<PortalFrame.Rect> rect = PortalFrame.find(overworld, base.above(1));
            check(rect.isPresent() && rect.get().width() == 2 && rect.get().height() == 3
                    && rect.get().axis() == Direction.Axis.X,
                "lapis frame recognised: %s", rect);
            rect.ifPresent(r -> PortalFrame.light(overworld, r));
            check(overworld.getBlockState(base.above(2)).is(RealEarth.PORTAL), "frame lit");

            // Break one lapis block and the portal must collapse.
            overworld.setBlock(base.east(-1).above(1), Blocks.AIR.defaultBlockState(), 3);
            // Removing the left lapis block one up must make the portal block at base.above(2) go
            // away.
            check(!overworld.getBlockState(base.above(2)).is(RealEarth.PORTAL),
                "portal collapses when its frame is broken");
            overworld.setBlock(base.east(-1).above(1), Blocks.LAPIS_BLOCK.defaultBlockState(), 3);
            // The frame is rebuilt and lit again, this time found from base.
            PortalFrame.find(overworld, base).ifPresent(r -> PortalFrame.light(overworld, r));

            Entity traveller = EntityType.ARMOR_STAND.create(overworld, EntitySpawnReason.COMMAND);
            // The armor stand stands inside the portal, one block east of base and half a block
            // in.
            traveller.setPos(base.getX() + 1.0, base.getY(), base.getZ() + 0.5);
            overworld.addFreshEntity(traveller);

            long t1 = System.nanoTime();
            TeleportTransition there = PortalTravel.destination(overworld, traveller, base);
            check(there != null && there.newLevel() == earth,
                "portal leads to Earth (%d ms)", (System.nanoTime() - t1) / 1_000_000);
            if (there == null) return;

            Entity arrived = traveller.teleport(there);
            check(arrived != null && arrived.level() == earth,
                "entity arrived on Earth at %s",
                arrived == null ? null : arrived.blockPosition());
            if (arrived == null) return;

            BlockPos at = arrived.blockPosition();
            check(earth.getBlockState(at).is(RealEarth.PORTAL),
                "a return portal stands at the arrival point");

            double elevation = RealEarth.terrain().toElevation(at.getY(),
                RealEarth.terrain().projection().latitudeAt(at.getZ()));
            // Earth keeps the Overworld offset: base plus Earth's start point, within 40 blocks.
            check(Math.abs(at.getX() - (base.getX() + RealEarth.terrain().startX())) < 40
                    && Math.abs(at.getZ() - (base.getZ() + RealEarth.terrain().startZ())) < 40,
                "portal leads to the same distance from Earth's start point");
            log("arrived %.0f m above sea level at X %d Z %d", elevation, at.getX(), at.getZ());

            // A trip into terrain that has no chunks yet must still land on
            // the ground.
            Entity explorer = EntityType.ARMOR_STAND.create(overworld, EntitySpawnReason.COMMAND);
            // The far trip goes to 6000, -4000 in the Overworld, where Earth may have no chunks
            // yet. expected is Integer.MIN_VALUE when that terrain is not ready, which fails the
            // check.
            BlockPos far = new BlockPos(6000, 70, -4000);
            TeleportTransition farTrip = PortalTravel.destination(overworld, explorer, far);
            int farX = far.getX() + RealEarth.terrain().startX();
            int farZ = far.getZ() + RealEarth.terrain().startZ();
            ChunkTerrain farTerrain = RealEarth.terrain()
                .chunkIfReady(farX >> 4, farZ >> 4);
            int expected = farTerrain == null ? Integer.MIN_VALUE
                : farTerrain.topSolidY[ChunkTerrain.index(farX & 15, farZ & 15)];
            check(farTrip != null && Math.abs(farTrip.position().y - expected) < 40,
                "portal into unloaded terrain lands on the ground: Y %.0f, terrain top Y %d",
                farTrip == null ? Double.NaN : farTrip.position().y, expected);

            // The way back from the return portal must lead to the Overworld within 32 blocks of
            // the original frame.
            TeleportTransition back = PortalTravel.destination(earth, arrived, at);
            check(back != null && back.newLevel() == overworld
                    && back.position().distanceTo(base.getCenter()) < 32,
                "return portal leads back to the Overworld portal: %s", back == null ? null : back.position());
        }));

        return phases;
    }
}
