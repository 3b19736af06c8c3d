package se.valvafen.realearth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Server configuration, shared by every Earth world on the server.
 *
 * The start location here is a default; each world keeps its own settings in its own file.
 */
public final class EarthConfig {
    /** Default start location, used when no world overrides it. */
    public Double startLatitude;
    /**
     * Both start coordinates must be set together; if either is null, load() replaces both.
     */
    public Double startLongitude;

    /** Projection name; defaults to {@code mercator}. */
    public String projection = "mercator";
    /** Standard parallel for an equirectangular projection; ignored by mercator. */
    public Double scaleLatitude;

    /**
     * Former projection origin. Only read once, to migrate old configs.
     */
    public Double originLatitude;
    /**
     * Cleared on every load and written back as null, so an old origin is read exactly once.
     */
    public Double originLongitude;

    /** Z/X/Y URL template pointing at a terrarium-encoded elevation tileset. */
    public String tileUrl = "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/{z}/{x}/{y}.png";
    /** Cache directory under the game directory. */
    public String cacheDirectory = "realearth-cache";
    /**
     * Also sizes the shared map and land cover pool, with a floor of two threads.
     */
    public int downloadThreads = 8;
    /** Upper bound for the disk cache, in megabytes. */
    public long cacheLimitMegabytes = 8192;

    /** Smoothing applied to the surface terrain, in meters. */
    public double smoothingMeters = 5;
    /** Threshold in meters for removing elevation spikes. */
    public double despikeMeters = 25;
    /** Draw water from the map data; disable to keep the plain terrain. */
    public boolean useMapWater = true;
    /** TileJSON URL of the vector map tiles. */
    public String mapTileJson = "https://tiles.openfreemap.org/planet";

    /** Paint vegetation from ESA WorldCover land cover data. */
    public boolean useLandCover = true;
    /** Draw roads from OpenStreetMap. */
    public boolean useRoads = true;
    /** Draw railways from OpenStreetMap. */
    public boolean useRailways = true;
    /** Place buildings from OpenStreetMap footprints. */
    public boolean useBuildings = true;
    /** Add roof shapes, colours and building parts from Overture Maps; needs useBuildings and useMapWater. */
    public boolean useBuildingDetail = true;
    /** URL template of the Overture buildings tiles; {@code {release}} is filled in. */
    public String buildingDetailUrl = "https://overturemaps-extras-us-west-2.s3.us-west-2.amazonaws.com/tiles/{release}/buildings.pmtiles";
    /** Overture release to fetch. */
    public String buildingDetailRelease = "latest";
    /** STAC master catalog, to resolve the current release. */
    public String buildingDetailCatalog = "https://stac.overturemaps.org/catalog.json";
    /** Show place names as titles when crossing into a mapped place. */
    public boolean placeTitles = true;
    /** Add map waypoints from the map data. */
    public boolean mapWaypoints = true;
    /** Log the /earth perf timers every this many seconds. 0 = off. */
    public int perfLogSeconds = 0;
    /** Height of a storey (meters) and the floor cap. */
    public double storeyMeters = 4.5;
    /**
     * Cap on floors per building; with 4.5 m storeys, ten floors cover 45 m.
     */
    public int maxFloors = 10;
    /** Chance of villagers spawning. */
    public double villagerChance = 0.20;
    /** Cap on townsfolk. */
    public int townsfolk = 24;
    /** URL template for ESA WorldCover 2021 (10 m) tiles; {@code {tile}} is the tile name. */
    public String landCoverUrl = "https://esa-worldcover.s3.eu-central-1.amazonaws.com/v200/2021/map/ESA_WorldCover_10m_2021_v200_{tile}_Map.tif";

    /** Detect lakes in the elevation data. */
    public boolean detectLakes = true;
    /** Side of the lake detection window, in samples. */
    public int lakeWindowSamples = 17;
    /** Flatness in meters a lake surface must meet. */
    public double lakeFlatnessMeters = 0.02;
    /** Hard ceiling on lake depth. */
    public double maxLakeDepthMeters = 12;

    /** Elevations above and below these (meters) are compressed vertically to fit the world height. */
    public double compressAboveMeters = 2800;
    /**
     * Negative: depths below 600 m under sea level are squeezed rather than cut off.
     */
    public double compressBelowMeters = -600;

    /** Permission level passed to the /earth command. */
    public int teleportPermissionLevel = 2;

    /**
     * Pretty printing keeps the rewritten file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The built-in default start, used when neither the file nor an old origin gives one. */
    private static final double DEFAULT_START_LATITUDE = 59.3293, DEFAULT_START_LONGITUDE = 18.0686;

    /**
     * Always returns a usable config; on any read or write failure it logs and falls back to
     * whatever was built so far.
     */
    public static EarthConfig load(Path file) {
        // Start from defaults so a missing or empty file still yields every field.
        EarthConfig config = new EarthConfig();
        try {
            if (Files.exists(file)) {
                EarthConfig read = GSON.fromJson(Files.readString(file), EarthConfig.class);
                // Gson returns null for an empty file; keep the defaults then.
                if (read != null) config = read;
            }
            // Fill the start coordinates, from the old origin if there is one
            if (config.startLatitude == null || config.startLongitude == null) {
                // An old origin counts only if both halves are present; otherwise the built-in
                // default start is used.
                boolean old = config.originLatitude != null && config.originLongitude != null;
                config.startLatitude = old ? config.originLatitude : DEFAULT_START_LATITUDE;
                config.startLongitude = old ? config.originLongitude : DEFAULT_START_LONGITUDE;
            }
            // The origin is retired; drop it from the file.
            config.originLatitude = null;
            config.originLongitude = null;

            // The file is rewritten every load, adding new fields with their defaults and dropping
            // the origin.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(config));
        } catch (IOException | RuntimeException e) {
            // A failed write after a good read still keeps the values read, since config was
            // already replaced. A file that could not be parsed leaves the defaults, whose start
            // is filled here.
            RealEarth.LOGGER.error("Could not read {}; using defaults", file, e);
            if (config.startLatitude == null || config.startLongitude == null) {
                config.startLatitude = DEFAULT_START_LATITUDE;
                config.startLongitude = DEFAULT_START_LONGITUDE;
            }
        }
        return config;
    }
}
