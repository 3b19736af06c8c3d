// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType: only the members this project calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** What a world generator hands back. */
public enum EDhApiWorldGeneratorReturnType {
    /** Data sources filled with terrain data points. */
    API_DATA_SOURCES
}
