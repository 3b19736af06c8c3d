// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper: the type this project passes, and the host's read of it.
package com.seibel.distanthorizons.api.interfaces.block;

/** A block state as Distant Horizons stores it. */
public interface IDhApiBlockStateWrapper {
    /** The game's own block state. */
    Object getWrappedMcObject();
}
