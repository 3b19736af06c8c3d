package se.valvafen.realearth.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;

import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.terrain.ChunkTerrain;

/**
 * The loose furniture of public space: blocks placed from point features (stops, bins,
 * drinking water, statues, monuments, picnic tables, sand pits, market stalls), from the
 * {@code park} mask (benches, lamps, flowers, an occasional fountain) and from the
 * {@code grounds} mask. {@link #entities} spawns boats, traders and minecarts near
 * matching points. Items that don't fit on open ground are simply skipped.
 */
final class StreetLife {
    private StreetLife() {}

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};
    private static final Direction[] DIRS =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** Per-lawn-column chance of a bench standing beside a path or the park's edge. */
    private static final double BENCH_CHANCE = 0.05;
    /** Per-lawn-column chance of a park lamp standing beside a path or the park's edge. */
    private static final double PARK_LAMP_CHANCE = 0.025;
    /** Per-lawn-column chance of a flower on grass away from paths and edges. */
    private static final double FLOWER_CHANCE = 0.03;
    /** Chance that a park chunk tries to centre a small fountain. */
    private static final double FOUNTAIN_CHANCE = 0.10;

    private static final Block[] FLOWERS = {Blocks.POPPY, Blocks.DANDELION,
            Blocks.CORNFLOWER, Blocks.OXEYE_DAISY, Blocks.RED_TULIP, Blocks.PINK_TULIP,
            Blocks.ALLIUM, Blocks.AZURE_BLUET};
    private static final Block[] AWNINGS = {Blocks.RED_WOOL, Blocks.WHITE_WOOL,
            Blocks.YELLOW_WOOL, Blocks.BLUE_WOOL, Blocks.GREEN_WOOL, Blocks.ORANGE_WOOL};
    /** Goods standing along the front row of a market stall. */
    private static final Block[] PRODUCE = {Blocks.MELON, Blocks.PUMPKIN, Blocks.HAY_BLOCK,
            Blocks.COMPOSTER, Blocks.CARVED_PUMPKIN};

    /**
     * Point coordinates are made chunk-local here and may fall outside 0..15. Each helper checks
     * its own columns, and set drops anything still outside the chunk.
     */
    static void place(ChunkAccess chunk, ChunkTerrain t, int baseX, int baseZ, int[] buildingTop) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (ChunkTerrain.Poi p : t.pois) {
            int x = p.x() - baseX;
            int z = p.z() - baseZ;
            // The subclass is preferred and the class is the fallback. A null key becomes ""
            // because a string switch on null throws a NullPointerException.
            String k = p.subclass() == null ? p.cls() : p.subclass();
            switch (k == null ? "" : k) {
                case "bus_stop", "tram_stop" -> stop(chunk, t, buildingTop, pos, x, z, p.name());
                case "waste_basket" -> single(chunk, t, buildingTop, pos, x, z, Blocks.CAULDRON.defaultBlockState());
                case "drinking_water" -> single(chunk, t, buildingTop, pos, x, z,
                        Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
                case "artwork" -> statue(chunk, t, buildingTop, pos, x, z);
                case "monument", "memorial" -> monument(chunk, t, buildingTop, pos, x, z);
                case "picnic_site", "picnic_table" -> picnic(chunk, t, buildingTop, pos, x, z);
                case "playground" -> sandpit(chunk, t, buildingTop, pos, x, z);
                case "marketplace" -> market(chunk, t, buildingTop, pos, x, z, baseX, baseZ);
                default -> {
                }
            }
        }
        // The parks run after the point furniture, so a park item can overwrite a point item on
        // the same column. The grounds run last.
        park(chunk, t, buildingTop, pos, baseX, baseZ);
        grounds(chunk, t, buildingTop, pos, baseX, baseZ);
    }

    private static final Block[] CROPS =
            {Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS};
    /** Wall blocks standing as headstones. */
    private static final Block[] HEADSTONES = {Blocks.STONE_BRICK_WALL,
            Blocks.MOSSY_STONE_BRICK_WALL, Blocks.ANDESITE_WALL, Blocks.STONE_BRICK_WALL};

    /**
     * The {@code grounds} mask's shades on open, way-free columns. Shade 1 sets headstones
     * on a 3-block grid with dirt plots and the odd flower beside them; shade 2 tills
     * farmland with crops, dirt rows every six blocks and a water source every nine;
     * shade 3 scatters flowers over grass; shade 4 outlines its border in white concrete.
     */
    private static void grounds(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                                BlockPos.MutableBlockPos pos, int baseX, int baseZ) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Only open columns that are off every way are decorated. g == 0 means the column
                // has no grounds shade.
                int k = ChunkTerrain.index(x, z);
                byte g = t.grounds[k];
                if (g == 0 || !open(t, buildingTop, x, z) || t.way[k] != 0) continue;
                int y = t.topSolidY[k];
                int wx = baseX + x;
                int wz = baseZ + z;
                // The salt 104 keeps this hash apart from the other per-column hashes in this
                // class.
                double h = GeoNoise.hash(wx, 104, wz);
                switch (g) {
                    case ChunkTerrain.CEMETERY -> {
                        // Headstones sit where both world coordinates are multiples of 3.
                        // HEADSTONES lists STONE_BRICK_WALL twice, so it is picked about twice as
                        // often as each other wall. When h < 0.10 a chiseled stone brick is used
                        // instead, and that range falls inside the first index.
                        if (Math.floorMod(wx, 3) == 0 && Math.floorMod(wz, 3) == 0) {
                            set(chunk, pos, x, y + 1, z, (h < 0.10
                                    ? Blocks.CHISELED_STONE_BRICKS : HEADSTONES[(int) (h * HEADSTONES.length)]).defaultBlockState());
                        } else if (Math.floorMod(wx, 3) == 0 && Math.floorMod(wz, 3) == 1) {
                            set(chunk, pos, x, y, z, Blocks.COARSE_DIRT.defaultBlockState());
                            // The dirt plot is the column just south of each headstone (wz mod 3
                            // == 1). Below 0.15 it gets a poppy, from 0.15 to 0.30 a white tulip,
                            // and above that nothing.
                            if (h < 0.30) {
                                set(chunk, pos, x, y + 1, z,
                                        (h < 0.15 ? Blocks.POPPY : Blocks.WHITE_TULIP).defaultBlockState());
                            }
                        }
                    }
                    case ChunkTerrain.ALLOTMENT -> {
                        // One water source sits per 9x9 world cell, at offset (4,4). The break
                        // leaves the switch, so the water column gets no crop.
                        if (Math.floorMod(wx, 9) == 4 && Math.floorMod(wz, 9) == 4) {
                            set(chunk, pos, x, y, z, Blocks.WATER.defaultBlockState());
                            set(chunk, pos, x, y + 1, z, AIR);
                            break;
                        }
                        // Dirt rows run along every sixth world line in both directions. They
                        // split the field into 5x5 crop beds.
                        if (Math.floorMod(wx, 6) == 0 || Math.floorMod(wz, 6) == 0) {
                            set(chunk, pos, x, y, z, Blocks.COARSE_DIRT.defaultBlockState());
                            set(chunk, pos, x, y + 1, z, AIR);
                            break;
                        }
                        // The crop is hashed from the 6-block cell, not the column, so each bed
                        // holds a single crop type.
                        Block crop = CROPS[(int) (GeoNoise.hash(Math.floorDiv(wx, 6), 105,
                                Math.floorDiv(wz, 6)) * CROPS.length)];
                        set(chunk, pos, x, y, z, Blocks.FARMLAND.defaultBlockState()
                                .setValue(BlockStateProperties.MOISTURE, 7));
                        // h lies in [0,1), so beetroot age is 1..3 and the other crops' age is
                        // 2..7. For example, h = 0.9 gives a beetroot age of 1 + 2 = 3 and a wheat
                        // age of 2 + 5 = 7.
                        BlockState plant = crop == Blocks.BEETROOTS
                                ? crop.defaultBlockState().setValue(BlockStateProperties.AGE_3, 1 + (int) (h * 3))
                                : crop.defaultBlockState().setValue(BlockStateProperties.AGE_7, 2 + (int) (h * 6));
                        set(chunk, pos, x, y + 1, z, plant);
                    }
                    case ChunkTerrain.FLOWERBED -> {
                        // Flowers are placed only on grass, and only on about 70 % of columns.
                        if (h < 0.70 && chunk.getBlockState(pos.set(x, y, z)).is(Blocks.GRASS_BLOCK))
                            set(chunk, pos, x, y + 1, z,
                                    FLOWERS[(int) (GeoNoise.hash(wx, 106, wz) * FLOWERS.length)].defaultBlockState());
                    }
                    case ChunkTerrain.PITCH -> {
                        boolean border = false;
                        // Neighbours reach index -1 and 16, one column past the chunk. A border is
                        // found wherever the shade changes, including at the chunk edge if the
                        // next chunk's column isn't shade 4.
                        for (int d = 0; d < 4; d++)
                            if (t.grounds[ChunkTerrain.index(x + DX[d], z + DZ[d])] != ChunkTerrain.PITCH) {
                                border = true;
                                break;
                            }
                        if (border) {
                            set(chunk, pos, x, y, z, Blocks.WHITE_CONCRETE.defaultBlockState());
                            set(chunk, pos, x, y + 1, z, AIR);
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /** An open ground column for point furniture: ordinary land, free of everything. */
    private static boolean open(ChunkTerrain t, int[] buildingTop, int x, int z) {
        // Columns outside the chunk are never open, so point furniture never spills over a chunk
        // edge.
        if (x < 0 || x > 15 || z < 0 || z > 15) return false;
        int k = ChunkTerrain.index(x, z);
        return t.building[k] == 0 && t.waterTopY[k] == Integer.MIN_VALUE
                && t.deckY[k] == Integer.MIN_VALUE
                && buildingTop[z * 16 + x] == Integer.MIN_VALUE;
    }

    /** The nearest open column within two steps that is off any way, or null. */
    private static int[] offRoad(ChunkTerrain t, int[] buildingTop, int x, int z) {
        // The search covers Chebyshev rings of radius 0, 1 and 2 around the point, so the point
        // itself is tried first. Within a ring, the first match in row order wins.
        for (int r = 0; r <= 2; r++)
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    // This skips the inner cells, which an earlier ring already tested.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    if (open(t, buildingTop, x + dx, z + dz) && t.way[ChunkTerrain.index(x + dx, z + dz)] == 0)
                        return new int[] {x + dx, z + dz};
                }
        return null;
    }

    private static int ground(ChunkTerrain t, int x, int z) {
        return t.topSolidY[ChunkTerrain.index(x, z)];
    }

    /** Which cardinal neighbour (0..3) is a way other than a rail, or -1. */
    private static int wayBeside(ChunkTerrain t, int x, int z) {
        for (int d = 0; d < 4; d++) {
            int nx = x + DX[d], nz = z + DZ[d];
            // This allows one column past the chunk on each side, the same margin that the grounds
            // and edge lookups read.
            if (nx < -1 || nx > 16 || nz < -1 || nz > 16) continue;
            if (t.way[ChunkTerrain.index(nx, nz)] != 0
                    && !Ways.isRail(t.way[ChunkTerrain.index(nx, nz)]))
                return d;
        }
        return -1;
    }

    /** Any cardinal neighbour outside the park that is neither building nor water, or -1. */
    private static int edge(ChunkTerrain t, int x, int z) {
        for (int d = 0; d < 4; d++) {
            int n = ChunkTerrain.index(x + DX[d], z + DZ[d]);
            if (!t.park[n] && t.building[n] == 0 && t.waterTopY[n] == Integer.MIN_VALUE) return d;
        }
        return -1;
    }

    /** A single block standing on the ground just off the road. */
    private static void single(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                               BlockPos.MutableBlockPos pos, int x, int z, BlockState s) {
        int[] c = offRoad(t, buildingTop, x, z);
        if (c != null) set(chunk, pos, c[0], ground(t, c[0], c[1]) + 1, c[1], s);
    }

    /** A spruce post with a sign (named stops) or a lantern, and a bench if room. */
    private static void stop(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                             BlockPos.MutableBlockPos pos, int x, int z, String name) {
        int[] c = offRoad(t, buildingTop, x, z);
        if (c == null) return;
        int y = ground(t, c[0], c[1]);
        // The road direction, or -1 if there is no road, drives both the sign's rotation and
        // whether a bench is added.
        int dir = wayBeside(t, c[0], c[1]);
        set(chunk, pos, c[0], y + 1, c[1], Blocks.SPRUCE_FENCE.defaultBlockState());
        if (name != null) {
            // The sign follows the road beside the stop, or faces south when there is none.
            int rot;
            // ROTATION_16 counts sixteenths of a turn from south: 0 is south, 4 west, 8 north and
            // 12 east.
            if (dir < 0) rot = 0;                       // facing south
            else rot = switch (dir) {
                case 0 -> 8;                            // north
                case 1 -> 12;                           // east
                case 2 -> 0;                            // south
                default -> 4;                           // west
            };
            // Signs.write receives the block entity that set creates. It receives null if the sign
            // fell outside the chunk or height range.
            Signs.write(set(chunk, pos, c[0], y + 2, c[1], Blocks.SPRUCE_SIGN.defaultBlockState()
                    .setValue(BlockStateProperties.ROTATION_16, rot)), name);
        } else {
            set(chunk, pos, c[0], y + 2, c[1], Blocks.LANTERN.defaultBlockState());
        }
        // Without a road beside the stop there is no reference direction for the bench, so none is
        // placed.
        if (dir < 0) return;
        // The bench takes the next side clockwise from the road, and its stairs face the side
        // opposite the road.
        int bx = c[0] + DX[(dir + 1) % 4], bz = c[1] + DZ[(dir + 1) % 4];
        if (open(t, buildingTop, bx, bz) && t.way[ChunkTerrain.index(bx, bz)] == 0)
            bench(chunk, pos, bx, ground(t, bx, bz), bz, (dir + 2) % 4);
    }

    /** A spruce stair acting as a bench at (x,z), facing {@code back}. */
    private static void bench(ChunkAccess chunk, BlockPos.MutableBlockPos pos,
                              int x, int y, int z, int back) {
        set(chunk, pos, x, y + 1, z, Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, DIRS[back]));
    }

    /** A plinth topped with oxidised copper and chiseled copper. */
    private static void statue(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                               BlockPos.MutableBlockPos pos, int x, int z) {
        int[] c = offRoad(t, buildingTop, x, z);
        if (c == null) return;
        int y = ground(t, c[0], c[1]);
        set(chunk, pos, c[0], y + 1, c[1], Blocks.POLISHED_ANDESITE.defaultBlockState());
        set(chunk, pos, c[0], y + 2, c[1], Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState());
        set(chunk, pos, c[0], y + 3, c[1], Blocks.WAXED_OXIDIZED_CHISELED_COPPER.defaultBlockState());
    }

    /** A quartz column on a chiseled stone-brick base. */
    private static void monument(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                                 BlockPos.MutableBlockPos pos, int x, int z) {
        int[] c = offRoad(t, buildingTop, x, z);
        if (c == null) return;
        int y = ground(t, c[0], c[1]);
        set(chunk, pos, c[0], y + 1, c[1], Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        for (int dy = 2; dy <= 5; dy++) set(chunk, pos, c[0], y + dy, c[1], Blocks.QUARTZ_PILLAR.defaultBlockState());
        set(chunk, pos, c[0], y + 6, c[1], Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
    }

    /** A fence in the grass with a pressure plate on its top and two benches facing it. */
    private static void picnic(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                               BlockPos.MutableBlockPos pos, int x, int z) {
        // Only openness is checked here, not ways, so a table can stand on a path column.
        if (!open(t, buildingTop, x - 1, z) || !open(t, buildingTop, x, z)
                || !open(t, buildingTop, x + 1, z)) return;
        int y = ground(t, x, z);
        set(chunk, pos, x, y + 1, z, Blocks.OAK_FENCE.defaultBlockState());
        set(chunk, pos, x, y + 2, z, Blocks.OAK_PRESSURE_PLATE.defaultBlockState());
        // The bench at x-1 faces west and the bench at x+1 faces east, using DIRS index 3 and
        // index 1.
        bench(chunk, pos, x - 1, y, z, 3);
        bench(chunk, pos, x + 1, y, z, 1);
    }

    /**
     * A 5x5 sand pit with a stripped-oak-log rim, built only where the whole patch is
     * open and off ways.
     */
    private static void sandpit(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                                BlockPos.MutableBlockPos pos, int x, int z) {
        // The whole 5x5 must be open and off ways.
        for (int dz = -2; dz <= 2; dz++)
            for (int dx = -2; dx <= 2; dx++)
                if (!open(t, buildingTop, x + dx, z + dz)
                        || t.way[ChunkTerrain.index(x + dx, z + dz)] != 0)
                    return;
        // The floor level comes from the centre column. Outer columns at other heights get their
        // rim or sand at this level anyway.
        int y = ground(t, x, z);
        for (int dz = -2; dz <= 2; dz++)
            for (int dx = -2; dx <= 2; dx++) {
                // The logs lie along the rim's direction. Columns at dx = ±2 run north-south (axis
                // Z), and the remaining rim runs east-west. The corners take axis Z.
                boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                set(chunk, pos, x + dx, y, z + dz, rim
                        ? Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                                .setValue(BlockStateProperties.AXIS,
                                        Math.abs(dx) == 2 ? Direction.Axis.Z : Direction.Axis.X)
                        : Blocks.SAND.defaultBlockState());
                // Two blocks of air are cleared above the pit so it isn't buried under vegetation.
                for (int dy = 1; dy <= 2; dy++) set(chunk, pos, x + dx, y + dy, z + dz, AIR);
            }
    }

    /** Corner offsets of the four 3x2 stalls around a marketplace point. */
    private static final int[][] STALLS = {{-4, -3}, {1, -3}, {-4, 2}, {1, 2}};

    /**
     * Up to four open-air stalls around the marketplace point: two back posts under a
     * wool awning three blocks up, with goods along the front row. Stalls that don't fit
     * on open ground are skipped.
     */
    private static void market(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                               BlockPos.MutableBlockPos pos, int x, int z, int baseX, int baseZ) {
        for (int s = 0; s < STALLS.length; s++) {
            int x0 = x + STALLS[s][0], z0 = z + STALLS[s][1];
            boolean fits = true;
            for (int dz = 0; dz <= 1 && fits; dz++)
                for (int dx = 0; dx <= 2 && fits; dx++)
                    fits = open(t, buildingTop, x0 + dx, z0 + dz);
            if (!fits) continue;
            // Every column of a stall uses the ground height of its front-middle column.
            int y = ground(t, x0 + 1, z0);
            // The awning colour is hashed from the stall's world corner, so it stays the same
            // however often the chunk is regenerated.
            Block awning = AWNINGS[(int) (GeoNoise.hash(baseX + x0, 97, baseZ + z0) * AWNINGS.length)];
            // The frame: posts at the two back corners, cleared space and a 3x2 awning above.
            for (int dx = 0; dx <= 2; dx++)
                for (int dz = 0; dz <= 1; dz++) {
                    // The posts stand in the back row (dz == 1), so customers can reach the front
                    // row.
                    boolean post = (dx == 0 || dx == 2) && dz == 1;
                    for (int dy = 1; dy <= 2; dy++)
                        set(chunk, pos, x0 + dx, y + dy, z0 + dz,
                                post ? Blocks.OAK_FENCE.defaultBlockState() : AIR);
                    set(chunk, pos, x0 + dx, y + 3, z0 + dz, awning.defaultBlockState());
                }
            // Goods stand along the front row, one per column.
            for (int dx = 0; dx <= 2; dx++) {
                Block goods = PRODUCE[(int) (GeoNoise.hash(baseX + x0 + dx, 98, baseZ + z0) * PRODUCE.length)];
                set(chunk, pos, x0 + dx, y + 1, z0, goods.defaultBlockState());
            }
        }
    }

    /**
     * A possible fountain first, then on open lawn outside the chunk's centre: beside a
     * path or the park's edge, a bench (5 %) or a lamp post (2.5 %); elsewhere, an
     * occasional flower on grass.
     */
    private static void park(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                             BlockPos.MutableBlockPos pos, int baseX, int baseZ) {
        // Chunks with no park column skip both the fountain roll and the lawn scan.
        boolean any = false;
        for (int z = 0; z < 16 && !any; z++)
            for (int x = 0; x < 16 && !any; x++)
                any = t.park[ChunkTerrain.index(x, z)];
        if (!any) return;
        // The roll uses chunk coordinates, so each chunk has one fixed fountain outcome.
        if (GeoNoise.hash(baseX >> 4, 99, baseZ >> 4) < FOUNTAIN_CHANCE)
            fountain(chunk, t, buildingTop, pos);
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int k = ChunkTerrain.index(x, z);
                if (!t.park[k] || !open(t, buildingTop, x, z) || t.way[k] != 0) continue;
                // The centre 6x6 is kept for the fountain.
                if (x >= 5 && x <= 10 && z >= 5 && z <= 10) continue;
                int y = t.topSolidY[k];
                int nearest = wayBeside(t, x, z);
                // A path beside the column takes precedence over the park's edge as the direction
                // a bench turns away from.
                if (nearest < 0) nearest = edge(t, x, z);
                if (nearest < 0) {
                    // A flower needs h above 0.97, about 3 % of inner lawn, and only on grass with
                    // air above it.
                    double h = GeoNoise.hash(baseX + x, 100, baseZ + z);
                    if (h > 0.97 && chunk.getBlockState(pos.set(x, y, z)).is(Blocks.GRASS_BLOCK)
                            && chunk.getBlockState(pos.set(x, y + 1, z)).isAir())
                        set(chunk, pos, x, y + 1, z, FLOWERS[(int) (GeoNoise.hash(baseX + x, 101, baseZ + z) * FLOWERS.length)]
                                .defaultBlockState());
                    continue;
                }
                // With the same salt, h below 0.05 gives a bench and h from 0.05 to 0.075 gives a
                // lamp, about 2.5 %.
                double h = GeoNoise.hash(baseX + x, 100, baseZ + z);
                if (h < BENCH_CHANCE) bench(chunk, pos, x, y, z, (nearest + 2) % 4);
                else if (h < BENCH_CHANCE + PARK_LAMP_CHANCE) {
                    set(chunk, pos, x, y + 1, z, Blocks.COBBLESTONE_WALL.defaultBlockState());
                    set(chunk, pos, x, y + 2, z, Blocks.SPRUCE_FENCE.defaultBlockState());
                    set(chunk, pos, x, y + 3, z, Blocks.LANTERN.defaultBlockState());
                }
            }
    }

    /** A 6x6 stone-brick basin with water over chunk offsets 5..10, when that patch is
     *  open park, off ways and within one block of level. */
    private static void fountain(ChunkAccess chunk, ChunkTerrain t, int[] buildingTop,
                                 BlockPos.MutableBlockPos pos) {
        // The 6x6 patch must be open park and within one block of level.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int z = 5; z <= 10; z++)
            for (int x = 5; x <= 10; x++) {
                int k = ChunkTerrain.index(x, z);
                // A single closed, built or way column anywhere in the 6x6 cancels the whole
                // fountain.
                if (!t.park[k] || !open(t, buildingTop, x, z) || t.way[k] != 0) return;
                min = Math.min(min, t.topSolidY[k]);
                max = Math.max(max, t.topSolidY[k]);
            }
        if (max - min > 1) return;
        // The basin sits at the higher level. A column one block lower gets its gap filled by the
        // foundation course at y-1.
        int y = max;
        BlockState rim = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        for (int z = 5; z <= 10; z++)
            for (int x = 5; x <= 10; x++) {
                boolean edge = x == 5 || x == 10 || z == 5 || z == 10;
                set(chunk, pos, x, y - 1, z, rim); // the foundation course
                set(chunk, pos, x, y, z, edge ? rim : water);
                set(chunk, pos, x, y + 1, z, edge ? Blocks.STONE_BRICK_SLAB.defaultBlockState() : AIR);
                // The space above the basin is cleared to y+4, which covers the spout's cauldron
                // at y+2.
                for (int dy = 2; dy <= 4; dy++) set(chunk, pos, x, y + dy, z, AIR);
            }
        // A stone spout topped with a full water cauldron.
        set(chunk, pos, 7, y, 7, rim);
        set(chunk, pos, 7, y + 1, 7, Blocks.STONE_BRICK_WALL.defaultBlockState());
        set(chunk, pos, 7, y + 2, 7, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3));
    }

    /**
     * Spawns entities near points: three boats on water near a marina, one near a dock
     * or ferry terminal, a wandering trader at a marketplace inside the chunk, and a
     * minecart on a rail near a railway station or halt.
     */
    static void entities(WorldGenRegion region, ChunkTerrain t, int baseX, int baseZ) {
        for (ChunkTerrain.Poi p : t.pois) {
            // Only the subclass is matched here, unlike place, which falls back to the class.
            String k = p.subclass() == null ? "" : p.subclass();
            int x = p.x() - baseX, z = p.z() - baseZ;
            switch (k) {
                case "marina", "dock", "ferry_terminal" ->
                        boats(region, t, baseX, baseZ, x, z, k.equals("marina") ? 3 : 1);
                case "marketplace" -> trader(region, t, baseX, baseZ, x, z);
                case "station", "halt" -> {
                    if ("railway".equals(p.cls())) minecart(region, t, baseX, baseZ, x, z);
                }
                default -> {
                }
            }
        }
    }

    private static void boats(WorldGenRegion region, ChunkTerrain t, int baseX, int baseZ,
                              int px, int pz, int want) {
        List<EntityType<Boat>> types = List.of(EntityType.OAK_BOAT, EntityType.SPRUCE_BOAT, EntityType.BIRCH_BOAT);
        int placed = 0;
        // Rings start at radius 1, so the point's own column never gets a boat. The search stops
        // after ten rings or when enough boats are placed.
        for (int r = 1; r <= 10 && placed < want; r++)
            for (int dz = -r; dz <= r && placed < want; dz++)
                for (int dx = -r; dx <= r && placed < want; dx++) {
                    int x = px + dx, z = pz + dz;
                    // (dx + dz) % 3 keeps only every third diagonal. This spaces boats apart, and
                    // it holds for negative sums too because only zero is accepted.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r
                            || x < 0 || x > 15 || z < 0 || z > 15
                            || (dx + dz) % 3 != 0) continue;
                    int surf = t.waterTopY[ChunkTerrain.index(x, z)];
                    // Columns under a deck are skipped, so boats never spawn beneath a bridge or
                    // pier.
                    if (surf == Integer.MIN_VALUE || t.deckY[ChunkTerrain.index(x, z)] != Integer.MIN_VALUE) continue;
                    Boat b = types.get((int) (GeoNoise.hash(baseX + x, 102, baseZ + z) * types.size()))
                            .create(region.getLevel(), EntitySpawnReason.STRUCTURE);
                    // If the entity can't be created, no further boats are attempted for this
                    // point.
                    if (b == null) return;
                    // The boat is centred on the column one block above the water top, with a yaw
                    // hashed to 0..360 degrees.
                    b.snapTo(baseX + x + 0.5, surf + 1, baseZ + z + 0.5,
                            (float) (GeoNoise.hash(baseX + x, 103, baseZ + z) * 360), 0f);
                    region.addFreshEntity(b);
                    placed++;
                }
    }

    private static void trader(WorldGenRegion region, ChunkTerrain t, int baseX, int baseZ, int x, int z) {
        if (x < 0 || x > 15 || z < 0 || z > 15) return;
        int k = ChunkTerrain.index(x, z);
        if (t.building[k] != 0 || t.waterTopY[k] != Integer.MIN_VALUE) return;
        WanderingTrader w = EntityType.WANDERING_TRADER.create(region.getLevel(), EntitySpawnReason.STRUCTURE);
        if (w != null) {
            w.snapTo(baseX + x + 0.5, t.topSolidY[k] + 1, baseZ + z + 0.5, 0f, 0f);
            // Persistence keeps the trader from being despawned like one spawned naturally.
            w.setPersistenceRequired();
            region.addFreshEntity(w);
        }
    }

    /** Minecart on the nearest rail block within twelve columns of the station point. */
    private static void minecart(WorldGenRegion region, ChunkTerrain t, int baseX, int baseZ, int px, int pz) {
        // Ring 0 is the station's own column. Rings run out to twelve, but only columns inside
        // this chunk count.
        for (int r = 0; r <= 12; r++)
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    int x = px + dx, z = pz + dz;
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r
                            || x < 0 || x > 15 || z < 0 || z > 15) continue;
                    if (!Ways.isRail(t.way[ChunkTerrain.index(x, z)])) continue;
                    int surf = t.topSolidY[ChunkTerrain.index(x, z)];
                    // The rail block may sit up to three blocks above the top solid level. Here
                    // the region is read in world coordinates.
                    for (int y = surf; y <= surf + 3; y++) {
                        BlockPos at = new BlockPos(baseX + x, y, baseZ + z);
                        if (region.getBlockState(at).is(BlockTags.RAILS)) {
                            Minecart cart = EntityType.MINECART.create(region.getLevel(), EntitySpawnReason.STRUCTURE);
                            if (cart != null) {
                                cart.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
                                region.addFreshEntity(cart);
                            }
                            // The search ends at the first rail found, even if the cart couldn't
                            // be created, so at most one cart is spawned per station.
                            return;
                        }
                    }
                }
    }

    private static BlockEntity set(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int y, int z, BlockState s) {
        // The bottom build layer itself is also refused (y <= min). x and z are chunk-local.
        if (y <= chunk.getMinY() || y > chunk.getMaxY() || x < 0 || x > 15 || z < 0 || z > 15) return null;
        // Flags 0 mean no neighbour updates or notifications during generation.
        chunk.setBlockState(pos.set(x, y, z), s, 0);
        if (s.hasBlockEntity() && s.getBlock() instanceof EntityBlock be) {
            // The block entity is created here and returned so callers can fill it in, e.g. sign text.
            BlockPos at = new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
            BlockEntity made = be.newBlockEntity(at, s);
            if (made != null) {
                chunk.setBlockEntity(made);
                return made;
            }
        }
        return null;
    }
}
