// Stand-in for Minecraft's net.minecraft.world.item.MapItem: only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.saveddata.maps.MapStore;

/** The filled map item. */
public class MapItem extends Item {
    public MapItem(String name) {
        super(name);
    }

    /** A new filled map around a block, on the map grid of its scale. */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition,
                                   boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        // Both tracking flags are ignored; vanilla stores them in the map data.
        stack.set(DataComponents.MAP_ID, MapStore.add(MapItemSavedData.createFresh(x, z, scale)));
        return stack;
    }

    /** Paints each pixel from the biome the level's generator puts there, without loading chunks. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
        MapId id = stack.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : MapStore.get(id);
        if (data == null) return;
        BiomeSource biomes = level.getChunkSource().getGenerator().getBiomeSource();
        int step = 1 << data.scale;
        for (int pz = 0; pz < 128; pz++) {
            for (int px = 0; px < 128; px++) {
                int bx = data.centerX + (px - 64) * step;
                int bz = data.centerZ + (pz - 64) * step;
                Holder<Biome> biome = biomes.getNoiseBiome(QuartPos.fromBlock(bx), QuartPos.fromBlock(level.getSeaLevel()),
                        QuartPos.fromBlock(bz), null);
                data.colors[pz * 128 + px] = (byte) biome.value().mapColour();
            }
        }
    }
}
