// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiRecord: only the members this project calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest. */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;

    PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos;
        this.poiType = poiType;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Holder<PoiType> getPoiType() {
        return poiType;
    }
}
