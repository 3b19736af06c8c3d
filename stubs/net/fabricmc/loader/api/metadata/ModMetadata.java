// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: only the members this project calls.
package net.fabricmc.loader.api.metadata;

/** What fabric.mod.json says of a mod. */
public interface ModMetadata {
    Version getVersion();
}
