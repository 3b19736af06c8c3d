// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper: the type this project passes, and the host's read of it.
package com.seibel.distanthorizons.api.interfaces.block;

/** A biome as Distant Horizons stores it. */
public interface IDhApiBiomeWrapper {
    /** The game's own biome holder. */
    Object getWrappedMcObject();
}
