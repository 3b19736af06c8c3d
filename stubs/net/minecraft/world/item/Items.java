// Stand-in for Minecraft's net.minecraft.world.item.Items: only the items this project and the stand-in host use.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The items, registered under their vanilla ids. */
public final class Items {
    public static final Item AIR = register("air", new Item("Air"));
    public static final Item BOOK = register("book", new Item("Book"));
    public static final Item COAL = register("coal", new Item("Coal"));
    public static final Item CHARCOAL = register("charcoal", new Item("Charcoal"));
    public static final Item MAP = register("map", new Item("Empty Map"));
    public static final Item FILLED_MAP = register("filled_map", new MapItem("Map"));
    public static final Item BREAD = register("bread", new Item("Bread"));
    public static final Item WHEAT = register("wheat", new Item("Wheat"));
    public static final Item EMERALD = register("emerald", new Item("Emerald"));
    public static final Item PAPER = register("paper", new Item("Paper"));
    public static final Item GLOBE_BANNER_PATTERN = register("globe_banner_pattern", new Item("Banner Pattern"));
    public static final Item LAPIS_BLOCK = register("lapis_block", new Item("Block of Lapis Lazuli"));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
