// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Beardifier: only the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import se.valvafen.realearth.mixin.BeardifierAccessor;

/**
 * Shapes terrain round structures. Implements the project's accessor mixin, as Mixin would at run
 * time; with no structures placed, its box is always null.
 */
public class Beardifier implements BeardifierAccessor {
    private BoundingBox affectedBox;

    @Override
    public BoundingBox realearth$affectedBox() {
        return affectedBox;
    }
}
