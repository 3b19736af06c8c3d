// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure: only the members this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

/** Ocean monuments; not placed by the stand-in host. */
public class OceanMonumentStructure extends Structure {
}
