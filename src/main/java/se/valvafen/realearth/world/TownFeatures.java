/*
 * Decorates town chunks with fixed block structures during generation. place first checks that the
 * chunk counts as town. It may then put one centre feature on a flat open square, scatter lamps on
 * free cells beside paved ways, and finally stand one street sign. Every choice comes from a
 * GeoNoise hash of chunk or block coordinates, with a distinct salt per decision (91 to 96), so
 * the result depends only on position. The terrain arrays are read through ChunkTerrain.index,
 * which has a one-cell margin around the chunk, while buildingTop is a plain 16 by 16 array
 * indexed z * 16 + x.
 */
package se.valvafen.realearth.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;

import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.terrain.ChunkTerrain;

/**
 * Small, hand-built street furniture for town chunks: a well, farm, bell or haystack on open town
 * ground, lamps along paved edges, and a street sign. Seeded by {@link GeoNoise}, so a chunk
 * always looks the same.
 */
final class TownFeatures
{
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Chance a town chunk has a feature on it at all. */
    private static final double FEATURE_CHANCE = 0.22;
    /** Chance a paved-edge cell gets a lamp. */
    private static final double LAMP_CHANCE = 0.035;

    /** Chance a town chunk has a named street sign. */
    private static final double STREET_SIGN_CHANCE = 0.35;
    /** Street lookup radius from the sign cell, in metres. */
    private static final double STREET_SIGN_REACH = 9;

    private TownFeatures()
    {
    }

    /**
     * Writes in chunk-local coordinates. Any column whose buildingTop value is not
     * Integer.MIN_VALUE is kept free of lamps, signs and features.
     */
    static void place(ChunkAccess chunk, ChunkTerrain t, int baseX, int baseZ,
        int[] buildingTop)
    {
        if (!isTown(t)) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Using chunk coordinates (baseX >> 4) makes this one roll per chunk, and salt 91 keeps it
        // independent of the other per-chunk rolls.
        if (GeoNoise.hash(baseX >> 4, 91, baseZ >> 4) < FEATURE_CHANCE)
        {
            int ground = openFlat(t, buildingTop);
            if (ground != Integer.MIN_VALUE)
            {
                // Splits the hash range into well 30%, farm 35%, bell 20% and haystack 15%; for
                // example, kind 0.70 falls in [0.65, 0.85) and builds a bell.
                double kind = GeoNoise.hash(baseX >> 4, 92, baseZ >> 4);
                if (kind < 0.30) well(chunk, pos, ground);
                else if (kind < 0.65) farm(chunk, pos, ground,
                    GeoNoise.hash(baseX >> 4, 93, baseZ >> 4));
                else if (kind < 0.85) bell(chunk, pos, ground);
                else hay(chunk, pos, ground);
            }
        }

        for (int z = 0; z < 16; z++)
        {
            for (int x = 0; x < 16; x++)
            {
                int k = ChunkTerrain.index(x, z);
                // A lamp cell must be bare ground: no way, building, water surface, deck or
                // building top.
                if (t.way[k] != 0 || t.building[k] != 0 || t.waterTopY[k] != Integer.MIN_VALUE
                    || t.deckY[k] != Integer.MIN_VALUE
                    || buildingTop[z * 16 + x] != Integer.MIN_VALUE)
                    continue;
                // Neighbours at x - 1 and x + 1 stay valid at the chunk edge because the terrain
                // arrays carry a margin cell on each side, so a kerb along a way just outside the
                // chunk still counts.
                boolean kerb = Ways.isPaved(t.way[ChunkTerrain.index(x - 1, z)])
                    || Ways.isPaved(t.way[ChunkTerrain.index(x + 1, z)])
                    || Ways.isPaved(t.way[ChunkTerrain.index(x, z - 1)])
                    || Ways.isPaved(t.way[ChunkTerrain.index(x, z + 1)]);
                if (!kerb) continue;
                // This is a per-block hash with salt 94, and streetSign recomputes the same hash
                // to stay clear of these lamp cells.
                if (GeoNoise.hash(baseX + x, 94, baseZ + z) >= LAMP_CHANCE) continue;
                // The lamp stands on the top solid block as a wall, then a fence, then a lantern,
                // three blocks tall.
                int y = t.topSolidY[k];
                set(chunk, pos, x, y + 1, z, Blocks.COBBLESTONE_WALL.defaultBlockState());
                set(chunk, pos, x, y + 2, z, Blocks.SPRUCE_FENCE.defaultBlockState());
                set(chunk, pos, x, y + 3, z, Blocks.LANTERN.defaultBlockState());
            }
        }
        // Uses its own terrain checks rather than the blocks just placed, so lamp placement does
        // not change which cell it picks.
        streetSign(chunk, t, pos, baseX, baseZ, buildingTop);
    }

    /** A fence post bearing a standing sign with the name of the nearest street. */
    private static void streetSign(ChunkAccess chunk, ChunkTerrain t,
        BlockPos.MutableBlockPos pos, int baseX, int baseZ, int[] buildingTop)
    {
        // Needs street lines for this chunk, and then only 35% of chunks pass the roll.
        if (t.streets.isEmpty()) return;
        if (GeoNoise.hash(baseX >> 4, 95, baseZ >> 4) >= STREET_SIGN_CHANCE) return;

        // Pick the lowest-hashed open cell beside a paved way, skipping lamp cells.
        int best = -1;
        double bestHash = Double.MAX_VALUE;
        for (int z = 0; z < 16; z++)
        {
            for (int x = 0; x < 16; x++)
            {
                int k = ChunkTerrain.index(x, z);
                if (t.way[k] != 0 || t.building[k] != 0
                    || t.waterTopY[k] != Integer.MIN_VALUE
                    || t.deckY[k] != Integer.MIN_VALUE
                    || buildingTop[z * 16 + x] != Integer.MIN_VALUE) continue;
                // Repeats the lamp roll from place, so the sign never lands on a lamp cell.
                if (GeoNoise.hash(baseX + x, 94, baseZ + z) < LAMP_CHANCE) continue;
                boolean kerb = Ways.isPaved(t.way[ChunkTerrain.index(x - 1, z)])
                    || Ways.isPaved(t.way[ChunkTerrain.index(x + 1, z)])
                    || Ways.isPaved(t.way[ChunkTerrain.index(x, z - 1)])
                    || Ways.isPaved(t.way[ChunkTerrain.index(x, z + 1)]);
                // Hash salt 96 only ranks the candidates; the lowest wins, so the pick is stable
                // for a given chunk.
                double h = GeoNoise.hash(baseX + x, 96, baseZ + z);
                if (kerb && h < bestHash)
                {
                    bestHash = h;
                    best = k;
                }
            }
        }
        if (best < 0) return;
        // Inverts ChunkTerrain.index, dropping the one-cell margin to get chunk-local x and z.
        int x = best % ChunkTerrain.SPAN - 1, z = best / ChunkTerrain.SPAN - 1;

        // The nearest street within reach names the sign, and the direction toward it sets the
        // sign's facing.
        double lat = t.latitude[best];
        double sx = Mercator.sampleX(t.longitude[best]);
        double sy = Mercator.sampleY(lat);
        double spacing = Mercator.sampleSpacingMeters(lat);
        String name = null;
        // Converts the 9 m reach into Mercator sample units; at 1.5 m per sample it is 6 units. It
        // also serves as the running best distance, so streets farther away never name the sign.
        double nearest = STREET_SIGN_REACH / spacing;
        double towardX = 0, towardZ = 0;
        for (OsmWater.Street st : t.streets)
        {
            // The bounding-box test skips streets that cannot come within the current best
            // distance.
            if (st.maxX() < sx - nearest || st.minX() > sx + nearest
                || st.maxY() < sy - nearest || st.minY() > sy + nearest) continue;
            double[] p = st.points();
            // points holds x, y pairs, and each step reads the segment from pair i to pair i + 2,
            // so a street with a single point has no segments.
            for (int i = 0; i + 3 < p.length; i += 2)
            {
                double dx = p[i + 2] - p[i], dy = p[i + 3] - p[i + 1];
                double len2 = dx * dx + dy * dy;
                // Projects the cell onto the segment and clamps u to [0, 1] so the closest point
                // stays on it; a zero-length segment uses its start point.
                double u = len2 > 0
                    ? Math.max(0, Math.min(1, ((sx - p[i]) * dx + (sy - p[i + 1]) * dy) / len2)) : 0;
                double qx = p[i] + u * dx, qy = p[i + 1] + u * dy;
                double d = Math.hypot(qx - sx, qy - sy);
                // The test is strictly less than, so on a tie the street met first keeps the name.
                if (d < nearest)
                {
                    nearest = d;
                    name = st.name();
                    towardX = qx - sx;
                    towardZ = qy - sy;
                }
            }
        }
        if (name == null) return;

        int y = t.topSolidY[best];
        // Turns the offset toward the street into a yaw. For example, towardX 1 and towardZ 0 give
        // atan2(-1, 0) = -90 degrees; -90 / 22.5 = -4, and floorMod(-4, 16) = 12.
        double yaw = Math.toDegrees(Math.atan2(-towardX, towardZ));
        int rotation = Math.floorMod((int) Math.round(yaw / 22.5), 16);

        set(chunk, pos, x, y + 1, z, Blocks.SPRUCE_FENCE.defaultBlockState());
        BlockState sign = Blocks.SPRUCE_SIGN.defaultBlockState()
            .setValue(BlockStateProperties.ROTATION_16, rotation);
        // set returns the sign's new block entity, which receives the street name.
        Signs.write(set(chunk, pos, x, y + 2, z, sign), name);
    }

    private static boolean isTown(ChunkTerrain t)
    {
        // A chunk with any plans counts as town at once. Otherwise more than 96 of its 256
        // columns, over 37.5%, must have BUILT cover.
        if (!t.plans.isEmpty()) return true;
        int built = 0;
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++)
                if (t.coverAt(x, z) == WorldCover.BUILT) built++;
        return built > 96;
    }

    /** The block a feature may stand on in the middle of a flat, open, unbuilt patch; else
     *  {@link Integer#MIN_VALUE}. */
    private static int openFlat(ChunkTerrain t, int[] buildingTop)
    {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // Checks the 9 by 9 square from 3 to 11, which covers every feature footprint; a single
        // occupied cell rejects the whole chunk.
        for (int z = 3; z <= 11; z++)
        {
            for (int x = 3; x <= 11; x++)
            {
                int k = ChunkTerrain.index(x, z);
                if (t.building[k] != 0 || t.way[k] != 0 || t.waterTopY[k] != Integer.MIN_VALUE
                    || t.deckY[k] != Integer.MIN_VALUE
                    || buildingTop[z * 16 + x] != Integer.MIN_VALUE)
                    return Integer.MIN_VALUE;
                min = Math.min(min, t.topSolidY[k]);
                max = Math.max(max, t.topSolidY[k]);
            }
        }
        // Allows a one-block step and returns the higher level, so level raises the lower cells to
        // meet it. Heights 64 and 65 return 65, while 64 and 66 are rejected.
        return max - min <= 1 ? max : Integer.MIN_VALUE;
    }

    /** Level platform: two blocks of dirt under the top block, four blocks of air above it. */
    private static void level(ChunkAccess chunk, BlockPos.MutableBlockPos pos,
        int x0, int z0, int x1, int z1, int y, BlockState top)
    {
        for (int z = z0; z <= z1; z++)
        {
            for (int x = x0; x <= x1; x++)
            {
                // Two dirt blocks under each top block fill any one-block dip beneath the
                // platform.
                for (int dy = -2; dy < 0; dy++)
                    set(chunk, pos, x, y + dy, z, Blocks.DIRT.defaultBlockState());
                set(chunk, pos, x, y, z, top);
                // Clear the headroom above the platform.
                for (int dy = 1; dy <= 4; dy++)
                    set(chunk, pos, x, y + dy, z, AIR);
            }
        }
    }

    private static void well(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int y)
    {
        // A 6 by 6 gravel apron from 5 to 10 surrounds the 4 by 4 well from 6 to 9.
        level(chunk, pos, 5, 5, 10, 10, y, Blocks.GRAVEL.defaultBlockState());
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        for (int z = 6; z <= 9; z++)
        {
            for (int x = 6; x <= 9; x++)
            {
                // The rim is the outer ring of the 4 by 4, and the inner 2 by 2 at 7 and 8 holds
                // water.
                boolean rim = x == 6 || x == 9 || z == 6 || z == 9;
                // Rim walls and water fill reach four blocks down; the rim rises one above.
                for (int dy = -4; dy <= 0; dy++)
                    set(chunk, pos, x, y + dy, z, rim ? cobble : Blocks.WATER.defaultBlockState());
                if (rim) set(chunk, pos, x, y + 1, z, cobble);
            }
        }
        // Corner posts on top of the raised rim carry the slab roof at y + 4.
        for (int[] c : new int[][]{{6, 6}, {9, 6}, {6, 9}, {9, 9}})
        {
            set(chunk, pos, c[0], y + 2, c[1], Blocks.OAK_FENCE.defaultBlockState());
            set(chunk, pos, c[0], y + 3, c[1], Blocks.OAK_FENCE.defaultBlockState());
        }
        for (int z = 6; z <= 9; z++)
            for (int x = 6; x <= 9; x++)
                set(chunk, pos, x, y + 4, z, Blocks.COBBLESTONE_SLAB.defaultBlockState());
    }

    /**
     * Covers exactly the 9 by 9 square that openFlat checked and, unlike the other features, calls
     * no level, so the field sits directly on whatever lies under y.
     */
    private static void farm(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int y, double which)
    {
        // The crop split is wheat below 0.4, then carrots and potatoes at 0.2 each, and beetroots
        // for the rest.
        Block crop = which < 0.4 ? Blocks.WHEAT
            : which < 0.6 ? Blocks.CARROTS : which < 0.8 ? Blocks.POTATOES : Blocks.BEETROOTS;
        BlockState farmland = Blocks.FARMLAND.defaultBlockState()
            .setValue(BlockStateProperties.MOISTURE, 7);
        // A log border around the field, a water channel down x == 7, crops on farmland between.
        for (int z = 3; z <= 11; z++)
        {
            for (int x = 3; x <= 11; x++)
            {
                // Border logs lie along their edge: the x == 3 and x == 11 sides run along Z, the
                // z sides run along X, and the corners take Z.
                boolean edge = x == 3 || x == 11 || z == 3 || z == 11;
                // Clears three blocks above every cell, so the crops, border and composter have
                // room.
                for (int dy = 1; dy <= 3; dy++)
                    set(chunk, pos, x, y + dy, z, AIR);
                if (edge)
                {
                    set(chunk, pos, x, y, z, Blocks.OAK_LOG.defaultBlockState().setValue(
                        BlockStateProperties.AXIS,
                        x == 3 || x == 11 ? Direction.Axis.Z : Direction.Axis.X));
                }
                else if (x == 7)
                {
                    set(chunk, pos, x, y, z, Blocks.WATER.defaultBlockState());
                }
                else
                {
                    set(chunk, pos, x, y, z, farmland);
                    // Beetroots have only AGE_3 and get full growth, 3. The other crops take AGE_7
                    // as 4 plus a quarter-scaled hash, which gives 4 to 7 for hashes in [0, 1).
                    // The hash uses chunk-local x and z, so farms at the same height repeat the
                    // same ages.
                    BlockState plant = crop == Blocks.BEETROOTS
                        ? crop.defaultBlockState().setValue(BlockStateProperties.AGE_3, 3)
                        : crop.defaultBlockState().setValue(BlockStateProperties.AGE_7,
                            4 + (int) (GeoNoise.hash(x, y, z) * 4));
                    set(chunk, pos, x, y + 1, z, plant);
                }
            }
        }
        set(chunk, pos, 3, y + 1, 3, Blocks.COMPOSTER.defaultBlockState());
    }

    private static void bell(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int y)
    {
        // Lays a 6 by 6 stone brick yard from 5 to 10. The post at (7, 7) carries a plank beam
        // reaching over (7, 8), where the bell hangs beneath it.
        level(chunk, pos, 5, 5, 10, 10, y, Blocks.STONE_BRICKS.defaultBlockState());
        // Post of wall, fence and plank, with a ceiling-attached bell under the plank beam beside it.
        set(chunk, pos, 7, y + 1, 7, Blocks.COBBLESTONE_WALL.defaultBlockState());
        set(chunk, pos, 7, y + 2, 7, Blocks.OAK_FENCE.defaultBlockState());
        set(chunk, pos, 7, y + 3, 7, Blocks.OAK_PLANKS.defaultBlockState());
        set(chunk, pos, 7, y + 3, 8, Blocks.OAK_PLANKS.defaultBlockState());
        set(chunk, pos, 7, y + 2, 8, Blocks.BELL.defaultBlockState()
            .setValue(BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING));
        // Lanterns sit on the four corners of the platform.
        for (int[] c : new int[][]{{5, 5}, {10, 5}, {5, 10}, {10, 10}})
            set(chunk, pos, c[0], y + 1, c[1], Blocks.LANTERN.defaultBlockState());
    }

    private static void hay(ChunkAccess chunk, BlockPos.MutableBlockPos pos, int y)
    {
        level(chunk, pos, 5, 5, 10, 10, y, Blocks.COARSE_DIRT.defaultBlockState());
        for (int z = 6; z <= 8; z++)
        {
            for (int x = 6; x <= 8; x++)
            {
                set(chunk, pos, x, y + 1, z, Blocks.HAY_BLOCK.defaultBlockState());
                // The second layer uses a checkerboard: (x + z) even picks the four corners and
                // the centre of the 3 by 3, five blocks in all.
                if ((x + z) % 2 == 0)
                    set(chunk, pos, x, y + 2, z, Blocks.HAY_BLOCK.defaultBlockState());
            }
        }
        // Places a fence row along the z == 10 edge of the platform.
        for (int x = 5; x <= 10; x++)
            set(chunk, pos, x, y + 1, 10, Blocks.OAK_FENCE.defaultBlockState());
    }

    /**
     * Writes one block at chunk-local x and z and returns its new block entity. It returns null
     * when the height is out of range or the block has no entity.
     */
    private static BlockEntity set(
        ChunkAccess chunk, BlockPos.MutableBlockPos pos, int x, int y, int z, BlockState s)
    {
        // Skips heights at or below the chunk's minimum Y and above its maximum.
        if (y <= chunk.getMinY() || y > chunk.getMaxY()) return null;
        chunk.setBlockState(pos.set(x, y, z), s, 0);
        if (!s.hasBlockEntity() || !(s.getBlock() instanceof EntityBlock entityBlock))
            return null;
        // Block entities need world coordinates, so the chunk's minimum block X and Z are added to
        // the local x and z.
        BlockPos at = new BlockPos(chunk.getPos().getMinBlockX() + x, y,
            chunk.getPos().getMinBlockZ() + z);
        BlockEntity entity = entityBlock.newBlockEntity(at, s);
        if (entity != null) chunk.setBlockEntity(entity);
        return entity;
    }
}
