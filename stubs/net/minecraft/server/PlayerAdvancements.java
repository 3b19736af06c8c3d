// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: only the members this project calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Which criteria of which advancements one player has met. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Identifier, Set<String>> done = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Meets a criterion; the advancement is made, and told in chat, once all its criteria are met. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.value().criteria().contains(criterion)) return false;
        Set<String> met = done.computeIfAbsent(advancement.id(), k -> new HashSet<>());
        if (isDone(advancement) || !met.add(criterion)) return false;
        if (isDone(advancement)) {
            player.sendSystemMessage(Component.literal(player.getGameProfile().name() + " has made the advancement ["
                    + advancement.value().title() + "]"));
        }
        return true;
    }

    public boolean isDone(AdvancementHolder advancement) {
        // Needs every criterion; Minecraft checks requirements, where one criterion of a group can
        // suffice.
        return done.getOrDefault(advancement.id(), Set.of()).containsAll(advancement.value().criteria());
    }
}
