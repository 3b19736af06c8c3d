// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only the members this project calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The height range of a kind of dimension; the rest of the vanilla fields are read but not kept. */
public record DimensionType(int minY, int height) {
    /**
     * Has no multiple-of-16 or range checks, where Minecraft rejects such a type.
     */
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height))
            .apply(i, DimensionType::new));
}
