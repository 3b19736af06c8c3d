// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: only the members this project calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Where a plugin registers its server data providers. */
public interface IWailaCommonRegistration {
    /** A provider asked for the server data of every block of the class. */
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> block);
}
