// Stand-in for Minecraft's net.minecraft.world.item.Item: only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of item. */
public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    /** The English name shown for a stack of this item. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
