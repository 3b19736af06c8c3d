// Stand-in for Minecraft's net.minecraft.world.item.Items: only the items this project and the stand-in host use.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The items, registered under their vanilla ids. */
public final class Items {
    /**
     * Each item holds a fixed English name here; Minecraft's Item takes its shown name from a
     * translation key, so it follows the client language.
     */
    public static final Item AIR = register("air", new Item("Air"));
    public static final Item BOOK = register("book", new Item("Book"));
    public static final Item COAL = register("coal", new Item("Coal"));
    public static final Item CHARCOAL = register("charcoal", new Item("Charcoal"));
    public static final Item MAP = register("map", new Item("Empty Map"));
    public static final Item FILLED_MAP = register("filled_map", new MapItem("Map"));
    public static final Item BREAD = register("bread", new Item("Bread"));
    public static final Item WHEAT = register("wheat", new Item("Wheat"));
    public static final Item PAPER = register("paper", new Item("Paper"));
    public static final Item GLOBE_BANNER_PATTERN = register("globe_banner_pattern", new Item("Banner Pattern"));
    public static final Item STRING = register("string", new Item("String"));
    public static final Item TORCH = register("torch", new Item("Torch"));
    public static final Item FEATHER = register("feather", new Item("Feather"));
    public static final Item APPLE = register("apple", new Item("Apple"));
    public static final Item POTATO = register("potato", new Item("Potato"));
    public static final Item COOKIE = register("cookie", new Item("Cookie"));
    public static final Item BEEF = register("beef", new Item("Raw Beef"));
    public static final Item PORKCHOP = register("porkchop", new Item("Raw Porkchop"));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item("Steak"));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item("Leather Boots"));
    /**
     * A plain Item in this stub, whereas in Minecraft the wool, torch and poppy items are block
     * items that place their block.
     */
    public static final Item WHITE_WOOL = register("white_wool", new Item("White Wool"));
    public static final Item IRON_INGOT = register("iron_ingot", new Item("Iron Ingot"));
    public static final Item BUCKET = register("bucket", new Item("Bucket"));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item("Glass Bottle"));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item("Honey Bottle"));
    public static final Item POPPY = register("poppy", new Item("Poppy"));
    public static final Item BONE_MEAL = register("bone_meal", new Item("Bone Meal"));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
