/*
 * Connects the mod's load-time registration with its per-server lifecycle. onInitialize loads the
 * config and registers codecs, event hooks and tick work; the portal block is registered during
 * static initialization. start() runs on SERVER_STARTING and binds shared static state to that
 * world's save: server, config, terrain field and download pool. stop() on SERVER_STOPPED tears
 * that state down, after which terrain and server are null again, so the tick handler checks
 * terrain for null before use. Item use on, and breaking of, blocks in an Earth-type level records
 * the touched chunks through DegradedChunks.
 */
package se.valvafen.realearth;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valvafen.realearth.command.EarthCommand;
import se.valvafen.realearth.compat.dh.DistantHorizonsCompat;
import se.valvafen.realearth.data.DiskCache;
import se.valvafen.realearth.data.Net;
import se.valvafen.realearth.data.TileStore;
import se.valvafen.realearth.geo.Projection;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.portal.EarthPortalBlock;
import se.valvafen.realearth.portal.PortalFrame;
import se.valvafen.realearth.portal.PortalTravel;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.terrain.VerticalScale;
import se.valvafen.realearth.world.BuiltUpPlacement;
import se.valvafen.realearth.world.DegradedChunks;
import se.valvafen.realearth.world.EarthBiomeSource;
import se.valvafen.realearth.world.EarthChunkGenerator;
import se.valvafen.realearth.world.HereLink;
import se.valvafen.realearth.world.MapWaypoints;
import se.valvafen.realearth.world.Milestones;
import se.valvafen.realearth.world.PerfLog;
import se.valvafen.realearth.world.Places;
import se.valvafen.realearth.world.TownMapFunction;
import se.valvafen.realearth.world.Townsfolk;

/** Entry point. Registers the Earth dimension and related content at load; acquires data only when a server starts. */
public class RealEarth implements ModInitializer {
    /**
     * A compile-time constant, so VERSION below can use it during static initialization.
     */
    public static final String MOD_ID = "realearth";
    /** Mod version from the mod metadata, or "dev". */
    public static final String VERSION = FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");
    public static final Logger LOGGER = LoggerFactory.getLogger("RealEarth");

    /**
     * Key of the split-world Earth level; earthLevel only falls back to it when the overworld is
     * not built by EarthChunkGenerator.
     */
    public static final ResourceKey<Level> EARTH = ResourceKey.create(Registries.DIMENSION, id("earth"));
    /** The data-driven dimension type the Earth dimension uses. */
    public static final ResourceKey<DimensionType> EARTH_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE, id("earth"));
    /** The Earth portal block. */
    public static final Block PORTAL = Blocks.register(
            ResourceKey.create(Registries.BLOCK, id("earth_portal")),
            EarthPortalBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE)
                    .noCollision()
                    .strength(-1)
                    .sound(SoundType.GLASS)
                    .lightLevel(state -> 11)
                    .pushReaction(PushReaction.BLOCK)
                    .noLootTable());

    /**
     * Replaced in onInitialize and again at every server start, so values read through config()
     * reflect the file as it was at the last load; the field is not volatile.
     */
    private static EarthConfig config = new EarthConfig();
    /**
     * Null until start() and again after stop(); readers copy it to a local, as the tick handler
     * does, so a check and later calls see the same instance.
     */
    private static volatile TerrainField terrain;
    /**
     * Set by start() and cleared by stop(); server() returns null outside that span.
     */
    private static volatile MinecraftServer server;
    /** Shared download pool for map and land cover data. */
    private static ExecutorService auxDownloads;

    /** A resource id under the {@code realearth} namespace. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /** The running server, or null outside a world. */
    public static MinecraftServer server() {
        return server;
    }

    /**
     * A hybrid server runs the Earth dimension as the overworld; then the earth level is the overworld.
     */
    public static boolean earthIsOverworld(MinecraftServer server) {
        // Decides hybrid versus split from the live overworld's chunk generator type rather than
        // from any config flag.
        return server.overworld().getChunkSource().getGenerator() instanceof EarthChunkGenerator;
    }

    /** The level Earth terrain lives in on this server: the overworld in a hybrid world. */
    public static ServerLevel earthLevel(MinecraftServer server) {
        // In a split world this returns whatever getLevel gives for EARTH, which is null if that
        // level is not loaded; the tick handler guards against that.
        return earthIsOverworld(server) ? server.overworld() : server.getLevel(EARTH);
    }

    /** True for dimensions of the Earth type (EARTH in a split world, the overworld of a hybrid one). */
    public static boolean isEarth(Level level) {
        // Matches by dimension type, not key, so it is also true for a hybrid overworld;
        // onUseBlock combines it with the key check to detect that case.
        return level.dimensionTypeRegistration().is(EARTH_TYPE);
    }

    public static EarthConfig config() {
        return config;
    }

    public static TerrainField terrain() {
        return terrain;
    }

    @Override
    public void onInitialize() {
        // Loaded here so initialization has values; start() reloads the same file for each server.
        config = EarthConfig.load(FabricLoader.getInstance().getConfigDir().resolve("realearth.json"));

        // These registrations make the realearth ids usable by data-driven world definitions.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, id("earth"), EarthChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, id("earth"), EarthBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, id("built_up"), BuiltUpPlacement.TYPE);
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE, id("town_map"), TownMapFunction.CODEC);

        HereLink.register();
        MapWaypoints.register();

        // Runs on every server start, so each world opened in the same game session re-binds the
        // shared state.
        ServerLifecycleEvents.SERVER_STARTING.register(RealEarth::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // stop() runs before the other per-server stores are cleared.
            stop();
            Places.clear();
            Milestones.clear();
            PerfLog.clear();
        });
        // The permission level is read from config when the callback fires, not when it is
        // registered.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
                EarthCommand.register(dispatcher, config.teleportPermissionLevel));
        // Portal lighting first; then block use inside Earth marks the touched chunks.
        UseBlockCallback.EVENT.register(RealEarth::onUseBlock);
        // Fabric stops at the first non-PASS result, so a successful or refused portal lighting
        // from onUseBlock means this handler does not run for that click.
        UseBlockCallback.EVENT.register(RealEarth::onBlockChange);
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            if (!isEarth(level)) return;
            // Shifting by 4 converts block to chunk coordinates, flooring negatives: x = -1 gives
            // chunk -1, x = 31 gives chunk 1.
            DegradedChunks.touch(level.dimension().identifier().toString(), pos.getX() >> 4, pos.getZ() >> 4);
        });

        // Notice about the data sources, shown to players as they step into the Earth dimension.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) -> {
            // Only on arrival from a non-Earth level, so moving between two Earth-type levels does
            // not repeat the notice.
            if (isEarth(to) && !isEarth(from)) player.sendSystemMessage(Credits.greeting());
        });
        // Once a minute, save the degraded-chunk list and log network trouble; the rest runs every tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // 1200 ticks is one minute at the normal 20 ticks per second.
            if (server.getTickCount() % 1200 == 0) {
                DegradedChunks.save(); // periodic flush
                Net.logTrouble();
            }
            Places.tick(server);
            MapWaypoints.tick(server);
            PerfLog.tick(server);
            Townsfolk.tick(server);
            Milestones.tick(server);
            // Read once from the volatile field so the null check and the prefetch calls use the
            // same instance.
            TerrainField field = terrain;
            // Every five seconds, prefetch terrain detail around the players in Earth.
            ServerLevel earth = server.getTickCount() % 100 == 0 && field != null
                    ? earthLevel(server) : null;
            // 100 ticks is five seconds; earthLevel is only looked up on those ticks and only with
            // terrain bound, and a null level skips prefetching.
            if (earth != null) {
                // Prefetch is keyed on each player's current block X and Z.
                for (ServerPlayer player : earth.players()) field.prefetchDetail(player.getX(), player.getZ());
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The level-change hook fires on moves between levels; this covers the level a player
            // is in when they join.
            if (isEarth(handler.player.level())) {
                handler.player.sendSystemMessage(Credits.greeting());
            }
            int degraded = DegradedChunks.count();
            // Only operators get the repair notice; the wording follows the count, so 1 gives
            // "chunk was" and 3 gives "chunks were".
            if (degraded > 0 && server.getPlayerList().isOp(handler.player.nameAndId())) {
                handler.player.sendSystemMessage(Component.literal("[Real Earth] " + degraded
                        + " chunk" + (degraded == 1 ? " was" : "s were")
                        + " generated from placeholder data while offline. Run /earth repair when online"
                        + " to regenerate them.").withStyle(ChatFormatting.GOLD));
            }
        });

        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            // Catches Throwable so linkage errors from the optional integration only log a warning
            // instead of failing mod initialization.
            try {
                DistantHorizonsCompat.init();
            } catch (Throwable e) { // Optional integration; Earth still generates without it
                LOGGER.warn("Could not hook into Distant Horizons; it will generate Earth's distant terrain the slow way", e);
            }
        }

        // Opt-in self test: only runs when realearth.selftest is set.
        if (Boolean.getBoolean("realearth.selftest")) SelfTest.install();
    }

    /** Binds the projection and data fetchers to one server's world save. */
    private static void start(MinecraftServer server) {
        // Set first so anything called during the rest of start can reach the server through
        // server().
        RealEarth.server = server;
        config = EarthConfig.load(FabricLoader.getInstance().getConfigDir().resolve("realearth.json"));
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        // The freshly loaded server config is passed in so a world's own file can be created or
        // filled from its defaults, such as the start location.
        WorldSettings world = WorldSettings.loadOrCreate(worldDir.resolve("realearth.json"), config);

        Path cacheRoot = FabricLoader.getInstance().getGameDir().resolve(config.cacheDirectory);
        // Megabytes to bytes by shifting left 20: the default 8192 becomes 8,589,934,592, which
        // fits because the field is a long.
        DiskCache.install(cacheRoot, config.cacheLimitMegabytes << 20);
        DegradedChunks.load(worldDir.resolve("realearth-degraded.json"));
        Path cache = cacheRoot.resolve("terrarium");
        TileStore store = new TileStore(config.tileUrl, cache, config.downloadThreads, 160);
        AtomicInteger threads = new AtomicInteger();
        // At least two threads, since downloadThreads of 0 would make newFixedThreadPool throw;
        // daemon threads do not keep the JVM alive, and the counter gives each thread a distinct
        // name.
        auxDownloads = Executors.newFixedThreadPool(Math.max(2, config.downloadThreads), r -> {
            Thread t = new Thread(r, "RealEarth-Data-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        Net.pool("map and land cover", auxDownloads);
        // With map water off there is no map source at all, so building detail is skipped too,
        // matching the config note that it needs useMapWater.
        OsmWater map = config.useMapWater ? new OsmWater(config.mapTileJson, cacheRoot.resolve("openfreemap"), auxDownloads) : null;
        if (map != null && config.useBuildings && config.useBuildingDetail) {
            map.enableDetail(config.buildingDetailUrl, config.buildingDetailRelease,
                    config.buildingDetailCatalog, cacheRoot.resolve("overture"));
        }
        // Null when land cover is off; TerrainField receives it as null, just like map.
        WorldCover cover = config.useLandCover
                ? new WorldCover(config.landCoverUrl, cacheRoot.resolve("worldcover"), auxDownloads) : null;
        Projection projection = world.toProjection();
        terrain = new TerrainField(store, config, projection,
                new VerticalScale(config.compressAboveMeters, config.compressBelowMeters), map, cover);
        // The start comes from the world's own settings, not the server-wide default.
        terrain.setStart(world.startLatitude, world.startLongitude);
        PortalTravel.load(worldDir.resolve("realearth-portals.json"));

        LOGGER.info("Real Earth: {} projection, start {}, {} (block {}, {}); tiles cached in {}",
                projection.id(), world.startLatitude, world.startLongitude,
                terrain.startX(), terrain.startZ(), cache);
    }

    /** Shuts down the data sources and drops the server binding. */
    private static void stop() {
        // Pending area downloads are cancelled before the caches and the terrain field they would
        // write into are shut down.
        se.valvafen.realearth.command.AreaDownload.cancel();
        DegradedChunks.unload();
        DiskCache.uninstall();
        TerrainField t = terrain;
        // Fields are cleared before close() runs, so the tick handler sees null rather than a
        // field that is closing.
        terrain = null;
        server = null;
        if (auxDownloads != null) {
            // shutdownNow interrupts running downloads instead of waiting for them to finish.
            auxDownloads.shutdownNow();
            auxDownloads = null;
        }
        if (t != null) t.close();
    }

    /**
     * Surface Y at (x, z); loads the chunk first so the heightmap is filled.
     */
    public static int surfaceY(Level level, Heightmap.Types type, int x, int z) {
        // Fetching the chunk forces it to load or generate first, so in an unloaded area this call
        // can be slow.
        level.getChunk(x >> 4, z >> 4);
        return level.getHeight(type, x, z);
    }

    /** Marks the chunks of the clicked block and the one beside it as changed when an item is used in Earth. */
    private static InteractionResult onBlockChange(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        // Only uses with an item in hand are tracked, and only on the server, where DegradedChunks
        // state lives.
        if (level.isClientSide() || !isEarth(level) || player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        String id = level.dimension().identifier().toString();
        BlockPos at = hit.getBlockPos();
        // The neighbour on the clicked face is where a placed block lands; clicking the east face
        // at x = 15 gives x = 16, so a second chunk is marked.
        BlockPos next = at.relative(hit.getDirection());
        DegradedChunks.touch(id, at.getX() >> 4, at.getZ() >> 4);
        DegradedChunks.touch(id, next.getX() >> 4, next.getZ() >> 4);
        // PASS lets normal block use continue after marking.
        return InteractionResult.PASS;
    }

    /** An activator item used on an Earth portal frame lights the portal in place. */
    private static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        // The cheap item-tag check comes before any block-state or frame search.
        if (!player.getItemInHand(hand).is(PortalFrame.ACTIVATORS)) return InteractionResult.PASS;
        BlockPos clicked = hit.getBlockPos();
        if (!PortalFrame.isFrame(level.getBlockState(clicked))) return InteractionResult.PASS;
        // The frame search starts from the block on the clicked face's side, not from the clicked
        // frame block itself.
        Optional<PortalFrame.Rect> rect = PortalFrame.find(level, clicked.relative(hit.getDirection()));
        if (rect.isEmpty()) return InteractionResult.PASS;
        // Overworld key plus Earth type only holds in a hybrid world, where a portal to Earth
        // would lead nowhere new.
        if (level.dimension() == Level.OVERWORLD && isEarth(level)) {
            // Hybrid world: the overworld is Earth already.
            player.sendOverlayMessage(Component.literal("You are already on Earth."));
            // FAIL ends the callback chain, so the click neither lights anything nor falls through
            // to normal block use.
            return InteractionResult.FAIL;
        }
        // The client also returns SUCCESS for the hand swing, but only the server edits blocks; a
        // null player in playSound sends the sound to every nearby player, the user included.
        if (!level.isClientSide()) {
            PortalFrame.light(level, rect.get());
            level.playSound(null, clicked, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.6f, 1.4f);
        }
        return InteractionResult.SUCCESS;
    }
}
