/*
 * Client entry point: it always installs the where-am-I receiver and perf logging, then optional
 * parts chosen by installed mods and system properties.
 */
package se.valvafen.realearth.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.compat.xaero.XaeroMinimapCompat;

public class RealEarthClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientHere.install();
        ClientPerfLog.install();

        // Guarded: Xaero's classes must only load when its mod is present.
        if (FabricLoader.getInstance().isModLoaded("xaerominimap")) {
            // Any Throwable, class-loading errors included, is only logged, so the client still
            // starts.
            try {
                XaeroMinimapCompat.install();
            } catch (Throwable e) {
                RealEarth.LOGGER.warn("Could not add Real Earth's lines to Xaero's Minimap", e);
            }
        }

        if (Boolean.getBoolean("realearth.shots")) {
            ShotTour.install();
        }

        // An empty property means no play-test; otherwise PlayTest parses it as LAT,LON.
        String playtest = System.getProperty("realearth.playtest", "");
        if (!playtest.isEmpty()) {
            PlayTest.install(playtest);
        }
    }
}
