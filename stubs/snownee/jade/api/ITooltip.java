// Stand-in for Jade's snownee.jade.api.ITooltip: only the members this project calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

/** The tooltip being built. */
public interface ITooltip {
    /** Adds a line. */
    void add(Component line);
}
