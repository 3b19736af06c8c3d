// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunction: only the members this project calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Changes a stack a loot entry gives. */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    /** Any function, chosen by its registered type. */
    Codec<LootItemFunction> CODEC = BuiltInRegistries.LOOT_FUNCTION_TYPE.byNameCodec()
            .dispatch("function", LootItemFunction::codec, c -> c);

    MapCodec<? extends LootItemFunction> codec();

    default Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of();
    }
}
