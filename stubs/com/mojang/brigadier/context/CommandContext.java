// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: only the members this project and the stand-in host call.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/** What a command runs with: its source and the parsed arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final List<CommandNode<S>> nodes;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command,
                          List<CommandNode<S>> nodes) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
    }

    public S getSource() {
        return this.source;
    }

    /** The command of the last node matched, or null. */
    public Command<S> getCommand() {
        return this.command;
    }

    /** The nodes matched, from the top. */
    public List<CommandNode<S>> getNodes() {
        return this.nodes;
    }

    /** The parsed arguments by name. */
    public Map<String, Object> getArguments() {
        return this.arguments;
    }

    /**
     * The parsed value of an argument; a primitive class stands for its wrapper.
     *
     * @throws IllegalArgumentException when no such argument was parsed or it has another type
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        final Object value = this.arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // Only five primitives map to wrappers here. Brigadier also maps byte, short and char, so
        // asking for those classes always fails in this stub.
        final Class<?> boxed = clazz == int.class ? Integer.class : clazz == double.class ? Double.class
                : clazz == boolean.class ? Boolean.class : clazz == long.class ? Long.class
                : clazz == float.class ? Float.class : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked")
        final V result = (V) value;
        return result;
    }
}
