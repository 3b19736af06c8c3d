// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only the members this project calls.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** The registries filled by code at start, before any data is read. */
public final class BuiltInRegistries {
    /**
     * Each registry starts empty and never freezes, and an unknown id gives null, while the game
     * fills these during bootstrap and gives the default entry, such as air, for block and item.
     */
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final MappedRegistry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final MappedRegistry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR =
            new MappedRegistry<>(Registries.CHUNK_GENERATOR);
    public static final MappedRegistry<MapCodec<? extends BiomeSource>> BIOME_SOURCE =
            new MappedRegistry<>(Registries.BIOME_SOURCE);
    public static final MappedRegistry<StructurePlacementType<?>> STRUCTURE_PLACEMENT =
            new MappedRegistry<>(Registries.STRUCTURE_PLACEMENT);
    public static final MappedRegistry<MapCodec<? extends LootItemFunction>> LOOT_FUNCTION_TYPE =
            new MappedRegistry<>(Registries.LOOT_FUNCTION_TYPE);

    private BuiltInRegistries() {
    }
}
