// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper: the type this project passes.
package com.seibel.distanthorizons.api.interfaces.block;

/** A biome as Distant Horizons stores it. */
public interface IDhApiBiomeWrapper {
}
