// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block with one value for each of its properties. */
public final class BlockState {
    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final Object[] values;

    BlockState(Block owner, StateDefinition<?, ?> definition, Object[] values) {
        this.owner = owner;
        @SuppressWarnings("unchecked")
        StateDefinition<Block, BlockState> d = (StateDefinition<Block, BlockState>) definition;
        this.definition = d;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return TagLoader.contains(tag, BuiltInRegistries.BLOCK.getKey(owner));
    }

    public boolean isAir() {
        return owner.properties().isAir();
    }

    public boolean canBeReplaced() {
        return owner.properties().isReplaceable();
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        // Taken from the block's properties alone, so unlike Minecraft no state value such as
        // waterlogged changes the fluid.
        return owner.properties().fluid().defaultFluidState();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Level and position are ignored in this stub, while Minecraft passes them on to the
        // block's shape method.
        return owner.collisionShape(this);
    }

    /** What this block becomes when the neighbour in a direction changed. */
    public BlockState updateShape(LevelAccessor level, BlockPos pos, Direction direction, BlockPos neighborPos,
                                  BlockState neighborState) {
        return owner.updateShape(this, level, pos, direction, neighborPos, neighborState);
    }

    /** Lets the block act on an entity inside it. */
    public void entityInside(Level level, BlockPos pos, Entity entity) {
        owner.entityInside(this, level, pos, entity);
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return definition.indexOf(property) >= 0;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(values[i]);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Object[] changed = values.clone();
        changed[i] = value;
        return definition.state(changed);
    }

    @Override
    public String toString() {
        StringJoiner props = new StringJoiner(",", "[", "]");
        for (int i = 0; i < values.length; i++) props.add(definition.getProperties().get(i).getName() + "=" + values[i]);
        return owner + (values.length == 0 ? "" : props.toString());
    }
}
