// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock: only the members this project calls.
package net.minecraft.world.level.block;

/** A carpet. */
public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
    }
}
