// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep: only the members this project calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** The generation step a column of data has reached. */
public enum EDhApiWorldGenerationStep {
    SURFACE
}
