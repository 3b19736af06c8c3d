// Stand-in for Minecraft's net.minecraft.util.context.ContextKeySet: only the members this project calls.
package net.minecraft.util.context;

import java.util.Set;

/** The values a kind of loot context must carry. */
public record ContextKeySet(Set<ContextKey<?>> required) {
}
