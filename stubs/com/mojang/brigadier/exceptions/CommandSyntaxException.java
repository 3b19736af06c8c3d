// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only the members this project and the stand-in host call.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command error. With input context, {@link #getMessage()} is the message followed by where
 * it happened, as a player sees it:
 * {@code Integer must not be more than 600, found 601 at position 15: ... perf log 601<--[HERE]}.
 */
public class CommandSyntaxException extends Exception {
    /** How many characters before the cursor the context shows. */
    private static final int CONTEXT_AMOUNT = 10;

    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final Message message;
    private final String input;
    private final int cursor;

    /** An error without input context. */
    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    /** An error at {@code cursor} in {@code input}. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        final String context = getContext();
        return context == null ? this.message.getString()
                : this.message.getString() + " at position " + this.cursor + ": " + context;
    }

    /**
     * Up to ten characters before the cursor ("..." in front when there are more), the rest of
     * the input from the cursor, then {@code <--[HERE]}; null without input.
     */
    public String getContext() {
        if (this.input == null || this.cursor < 0) return null;
        final int at = Math.min(this.input.length(), this.cursor);
        // Brigadier shows the text only up to the cursor. This stub also shows all input after the
        // cursor, before the marker.
        return (at > CONTEXT_AMOUNT ? "..." : "") + this.input.substring(Math.max(0, at - CONTEXT_AMOUNT))
                + "<--[HERE]";
    }
}
