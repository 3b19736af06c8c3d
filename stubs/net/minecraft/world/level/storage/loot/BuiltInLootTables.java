// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: only the members this project calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla loot tables used here. */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> VILLAGE_PLAINS_HOUSE = key("chests/village/village_plains_house");
    public static final ResourceKey<LootTable> VILLAGE_TAIGA_HOUSE = key("chests/village/village_taiga_house");
    public static final ResourceKey<LootTable> VILLAGE_SNOWY_HOUSE = key("chests/village/village_snowy_house");
    public static final ResourceKey<LootTable> VILLAGE_DESERT_HOUSE = key("chests/village/village_desert_house");
    public static final ResourceKey<LootTable> VILLAGE_SAVANNA_HOUSE = key("chests/village/village_savanna_house");
    public static final ResourceKey<LootTable> VILLAGE_TEMPLE = key("chests/village/village_temple");

    private BuiltInLootTables() {
    }

    /**
     * Builds the key only; vanilla also records each key and throws on a duplicate path.
     */
    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
