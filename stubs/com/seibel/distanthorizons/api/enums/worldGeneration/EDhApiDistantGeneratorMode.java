// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode: only the member the stand-in host passes.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** How far distant generation goes; the stand-in host asks for the surface. */
public enum EDhApiDistantGeneratorMode {
    SURFACE
}
