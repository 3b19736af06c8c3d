/*
 * Replaces a plain map in generated loot with a filled map centred on the loot origin. run builds
 * the map with MapItem, paints it from biomes and marks the origin with a target decoration. When
 * the terrain field is loaded and the level is the earth level, it also names the item after the
 * town and district that Places reports there. Any other item, or loot with no origin, passes
 * through unchanged.
 */
package se.valvafen.realearth.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Loot function that turns a plain {@code minecraft:map} into a filled map around the loot origin,
 * marked with a target at the origin and named after the town there when one is known.
 */
public final class TownMapFunction extends LootItemConditionalFunction
{
    /**
     * Reads only the common condition list, so the function has no settings of its own.
     */
    public static final MapCodec<TownMapFunction> CODEC = RecordCodecBuilder.mapCodec(instance ->
        commonFields(instance).apply(instance, TownMapFunction::new));

    /** Map scale passed to {@link MapItem#create}. */
    private static final byte SCALE = 1;

    private TownMapFunction(List<LootItemCondition> predicates)
    {
        super(predicates);
    }

    @Override
    public MapCodec<TownMapFunction> codec()
    {
        return CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams()
    {
        // Declaring the origin tells the loot system that this function reads it.
        return Set.of(LootContextParams.ORIGIN);
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context)
    {
        Vec3 origin = context.getOptionalParameter(LootContextParams.ORIGIN);
        // Only a plain minecraft:map is replaced, and an origin is needed to centre it.
        if (!stack.is(Items.MAP) || origin == null) return stack;

        ServerLevel level = context.getLevel();
        BlockPos at = BlockPos.containing(origin);
        // Scale 1 makes each map pixel cover 2 by 2 blocks, so the map spans 256 blocks; the two
        // flags turn on position tracking and unlimited tracking.
        ItemStack map = MapItem.create(level, at.getX(), at.getZ(), SCALE, true, true);
        MapItem.renderBiomePreviewMap(level, map);
        MapItemSavedData.addTargetDecoration(map, at, "realearth:here",
            MapDecorationTypes.TARGET_POINT);

        // field may be null, and then the place lookup is skipped and the map keeps its default
        // name.
        TerrainField field = RealEarth.terrain();
        Places.Here here = field != null && RealEarth.isEarth(level)
            ? Places.at(field, origin.x, origin.z) : null;
        if (here != null && here.town() != null)
        {
            // With district "North" and town "Ash" the name becomes "Map of North, Ash"; without a
            // district it is "Map of Ash".
            String name = here.district() != null
                ? here.district() + ", " + here.town() : here.town();
            map.set(DataComponents.ITEM_NAME, Component.literal("Map of " + name));
        }
        return map;
    }
}
