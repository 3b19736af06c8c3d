// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** What a block does, overridden by its subclasses; the stand-in level calls these hooks. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /**
     * Called on a block when a neighbour in {@code direction} changed; returns the state it takes
     * then, air to remove itself.
     */
    protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction,
                                     BlockPos neighborPos, BlockState neighborState) {
        return state;
    }

    /** Called each tick for an entity whose box is inside this block. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** The settings a block is made with. */
    public static class Properties {
        private ResourceKey<Block> id;
        private boolean hasCollision = true;
        private boolean air;
        private boolean replaceable;
        private Fluid fluid = Fluids.EMPTY;
        private Property<?>[] states = {};

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        /**
         * mapColor, strength, sound, lightLevel, pushReaction and noLootTable keep nothing here;
         * Minecraft's Properties record each.
         */
        public Properties mapColor(MapColor color) {
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return this;
        }

        public Properties sound(SoundType sound) {
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            return this;
        }

        public Properties noLootTable() {
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.replaceable = true;
            this.hasCollision = false;
            return this;
        }

        /**
         * Takes a fluid, unlike Minecraft's liquid(), which takes none.
         */
        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            this.replaceable = true;
            this.hasCollision = false;
            return this;
        }

        /** The state properties of a plain block that has no class of its own here. */
        public Properties states(Property<?>... states) {
            this.states = states;
            return this;
        }

        public Property<?>[] states() {
            return states;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public Fluid fluid() {
            return fluid;
        }
    }
}
