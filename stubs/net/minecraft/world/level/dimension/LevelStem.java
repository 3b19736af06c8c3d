// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: only the members this project calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension of a world: its dimension type, by id, and its chunk generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    /** A dimension type named by id, looked up in the registries the ops reach. */
    private static final Codec<Holder<DimensionType>> TYPE = new Codec<>() {
        // Only an id string decodes here; vanilla's dimension type codec also accepts an inline
        // definition and encodes an unregistered holder inline, where this stub throws.
        @Override
        public <T> DataResult<Holder<DimensionType>> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registries to look up a dimension type in");
            return ops.getStringValue(input).flatMap(id -> registryOps.<DimensionType>getter(Registries.DIMENSION_TYPE)
                    .flatMap(g -> g.get(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(id)))
                            .<DataResult<Holder<DimensionType>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Unknown dimension type " + id))));
        }

        @Override
        public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, Holder<DimensionType> value) {
            return DataResult.success(ops.createString(value.unwrapKey().orElseThrow().identifier().toString()));
        }
    };

    public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(i -> i.group(
            TYPE.fieldOf("type").forGetter(LevelStem::type),
            ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator))
            .apply(i, LevelStem::new));
}
