// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.DhApi: only the members this project calls, and the
// host's side: asking a level's registered world generator for a square of columns.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The API's entry points: world generator overrides, the wrapper factory and the mod's version. */
public final class DhApi {
    public static final WorldGenOverrides worldGenOverrides = new WorldGenOverrides();

    private DhApi() {
    }

    /** The version of this stand-in. */
    public static String getModVersion() {
        // A fixed text, while Distant Horizons returns its actual version string.
        return "stand-in";
    }

    /** The parts of the API that are there once Distant Horizons has loaded. */
    public static final class Delayed {
        public static final WrapperFactory wrapperFactory = new WrapperFactory();

        private Delayed() {
        }
    }

    /** Blocks and biomes by id, as the wrappers data points carry. */
    public static final class WrapperFactory {
        private WrapperFactory() {
        }

        public IDhApiBlockStateWrapper getAirBlockStateWrapper() {
            return new BlockWrapper(Blocks.AIR.defaultBlockState());
        }

        /** A block's default state; an id no block has is refused. */
        public IDhApiBlockStateWrapper getDefaultBlockStateWrapper(String id, IDhApiLevelWrapper level) throws IOException {
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            if (block == null) throw new IOException("No block " + id);
            return new BlockWrapper(block.defaultBlockState());
        }

        /** A biome of the level's server; an id it does not have is refused. */
        public IDhApiBiomeWrapper getBiomeWrapper(String id, IDhApiLevelWrapper level) throws IOException {
            ServerLevel server = (ServerLevel) level.getWrappedMcObject();
            Holder<Biome> biome = server.registryAccess().<Biome>lookupOrThrow(Registries.BIOME)
                    .get(Identifier.parse(id)).orElseThrow(() -> new IOException("No biome " + id));
            return new BiomeWrapper(biome);
        }

        private record BlockWrapper(BlockState state) implements IDhApiBlockStateWrapper {
            @Override
            public Object getWrappedMcObject() {
                return state;
            }
        }

        private record BiomeWrapper(Holder<Biome> biome) implements IDhApiBiomeWrapper {
        }
    }

    /** The world generator registered for each level, and the host's requests to it. */
    public static final class WorldGenOverrides {
        /** The detail level the host asks for: columns 8 blocks wide. */
        public static final byte DETAIL = 3;
        private final Map<Object, IDhApiWorldGenerator> generators = new ConcurrentHashMap<>();
        private final ExecutorService pool = Executors.newFixedThreadPool(2, run -> {
            Thread thread = new Thread(run, "Distant Horizons world generator");
            thread.setDaemon(true);
            return thread;
        });

        private WorldGenOverrides() {
        }

        /** Registers a level's generator; a level that already has one refuses another. */
        public DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper level, IDhApiWorldGenerator generator) {
            if (generators.putIfAbsent(level.getWrappedMcObject(), generator) != null) {
                return DhApiResult.createFail("a world generator is already registered for this level");
            }
            return DhApiResult.createSuccess();
        }

        /** The generator registered for a level (the game's level object), or null. */
        public IDhApiWorldGenerator get(Object level) {
            return generators.get(level);
        }

        /**
         * Asks a level's generator for width by width columns at a detail level, starting at a
         * chunk; gives the filled columns, or null when the generator handed nothing back.
         */
        public CompletableFuture<Columns> generate(Object level, int chunkX, int chunkZ, byte detail, int width) {
            IDhApiWorldGenerator generator = generators.get(level);
            if (generator == null) throw new IllegalStateException("No world generator registered for " + level);
            if (detail < generator.getSmallestDataDetailLevel() || detail > generator.getLargestDataDetailLevel()
                    || generator.getReturnType() != EDhApiWorldGeneratorReturnType.API_DATA_SOURCES) {
                throw new IllegalArgumentException("The generator does not answer detail level " + detail);
            }
            Columns data = new Columns(width);
            CompletableFuture<IDhApiFullDataSource> finished = new CompletableFuture<>();
            generator.preGeneratorTaskStart();
            // The square's position in units of its own size.
            int lodX = Math.floorDiv(chunkX * 16, width << detail), lodZ = Math.floorDiv(chunkZ * 16, width << detail);
            return generator.generateLod(chunkX, chunkZ, lodX, lodZ, detail, data, EDhApiDistantGeneratorMode.SURFACE,
                    pool, finished::complete).thenApply(done -> finished.isDone() ? data : null);
        }
    }

    /** A data source that keeps the columns a generator sets. */
    public static final class Columns implements IDhApiFullDataSource {
        private final int width;
        private final List<DhApiTerrainDataPoint>[] columns;

        @SuppressWarnings("unchecked")
        Columns(int width) {
            this.width = width;
            this.columns = new List[width * width];
        }

        @Override
        public int getWidthInDataColumns() {
            return width;
        }

        @Override
        public void setApiDataPointColumn(int relX, int relZ, EDhApiWorldGenerationStep step, List<DhApiTerrainDataPoint> points) {
            columns[relZ * width + relX] = List.copyOf(points);
        }

        /** One column's data points, top down, or null if none was set. */
        public List<DhApiTerrainDataPoint> column(int relX, int relZ) {
            return columns[relZ * width + relX];
        }
    }
}
