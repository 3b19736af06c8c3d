// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: only the members this project calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Where a plugin registers its tooltip components. */
public interface IWailaClientRegistration {
    /** A provider asked for tooltip lines for every block of the class. */
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> block);
}
