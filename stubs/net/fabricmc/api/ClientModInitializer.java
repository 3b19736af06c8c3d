// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer: only the members this project calls.
package net.fabricmc.api;

/** The client entrypoint of a mod, run once when the client loads. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
