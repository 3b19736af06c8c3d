// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: only the members this project and the stand-in host call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: its children by name, its command, and who may use it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The literal text or the argument name; empty for the root. */
    public abstract String getName();

    /**
     * Reads this node's word at the reader's cursor, putting an argument's value into
     * {@code arguments} under its name.
     */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** The command run when the input ends here, or null. */
    public Command<S> getCommand() {
        return this.command;
    }

    /** Whether the source passes this node's requirement. */
    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return this.children.values();
    }

    /** The child with this name, or null. */
    public CommandNode<S> getChild(String name) {
        return this.children.get(name);
    }

    /**
     * Adds a child. A child of the same name already there is kept and gets the new one's
     * command (when it has one) and its children, merged the same way.
     */
    public void addChild(CommandNode<S> node) {
        // Brigadier throws UnsupportedOperationException when the child is a RootCommandNode. This
        // stub adds it like any other node.
        final CommandNode<S> existing = this.children.get(node.getName());
        if (existing == null) {
            this.children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }
}
