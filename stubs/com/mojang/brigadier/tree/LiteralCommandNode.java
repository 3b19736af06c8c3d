// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: only the members this project and the stand-in host call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

/** A node matched by one fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return this.literal;
    }

    /** Moves past the literal when the input has it as a whole word at the cursor. */
    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        final String rest = reader.getRemaining();
        final boolean wholeWord = rest.length() == this.literal.length() || rest.length() > this.literal.length()
                && rest.charAt(this.literal.length()) == ' ';
        if (!rest.startsWith(this.literal) || !wholeWord) {
            // Brigadier throws literalIncorrect here, naming the expected literal, not this error.
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        reader.setCursor(reader.getCursor() + this.literal.length());
    }
}
