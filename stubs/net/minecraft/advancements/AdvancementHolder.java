// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder: only the members this project calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement with its id. */
public record AdvancementHolder(Identifier id, Advancement value) {
}
