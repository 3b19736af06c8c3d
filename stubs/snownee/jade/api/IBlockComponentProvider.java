// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider: only the members this project calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to a block's tooltip. */
public interface IBlockComponentProvider {
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);

    Identifier getUid();

    /** Lower priorities come first in the tooltip. */
    default int getDefaultPriority() {
        return 0;
    }
}
