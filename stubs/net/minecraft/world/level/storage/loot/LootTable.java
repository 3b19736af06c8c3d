// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only the members this project calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * Pools of weighted entries, each an item (with functions) or nothing, rolled a number of times
 * per pool: the vanilla table format, as far as the data packs here use it.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** One pool: how many rolls, the entries and functions for every item it gives. */
    private record Pool(int minRolls, int maxRolls, List<Entry> entries, List<LootItemFunction> functions) {
    }

    /** One weighted entry; item null gives nothing. */
    private record Entry(Item item, int weight, List<LootItemFunction> functions) {
    }

    /** Reads a table from its JSON. */
    public static LootTable parse(JsonElement json) {
        List<Pool> pools = new ArrayList<>();
        JsonObject table = json.getAsJsonObject();
        for (JsonElement p : table.has("pools") ? table.getAsJsonArray("pools") : new JsonArray()) {
            JsonObject pool = p.getAsJsonObject();
            JsonElement rolls = pool.get("rolls");
            int min = rolls.isJsonObject() ? rolls.getAsJsonObject().get("min").getAsInt() : rolls.getAsInt();
            int max = rolls.isJsonObject() ? rolls.getAsJsonObject().get("max").getAsInt() : rolls.getAsInt();
            List<Entry> entries = new ArrayList<>();
            // Pool and entry conditions, bonus_rolls and entry types other than item are ignored
            // in this stub, while Minecraft applies them.
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                Item item = "minecraft:item".equals(entry.get("type").getAsString())
                        ? BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())) : null;
                entries.add(new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, functions(entry)));
            }
            pools.add(new Pool(min, max, entries, functions(pool)));
        }
        return new LootTable(pools);
    }

    private static List<LootItemFunction> functions(JsonObject holder) {
        List<LootItemFunction> out = new ArrayList<>();
        if (!holder.has("functions")) return out;
        for (JsonElement f : holder.getAsJsonArray("functions")) {
            out.add(LootItemFunction.CODEC.parse(JsonOps.INSTANCE, f).getOrThrow(IllegalArgumentException::new));
        }
        return out;
    }

    /** The items one roll of the table gives for a seed. */
    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        LootContext context = new LootContext(params, RandomSource.create(seed));
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.minRolls + context.getRandom().nextInt(pool.maxRolls - pool.minRolls + 1);
            int total = pool.entries.stream().mapToInt(Entry::weight).sum();
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = context.getRandom().nextInt(total);
                Entry chosen = null;
                for (Entry e : pool.entries) {
                    pick -= e.weight;
                    if (pick < 0) {
                        chosen = e;
                        break;
                    }
                }
                if (chosen == null || chosen.item == null) continue;
                ItemStack stack = new ItemStack(chosen.item);
                for (LootItemFunction f : chosen.functions) stack = f.apply(stack, context);
                for (LootItemFunction f : pool.functions) stack = f.apply(stack, context);
                if (!stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }

    /** Puts one roll's items into random empty slots of a container's item list. */
    public void fill(List<ItemStack> slots, LootParams params, long seed) {
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) if (slots.get(i).isEmpty()) free.add(i);
        Collections.shuffle(free, new java.util.Random(seed));
        int next = 0;
        // Each stack goes whole into one free slot, and any stacks beyond the free slots are
        // dropped. Minecraft's fill also splits stacks across spare empty slots.
        for (ItemStack stack : getRandomItems(params, seed)) {
            if (next < free.size()) slots.set(free.get(next++), stack);
        }
    }
}
