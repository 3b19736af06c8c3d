// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

/** Structures built from jigsaw pieces; not placed by the stand-in host. */
public class JigsawStructure extends Structure {
}
