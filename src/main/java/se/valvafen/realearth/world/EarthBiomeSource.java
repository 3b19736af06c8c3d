/*
 * Answers each noise-biome query by looking up the chunk's terrain, turning it into a 4x4 grid of
 * surface biomes plus a noise flavour per quart column, and swapping in a cave biome once the
 * query lies far enough below the top solid block. The grid is built once and stored on the chunk
 * terrain. When no terrain is ready, one sample built from coarse elevation and the Köppen class
 * stands in for the grid. Only a thread marked for exact generation waits for terrain.
 */
package se.valvafen.realearth.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.climate.Koppen;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Climate-based biomes for the whole surface: surface biomes from {@link BiomePicker} plus a cave
 * layer below ground (lush caves, dripstone caves, deep dark). Uses the chunk's terrain data when it
 * is ready, otherwise the coarse elevation and the climate grid.
 */
public final class EarthBiomeSource extends BiomeSource {
    /**
     * The only encoded field is the biome registry getter; decoding rebuilds the holder map
     * through the constructor.
     */
    public static final MapCodec<EarthBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryOps.retrieveGetter(Registries.BIOME))
        .apply(i, i.stable(EarthBiomeSource::new)));

    /** Cave biomes start at this depth under the surface. */
    private static final int CAVE_BIOME_DEPTH = 24;
    /** Deep dark needs at least this depth. */
    private static final int DEEP_DARK_DEPTH = 64;

    /**
     * Holds every biome this source can return, so the possible-biome list and the lookups in
     * holder always agree.
     */
    private final Map<ResourceKey<Biome>, Holder<Biome>> holders = new HashMap<>();

    public EarthBiomeSource(HolderGetter<Biome> biomes) {
        // getOrThrow makes construction fail if any listed key is missing from the registry.
        for (ResourceKey<Biome> key : BiomePicker.ALL) {
            this.holders.put(key, biomes.getOrThrow(key));
        }
        for (ResourceKey<Biome> key : new ResourceKey[]{
                Biomes.LUSH_CAVES, Biomes.DRIPSTONE_CAVES, Biomes.DEEP_DARK}) {
            this.holders.put(key, biomes.getOrThrow(key));
        }
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return this.holders.values().stream();
    }

    public Holder<Biome> holder(ResourceKey<Biome> key) {
        // Any key not in the map resolves to the plains holder.
        return this.holders.getOrDefault(key, this.holders.get(Biomes.PLAINS));
    }

    /**
     * Per-quart-column (4x4 per 16x16 chunk) surface biome plus a noise flavour value that decides
     * the cave biome further down; computed once and cached on the chunk.
     */
    private record ChunkBiomes(ResourceKey<Biome>[] surface, double[] flavour) {
    }

    /**
     * Any other object in biomeCache counts as a miss and is replaced by the freshly built grid.
     */
    private static ChunkBiomes biomesOf(ChunkTerrain terrain) {
        Object cached = terrain.biomeCache;
        if (cached instanceof ChunkBiomes biomes) {
            return biomes;
        }
        @SuppressWarnings("unchecked")
        ResourceKey<Biome>[] surface = new ResourceKey[16];
        double[] flavour = new double[16];
        for (int qz = 0; qz < 4; qz++) {
            for (int qx = 0; qx < 4; qx++) {
                // Samples the centre of each quart: for example qx = 1 gives local block x 6.
                int k = ChunkTerrain.index(qx * 4 + 2, qz * 4 + 2);
                // A column is water only when it has both a water depth and a water top.
                boolean water = !Float.isNaN(terrain.waterMeters[k]) && terrain.waterTopY[k] != Integer.MIN_VALUE;
                // The climate and cover bytes are masked to read them as 0 to 255.
                surface[qz * 4 + qx] = BiomePicker.pick(
                        terrain.latitude[k], terrain.longitude[k],
                        terrain.groundMeters[k], water,
                        terrain.lake[k], water ? terrain.waterMeters[k] : 0.0,
                        terrain.climate[k] & 0xFF, terrain.cover[k] & 0xFF);
                flavour[qz * 4 + qx] = GeoNoise.sample(
                        terrain.latitude[k], terrain.longitude[k], 0.5, 21);
            }
        }
        ChunkBiomes fresh = new ChunkBiomes(surface, flavour);
        terrain.biomeCache = fresh;
        return fresh;
    }

    /**
     * For example, flavour 0.5 at depth 70 gives deep dark, but at depth 40 it matches no range
     * and keeps the surface biome. Flavour -0.5 at any depth of 24 or more gives lush caves.
     */
    private static ResourceKey<Biome> underground(ResourceKey<Biome> surface, double flavour, int depth) {
        if (depth < CAVE_BIOME_DEPTH) {
            return surface;
        }
        if (depth >= DEEP_DARK_DEPTH && flavour > 0.45) {
            return Biomes.DEEP_DARK;
        }
        if (flavour < -0.45) {
            return Biomes.LUSH_CAVES;
        }
        if (flavour > 0.15 && flavour < 0.35) {
            return Biomes.DRIPSTONE_CAVES;
        }
        return surface;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        TerrainField field = RealEarth.terrain();
        if (field == null) {
            return this.holder(Biomes.PLAINS);
        }
        // Only exact generation waits for the chunk's terrain; otherwise the ready cache is used.
        int blockX = QuartPos.toBlock(quartX) + 2;
        // A quart index times 4 plus 2 is its centre block: quartX 5 gives block 22, which is
        // local x 6 in chunk 1.
        int blockY = QuartPos.toBlock(quartY) + 2;
        int blockZ = QuartPos.toBlock(quartZ) + 2;
        ChunkTerrain terrain = field.chunkIfReady(blockX >> 4, blockZ >> 4);
        if (terrain == null && GenContext.exact()) {
            try {
                // Any failure, including the wait running out, leaves terrain null so the coarse
                // fallback below runs.
                terrain = field.chunkBlocking(blockX >> 4, blockZ >> 4, 60L);
            } catch (Exception ignored) {
            }
        }
        if (terrain != null) {
            ChunkBiomes biomes = biomesOf(terrain);
            // For local x 6 and z 10: (10 >> 2) * 4 + (6 >> 2) = 9.
            int q = ((blockZ & 15) >> 2) * 4 + ((blockX & 15) >> 2);
            int column = ChunkTerrain.index(blockX & 15, blockZ & 15);
            // Depth is negative above the top solid block, so those positions keep the surface
            // biome.
            int depth = terrain.topSolidY[column] - blockY;
            return this.holder(underground(biomes.surface[q], biomes.flavour[q], depth));
        }
        // No chunk terrain: fall back to the coarse elevation and the climate grid.
        double lat = field.projection().latitudeAt(blockZ + 0.5);
        double lon = field.projection().longitudeAt(blockX + 0.5, lat);
        double elevation = field.coarseElevationMeters(lat, lon);
        boolean sea = elevation < 0;
        Koppen koppen = Koppen.get();
        int climate = koppen == null ? 0 : koppen.classAt(lat, lon);
        // Without chunk data, this pick always passes no lake, no water depth and cover 0.
        ResourceKey<Biome> surface = BiomePicker.pick(lat, lon, elevation, sea, false, 0, climate, 0);
        int depth = (int) Math.round(field.toY(elevation, lat)) - blockY;
        return this.holder(underground(surface, GeoNoise.sample(lat, lon, 0.5, 21), depth));
    }
}
