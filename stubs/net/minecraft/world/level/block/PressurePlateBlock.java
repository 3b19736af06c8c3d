// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A pressure plate. */
public class PressurePlateBlock extends Block {
    /**
     * Takes no block set type, unlike Minecraft's constructor.
     */
    public PressurePlateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.POWERED);
    }
}
