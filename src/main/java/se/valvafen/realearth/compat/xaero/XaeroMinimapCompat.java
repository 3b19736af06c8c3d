package se.valvafen.realearth.compat.xaero;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import se.valvafen.realearth.client.ClientHere;
import se.valvafen.realearth.world.HereLink;
import se.valvafen.realearth.world.MapWaypoints;

import xaero.minimap.XaeroMinimap;

/**
 * Real Earth's lines under Xaero's Minimap (latitude and longitude, elevation, town and district,
 * from the where-am-I link) and the towns and stations the server sends as its waypoints. Only
 * loaded when Xaero's Minimap is present.
 */
public final class XaeroMinimapCompat {
    /** The waypoint set the server's marks go into; each payload replaces it whole. */
    private static final String SET = "Real Earth";

    private XaeroMinimapCompat() {
    }

    public static void install() {
        // Asked for on every frame; a null line is hidden, so with no Earth data nothing shows.
        XaeroMinimap.addInfoLine("realearth:position", () -> {
            HereLink.Payload here = here();
            return here == null ? null : ClientHere.latLon(here.latitude(), here.longitude());
        });
        XaeroMinimap.addInfoLine("realearth:elevation", () -> {
            HereLink.Payload here = here();
            // Math.round of a double gives a long, which %d takes; Locale.ROOT keeps the digits
            // the same in every language.
            return here == null ? null : String.format(Locale.ROOT, "Elevation %d m", Math.round(here.meters()));
        });
        XaeroMinimap.addInfoLine("realearth:place", () -> {
            HereLink.Payload here = here();
            if (here == null) return null;
            // Town, district, or both; an empty line when the server named neither.
            return here.town().isEmpty() || here.district().isEmpty() ? here.town() + here.district()
                    : here.town() + ", " + here.district();
        });

        // Registering the receiver is what lets the server send the marks to this client.
        ClientPlayNetworking.registerGlobalReceiver(MapWaypoints.Payload.TYPE, (payload, context) ->
                XaeroMinimap.setWaypoints(SET, payload.marks().stream().map(XaeroMinimapCompat::waypoint).toList()));
    }

    /** The latest fix, or null when the player is not on Earth. */
    private static HereLink.Payload here() {
        HereLink.Payload here = ClientHere.now();
        // A NaN latitude is how the fix says there is no position; every line above then returns
        // null and hides.
        return Double.isNaN(here.latitude()) ? null : here;
    }

    /** A mark as a waypoint: stations show "St" on their marker, towns their first letter. */
    private static XaeroMinimap.Waypoint waypoint(MapWaypoints.Mark mark) {
        // An empty name gets "?", since substring(0, 1) would throw on it.
        String initials = mark.kind() == MapWaypoints.STATION ? "St"
                : mark.name().isEmpty() ? "?" : mark.name().substring(0, 1).toUpperCase(Locale.ROOT);
        // Floored rather than only cast, so a mark at x = -0.5 lands on block -1, not 0.
        return new XaeroMinimap.Waypoint(mark.name(), initials, (int) Math.floor(mark.x()), (int) Math.floor(mark.z()));
    }
}
