package se.valvafen.realearth.portal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import se.valvafen.realearth.RealEarth;

/** The frame the player builds: frame-tagged blocks around an opening at least 2 across by 3 up. */
public final class PortalFrame {
    public static final TagKey<Block> FRAME =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("realearth", "portal_frame"));
    public static final TagKey<Item> ACTIVATORS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("realearth", "portal_activators"));

    /**
     * The largest opening width or height accepted. It also bounds every scan, so a missing frame
     * ends the search.
     */
    private static final int MAX_SIZE = 21;

    /**
     * One frame opening: the block at {@code bottomLeft} plus the blocks to its right and above,
     * {@code width} by {@code height}, ring excluded.
     */
    public record Rect(BlockPos bottomLeft, Direction.Axis axis, int width, int height) {
        public Direction right() {
            return axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        }

        public BlockPos at(int w, int h) {
            return bottomLeft.relative(right(), w).above(h);
        }
    }

    private PortalFrame() {
    }

    public static boolean isFrame(BlockState state) {
        return state.is(FRAME);
    }

    private static boolean isEmpty(BlockState state) {
        // Fire counts as open, so a frame holding fire still matches. light overwrites the fire.
        return state.isAir() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
    }

    /**
     * The frame enclosing {@code inside}, on whichever axis it stands on. Walks down and sideways
     * to the bottom-left frame block, then along the bottom edge; the whole ring must be frame.
     */
    public static Optional<Rect> find(LevelAccessor level, BlockPos inside) {
        // X is tried first, so an opening framed on both axes is taken as X.
        Optional<Rect> x = find(level, inside, Direction.Axis.X);
        return x.isPresent() ? x : find(level, inside, Direction.Axis.Z);
    }

    public static Optional<Rect> find(LevelAccessor level, BlockPos inside, Direction.Axis axis) {
        if (!isEmpty(level.getBlockState(inside))) return Optional.empty();
        Direction right = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        Direction left = right.getOpposite();
        // Down to the floor of the opening.
        BlockPos p = inside;
        // If the floor lies more than MAX_SIZE blocks down, the frame check below fails.
        for (int n = 0; n < MAX_SIZE && isEmpty(level.getBlockState(p.below())); n++) p = p.below();
        if (!isFrame(level.getBlockState(p.below()))) return Optional.empty();
        // Along the bottom to the frame block on the left.
        for (int n = 0; n < MAX_SIZE && isEmpty(level.getBlockState(p.relative(left))); n++) p = p.relative(left);
        if (!isFrame(level.getBlockState(p.relative(left)))) return Optional.empty();
        BlockPos bottomLeft = p;
        // Width of the bottom edge, with frame blocks at both ends.
        int width = 0;
        // Each opening cell must also have frame under it, so the bottom edge is checked in the
        // same pass. width can reach MAX_SIZE + 1, which the next check rejects.
        while (width <= MAX_SIZE && isEmpty(level.getBlockState(bottomLeft.relative(right, width)))
                && isFrame(level.getBlockState(bottomLeft.relative(right, width).below()))) width++;
        if (width < 2 || width > MAX_SIZE || !isFrame(level.getBlockState(bottomLeft.relative(right, width)))) {
            return Optional.empty();
        }
        // Climb while both sides are frame and the row between them is empty.
        int height = 0;
        // The side columns are checked at each height, and a row with any non-empty cell ends the
        // climb. That row is then required to be the top edge.
        climb:
        while (height <= MAX_SIZE && isFrame(level.getBlockState(bottomLeft.relative(left).above(height)))
                && isFrame(level.getBlockState(bottomLeft.relative(right, width).above(height)))) {
            for (int w = 0; w < width; w++) {
                if (!isEmpty(level.getBlockState(bottomLeft.relative(right, w).above(height)))) break climb;
            }
            height++;
        }
        if (height < 3 || height > MAX_SIZE) return Optional.empty();
        // And the top edge, or it is not a closed ring.
        for (int w = 0; w < width; w++) {
            // The four corner blocks of the ring are never inspected.
            if (!isFrame(level.getBlockState(bottomLeft.relative(right, w).above(height)))) return Optional.empty();
        }
        return Optional.of(new Rect(bottomLeft, axis, width, height));
    }

    /** Fills an open frame interior with portal blocks. */
    public static void light(LevelAccessor level, Rect rect) {
        // AXIS matches the frame's plane, so the portal faces the same way.
        BlockState portal = RealEarth.PORTAL.defaultBlockState().setValue(EarthPortalBlock.AXIS, rect.axis());
        for (int h = 0; h < rect.height(); h++) {
            for (int w = 0; w < rect.width(); w++) {
                // Updates clients but skips neighbour shape updates, so the partly filled interior
                // is not re-checked as each block is set.
                level.setBlock(rect.at(w, h), portal, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /**
     * Sets a finished portal down: a 2x3 lapis ring with headroom cleared and stone-brick ground
     * in front of and behind it. Returns the placed rect, bottom-left at {@code floor}.
     */
    public static Rect build(LevelAccessor level, BlockPos floor, Direction.Axis axis) {
        BlockState frame = Blocks.LAPIS_BLOCK.defaultBlockState();
        BlockState landing = Blocks.STONE_BRICKS.defaultBlockState();
        // Clear headroom and lay ground on both sides of where it stands.
        Rect rect = new Rect(floor, axis, 2, 3);
        Direction right = rect.right();
        Direction front = axis == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        // w from -1 to 2 spans both frame columns. depth ±1 is the ground in front and behind, and
        // depth 0 is the frame plane itself.
        for (int w = -1; w <= 2; w++) {
            for (int depth = -1; depth <= 1; depth++) {
                if (depth == 0) continue;
                BlockPos base = floor.relative(right, w).relative(front, depth);
                BlockState under = level.getBlockState(base.below());
                // Ground is laid only where the block below is air, fluid or replaceable. Solid
                // ground stays.
                if (under.isAir() || !under.getFluidState().isEmpty() || under.canBeReplaced()) {
                    level.setBlock(base.below(), landing, Block.UPDATE_ALL);
                }
                for (int h = 0; h < 3; h++) {
                    BlockPos clear = base.above(h);
                    // Bedrock is left standing.
                    if (!level.getBlockState(clear).is(Blocks.BEDROCK)) {
                        level.setBlock(clear, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        // A 4 by 5 ring around the 2 by 3 opening, corners included. The interior is set to air
        // before light fills it.
        for (int w = -1; w <= 2; w++) {
            for (int h = -1; h <= 3; h++) {
                BlockPos pos = rect.at(w, h);
                boolean edge = w == -1 || w == 2 || h == -1 || h == 3;
                level.setBlock(pos, edge ? frame : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        light(level, rect);
        return rect;
    }
}
