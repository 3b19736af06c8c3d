// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: only the members this project calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** What a filled map shows: its centre, scale, pixel colours and markers. */
public class MapItemSavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    /** 128 x 128 colour indices, row by row. */
    public final byte[] colors = new byte[128 * 128];
    private final Map<String, Decoration> decorations = new LinkedHashMap<>();

    public MapItemSavedData(int centerX, int centerZ, byte scale) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
    }

    /** A map of the given scale on the grid cell holding x, z, as the game lays maps out. */
    public static MapItemSavedData createFresh(double x, double z, byte scale) {
        int size = 128 * (1 << scale);
        int cellX = (int) Math.floor((x + 64.0) / size);
        int cellZ = (int) Math.floor((z + 64.0) / size);
        return new MapItemSavedData(cellX * size + size / 2 - 64, cellZ * size + size / 2 - 64, scale);
    }

    /** Adds a marker at a block to the map that the stack shows. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String key, Holder<MapDecorationType> type) {
        MapId id = stack.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : MapStore.get(id);
        // Kept in the saved data, and lost when the stack has no map id; vanilla stores the marker
        // on the stack itself.
        if (data != null) data.decorations.put(key, new Decoration(type, pos.getX(), pos.getZ()));
    }

    /** One marker. */
    public record Decoration(Holder<MapDecorationType> type, int x, int z) {
    }
}
