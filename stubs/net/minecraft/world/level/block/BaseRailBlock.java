// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

/** A rail of any kind. */
public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(Properties properties) {
        super(properties);
    }

    public abstract Property<RailShape> getShapeProperty();
}
