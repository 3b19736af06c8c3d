// Stand-in for the map storage of Minecraft's saved data: hands out map numbers and keeps the maps of the running game.
package net.minecraft.world.level.saveddata.maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The filled maps of the running game by number. */
public final class MapStore {
    /**
     * Memory only; vanilla saves these with the world.
     */
    private static final Map<MapId, MapItemSavedData> MAPS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    private MapStore() {
    }

    public static MapId add(MapItemSavedData data) {
        MapId id = new MapId(NEXT.getAndIncrement());
        MAPS.put(id, data);
        return id;
    }

    public static MapItemSavedData get(MapId id) {
        return MAPS.get(id);
    }
}
