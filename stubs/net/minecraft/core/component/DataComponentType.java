// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only the members this project calls.
package net.minecraft.core.component;

/** The key of one kind of data kept on an item stack. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
