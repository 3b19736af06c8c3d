package se.valvafen.realearth.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.landcover.WorldCover;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Random spread placement that keeps its structures out of built-up land, where the real town
 * already stands: the village and pillager outpost sets use it in place of random spread. A chunk
 * counts as built up when the map puts buildings on it or most of it is built-up land cover.
 * Elsewhere, and without Earth terrain, it places exactly as random spread does.
 *
 * <p>Structure placement is not told which generator it works for, so the terrain is reached
 * through {@link RealEarth#terrain()}.
 */
public class BuiltUpPlacement extends RandomSpreadStructurePlacement {

    /** Every random spread field, so a vanilla structure set reads with only its type changed. */
    public static final MapCodec<BuiltUpPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i).and(i.group(
            Codec.INT.fieldOf("spacing").forGetter(BuiltUpPlacement::spacing),
            Codec.INT.fieldOf("separation").forGetter(BuiltUpPlacement::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR).forGetter(BuiltUpPlacement::spreadType)))
            .apply(i, BuiltUpPlacement::new));

    /**
     * The placement type is only its codec, so one lambda serves.
     */
    public static final StructurePlacementType<BuiltUpPlacement> TYPE = () -> CODEC;

    /** Built-up cover columns past which a chunk is town, the same mark as town features use. */
    private static final int BUILT_COLUMNS = 96;
    /** How long a candidate chunk waits for its terrain; only one chunk in a spread cell asks. */
    private static final long WAIT_S = 30;

    public BuiltUpPlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
                            int salt, Optional<ExclusionZone> exclusionZone, int spacing, int separation,
                            RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone, spacing, separation, spreadType);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The spread is asked first, so terrain is only looked at in the few chunks it picks.
        if (!super.isPlacementChunk(state, chunkX, chunkZ)) return false;
        TerrainField field = RealEarth.terrain();
        // No Earth terrain is running, so placement is plain random spread.
        if (field == null) return true;
        try {
            // This blocks the worldgen thread for up to WAIT_S seconds. A timeout or failed load
            // throws and lands in the catch below.
            return !builtUp(field.chunkBlocking(chunkX, chunkZ, WAIT_S));
        } catch (Exception e) {
            // Without its terrain the chunk is judged as random spread would.
            return true;
        }
    }

    /** Whether a chunk's terrain has buildings on it, or more than {@link #BUILT_COLUMNS} of built-up cover. */
    private static boolean builtUp(ChunkTerrain t) {
        // Any building plan makes the chunk built up, whatever its cover.
        if (!t.plans.isEmpty()) return true;
        int built = 0;
        // Counts all 256 columns of the chunk.
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++)
                if (t.coverAt(x, z) == WorldCover.BUILT) built++;
        // The count must be strictly more than the mark: 97 built-up columns of 256, about 38%, is
        // the least that counts as town.
        return built > BUILT_COLUMNS;
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE;
    }
}
