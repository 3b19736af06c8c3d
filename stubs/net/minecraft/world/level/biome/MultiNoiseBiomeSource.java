// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSource: the host has no climate noise, so every cell is plains.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;

/** The vanilla climate-noise biome source's type, also standing in for the End's; its preset is read and ignored. */
public class MultiNoiseBiomeSource extends BiomeSource {
    /**
     * Reads no field from the data, unlike vanilla's codec, which needs a biome parameter list or
     * preset.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryOps.retrieveGetter(Registries.BIOME)).apply(i, i.stable(MultiNoiseBiomeSource::new)));

    private final Holder<Biome> plains;

    public MultiNoiseBiomeSource(HolderGetter<Biome> biomes) {
        this.plains = biomes.getOrThrow(Biomes.PLAINS);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(plains);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return plains;
    }
}
