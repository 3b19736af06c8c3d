// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: only the members this project calls.
package net.fabricmc.api;

/** The main entrypoint of a mod, run once when the game loads. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
