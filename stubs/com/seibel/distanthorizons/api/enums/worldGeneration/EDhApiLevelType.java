// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType: only the members this project calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** Which side a level belongs to. */
public enum EDhApiLevelType {
    SERVER_LEVEL
}
