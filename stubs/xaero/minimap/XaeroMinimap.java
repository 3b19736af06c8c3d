// Stand-in for Xaero's Minimap: the part of its API Real Earth calls (lines under the map, waypoints), under names of our own.
package xaero.minimap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * The minimap's info lines under the map and its waypoint sets. No map is drawn: on every client
 * tick in a world the lines are asked for their text and printed when what they show changes, and
 * a waypoint set is printed when it is replaced.
 */
public final class XaeroMinimap {
    private static final Map<String, Supplier<String>> LINES = new LinkedHashMap<>();
    private static final Map<String, List<Waypoint>> SETS = new ConcurrentHashMap<>();
    private static List<String> shown = List.of();

    private XaeroMinimap() {
    }

    /** A waypoint on the map: its name, the letters on its marker and its block x and z. */
    public record Waypoint(String name, String initials, int x, int z) {
    }

    /** Adds a line under the map, asked for its text on every frame; null or empty text hides it. */
    public static synchronized void addInfoLine(String id, Supplier<String> text) {
        if (LINES.isEmpty()) {
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                if (client.level != null) draw();
            });
        }
        LINES.put(id, text);
    }

    /** Replaces the waypoints of a set. */
    public static void setWaypoints(String set, List<Waypoint> waypoints) {
        SETS.put(set, List.copyOf(waypoints));
        List<String> each = new ArrayList<>();
        for (Waypoint w : waypoints) each.add(w.name() + " [" + w.initials() + "] at " + w.x() + ", " + w.z());
        System.out.println("[minimap] waypoints " + set + ": " + String.join("; ", each));
    }

    /** The lines the map shows now. */
    public static synchronized List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Supplier<String> line : LINES.values()) {
            String text = line.get();
            if (text != null && !text.isEmpty()) out.add(text);
        }
        return out;
    }

    /** The waypoints of a set, none if it was never set. */
    public static List<Waypoint> waypoints(String set) {
        return SETS.getOrDefault(set, List.of());
    }

    private static synchronized void draw() {
        List<String> now = lines();
        if (now.equals(shown)) return;
        shown = now;
        System.out.println("[minimap] " + (now.isEmpty() ? "(no lines)" : String.join(" | ", now)));
    }
}
