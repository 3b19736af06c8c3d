/*
 * Answers Distant Horizons' distant-terrain requests by sampling one LodSampler patch over the
 * current TerrainField per request and turning each sampled column into a short stack of vertical
 * block runs. generateLod runs on the supplied thread pool and calls fill once per data column. It
 * then hands the filled data source back through the callback. Block and biome wrappers are
 * resolved by id through two concurrent caches shared by every generation task, so repeated ids
 * reuse the first wrapper created.
 */
package se.valvafen.realearth.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.lod.LodSampler;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.world.Strata;

/**
 * Supplies Distant Horizons with real-ground terrain data.
 *
 * <p>Distant Horizons asks for render data in detail columns, each covering a square of blocks at
 * one power-of-two resolution (level 0 is one block per column, level {@code n} is {@code 2^n}
 * blocks per side). Every request is answered from a {@link LodSampler} patch over the current
 * {@link TerrainField}.
 */
final class EarthLodGenerator implements IDhApiWorldGenerator {

    /**
     * Detail level 0 means one block per data column.
     */
    private static final byte FINEST = 0;
    /** 2^12 blocks per side at the coarsest. */
    private static final byte COARSEST = 12;

    /**
     * Passed to every wrapper factory lookup so ids resolve against this level.
     */
    private final IDhApiLevelWrapper level;
    /**
     * Keyed by block id string; unknown ids are cached as air, so they are only looked up and
     * warned about once.
     */
    private final Map<String, IDhApiBlockStateWrapper> blocks = new ConcurrentHashMap<>();
    private final Map<String, IDhApiBiomeWrapper> biomes = new ConcurrentHashMap<>();

    EarthLodGenerator(IDhApiLevelWrapper level) {
        this.level = level;
    }

    @Override
    public byte getSmallestDataDetailLevel() {
        return FINEST;
    }

    @Override
    public byte getLargestDataDetailLevel() {
        return COARSEST;
    }

    @Override
    public boolean runApiValidation() {
        // opt-in via the realearth.dhValidate system property
        return Boolean.getBoolean("realearth.dhValidate");
    }

    /**
     * Results are delivered as filled API data sources via setApiDataPointColumn, matching what
     * generateLod does.
     */
    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    @Override
    public void preGeneratorTaskStart() {}

    @Override
    public CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ,
            byte detailLevel, IDhApiFullDataSource data, EDhApiDistantGeneratorMode targetGenerationMode,
            ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> onGenerationFinished) {
        // All sampling and filling happens on Distant Horizons' world generator pool, not on the
        // calling thread.
        return CompletableFuture.runAsync(() -> {
            TerrainField field = RealEarth.terrain();
            // With no terrain field loaded, the task finishes normally without filling data or
            // calling onGenerationFinished.
            if (field == null) return;
            int width = data.getWidthInDataColumns();
            // Blocks per column side: detail level 3 gives 8, so a patch 64 columns wide spans 512
            // blocks.
            int columnSize = 1 << detailLevel;
            LodSampler.Column[] columns;
            try {
                // Chunk coordinates times 16 give the block corner of the request; the returned
                // array is read row-major below as rz * width + rx.
                columns = new LodSampler(field).patch(chunkPosMinX * 16, chunkPosMinZ * 16, width, columnSize);
            } catch (TerrainField.Unavailable unavailable) {
                throw new CompletionException(unavailable);
            } catch (Exception broken) {
                RealEarth.LOGGER.warn("Distant terrain at chunk {}, {} unavailable: {}",
                        chunkPosMinX, chunkPosMinZ, broken.toString());
                throw new CompletionException(broken);
            }
            // One list reused for every column and cleared before each fill; 6 is only an initial
            // capacity, since banded surfaces can add more points.
            List<DhApiTerrainDataPoint> points = new ArrayList<>(6);
            for (int rz = 0; rz < width; rz++) {
                for (int rx = 0; rx < width; rx++) {
                    points.clear();
                    // Column corner in world blocks: chunk 2, columnSize 4 and rx 3 give x = 32 +
                    // 12 = 44, which Strata uses to pick bands.
                    fill(points, columns[rz * width + rx],
                            chunkPosMinX * 16 + rx * columnSize,
                            chunkPosMinZ * 16 + rz * columnSize);
                    data.setApiDataPointColumn(rx, rz, EDhApiWorldGenerationStep.SURFACE, points);
                }
            }
            onGenerationFinished.accept(data);
        }, worldGeneratorThreadPool);
    }

    /**
     * One column, top down: air, then water or canopy if present, the surface layer (per stratum
     * for banded surfaces), the under layer, and stone.
     */
    private void fill(List<DhApiTerrainDataPoint> points, LodSampler.Column c, int worldX, int worldZ) {
        // Point heights are relative to min = -2032, so world y = point y + min, and height 4064
        // caps the top.
        byte detail = 0;
        int min = -2032;
        int height = 4064;
        // Ground top shifted into that range, never below 1. For example, groundTop 64 gives
        // ground 2096 and surfaceTop 2097.
        int ground = Math.max(1, c.groundTop() - min);
        int surfaceTop = ground + 1;
        int top = surfaceTop;
        String biomeId = c.biome();
        IDhApiBiomeWrapper biome = biome(biomeId);
        // Integer.MIN_VALUE marks a column with no water. Water takes precedence over canopy when
        // a column has both.
        if (c.waterTop() != Integer.MIN_VALUE) {
            top = Math.max(top, c.waterTop() - min + 1);
        } else if (c.canopy() != null) {
            top = Math.max(top, c.canopyTop() - min + 1);
        }
        // Keeps the air point at least one block tall below height.
        top = Math.min(top, height - 1);
        points.add(DhApiTerrainDataPoint.create(detail, 0, 15, top, height, block("minecraft:air"), biome));
        // The top > surfaceTop guard drops water or canopy that does not rise above the ground.
        if (c.waterTop() != Integer.MIN_VALUE && top > surfaceTop) {
            points.add(DhApiTerrainDataPoint.create(detail, 0, 15, surfaceTop, top,
                    block("minecraft:water"), biome));
        } else if (c.canopy() != null && top > surfaceTop) {
            points.add(DhApiTerrainDataPoint.create(detail, 0, 15, surfaceTop, top,
                    block(c.canopy()), biome));
        }
        // surface layer reaches 24 blocks below the ground; banded surfaces get one point per run
        // of equal strata
        int skin = Math.max(0, ground - 24);
        // For bands, each pass takes the stratum just below y and lowers bottom while the stratum
        // stays the same, so one point covers a whole run down to skin. Only the topmost run gets
        // 15 in the light argument, as the other layers do.
        if ("realearth:bands".equals(c.surface())) {
            int y = surfaceTop;
            while (y > skin) {
                // Subtracting one and adding min turns the exclusive point top back into the world
                // y of the block beneath it.
                String id = Strata.idAt(y - 1 + min, worldX, worldZ);
                int bottom = y - 1;
                while (bottom > skin && Strata.idAt(bottom - 1 + min, worldX, worldZ).equals(id)) {
                    bottom--;
                }
                points.add(DhApiTerrainDataPoint.create(detail, 0, y == surfaceTop ? 15 : 0,
                        bottom, y, block(id), biome));
                y = bottom;
            }
        } else {
            points.add(DhApiTerrainDataPoint.create(detail, 0, 15, skin, surfaceTop,
                    block(c.surface()), biome));
        }
        // Under layer is 8 blocks thick below the surface layer. For ground 2096: skin 2072, soil
        // 2064, and stone fills 0 to 2064. Ground of 24 or less leaves skin 0 and adds neither
        // layer.
        int soil = Math.max(0, skin - 8);
        if (skin > soil) {
            points.add(DhApiTerrainDataPoint.create(detail, 0, 0, soil, skin, block(c.under()), biome));
        }
        if (soil > 0) {
            points.add(DhApiTerrainDataPoint.create(detail, 0, 0, 0, soil, block("minecraft:stone"), biome));
        }
    }

    /** Cached block wrappers; blocks Distant Horizons does not know fall back to air. */
    private IDhApiBlockStateWrapper block(String id) {
        // computeIfAbsent caches whatever the factory returns, including the air fallback, so each
        // id is resolved once.
        return blocks.computeIfAbsent(id, key -> {
            try {
                return key.equals("minecraft:air")
                        ? DhApi.Delayed.wrapperFactory.getAirBlockStateWrapper()
                        : DhApi.Delayed.wrapperFactory.getDefaultBlockStateWrapper(key, level);
            } catch (Exception alsoHappens) {
                RealEarth.LOGGER.warn("Distant Horizons does not know block {}: {}", key, alsoHappens.toString());
                return DhApi.Delayed.wrapperFactory.getAirBlockStateWrapper();
            }
        });
    }

    private IDhApiBiomeWrapper biome(String id) {
        // An unknown biome falls back to plains. If plains also fails, the IllegalStateException
        // leaves nothing cached and fails the generation task.
        return biomes.computeIfAbsent(id, key -> {
            try {
                return DhApi.Delayed.wrapperFactory.getBiomeWrapper(key, level);
            } catch (Exception unknownInThisWorld) {
                try {
                    return DhApi.Delayed.wrapperFactory.getBiomeWrapper("minecraft:plains", level);
                } catch (Exception alsoGone) {
                    throw new IllegalStateException(alsoGone);
                }
            }
        });
    }

    @Override
    public void close() {}
}
