// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only the members this project calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** Where the biomes of a level come from. */
public abstract class BiomeSource {
    /** Any biome source, chosen by its registered type. */
    public static final Codec<BiomeSource> CODEC =
            BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatch("type", BiomeSource::codec, c -> c);

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
