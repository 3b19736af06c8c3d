// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only the members this project calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The kinds of point of interest the stand-in host tracks: homes, at the head of each bed. */
public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(
            ResourceKey.<PoiType>createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type")),
            Identifier.withDefaultNamespace("home"));

    /** Each tracked kind with its key. */
    static final List<Holder.Reference<PoiType>> ALL = List.of(new Holder.Reference<>(HOME, new PoiType(
            s -> s.is(BlockTags.BEDS) && s.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD)));

    private PoiTypes() {
    }
}
