// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only the members this project calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The item data kinds used here. */
public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("item_name");
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("map_id");

    private DataComponents() {
    }
}
