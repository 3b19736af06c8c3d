// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only the members this project calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** The kinds of height a chunk keeps per column. */
public class Heightmap {
    private Heightmap() {
    }

    /** Each kind says which blocks count as the surface. */
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || !s.getFluidState().isEmpty()) && !isLeaves(s));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }

        private static boolean blocksMotion(BlockState s) {
            return s.getBlock().properties().hasCollision();
        }

        private static boolean isLeaves(BlockState s) {
            // Goes by a name suffix, where Minecraft tests for a LeavesBlock.
            return s.getBlock().getDescriptionId().endsWith("_leaves");
        }
    }
}
