// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: only the members this project calls.
package net.minecraft.server;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The advancements of the data packs, read as they are first asked for. */
public class ServerAdvancementManager {
    private final Map<Identifier, Optional<AdvancementHolder>> loaded = new ConcurrentHashMap<>();

    /** The advancement, or null when no data pack has it. */
    public AdvancementHolder get(Identifier id) {
        // Read on first request here; Minecraft loads all at reload.
        return loaded.computeIfAbsent(id, k -> {
            JsonElement json = DataPacks.read(k, "advancement");
            return json == null ? Optional.empty() : Optional.of(new AdvancementHolder(k, Advancement.parse(json)));
        }).orElse(null);
    }
}
