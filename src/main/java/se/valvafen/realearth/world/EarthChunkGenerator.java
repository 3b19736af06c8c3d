package se.valvafen.realearth.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import se.valvafen.realearth.Perf;
import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.osm.Ways;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.terrain.Tunnels;
import se.valvafen.realearth.terrain.VerticalScale;

/**
 * The Earth's chunk generator: each chunk is built from its {@link ChunkTerrain}, the survey the
 * {@link TerrainField} makes of the real place. The fill lays bedrock, deepslate and stone under
 * soil and a surface chosen by land cover, climate and slope, fills the sea and lakes, and adds
 * roads, bridge decks, tunnel bores with their lamps and railways; then buildings, street
 * furniture and town features go over it all. Caves are dug at the carver step, and the spawn
 * step adds the chunk's boats, traders, minecarts and villagers.
 *
 * <p>Heights follow {@link VerticalScale}: Y -2032 to 2031, with the sea at Y -1200. Vanilla
 * heights (ore ranges, structure starts) are taken relative to the local ground by
 * {@link #vanillaToLocalY}.
 */
public final class EarthChunkGenerator extends ChunkGenerator {

    /** Only the biome source is stored; the terrain comes from the running server. */
    public static final MapCodec<EarthChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource))
            .apply(i, i.stable(EarthChunkGenerator::new)));

    private static final int MIN_Y = VerticalScale.MIN_Y, MAX_Y = VerticalScale.MAX_Y;
    private static final int SEA_LEVEL = VerticalScale.SEA_LEVEL_Y;

    /** Vanilla's sea level: the vanilla height that lands on the local ground. */
    private static final int VANILLA_GROUND = 63;
    /** Deepslate starts this far under the ground, as vanilla's Y 0 lies under its sea level. */
    private static final int DEEPSLATE_DEPTH = 64;
    /** Blocks of soil (or sandstone, or snow) under the surface block. */
    private static final int SOIL_DEPTH = 3;
    /** Caves lie between these depths under the ground. */
    private static final int CAVE_TOP = 8, CAVE_BOTTOM = 140;
    /** Cave noise above this is air: about one block in thirteen of the cave band. */
    private static final double CAVE_LEVEL = 0.55;
    private static final int CAVE_SALT = 31;
    /** How long the fill waits for a chunk's terrain before it builds a placeholder. */
    private static final long TERRAIN_WAIT_S = 300;
    /** One straight rail in this many along a line is powered. */
    private static final int POWER_EVERY = 8;

    /** Rail link bits (see RailTracks) and steps, north, east, south, west. */
    private static final int[] BIT = {1, 2, 4, 8}, DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    /** Tunnel walls, floors under raised bores and roofs. */
    private static final BlockState LINING = Blocks.STONE_BRICKS.defaultBlockState();
    /**
     * Hanging, because the lamp is placed one block below a tunnel roof.
     */
    private static final BlockState LAMP = Blocks.LANTERN.defaultBlockState()
            .setValue(BlockStateProperties.HANGING, true);

    /**
     * Chunks filled from degraded terrain, until the spawn step records them: the fill has no
     * level to name them by.
     */
    private final Set<Long> degraded = ConcurrentHashMap.newKeySet();

    public EarthChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getGenDepth() {
        return VerticalScale.HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /**
     * Biomes are filled in exact mode, so the biome source waits for the chunk's terrain instead
     * of guessing; this is also the first generation step, when the chunk's timing starts.
     */
    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        // This is the first step, so the chunk's timing starts here, before the biome fill.
        ChunkTimes.started(chunk.getPos().x(), chunk.getPos().z());
        // Exact mode is a thread-local set only for this fill. Removing it in finally keeps it
        // from leaking into the next job this worker thread runs.
        GenContext.EXACT.set(Boolean.TRUE);
        try {
            chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        } finally {
            GenContext.EXACT.remove();
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Waits for the chunk's terrain and builds it. Terrain that cannot be had in time becomes a
     * flat placeholder, recorded as degraded like terrain made from stand-in data.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        TerrainField field = RealEarth.terrain();
        ChunkTerrain t = null;
        try {
            // Waits up to TERRAIN_WAIT_S seconds. A timeout or failure is logged, and the chunk
            // gets the placeholder below.
            if (field != null) t = field.chunkBlocking(pos.x(), pos.z(), TERRAIN_WAIT_S);
        } catch (Exception e) {
            RealEarth.LOGGER.warn("No terrain for chunk {}; building a placeholder: {}", pos, e.toString());
        }
        if (t == null) {
            t = new ChunkTerrain();
            // Flat ground whose top block sits one under sea level, e.g. Y -1201 with the sea at
            // -1200.
            Arrays.fill(t.topSolidY, SEA_LEVEL - 1);
            // MIN_VALUE means no water, so no column of the placeholder is flooded.
            Arrays.fill(t.waterTopY, Integer.MIN_VALUE);
            // Marked so the spawn step records the chunk for repair.
            t.degraded = true;
        }
        fill(chunk, t);
        return CompletableFuture.completedFuture(chunk);
    }

    /** Builds a chunk's blocks from its terrain: the ground first, then what stands on it. */
    void fill(ChunkAccess chunk, ChunkTerrain t) {
        long started = Perf.start();
        ChunkPos pos = chunk.getPos();
        int baseX = pos.getMinBlockX(), baseZ = pos.getMinBlockZ();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Whole sections of deepslate under everything the later steps reach, laid first with
        // every cell alike so each stays stored as a single value; nothing writes there again.
        int deep = deepTop(t);
        // Starts one section above MIN_Y, leaving the bottom section and its bedrock to ground().
        // deep is a multiple of 16, as MIN_Y -2032 is, so only whole sections are written.
        for (int y = MIN_Y + 16; y < deep; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) chunk.setBlockState(at.set(x, y, z), DEEPSLATE, 0);
        // Each step below writes only its own column, so one pass does them all.
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int wx = baseX + x, wz = baseZ + z;
                // Order matters. Ways pave the ground's top block, then the tunnel cuts through
                // ground and paving. Rails come last because their gravel bed looks at what the
                // earlier steps left under them.
                ground(chunk, t, x, z, wx, wz, deep, at);
                ways(chunk, t, x, z, at);
                tunnel(chunk, t, x, z, wx, wz, at);
                rails(chunk, t, x, z, wx, wz, at);
            }
        long building = Perf.start();
        // Buildings go over the finished ground pass; what paint returns is handed on to the
        // street and town passes.
        int[] built = BuildingPainter.paint(chunk, t, baseX, baseZ);
        Perf.stop("fill.buildings", building);
        StreetLife.place(chunk, t, baseX, baseZ, built);
        TownFeatures.place(chunk, t, baseX, baseZ, built);
        // Kept by packed position until spawnOriginalMobs, the first step that knows the level,
        // takes it out.
        if (t.degraded) degraded.add(pos.pack());
        Perf.stop("fill", started);
    }

    /**
     * Where the deep sections end: the section boundary under the chunk's lowest ground, tunnel
     * floor and cave, below which there is deepslate alone.
     */
    private static int deepTop(ChunkTerrain t) {
        int low = Integer.MAX_VALUE;
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int k = ChunkTerrain.index(x, z);
                // A tunnel column counts its floor when that lies under the ground.
                low = Math.min(low, t.tunnel[k] != 0 ? Math.min(t.topSolidY[k], t.tunnelY[k]) : t.topSolidY[k]);
            }
        // Rounded down to a section boundary at least CAVE_BOTTOM under the lowest point: a lowest
        // point of -1201 gives -1341, which floors to -1344.
        return Math.floorDiv(low - CAVE_BOTTOM, 16) * 16;
    }

    /**
     * A column of natural ground: bedrock, deepslate, stone, soil and the surface block, and the
     * sea or a lake over it. Banded rock shows its bands down the whole face a slope bares.
     */
    private static void ground(ChunkAccess chunk, ChunkTerrain t, int x, int z, int wx, int wz, int deep,
                               BlockPos.MutableBlockPos at) {
        int k = ChunkTerrain.index(x, z), top = t.topSolidY[k];
        Block surface = surface(t, x, z);
        BlockState soil = surface == null ? null : soil(surface).defaultBlockState();
        int soilFrom = top - SOIL_DEPTH;
        // Banded rock lowers the band start to one above the lowest of the four neighbours' tops,
        // so the bands reach down the whole bared face. A top of 100 beside a neighbour at 90
        // gives bands from 91.
        if (surface == null) {
            for (int d = 0; d < 4; d++)
                soilFrom = Math.min(soilFrom, t.topSolidY[ChunkTerrain.index(x + DX[d], z + DZ[d])] + 1);
        }
        for (int y = MIN_Y; y <= top; y++) {
            // The sections laid whole are stepped over.
            if (y == MIN_Y + 16 && deep > y) y = deep;
            // With a surface and a top of 100: deepslate up to 36, stone from 37 to 96, soil from
            // 97 to 99 and the surface at 100. MIN_Y is always bedrock.
            BlockState s = y == MIN_Y ? BEDROCK
                    : y <= top - DEEPSLATE_DEPTH ? DEEPSLATE
                    : y < soilFrom ? STONE
                    : surface == null ? Strata.at(y, wx, wz)
                    : y < top ? soil : surface.defaultBlockState();
            chunk.setBlockState(at.set(x, y, z), s, 0);
        }
        // A water top of MIN_VALUE, or one at or under the ground, adds no water.
        for (int y = top + 1; y <= t.waterTopY[k]; y++) chunk.setBlockState(at.set(x, y, z), WATER, 0);
    }

    /**
     * The top block of natural ground, by the same rules the distant LOD uses for its surface
     * ({@code LodSampler}), or null for banded rock ({@link Strata}).
     */
    private static Block surface(ChunkTerrain t, int x, int z) {
        int k = ChunkTerrain.index(x, z);
        // Sea and lake beds are sand, whatever else holds.
        if (!Float.isNaN(t.waterMeters[k]) && t.waterTopY[k] != Integer.MIN_VALUE) return Blocks.SAND;
        // Masked so the stored bytes read unsigned.
        int cover = t.cover[k] & 0xFF, climate = t.climate[k] & 0xFF, rise = t.slope(x, z);
        ResourceKey<Biome> biome = BiomePicker.pick(t.latitude[k], t.longitude[k], t.groundMeters[k],
                false, false, 0, climate, cover);
        // Snow lies on gentle peaks only; steep faces show the rock.
        if (cover == WorldCover.SNOW_ICE || biome == Biomes.FROZEN_PEAKS || biome == Biomes.SNOWY_SLOPES || biome == Biomes.JAGGED_PEAKS)
            return rise > 1 ? Blocks.STONE : Blocks.SNOW_BLOCK;
        // Steep dry slopes bare banded rock, hot dunes excepted; other steep ground shows stone.
        boolean dunes = cover == WorldCover.BARE && Koppen.hotArid(climate);
        // Null means banded rock. The snow rule above is checked first, so snowy steep ground
        // shows stone.
        if (rise > 1 && (Koppen.arid(climate) || biome == Biomes.BADLANDS) && !dunes) return null;
        if (rise > 1) return Blocks.STONE;
        if (Koppen.arid(climate) && (cover == WorldCover.SHRUBS || cover == WorldCover.GRASS)) {
            return Koppen.desert(climate) ? (cover == WorldCover.SHRUBS ? Blocks.RED_SAND : Blocks.COARSE_DIRT)
                    : cover == WorldCover.SHRUBS ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK;
        }
        if (Koppen.arid(climate) && cover == WorldCover.BARE && !Koppen.hotArid(climate)) return Blocks.COARSE_DIRT;
        return switch (cover) {
            case WorldCover.CROPS -> Blocks.FARMLAND;
            case WorldCover.BUILT -> Koppen.desert(climate) ? Blocks.SAND : Koppen.arid(climate) ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK;
            case WorldCover.BARE -> Koppen.hotArid(climate) || Koppen.tropical(climate) ? Blocks.SAND : Blocks.GRAVEL;
            case WorldCover.WETLAND, WorldCover.MANGROVES -> Blocks.MUD;
            case WorldCover.MOSS -> Blocks.MOSS_BLOCK;
            default -> biome == Biomes.DESERT ? (Koppen.hotArid(climate) ? Blocks.SAND : Blocks.GRAVEL)
                    : biome == Biomes.BADLANDS ? Blocks.RED_SAND
                    : biome == Biomes.STONY_PEAKS || biome == Biomes.WINDSWEPT_GRAVELLY_HILLS ? Blocks.STONE
                    : biome == Biomes.SNOWY_PLAINS || biome == Biomes.SNOWY_TAIGA ? Blocks.SNOW_BLOCK
                    : Blocks.GRASS_BLOCK;
        };
    }

    /** What lies under a surface block, as the LOD has it. */
    private static Block soil(Block surface) {
        if (surface == Blocks.GRASS_BLOCK || surface == Blocks.FARMLAND || surface == Blocks.MOSS_BLOCK
                || surface == Blocks.MUD || surface == Blocks.COARSE_DIRT) return Blocks.DIRT;
        if (surface == Blocks.SAND) return Blocks.SANDSTONE;
        if (surface == Blocks.RED_SAND) return Blocks.TERRACOTTA;
        // Snow lies on snow; any other surface left over, such as stone or gravel, has stone under
        // it.
        return surface == Blocks.SNOW_BLOCK ? Blocks.SNOW_BLOCK : Blocks.STONE;
    }

    /** A road, path or track surface on the ground's top block, and a bridge deck where one stands. */
    private static void ways(ChunkAccess chunk, ChunkTerrain t, int x, int z, BlockPos.MutableBlockPos at) {
        int k = ChunkTerrain.index(x, z);
        // The way replaces the ground's top block instead of lying on it.
        if (t.way[k] != 0) chunk.setBlockState(at.set(x, t.topSolidY[k], z), paving(t.way[k], false), 0);
        // A deck needs both a way kind and a height.
        if (t.deckWay[k] != 0 && t.deckY[k] != Integer.MIN_VALUE)
            chunk.setBlockState(at.set(x, t.deckY[k], z), paving(t.deckWay[k], true), 0);
    }

    /**
     * The surface of a way kind ({@link Ways}), as the LOD draws it; a deck is never of loose
     * blocks, since nothing holds it up.
     */
    private static BlockState paving(byte kind, boolean deck) {
        // Paved kinds are concrete on the ground and on a deck alike.
        Block b = Ways.isPaved(kind) ? Blocks.GRAY_CONCRETE
                : kind == Ways.PATH ? (deck ? Blocks.SPRUCE_PLANKS : Blocks.DIRT_PATH)
                : deck ? Blocks.STONE_BRICKS : Blocks.GRAVEL;
        return b.defaultBlockState();
    }

    /**
     * A tunnel column. A bore gets its floor, {@link Tunnels#HEADROOM_BLOCKS} blocks of room and a
     * roof five above the floor, with a lamp under the roof where {@link Tunnels#lit} says; the
     * ring round a bore is lined. Walls and roof are only built into ground or water, so a bore
     * running out into a cutting lies open to the sky there, and has no lamp.
     */
    private static void tunnel(ChunkAccess chunk, ChunkTerrain t, int x, int z, int wx, int wz,
                               BlockPos.MutableBlockPos at) {
        int k = ChunkTerrain.index(x, z);
        if (t.tunnel[k] == 0) return;
        // The roof lies HEADROOM_BLOCKS + 1 above the floor, leaving HEADROOM_BLOCKS of air
        // between them.
        int floor = t.tunnelY[k], roof = floor + Tunnels.HEADROOM_BLOCKS + 1;
        // The top of the ground or the water, whichever is higher; lining and roof are never built
        // above it.
        int buried = Math.max(t.topSolidY[k], t.waterTopY[k]);
        if (t.tunnel[k] == ChunkTerrain.TUNNEL_WALL) {
            // A wall column is lined from the floor up to the roof, or to the ground or water top
            // if that is lower.
            for (int y = floor; y <= Math.min(roof, buried); y++) chunk.setBlockState(at.set(x, y, z), LINING, 0);
            return;
        }
        // A floor above the ground stands on lining.
        for (int y = t.topSolidY[k] + 1; y < floor; y++) chunk.setBlockState(at.set(x, y, z), LINING, 0);
        chunk.setBlockState(at.set(x, floor, z), paving(t.tunnelKind[k], false), 0);
        // Clears ground and water inside the bore.
        for (int y = floor + 1; y < roof; y++) chunk.setBlockState(at.set(x, y, z), AIR, 0);
        // Here the roof level is out of the ground and water, so this is an open cutting with no
        // roof and no lamp.
        if (roof > buried) return;
        chunk.setBlockState(at.set(x, roof, z), LINING, 0);
        if (Tunnels.lit(t, x, z, wx, wz)) chunk.setBlockState(at.set(x, roof - 1, z), LAMP, 0);
    }

    /** The rails of a column: on the ground or a deck, and in a bore below. */
    private static void rails(ChunkAccess chunk, ChunkTerrain t, int x, int z, int wx, int wz,
                              BlockPos.MutableBlockPos at) {
        int k = ChunkTerrain.index(x, z);
        // A surface or deck rail needs a rail height. The cutting above it is cleared up to the
        // ground's top, which does nothing for a rail above the ground.
        if ((t.way[k] == Ways.RAIL || t.deckWay[k] == Ways.RAIL) && t.railY[k] != Integer.MIN_VALUE) {
            // A rail below the ground's top runs in a cutting.
            for (int y = t.railY[k] + 1; y <= t.topSolidY[k]; y++) chunk.setBlockState(at.set(x, y, z), AIR, 0);
            rail(chunk, t, x, z, wx, wz, t.railY[k], t.railLinks[k], false, at);
        }
        // Checked apart from the surface rail, so one column can hold a rail in a bore and another
        // above it.
        if (t.tunnelRailY[k] != Integer.MIN_VALUE)
            rail(chunk, t, x, z, wx, wz, t.tunnelRailY[k], t.tunnelLinks[k], true, at);
    }

    /**
     * One rail, shaped from its links and rising toward a linked rail one higher. Every
     * {@link #POWER_EVERY}th straight rail along a line is powered, from a redstone block under
     * it; other rails get gravel under them where nothing holds them up.
     */
    private static void rail(ChunkAccess chunk, ChunkTerrain t, int x, int z, int wx, int wz, int y, int links,
                             boolean tunnel, BlockPos.MutableBlockPos at) {
        int up = 0;
        // A link rises only where the linked rail is exactly one block higher.
        for (int d = 0; d < 4; d++)
            if ((links & BIT[d]) != 0 && linkedLevel(t, x, z, d, tunnel) == y + 1) up |= BIT[d];
        RailShape shape = shape(links, up);
        boolean northSouth = shape == RailShape.NORTH_SOUTH || shape == RailShape.ASCENDING_NORTH
                || shape == RailShape.ASCENDING_SOUTH;
        boolean eastWest = shape == RailShape.EAST_WEST || shape == RailShape.ASCENDING_EAST
                || shape == RailShape.ASCENDING_WEST;
        // Counted in world coordinates, wz for north-south and wx for east-west, so the spacing
        // runs on across chunk borders: rails at wz -8, 0, 8 and 16 are powered.
        boolean powered = (northSouth || eastWest) && Math.floorMod(northSouth ? wz : wx, POWER_EVERY) == 0;
        if (powered) {
            chunk.setBlockState(at.set(x, y - 1, z), Blocks.REDSTONE_BLOCK.defaultBlockState(), 0);
        } else {
            // Lays up to three blocks of gravel under the rail, stopping at the first block that
            // holds it.
            for (int s = y - 1; s > y - 4 && !holds(chunk.getBlockState(at.set(x, s, z))); s--)
                chunk.setBlockState(at, Blocks.GRAVEL.defaultBlockState(), 0);
        }
        chunk.setBlockState(at.set(x, y, z), powered
                ? Blocks.POWERED_RAIL.defaultBlockState().setValue(PoweredRailBlock.SHAPE, shape)
                        .setValue(PoweredRailBlock.POWERED, true)
                : Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, shape), 0);
    }

    private static boolean holds(BlockState s) {
        // Air and blocks holding fluid do not hold a rail, so a waterlogged block under one is
        // replaced by gravel too.
        return !s.isAir() && s.getFluidState().isEmpty();
    }

    /**
     * The level of the rail a link leads to: the neighbour's rail in the same layer when it links
     * back, else the one in the other layer (at a tunnel mouth); MIN_VALUE when none does.
     */
    private static int linkedLevel(ChunkTerrain t, int x, int z, int d, boolean tunnel) {
        // back is the opposite direction's bit: east (d 1) gives west, bit 8.
        int n = ChunkTerrain.index(x + DX[d], z + DZ[d]), back = BIT[(d + 2) % 4];
        boolean below = (t.tunnelLinks[n] & back) != 0 && t.tunnelRailY[n] != Integer.MIN_VALUE;
        boolean above = (t.railLinks[n] & back) != 0 && t.railY[n] != Integer.MIN_VALUE;
        // A tunnel rail prefers the neighbour's tunnel rail. A surface rail prefers the
        // neighbour's surface rail and takes the tunnel one only when no surface rail links back.
        return below && (tunnel || !above) ? t.tunnelRailY[n] : above ? t.railY[n] : Integer.MIN_VALUE;
    }

    /**
     * A rail's shape from its link bits (north 1, east 2, south 4, west 8) and the links whose
     * rail lies one higher. A junction takes its straight pair if it has one; a rail without
     * links lies north-south.
     */
    private static RailShape shape(int links, int up) {
        boolean n = (links & 1) != 0, e = (links & 2) != 0, s = (links & 4) != 0, w = (links & 8) != 0;
        // && binds tighter than ||. A north-south pair, or no east or west link at all, lies
        // north-south, so a rail linked only north does too.
        if (n && s || !e && !w)
            return (up & 1) != 0 ? RailShape.ASCENDING_NORTH : (up & 4) != 0 ? RailShape.ASCENDING_SOUTH : RailShape.NORTH_SOUTH;
        // Likewise for east-west; a T of north, east and west takes its east-west pair.
        if (e && w || !n && !s)
            return (up & 2) != 0 ? RailShape.ASCENDING_EAST : (up & 8) != 0 ? RailShape.ASCENDING_WEST : RailShape.EAST_WEST;
        // What is left is one of north and south with one of east and west, which makes a curve.
        return n ? (e ? RailShape.NORTH_EAST : RailShape.NORTH_WEST) : e ? RailShape.SOUTH_EAST : RailShape.SOUTH_WEST;
    }

    /** Everything is built in the fill. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
    }

    /**
     * Caves: blobs of noise dug out of the stone and deepslate between {@link #CAVE_TOP} and
     * {@link #CAVE_BOTTOM} under the ground, never under a tunnel. Vanilla carvers cannot run
     * here, since their heights are absolute.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        TerrainField field = RealEarth.terrain();
        ChunkPos pos = chunk.getPos();
        // chunkIfReady does not wait, so a chunk whose terrain is not at hand gets no caves.
        ChunkTerrain t = field == null ? null : field.chunkIfReady(pos.x(), pos.z());
        if (t == null) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int k = ChunkTerrain.index(x, z), top = t.topSolidY[k];
                // Tunnel columns are skipped so caves never break into a bore.
                if (t.tunnel[k] != 0) continue;
                int wx = pos.getMinBlockX() + x, wz = pos.getMinBlockZ() + z;
                // Starts above MIN_Y so the bedrock stays.
                for (int y = Math.max(MIN_Y + 1, top - CAVE_BOTTOM); y <= top - CAVE_TOP; y++) {
                    // Stretched sideways, so caves run more than they climb.
                    if (GeoNoise.noise(wx / 24.0, y / 12.0, wz / 24.0, CAVE_SALT) <= CAVE_LEVEL) continue;
                    BlockState s = chunk.getBlockState(at.set(x, y, z));
                    // Only stone and deepslate are dug; soil, banded rock, lining, water and
                    // buildings stay.
                    if (s.is(Blocks.STONE) || s.is(Blocks.DEEPSLATE)) chunk.setBlockState(at, AIR, 0);
                }
            }
    }

    /**
     * The chunk's entities: boats, traders and minecarts by the map's points, and villagers on
     * its beds. Chunks built from degraded terrain are recorded for {@code /earth repair} here,
     * where the level is known. This is the last generation step, which ends the chunk's timing.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        ChunkPos pos = region.getCenter();
        // remove() ensures a chunk is recorded once, here where the level is known.
        if (degraded.remove(pos.pack()))
            DegradedChunks.record(region.getLevel().dimension().identifier().toString(), pos);
        TerrainField field = RealEarth.terrain();
        ChunkTerrain t = field == null ? null : field.chunkIfReady(pos.x(), pos.z());
        if (t != null) {
            StreetLife.entities(region, t, pos.getMinBlockX(), pos.getMinBlockZ());
            villager(region, t, pos);
        }
        // This is the last step, so the chunk's timing is noted after its entities spawn.
        ChunkTimes.finished(pos.x(), pos.z());
    }

    /**
     * A villager on one of the chunk's painted beds, in {@code villagerChance} of the chunks that
     * have any, so a city gets a few and not a crowd.
     */
    private static void villager(WorldGenRegion region, ChunkTerrain t, ChunkPos pos) {
        List<int[]> beds = t.beds;
        // The hash is compared with villagerChance, so about that fraction of bedded chunks get
        // one villager.
        if (beds.isEmpty() || GeoNoise.hash(pos.x(), 107, pos.z()) >= RealEarth.config().villagerChance) return;
        // A hash with another salt picks which bed.
        int[] bed = beds.get((int) (GeoNoise.hash(pos.x(), 108, pos.z()) * beds.size()));
        Villager villager = EntityType.VILLAGER.create(region.getLevel(), EntitySpawnReason.STRUCTURE);
        if (villager == null) return;
        // On top of the bed, which is 9/16 of a block high.
        villager.snapTo(bed[0] + 0.5, bed[1] + 0.5625, bed[2] + 0.5, (float) (GeoNoise.hash(bed[0], 109, bed[2]) * 360), 0);
        region.addFreshEntity(villager);
        Perf.count("villagers", 1);
    }

    /** Heights the world would have here: the floor for the ocean floor kinds, the water's top for the rest. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int[] column = column(x, z);
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        // Heights here are the first free block. A ground top of 99 under water up to 104 gives
        // 105 for the surface kinds and 100 for the ocean floor kinds.
        return (floor ? column[0] : Math.max(column[0], column[1])) + 1;
    }

    /** The column as bare ground: bedrock, deepslate, stone, and water up to its surface. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int[] column = column(x, z);
        // One state per Y, from MIN_Y upward.
        BlockState[] states = new BlockState[VerticalScale.HEIGHT];
        for (int i = 0; i < states.length; i++) {
            int y = MIN_Y + i;
            // No soil or surface here: the column is stone straight up to its top.
            states[i] = y == MIN_Y ? BEDROCK : y <= column[0] - DEEPSLATE_DEPTH ? DEEPSLATE
                    : y <= column[0] ? STONE : y <= column[1] ? WATER : AIR;
        }
        return new NoiseColumn(MIN_Y, states);
    }

    /**
     * A vanilla height moved to the local ground: vanilla's sea level lands on the column's top
     * block, and everything else keeps its distance from it.
     */
    public int vanillaToLocalY(int vanillaY, int blockX, int blockZ) {
        // A ground top of 100 and vanilla Y 40 give 100 + 40 - 63 = 77; results are clamped to the
        // world's height.
        return Math.max(MIN_Y, Math.min(MAX_Y, column(blockX, blockZ)[0] + vanillaY - VANILLA_GROUND));
    }

    /**
     * The top solid block and water top (MIN_VALUE for none) of a column: from its chunk's terrain
     * when that is ready, else estimated from the coarse elevation without waiting for the chunk,
     * as the biome source does.
     */
    private static int[] column(int x, int z) {
        TerrainField field = RealEarth.terrain();
        // No Earth terrain: the same flat ground one under sea level as the fill's placeholder,
        // with no water.
        if (field == null) return new int[] { SEA_LEVEL - 1, Integer.MIN_VALUE };
        // >> 4 and & 15 give chunk and in-chunk coordinates, for negative blocks too.
        ChunkTerrain t = field.chunkIfReady(x >> 4, z >> 4);
        if (t != null) {
            int k = ChunkTerrain.index(x & 15, z & 15);
            return new int[] { t.topSolidY[k], t.waterTopY[k] };
        }
        // Latitude and longitude are taken at block centres.
        double lat = field.projection().latitudeAt(z + 0.5);
        double metres = field.coarseElevationMeters(lat, field.projection().longitudeAt(x + 0.5, lat));
        // Below sea level the estimate is sea, its top block one under sea level.
        return new int[] { (int) Math.round(field.toY(metres, lat)) - 1, metres < 0 ? SEA_LEVEL - 1 : Integer.MIN_VALUE };
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
        TerrainField field = RealEarth.terrain();
        if (field == null) return;
        double lat = field.projection().latitudeAt(pos.getZ() + 0.5);
        info.add(String.format(Locale.ROOT, "Earth: %.5f, %.5f, %.0f m", lat,
                field.projection().longitudeAt(pos.getX() + 0.5, lat), field.toElevation(pos.getY(), lat)));
    }
}
