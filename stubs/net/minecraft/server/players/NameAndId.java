// Stand-in for Minecraft's net.minecraft.server.players.NameAndId: only the members this project calls.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's id and name, as the operator list keeps them. */
public record NameAndId(UUID id, String name) {
}
