/*
 * Builds coarse per-column terrain summaries (ground and water tops, surface and under blocks, an
 * optional canopy and a biome id) for distant level-of-detail tiles. patch chooses a sampling path
 * by column size: small sizes read the generator's chunk surveys through exactPatch, while larger
 * sizes project column centres to latitude and longitude and query land cover, climate and
 * elevation directly. Both paths end in column, which picks the biome, converts metres to block
 * heights and chooses blocks through surface, canopyHeight and leaves. The columnSize field is set
 * by patch and read later by column, so it is instance state carried between those calls.
 */
package se.valvafen.realearth.lod;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.terrain.BuildingPlan;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.world.BiomePicker;

/**
 * Samples coarse terrain for distant LOD tiles: one {@link Column} of block choices and heights per output quad.
 */
public final class LodSampler {

    /** Exact chunk surveys up to this column size; smoothed field up to {@link #SMOOTHED_BELOW}; tiled elevation beyond. */
    private static final int EXACT_BELOW = 4;
    /**
     * The bound is inclusive: a column size of exactly 32 still uses the smoothed field, and 33
     * and above switch to tiled elevation at a computed zoom.
     */
    private static final int SMOOTHED_BELOW = 32;

    /**
     * Smallest column size that gets a raised canopy layer; finer columns show forest as a leaf surface instead.
     */
    private static final int CANOPY_FROM = 16;

    /** One output quad: ground and water tops, surface blocks, canopy and biome id. */
    public record Column(int groundTop, int waterTop, String surface, String under, int canopyTop, String canopy,
            String biome) {

    }

    /** Canopy rendering is on unless the system property {@code realearth.lodCanopy} is {@code false}. */
    private static final boolean CANOPY = !"false".equals(System.getProperty("realearth.lodCanopy"));

    /**
     * Supplies the projection, land cover, elevation, chunk surveys and the metre-to-Y conversion
     * used throughout.
     */
    private final TerrainField field;

    /**
     * Written by patch on every call and read by column to decide whether forest becomes a raised
     * canopy.
     */
    private int columnSize = 1;

    public LodSampler(TerrainField field) {

        this.field = field;

    }

    /**
     * Samples a square patch of {@code width * width} columns, {@code columnSize} blocks on each side, whose first
     * column starts at world (minX, minZ). Sizes {@code <= 4} take the exact chunk surveys. Raises
     * {@link TerrainField.Unavailable} if any sample was degraded.
     */
    public Column[] patch(int minX, int minZ, int width, int columnSize) throws Exception {

        // Set before either path runs, because column, reached from both paths, reads it.
        this.columnSize = columnSize;
        if (columnSize <= EXACT_BELOW) {

            return exactPatch(minX, minZ, width, columnSize);

        }

        // Columns are stored row-major, index j * width + i, with j stepping south (z) and i
        // stepping east (x).
        int n = width * width;
        double[] lat = new double[n];
        double[] lon = new double[n];
        for (int j = 0; j < width; j++) {

            for (int i = 0; i < width; i++) {

                // Sampling at the column centre: with minX 0 and columnSize 64, column i = 2 is
                // sampled at x = 160.
                double x = minX + (i + 0.5) * columnSize;
                double z = minZ + (j + 0.5) * columnSize;
                lat[j * width + i] = clampLat(this.field.projection().latitudeAt(z));
                lon[j * width + i] = this.field.projection().longitudeAt(x, lat[j * width + i]);

            }

        }

        // cover and elevation at the scale of the quad, not of the single pixel
        int detail = 31 - Integer.numberOfLeadingZeros(Math.max(1, columnSize));
        // detail is floor(log2(columnSize)); zoom is only used above 32, so sizes up to 127 get
        // zoom 15, 256 gets 20 - 8 = 12, and very large sizes stop at 6.
        int zoom = detail <= 6 ? 15 : Math.max(6, Math.min(15, 20 - detail));
        // Cover level is floor(log2(columnSize / 10)) clamped to 0..6: size 64 gives 6 / 10 →
        // level 2, sizes below 20 give level 0, and 640 or more gives 6.
        int coverLevel = Math.max(0, Math.min(6, 31 - Integer.numberOfLeadingZeros(Math.max(1, columnSize / 10))));
        WorldCover cover = this.field.landCover();
        // Without land cover every point reads class 0; otherwise a timeout after 120 seconds
        // throws from get.
        WorldCover.Lookup covers = cover == null
                ? (a, b) -> 0
                : cover.prepare(lat, lon, coverLevel).get(120, TimeUnit.SECONDS);
        // A degraded cover lookup rejects the whole patch rather than returning partly wrong
        // columns.
        if (covers.degraded()) {

            throw new TerrainField.Unavailable();

        }

        // May be null; each column then gets climate class 0.
        Koppen koppen = Koppen.get();
        double[] elevation = new double[n];
        for (int k = 0; k < n; k++) {

            elevation[k] = columnSize <= SMOOTHED_BELOW
                    ? this.field.smoothedElevationAt(lat[k], lon[k])
                    : this.field.elevationAt(lat[k], lon[k], zoom);

        }

        Column[] out = new Column[n];
        for (int j = 0; j < width; j++) {

            for (int i = 0; i < width; i++) {

                int k = j * width + i;
                double e = elevation[k];
                // Neighbour indices are clamped, so the last column and row compare with
                // themselves and see no rise in that direction.
                double east = elevation[j * width + Math.min(width - 1, i + 1)];
                double south = elevation[Math.min(width - 1, j + 1) * width + i];
                // Rise is the larger neighbour difference converted to blocks and divided by the
                // column width, i.e. blocks up per block across: 20 m at 1 block per metre over
                // 64-block columns gives 0.3125, while values above 1 mean steeper than 45 degrees
                // in surface.
                double rise = Math.max(Math.abs(east - e), Math.abs(south - e))
                        * this.field.projection().blocksPerMeter(lat[k]) / columnSize;
                int c = covers.classAt(lat[k], lon[k]);
                int climate = koppen == null ? 0 : koppen.classAt(lat[k], lon[k]);
                // Land cover below sea level stays land; only a point with no cover or water cover
                // counts as sea, and water cover at or above zero becomes inland water.
                boolean sea = e < 0 && (c == WorldCover.NONE || c == WorldCover.WATER);
                boolean inland = !sea && c == WorldCover.WATER;
                // inland water: the ground sits below the water surface by at least 2 m
                double ground = sea ? e
                        : inland
                                ? e - Math.max(2.0, 4.0 / this.field.projection().blocksPerMeter(lat[k]))
                        : e;
                // NaN marks a dry column; sea water sits at 0 m and inland water at the sampled
                // elevation, with the ground lowered beneath it. Since max(2, 4 / blocksPerMeter)
                // metres is at least four blocks at the projection's scale, 1 block per metre
                // gives a 4 m deep bed.
                double water = sea ? 0.0 : inland ? e : Double.NaN;
                // Passing inland as the lake flag keeps inland water between 0 and 0.5 m from
                // being reclassified as sea in column.
                out[k] = column(lat[k], lon[k], ground, water, inland, rise, c, climate);

            }

        }

        return out;

    }

    /** Latitude clamped just inside the poles. */
    private static double clampLat(double lat) {

        // Keeps latitude within ±89.9 before it is passed to longitudeAt and the other per-point
        // queries.
        return Math.max(-89.9, Math.min(89.9, lat));

    }

    /**
     * Small column sizes: reads the generator's chunk surveys at each column centre, with buildings and ways
     * stamped on top of the natural surface.
     */
    private Column[] exactPatch(int minX, int minZ, int width, int columnSize) throws Exception {

        // column centres, grouped by chunk so each chunk survey is requested once
        Map<Long, CompletableFuture<ChunkTerrain>> chunks = new HashMap<>();
        int n = width * width;
        int[] bx = new int[n];
        int[] bz = new int[n];
        for (int j = 0; j < width; j++) {

            for (int i = 0; i < width; i++) {

                int k = j * width + i;
                // Centre offset is columnSize / 2, so size 1 samples the block itself and size 4
                // samples two blocks in.
                bx[k] = minX + i * columnSize + columnSize / 2;
                bz[k] = minZ + j * columnSize + columnSize / 2;
                // Chunk x goes in the high 32 bits and chunk z in the low 32, masked so a negative
                // z does not sign-extend over x; >> 4 floors negatives, so block -1 lies in chunk
                // -1.
                long key = ((long) (bx[k] >> 4) << 32) | (bz[k] >> 4 & 0xFFFFFFFFL);
                final int cx = bx[k] >> 4;
                final int cz = bz[k] >> 4;
                // computeIfAbsent starts at most one survey per chunk even when many columns fall
                // inside it.
                chunks.computeIfAbsent(key, kk -> this.field.chunk(cx, cz));

            }

        }

        // Waits up to 180 seconds for all surveys; a timeout or a failed survey throws here, and
        // the join calls below then return already completed results.
        CompletableFuture.allOf(chunks.values()
                .toArray(CompletableFuture[]::new)).get(180, TimeUnit.SECONDS);

        Column[] out = new Column[n];
        for (int k = 0; k < n; k++) {

            ChunkTerrain t = chunks.get(((long) (bx[k] >> 4) << 32)
                    | (bz[k] >> 4 & 0xFFFFFFFFL)).join();
            // A single degraded chunk makes the whole patch unavailable.
            if (t.degraded) {

                throw new TerrainField.Unavailable();

            }

            // Masking with 15 gives the 0..15 position inside the chunk, also for negative
            // coordinates.
            int lx = bx[k] & 15;
            int lz = bz[k] & 15;
            int idx = ChunkTerrain.index(lx, lz);
            // Water counts only when both the water level is a number and the survey recorded a
            // water top Y.
            boolean wet = !Float.isNaN(t.waterMeters[idx]) && t.waterTopY[idx] != Integer.MIN_VALUE;
            out[k] = column(t.latitude[idx], t.longitude[idx], t.groundMeters[idx],
                    wet ? t.waterMeters[idx] : Double.NaN, t.lake[idx], t.slope(lx, lz),
                    t.cover[idx] & 0xFF, t.climate[idx] & 0xFF);

            // buildings and ways override the natural surface
            BuildingPlan plan =
                    t.building[idx] == 0 ? null : t.plans.get(t.building[idx] - 1);
            // building holds 0 for no building, otherwise a 1-based index into plans.
            if (plan != null) {

                // Desert-style buildings get sandstone roofs, pitched roofs (roofRise > 0) dark
                // oak and flat roofs smooth stone.
                String roof = plan.style == BuildingPlan.Style.DESERT
                        ? "minecraft:smooth_sandstone"
                        : plan.roofRise > 0 ? "minecraft:dark_oak_planks" : "minecraft:smooth_stone";
                Column base = out[k];
                // Buildings replace the column entirely: top at the roof, no water, no canopy,
                // only the biome is kept.
                out[k] = new Column(t.roofY[idx], Integer.MIN_VALUE, roof, "minecraft:stone_bricks",
                        t.roofY[idx], null, base.biome());

            } else {

                byte way = t.way[idx];
                if (way != Ways.NONE) {

                    // Paved ways become concrete, paths dirt path, any other way gravel; the water
                    // top is kept but the canopy is dropped.
                    String paved = Ways.isPaved(way)
                            ? "minecraft:gray_concrete"
                            : way == Ways.PATH
                            ? "minecraft:dirt_path"
                            : "minecraft:gravel";
                    Column base = out[k];
                    out[k] = new Column(base.groundTop(), base.waterTop(), paved, "minecraft:stone",
                            base.groundTop(), null, base.biome());

                }

            }

        }

        return out;

    }

    private Column column(double lat, double lon, double ground, double water, boolean lake, double rise,
            int cover, int climate) {

        // Sea means water not flagged as lake whose level is at most 0.5 m; all other water is
        // inland.
        boolean sea = !Double.isNaN(water) && !lake && water <= 0.5;
        boolean inland = !Double.isNaN(water) && !sea;
        ResourceKey<Biome> biome = BiomePicker.pick(lat, lon, ground, sea || inland, inland,
                Double.isNaN(water) ? 0 : water, climate, cover);
        int groundTop = (int) Math.round(this.field.toY(ground, lat)) - 1;
        int waterTop = Double.isNaN(water) ? Integer.MIN_VALUE : (int) Math.round(this.field.toY(water, lat)) - 1;
        // Water whose rounded top does not rise above the ground top is dropped, leaving a dry
        // column.
        if (waterTop <= groundTop) {

            waterTop = Integer.MIN_VALUE;

        }

        String surface = surface(biome, cover, climate, rise, sea, inland);
        int canopyHeight = 0;
        String leaves = null;
        // coarse columns lift dry, gentle forest into a canopy layer
        if (CANOPY && this.columnSize >= CANOPY_FROM && cover == WorldCover.TREES
                && waterTop == Integer.MIN_VALUE && rise < 1.2) {

            // canopyTop becomes groundTop plus this height; without a canopy it equals groundTop
            // and canopy is null.
            canopyHeight = canopyHeight(biome);
            leaves = leaves(biome);

        }

        // otherwise the forest shows as a leaf surface
        if (CANOPY && leaves == null
                && cover == WorldCover.TREES && waterTop == Integer.MIN_VALUE && rise < 1.2) {

            // Reached for forest when the column is finer than CANOPY_FROM; when canopy rendering
            // is off, forest keeps the block chosen by surface.
            surface = leaves(biome);

        }

        // The nested switch carries the guarded patterns: leaf and soft soil surfaces sit on dirt,
        // sand on sandstone, red sand and bands on terracotta, snow on snow, and everything else
        // on stone.
        String under = switch (surface) {

            case "minecraft:grass_block", "minecraft:farmland", "minecraft:moss_block", "minecraft:mud" ->
                    "minecraft:dirt";
            default -> switch (surface) {
                case String leaf when leaf.endsWith("_leaves") -> "minecraft:dirt";
                case String sand when "minecraft:sand".equals(sand) -> "minecraft:sandstone";
                case String red when "minecraft:red_sand".equals(red)
                        || "realearth:bands".equals(red) -> "minecraft:terracotta";
                case String clay when "minecraft:coarse_dirt".equals(clay) -> "minecraft:dirt";
                case String snow when "minecraft:snow_block".equals(snow) -> "minecraft:snow_block";
                default -> "minecraft:stone";
            };
        };

        return new Column(groundTop, waterTop, surface, under, groundTop + canopyHeight, leaves,
                biome.identifier().toString());

    }

    /** Top block for a column from biome, land cover class, climate and slope. */
    private static String surface(ResourceKey<Biome> biome, int cover, int climate, double rise, boolean sea,
            boolean inland) {

        // Every water column gets a sand bed whatever its cover.
        if (sea || inland) {

            return "minecraft:sand";

        }

        if (cover == WorldCover.SNOW_ICE || biome == Biomes.FROZEN_PEAKS || biome == Biomes.SNOWY_SLOPES
                || biome == Biomes.JAGGED_PEAKS) {

            // Snow and ice steeper than 1 show bare stone.
            return rise > 1 ? "minecraft:stone" : "minecraft:snow_block";

        }

        // Steep hot-arid bare ground skips bands and falls to stone at the next check.
        boolean dunes = cover == WorldCover.BARE && Koppen.hotArid(climate);
        if (rise > 1 && (Koppen.arid(climate) || biome == Biomes.BADLANDS) && !dunes) {

            return "realearth:bands";

        }

        if (rise > 1) {

            return "minecraft:stone";

        }

        boolean desert = Koppen.desert(climate);
        // in arid climates classes 20 and 30 read sandy only in true desert
        if (Koppen.arid(climate) && (cover == WorldCover.SHRUBS || cover == WorldCover.GRASS)) {

            // In true desert shrubs read red sand and grass coarse dirt; in other arid climates
            // shrubs read coarse dirt and grass stays grass.
            return desert ? (cover == WorldCover.SHRUBS ? "minecraft:red_sand" : "minecraft:coarse_dirt")
                    : cover == WorldCover.SHRUBS ? "minecraft:coarse_dirt" : "minecraft:grass_block";

        }

        // Cold arid bare ground is coarse dirt; hot arid bare ground continues to the switch and
        // becomes sand.
        if (Koppen.arid(climate) && cover == WorldCover.BARE && !Koppen.hotArid(climate)) {

            return "minecraft:coarse_dirt";

        }

        return switch (cover) {

            case WorldCover.CROPS -> "minecraft:farmland";
            case WorldCover.BUILT -> Koppen.desert(climate) ? "minecraft:sand"
                    : Koppen.arid(climate) ? "minecraft:coarse_dirt" : "minecraft:grass_block";
            case WorldCover.BARE -> Koppen.hotArid(climate) || Koppen.tropical(climate) ? "minecraft:sand"
                    : "minecraft:gravel";
            case WorldCover.WETLAND, WorldCover.MANGROVES -> "minecraft:mud";
            case WorldCover.MOSS -> "minecraft:moss_block";
            // Trees, no cover and any class not listed are decided by biome, with grass as the
            // fallback.
            default -> biome == Biomes.DESERT
                    ? (Koppen.hotArid(climate) ? "minecraft:sand" : "minecraft:gravel")
                    : biome == Biomes.BADLANDS ? "minecraft:red_sand"
                    : biome == Biomes.STONY_PEAKS || biome == Biomes.WINDSWEPT_GRAVELLY_HILLS
                    ? "minecraft:stone"
                    : biome == Biomes.SNOWY_PLAINS || biome == Biomes.SNOWY_TAIGA
                      ? "minecraft:snow_block" : "minecraft:grass_block";
        };

    }

    /** Canopy height above ground, in blocks, for the biome. */
    private static int canopyHeight(ResourceKey<Biome> b) {

        // Heights are blocks above groundTop: a taiga column with groundTop 80 gets canopyTop 87;
        // biomes not listed use 5.
        if (b == Biomes.JUNGLE || b == Biomes.BAMBOO_JUNGLE) {

            return 11;

        }

        if (b == Biomes.OLD_GROWTH_SPRUCE_TAIGA) {

            return 12;

        }

        if (b == Biomes.TAIGA || b == Biomes.SNOWY_TAIGA) {

            return 7;

        }

        if (b == Biomes.SAVANNA || b == Biomes.SPARSE_JUNGLE) {

            return 4;

        }

        return 5;

    }

    private static String leaves(ResourceKey<Biome> b) {

        // Any biome not matched here gets oak leaves.
        if (b == Biomes.TAIGA || b == Biomes.SNOWY_TAIGA || b == Biomes.OLD_GROWTH_SPRUCE_TAIGA) {

            return "minecraft:spruce_leaves";

        }

        if (b == Biomes.BIRCH_FOREST) {

            return "minecraft:birch_leaves";

        }

        if (b == Biomes.DARK_FOREST) {

            return "minecraft:dark_oak_leaves";

        }

        if (b == Biomes.JUNGLE || b == Biomes.SPARSE_JUNGLE || b == Biomes.BAMBOO_JUNGLE) {

            return "minecraft:jungle_leaves";

        }

        if (b == Biomes.SAVANNA) {

            return "minecraft:acacia_leaves";

        }

        if (b == Biomes.MANGROVE_SWAMP) {

            return "minecraft:mangrove_leaves";

        }

        return "minecraft:oak_leaves";

    }
}
