// Stand-in for Brigadier's com.mojang.brigadier.exceptions.SimpleCommandExceptionType: only the members this project and the stand-in host call.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** A command error with a fixed message. */
public class SimpleCommandExceptionType implements CommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /** An exception without input context. */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(this.message);
    }

    /** An exception pointing at the reader's cursor in its input. */
    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(this.message, reader.getString(), reader.getCursor());
    }

    @Override
    public String toString() {
        return this.message.getString();
    }
}
