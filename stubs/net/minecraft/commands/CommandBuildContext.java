// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: only the members this project calls.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

/** The registries commands may look up while they are built. */
public record CommandBuildContext(RegistryAccess registries) {
}
