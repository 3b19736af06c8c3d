package se.valvafen.realearth.api;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.terrain.BuildingPlan;
import se.valvafen.realearth.terrain.ChunkTerrain;
import se.valvafen.realearth.terrain.Interior;
import se.valvafen.realearth.terrain.TerrainField;
import se.valvafen.realearth.world.Places;

/**
 * The calls other mods program against. Values that only sometimes have an
 * answer come as Optionals. Only server-side Earth worlds have answers; on the
 * client and in other worlds every answer is empty.
 */
public final class RealEarthApi {
    /** The version of this API. */
    public static final int VERSION = 1;

    /** How far from a column, in metres, a street still counts. */
    private static final double STREET_REACH = 15.0;

    private RealEarthApi() {
    }

    /** Whether this world uses the earth generator. */
    public static boolean isEarth(Level level) {
        return field(level) != null;
    }

    /** The block's latitude and longitude. */
    public static Optional<LatLon> latLon(Level level, double x, double z) {
        var field = field(level);
        if (field == null) return Optional.empty();
        double lat = field.projection().latitudeAt(z);
        // Latitudes off the map (NaN or beyond the poles) have no answer.
        if (Double.isNaN(lat) || Math.abs(lat) > 90) return Optional.empty();
        double lon = field.projection().longitudeOffsetAt(x, lat);
        if (Double.isNaN(lon) || !field.projection().onGlobe(lat, lon)) return Optional.empty();
        // The offset only tests the column against the globe's edge; the reported longitude comes
        // from longitudeAt.
        return Optional.of(new LatLon(lat, field.projection().longitudeAt(x, lat)));
    }

    /** The block column an exact place lands on. */
    public static Optional<Column> toBlock(Level level, double latitude, double longitude) {
        var field = field(level);
        // Latitudes beyond the poles or NaN input give no column; longitude is not range-checked.
        if (field == null || Double.isNaN(latitude) || Double.isNaN(longitude)
                || Math.abs(latitude) > 90) return Optional.empty();
        return Optional.of(new Column(
                field.projection().blockX(latitude, longitude),
                field.projection().blockZ(latitude)));
    }

    /** The elevation in metres above sea level of height y at this z. */
    public static OptionalDouble elevationMeters(Level level, double y, double z) {
        var field = field(level);
        if (field == null) return OptionalDouble.empty();
        // The latitude at z is passed because the vertical scale depends on it.
        return OptionalDouble.of(field.toElevation(y, field.projection().latitudeAt(z)));
    }

    /** The height y of an elevation in metres above sea level at this z. */
    public static OptionalDouble yOf(Level level, double meters, double z) {
        var field = field(level);
        if (field == null) return OptionalDouble.empty();
        return OptionalDouble.of(field.toY(meters, field.projection().latitudeAt(z)));
    }

    /** The ground's elevation in metres at this column, or empty. */
    public static OptionalDouble groundMeters(Level level, int x, int z) {
        var field = field(level);
        // A NaN ground height, for example an unloaded area, becomes empty.
        double m = field == null ? Double.NaN : field.groundMetersAt(x, z);
        return Double.isNaN(m) ? OptionalDouble.empty() : OptionalDouble.of(m);
    }

    /** The nearest town; district is the quarter the passed point is in or null. */
    public static Optional<Place> place(Level level, double x, double z) {
        var field = field(level);
        var here = field == null ? null : Places.at(field, x, z);
        return Optional.ofNullable(place(here));
    }

    /** The name of the nearest street within 15 metres of this column, or empty. */
    public static Optional<String> street(Level level, int x, int z) {
        var field = field(level);
        // Only chunks already generated are read; this never triggers generation.
        var t = field == null ? null : field.chunkIfReady(x >> 4, z >> 4);
        if (t == null) return Optional.empty();
        int k = ChunkTerrain.index(x & 15, z & 15);
        double lat = t.latitude[k];
        // The reach in metres, converted to sample units at this latitude.
        double sx = Mercator.sampleX(t.longitude[k]);
        double sy = Mercator.sampleY(lat);
        // r shrinks to each nearer segment's distance, so later streets must beat the closest
        // found so far.
        double r = STREET_REACH / Mercator.sampleSpacingMeters(lat);
        String best = null;
        for (var st : t.streets) {
            // Bounding-box test skips streets that cannot come within r.
            if (st.maxX() < sx - r || st.minX() > sx + r || st.maxY() < sy - r || st.minY() > sy + r) continue;
            double[] p = st.points();
            // Points are flat x,y pairs; each step takes the segment from pair i to pair i+2.
            for (int i = 0; i + 3 < p.length; i += 2) {
                double ax = p[i + 2] - p[i], ay = p[i + 3] - p[i + 1];
                double len2 = ax * ax + ay * ay;
                // u is the closest point's fraction along the segment, clamped to its ends; a
                // zero-length segment uses its start.
                double u = len2 > 0 ? Math.max(0, Math.min(1, ((sx - p[i]) * ax + (sy - p[i + 1]) * ay) / len2)) : 0;
                double d = Math.hypot(p[i] + u * ax - sx, p[i + 1] + u * ay - sy);
                // Strictly nearer only, so on a tie the street met first is kept.
                if (d < r) {
                    r = d;
                    best = st.name();
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * The building this block belongs to (its walls, stairwell or roof), with its
     * use, hall, shop name and - on the storeys with rooms - the room it is in.
     * A named room's name is returned as the building's name.
     */
    public static Optional<Building> building(Level level, BlockPos pos) {
        var field = field(level);
        var t = field == null ? null : field.chunkIfReady(pos.getX() >> 4, pos.getZ() >> 4);
        var plan = t == null ? null : t.buildingAt(pos.getX() & 15, pos.getZ() & 15);
        if (plan == null) return Optional.empty();
        int col = ChunkTerrain.index(pos.getX() & 15, pos.getZ() & 15);
        // The column's roof height can differ from the plan's roof base, so the higher one bounds
        // the structure.
        int top = t.roofY[col];
        // Only the structure itself: shell plus the stairwell that pokes above it.
        if (pos.getY() < plan.floorY - 1 || pos.getY() > Math.max(top, plan.roofBaseY())) return Optional.empty();
        // Floor -1 means the roof zone; storeys are clamped so a block in an uneven top storey
        // maps to the last floor.
        int floor = pos.getY() >= plan.roofBaseY() ? -1
                : Math.max(0, Math.min(plan.floors - 1, (pos.getY() - plan.floorY) / plan.storey));
        Room room = null;
        // A hall takes its first shop's name unless a named room overrides it.
        String name = plan.hall != null && !plan.shops.isEmpty() ? plan.shops.get(0).name() : null;
        if (floor >= 0) {
            var r = plan.interior().roomAt(pos.getX(), pos.getZ(), floor);
            if (r != null) {
                room = new Room(word(r.kind), r.trade == null ? null : word(r.trade), r.name);
                if (r.name != null) name = r.name;
            }
        }
        return Optional.of(new Building(word(plan.use), plan.hall == null ? null : word(plan.hall),
                name, plan.floors, floor, room));
    }

    public record LatLon(double latitude, double longitude) {
    }

    public record Column(double x, double z) {
    }

    /** A town and the quarter a point is in (district is null when there is none). */
    public record Place(String town, @Nullable String district, boolean capital) {
    }

    public record Building(String use, @Nullable String hall, @Nullable String name, int floors, int floor,
                    @Nullable Room room) {
    }

    public record Room(String kind, @Nullable String trade, @Nullable String name) {
    }

    /** A nullable core place as a public one (null when there is no town). */
    @Nullable
    public static Place place(@Nullable Places.Here here) {
        // A place without a town is reported as none, even when a district is known.
        return here == null || here.town() == null ? null
                : new Place(here.town(), here.district(), here.capital());
    }

    private static String word(Enum<?> e) {
        // Locale.ROOT keeps names like "INN" lowercased the same on every system locale.
        return e.name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static TerrainField field(@Nullable Level level) {
        // Client levels never answer, even in the Earth dimension.
        return level instanceof ServerLevel && RealEarth.isEarth(level) ? RealEarth.terrain() : null;
    }
}
