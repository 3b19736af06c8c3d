// Stand-in for Fabric API's net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback: only the members this project calls.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Called when the server's commands are built, so mods can add theirs. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, registries, environment) -> {
                for (CommandRegistrationCallback l : listeners) l.register(dispatcher, registries, environment);
            });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registries,
                  Commands.CommandSelection environment);
}
