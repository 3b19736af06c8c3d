// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.SetItemCountFunction: only the members this project calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Sets a stack's size: a fixed count, or a whole number from min to max. */
public class SetItemCountFunction extends LootItemConditionalFunction {
    /** A count as a number or as {"min": a, "max": b}. */
    private static final Codec<int[]> COUNT = new Codec<>() {
        @Override
        public <T> DataResult<int[]> parse(DynamicOps<T> ops, T input) {
            DataResult<Number> n = ops.getNumberValue(input);
            if (n.isSuccess()) return n.map(v -> new int[]{v.intValue(), v.intValue()});
            return ops.getMap(input).flatMap(m -> Codec.INT.parse(ops, m.get("min"))
                    .flatMap(min -> Codec.INT.parse(ops, m.get("max")).map(max -> new int[]{min, max})));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, int[] value) {
            return DataResult.success(ops.createMap(Map.of("min", ops.createInt(value[0]), "max", ops.createInt(value[1]))));
        }
    };
    /**
     * Unlike vanilla, there is no add flag, so the count is always replaced, and count takes only
     * a number or min and max, not a typed number provider.
     */
    public static final MapCodec<SetItemCountFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(f -> f.predicates),
            COUNT.fieldOf("count").forGetter(f -> f.count))
            .apply(i, SetItemCountFunction::new));

    private final int[] count;

    private SetItemCountFunction(List<LootItemCondition> predicates, int[] count) {
        super(predicates);
        this.count = count;
    }

    @Override
    public MapCodec<SetItemCountFunction> codec() {
        return CODEC;
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        // Max below min makes nextInt throw, where vanilla gives min.
        stack.setCount(count[0] + context.getRandom().nextInt(count[1] - count[0] + 1));
        return stack;
    }
}
