package se.valvafen.realearth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import se.valvafen.realearth.geo.Projection;

/**
 * What has to be remembered for each world: which projection the map uses,
 * where it is anchored, and where the player starts. Stored per world, so
 * each world keeps its own projection whatever the global config says later.
 */
public final class WorldSettings {
    /**
     * Either "sinusoidal" or "mercator" when created here; toProjection treats anything but
     * "sinusoidal" as Web Mercator.
     */
    public String projection;

    /**
     * Where column (0, 0) is: the latitude/longitude that the centre of the
     * sinusoidal projection sits on. Unset for Mercator-style worlds, which
     * only know their scale and starting point.
     */
    public double originLatitude;
    public double originLongitude;

    /** Where the player is first put. */
    public Double startLatitude;
    public Double startLongitude;

    /**
     * The latitude whose scale the Mercator world is built at. 0 is true
     * Mercator scale. Unset for sinusoidal worlds.
     */
    public Double scaleLatitude;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The limit on the scale latitude in either direction: Mercator's
     * stretching, sec(lat), grows without bound towards the poles.
     */
    private static final double MAX_SCALE_LATITUDE = 70.0;

    /** Loads the world's settings, creating them from the global config on first use. */
    public static WorldSettings loadOrCreate(Path file, EarthConfig defaults) {
        boolean unreadable = false;
        try {
            if (Files.exists(file)) {
                // Gson yields null for an empty file, which falls through to creating fresh
                // settings.
                WorldSettings read = GSON.fromJson(Files.readString(file), WorldSettings.class);
                if (read != null) {
                    if (read.projection == null) {
                        // Written before the projection was stored: such worlds
                        // are sinusoidal and start at their origin.
                        read.projection = "sinusoidal";
                        read.startLatitude = read.originLatitude;
                        read.startLongitude = read.originLongitude;
                        // Saved at once so the filled-in projection and start are on disk from now
                        // on.
                        read.save(file);
                    }
                    return read;
                }
            }
        } catch (IOException | RuntimeException e) {
            RealEarth.LOGGER.error("Could not read {}; falling back to the global configuration for this session", file, e);
            unreadable = true;
        }

        var settings = new WorldSettings();
        // Anything other than "sinusoidal", including null, becomes Mercator.
        settings.projection = "sinusoidal".equalsIgnoreCase(defaults.projection) ? "sinusoidal" : "mercator";
        settings.startLatitude = defaults.startLatitude;
        settings.startLongitude = defaults.startLongitude;
        if (settings.projection.equals("sinusoidal")) {
            settings.originLatitude = defaults.startLatitude;
            settings.originLongitude = defaults.startLongitude;
        } else {
            // With no scale latitude configured, the start latitude sets the scale, so the start
            // has true scale there.
            var scale = defaults.scaleLatitude != null ? defaults.scaleLatitude : defaults.startLatitude;
            // Clamped to -70..70, so a start of 80 is built at 70.
            settings.scaleLatitude = Math.max(-MAX_SCALE_LATITUDE, Math.min(MAX_SCALE_LATITUDE, scale));
        }
        // A file that exists but could not be read is left as it is, so the world keeps its own
        // projection once it reads again.
        if (!unreadable) settings.save(file);
        return settings;
    }

    /**
     * A failed write is only logged; the in-memory settings are still used this session.
     */
    private void save(Path file) {
        try {
            Files.writeString(file, GSON.toJson(this));
        } catch (IOException e) {
            RealEarth.LOGGER.error("Could not write {}", file, e);
        }
    }

    public Projection toProjection() {
        return "sinusoidal".equals(projection)
                ? new Projection.Sinusoidal(originLatitude, originLongitude)
                : new Projection.WebMercator(scaleLatitude == null ? 0 : scaleLatitude);
    }
}
