// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: only the members this project calls.
package net.minecraft.server;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The data that reloads with the data packs: here the loot tables, read as they are first asked for. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** Looks loot tables up by key. */
    public static final class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new ConcurrentHashMap<>();

        /** The table, or {@link LootTable#EMPTY} when no data pack has it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Tables are read on first request and cached here; Minecraft loads them all at data
            // pack reload.
            return tables.computeIfAbsent(key, k -> {
                JsonElement json = DataPacks.read(k.identifier(), "loot_table");
                return json == null ? LootTable.EMPTY : LootTable.parse(json);
            });
        }
    }
}
