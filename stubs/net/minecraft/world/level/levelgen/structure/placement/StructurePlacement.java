// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Where the structures of a set may start. */
public abstract class StructurePlacement {
    /** Any placement, chosen by its registered type. */
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch("type", StructurePlacement::type, StructurePlacementType::codec);

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /** The fields every placement reads, in the order of its constructor. */
    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i,
            FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> i) {
        // Frequency and salt accept any value here; vanilla limits frequency to 0–1 and salt to
        // non-negative numbers.
        return i.group(
                Vec3i.CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.FLOAT.optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    protected Vec3i locateOffset() {
        return locateOffset;
    }

    protected FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    protected float frequency() {
        return frequency;
    }

    protected int salt() {
        return salt;
    }

    protected Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    /** Whether a structure of the set may start in a chunk. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Tests only the grid position; vanilla also rolls the frequency and checks the exclusion
        // zone here.
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public abstract StructurePlacementType<?> type();

    /** A codec of an enum's constants by their names in lower case. */
    static <E extends Enum<E>> Codec<E> byName(E[] values) {
        return Codec.STRING.comapFlatMap(name -> {
            for (E value : values) if (value.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(value);
            return DataResult.error(() -> "Unknown name " + name);
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    /** How the chance of {@code frequency} is drawn. */
    public enum FrequencyReductionMethod {
        DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3;

        public static final Codec<FrequencyReductionMethod> CODEC = byName(values());
    }

    /** Keeps the set's structures at least {@code chunkCount} chunks from those of another set. */
    public record ExclusionZone(Identifier otherSet, int chunkCount) {
        /**
         * chunk_count takes any int and other_set stays a bare identifier here; vanilla limits the
         * count to 1–16 and resolves the set from the registry.
         */
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.INT.fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount))
                .apply(i, ExclusionZone::new));
    }
}
