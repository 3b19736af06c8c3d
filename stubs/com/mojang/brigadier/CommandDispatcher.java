// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only the members this project and the stand-in host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The command tree of a source type, which parses command strings against it and runs them.
 * Words are separated by one space. Nodes whose requirement the source fails are skipped, as
 * if they were not there.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a literal tree at the top; a literal already there gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        final LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return (LiteralCommandNode<S>) this.root.getChild(node.getName());
    }

    /** Parses as far as the tree allows; never throws, the errors are kept in the results. */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(this.root, new StringReader(command),
                new CommandContext<>(source, Map.of(), null, List.of()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        final S source = context.getSource();
        // A literal that matches the next word is taken alone; otherwise every argument is tried.
        final String word = nextWord(original);
        final List<CommandNode<S>> candidates = new ArrayList<>();
        final CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof LiteralCommandNode<S>) && child.canUse(source)) candidates.add(child);
            }
        }
        final Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : candidates) {
            final StringReader reader = new StringReader(original);
            final Map<String, Object> arguments = new LinkedHashMap<>(context.getArguments());
            try {
                // A RuntimeException from an argument escapes here; Brigadier turns it into a
                // parse error for that node.
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            final List<CommandNode<S>> nodes = new ArrayList<>(context.getNodes());
            nodes.add(child);
            final CommandContext<S> childContext = new CommandContext<>(source, arguments, child.getCommand(), nodes);
            final ParseResults<S> result;
            // Go deeper when a separator and something after it are left.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, childContext);
            } else {
                result = new ParseResults<>(childContext, reader, Map.of());
            }
            if (best == null || rank(result) < rank(best)) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    /** Lower is better: all input used first, then no errors. */
    private static int rank(ParseResults<?> result) {
        return (result.getReader().canRead() ? 2 : 0) + (result.getExceptions().isEmpty() ? 0 : 1);
    }

    private static String nextWord(StringReader reader) {
        final String rest = reader.getRemaining();
        final int space = rest.indexOf(' ');
        return space < 0 ? rest : rest.substring(0, space);
    }

    /**
     * Runs a parsed command. Input left over throws the error of the argument that failed there,
     * or "unknown command" when nothing matched at all, or "incorrect argument" when the tree
     * matched the start; input ending on a node without a command is unknown or incomplete.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        final StringReader reader = parse.getReader();
        final CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            // With several failed arguments this throws the first error; Brigadier throws it only
            // when exactly one failed, else the unknown command or argument error.
            if (!parse.getExceptions().isEmpty()) throw parse.getExceptions().values().iterator().next();
            if (context.getNodes().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }
}
