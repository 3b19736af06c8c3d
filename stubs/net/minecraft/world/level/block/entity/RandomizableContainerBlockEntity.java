// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A chest or barrel whose contents may still be a loot table to roll when it is first opened. */
public class RandomizableContainerBlockEntity extends BlockEntity {
    /**
     * A fixed 27 slots here; in Minecraft this class is abstract and each subclass supplies its
     * items.
     */
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public RandomizableContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    /** Rolls the loot table into the container the first time someone opens it. */
    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        LootParams params = new LootParams.Builder(server).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .withParameter(LootContextParams.THIS_ENTITY, player).create(LootContextParamSets.CHEST);
        lootTable = null;
        table.fill(items, params, lootTableSeed);
    }

    /** What the container holds, one stack after another. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;
            if (!out.isEmpty()) out.append(", ");
            out.append(stack.getCount()).append(" ").append(stack.getHoverName().getString());
        }
        return out.isEmpty() ? "empty" : out.toString();
    }
}
