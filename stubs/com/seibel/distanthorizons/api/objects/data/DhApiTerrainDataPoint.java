// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint: only the members this project calls, and the host's read of them.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

/**
 * One run of the same block in a column, from bottomY up to (not including) topY, counted from
 * the level's lowest block.
 */
public record DhApiTerrainDataPoint(byte detailLevel, int blockLight, int skyLight, int bottomY, int topY,
        IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome) {

    public static DhApiTerrainDataPoint create(byte detailLevel, int blockLight, int skyLight, int bottomY, int topY,
            IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome) {
        return new DhApiTerrainDataPoint(detailLevel, blockLight, skyLight, bottomY, topY, block, biome);
    }
}
