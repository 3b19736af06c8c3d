package se.valvafen.realearth.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.TeleportTransition;

/**
 * The sheet inside a lit frame. Standing in it travels between the Overworld and Earth through
 * {@link PortalTravel}; it collapses when its frame or a neighbouring sheet block goes.
 */
public class EarthPortalBlock extends Block implements Portal {
    /** The plane the portal stands in: X runs east-west, Z north-south. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public EarthPortalBlock(Properties properties) {
        super(properties);
        // New portals stand on the X axis unless lit in a frame on the other.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /**
     * Only neighbours in the portal's own plane hold it up: above, below and to either side. When
     * one of them is neither frame nor portal the block turns to air, and its neighbours follow.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighborPos, BlockState neighborState) {
        Direction.Axis axis = state.getValue(AXIS);
        // The Y axis covers above and below, and the portal's own axis covers its two sides.
        // Across the other horizontal axis lie the open faces, so an X-axis sheet ignores whatever
        // stands north or south of it.
        boolean inPlane = direction.getAxis() == Direction.Axis.Y || direction.getAxis() == axis;
        // Returning air makes the neighbours in the plane update in turn and fail this same test.
        // That is how one broken block takes down the whole sheet.
        if (inPlane && !neighborState.is(this) && !PortalFrame.isFrame(neighborState)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /** Marks the entity as standing in this portal; the trip itself starts once the game says so. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Entities for which canUsePortal(false) is false are never marked, so they never travel.
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return PortalTravel.destination(level, entity, pos);
    }
}
