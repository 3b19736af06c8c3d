// Stand-in for Minecraft's net.minecraft.server.Bootstrap: fills the built-in registries before anything reads them.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;

/** Registers the vanilla blocks, items, entities and data types, once. */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Fluids.EMPTY.defaultFluidState();
        Blocks.AIR.defaultBlockState();
        Items.AIR.getName();
        EntityType.PLAYER.toString();
        RandomSpreadStructurePlacement.TYPE.codec();
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, Identifier.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, Identifier.withDefaultNamespace("multi_noise"), MultiNoiseBiomeSource.CODEC);
        // This stub registers the_end with the multi-noise codec, unlike Minecraft, which gives
        // the_end its own end biome source codec.
        Registry.register(BuiltInRegistries.BIOME_SOURCE, Identifier.withDefaultNamespace("the_end"), MultiNoiseBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE, Identifier.withDefaultNamespace("set_count"), SetItemCountFunction.CODEC);
    }
}
