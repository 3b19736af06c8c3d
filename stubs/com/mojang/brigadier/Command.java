// Stand-in for Brigadier's com.mojang.brigadier.Command: only the members this project and the stand-in host call.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node does when the input ends on it. */
@FunctionalInterface
public interface Command<S> {
    /** Runs the command with the parsed arguments; returns its result value. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
