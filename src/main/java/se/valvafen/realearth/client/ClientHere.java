/*
 * Holds the latest where-am-I payload from the server for client code to read: each received
 * packet replaces it, and a disconnect resets it to NOWHERE.
 */
package se.valvafen.realearth.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import se.valvafen.realearth.world.HereLink;

/** Keeps the latest where-am-I fix from the server. */
public final class ClientHere {
    /**
     * Starts as NOWHERE, so readers never get null before the first packet.
     */
    private static volatile HereLink.Payload now = HereLink.Payload.NOWHERE;

    private ClientHere() {
    }

    static void install() {
        ClientPlayNetworking.registerGlobalReceiver(HereLink.Payload.TYPE,
                (payload, context) -> now = payload);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> now = HereLink.Payload.NOWHERE);
    }

    public static HereLink.Payload now() {
        return now;
    }

    /**
     * Five decimals plus a hemisphere letter; for example, -33.5, 151.2 gives 33.50000° S,
     * 151.20000° E, and zero counts as N or E.
     */
    public static String latLon(double lat, double lon) {
        return String.format(Locale.ROOT, "%.5f\u00b0 %s, %.5f\u00b0 %s",
                Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W");
    }
}
