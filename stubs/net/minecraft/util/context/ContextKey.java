// Stand-in for Minecraft's net.minecraft.util.context.ContextKey: only the members this project calls.
package net.minecraft.util.context;

/** The name of one value a loot context may carry. */
public final class ContextKey<T> {
    private final String name;

    public ContextKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
