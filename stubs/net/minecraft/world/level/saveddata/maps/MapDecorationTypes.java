// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: only the members this project calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

/** The map marker kinds used here. */
public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> TARGET_POINT = Holder.direct(new MapDecorationType("target_point"));

    private MapDecorationTypes() {
    }
}
