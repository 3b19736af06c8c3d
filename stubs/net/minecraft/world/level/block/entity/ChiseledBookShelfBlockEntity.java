// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The six book slots of a chiseled bookshelf. */
public class ChiseledBookShelfBlockEntity extends BlockEntity {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(6, ItemStack.EMPTY));

    public ChiseledBookShelfBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
