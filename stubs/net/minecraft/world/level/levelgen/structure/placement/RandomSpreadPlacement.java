// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadPlacement: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** One structure per grid cell of {@code spacing} chunks, at a random chunk of the cell away from its far edge. */
public class RandomSpreadPlacement extends StructurePlacement {
    public static final MapCodec<RandomSpreadPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            com.mojang.serialization.Codec.INT.fieldOf("spacing").forGetter(RandomSpreadPlacement::spacing),
            com.mojang.serialization.Codec.INT.fieldOf("separation").forGetter(RandomSpreadPlacement::separation),
            com.mojang.serialization.Codec.INT.fieldOf("salt").forGetter(RandomSpreadPlacement::salt))
            .apply(i, RandomSpreadPlacement::new));
    public static final StructurePlacementType<RandomSpreadPlacement> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_PLACEMENT, Identifier.withDefaultNamespace("random_spread"), () -> CODEC);

    private final int spacing;
    private final int separation;

    public RandomSpreadPlacement(int spacing, int separation, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    /** The chunk of a cell where its structure may start. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = WorldgenRandom.seedLargeFeature(seed, cellX, cellZ, salt());
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos pos = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return pos.x() == chunkX && pos.z() == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE;
    }
}
