// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper: only the members this project calls.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;

/** A game level as Distant Horizons sees it. */
public interface IDhApiLevelWrapper {
    EDhApiLevelType getLevelType();

    /** The game's own level object. */
    Object getWrappedMcObject();
}
