// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: only the members this project calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Predicate;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot entry or function must pass. */
public interface LootItemCondition extends Predicate<LootContext> {
    /** The condition types by id. */
    MappedRegistry<MapCodec<? extends LootItemCondition>> TYPES = new MappedRegistry<>(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_condition_type")));
    /** Passes with a fixed chance. */
    MapCodec<RandomChance> RANDOM_CHANCE = Registry.register(TYPES, Identifier.withDefaultNamespace("random_chance"),
            RecordCodecBuilder.mapCodec(i -> i.group(Codec.FLOAT.fieldOf("chance").forGetter(RandomChance::chance))
                    .apply(i, RandomChance::new)));
    /** Any condition, chosen by its type. */
    Codec<LootItemCondition> DIRECT_CODEC = TYPES.byNameCodec().dispatch("condition", LootItemCondition::codec, c -> c);

    /**
     * Only random_chance is registered in this stub, so any other condition type fails to parse,
     * unlike in Minecraft.
     */
    MapCodec<? extends LootItemCondition> codec();

    /** The vanilla random chance condition. */
    record RandomChance(float chance) implements LootItemCondition {
        @Override
        public boolean test(LootContext context) {
            return context.getRandom().nextFloat() < chance;
        }

        @Override
        public MapCodec<? extends LootItemCondition> codec() {
            return RANDOM_CHANCE;
        }
    }
}
