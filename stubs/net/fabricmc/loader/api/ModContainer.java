// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: only the members this project calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
