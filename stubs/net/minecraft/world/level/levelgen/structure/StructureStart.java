// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only the members this project calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure begun in a chunk. The stand-in host places no structures, so none is ever made. */
public abstract class StructureStart {
    public abstract boolean isValid();

    public abstract BoundingBox getBoundingBox();
}
