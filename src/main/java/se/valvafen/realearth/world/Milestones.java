package se.valvafen.realearth.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * The real-place advancements: entering a town or a capital, and reaching the equator, a polar
 * circle, the prime meridian, the date line, thin air high up and ground below the sea. Each is a
 * {@code realearth:} advancement whose one criterion, {@code reached}, is awarded from here.
 */
public final class Milestones {
    /** How often, in ticks, players' positions are checked. */
    private static final int EVERY = 20;
    /** The polar circles' latitude, north and south. */
    private static final double POLAR_CIRCLE = 66.5636;
    /** Metres above sea level where the air is thin. */
    private static final double THIN_AIR = 3000;
    /**
     * Must match the criterion name in every realearth advancement file.
     */
    private static final String CRITERION = "reached";

    /** Each player's latitude and longitude at the last check, to see a line being crossed. */
    private static final Map<UUID, double[]> LAST = new ConcurrentHashMap<>();

    private Milestones() {
    }

    /**
     * Called by {@link Places} whenever a player's place changes inside a town, so it may run for
     * a town already awarded; awarding again does nothing.
     */
    static void town(ServerPlayer player, Places.Here here) {
        award(player, "town");
        if (here.capital()) award(player, "capital");
    }

    /** Call every server tick. */
    public static void tick(MinecraftServer server) {
        // Once a second at 20 ticks per second.
        if (server.getTickCount() % EVERY != 0) return;
        TerrainField field = RealEarth.terrain();
        ServerLevel earth = RealEarth.earthLevel(server);
        if (field == null || earth == null) return;
        for (ServerPlayer player : earth.players()) {
            double lat = field.projection().latitudeAt(player.getZ());
            double lon = field.projection().longitudeAt(player.getX(), lat);
            // Skipped without updating LAST, so a crossing is measured from the last valid place.
            if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
            award(player, "root");
            // The first check has no earlier place, so nothing can be crossed on it.
            double[] was = LAST.put(player.getUUID(), new double[] {lat, lon});
            if (was != null) {
                // A sign change of the latitude crosses the equator. For longitude it is the prime
                // meridian when the step is short, and the date line when it wraps round.
                if (Math.signum(lat) != Math.signum(was[0])) award(player, "equator");
                if (Math.signum(lon) != Math.signum(was[1])) {
                    // 0.1 to -0.1 is a step of 0.2, so the prime meridian. 179.9 to -179.9 is a
                    // step of 359.8, so the date line.
                    award(player, Math.abs(lon - was[1]) < 180 ? "prime_meridian" : "date_line");
                }
            }
            // Awarded for standing past either circle; no crossing is needed.
            if (Math.abs(lat) >= POLAR_CIRCLE) award(player, "polar_circle");
            double meters = field.toElevation(player.getY(), lat);
            if (meters >= THIN_AIR) award(player, "thin_air");
            // thin_air and below_the_sea come from the same elevation, so one check never awards
            // both.
            if (meters < 0) award(player, "below_the_sea");
        }
    }

    private static void award(ServerPlayer player, String name) {
        // Looked up by id on every call, so a reloaded data pack takes effect at once.
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(RealEarth.id(name));
        // Missing from the data pack: nothing to award.
        if (advancement != null) player.getAdvancements().award(advancement, CRITERION);
    }

    /** Forgets every player's last position. */
    public static void clear() {
        // The next check after this starts afresh, so nothing counts as crossed across the clear.
        LAST.clear();
    }
}
