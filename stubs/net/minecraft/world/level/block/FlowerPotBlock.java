// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock: only the members this project calls.
package net.minecraft.world.level.block;

/** A flower pot, empty or planted. */
public class FlowerPotBlock extends Block {
    /**
     * Minecraft's constructor also takes the potted block.
     */
    public FlowerPotBlock(Properties properties) {
        super(properties);
    }
}
