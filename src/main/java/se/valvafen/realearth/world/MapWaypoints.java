package se.valvafen.realearth.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.geo.Mercator;
import se.valvafen.realearth.osm.OsmWater;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Waypoints for minimap mods: the towns and railway stations around each player on Earth, from
 * the map's place and point tiles, sent to clients that can receive them whenever they change.
 */
public final class MapWaypoints {
    /** How often, in ticks, the waypoints are looked up: every five seconds. */
    private static final int EVERY = 100;
    /** Kinds of mark: a capital, a city, a town, a village, a railway station. */
    public static final int CAPITAL = 0, CITY = 1, TOWN = 2, VILLAGE = 3, STATION = 4;
    /** At most this many towns and this many stations, the nearest, so a map is not walled in marks. */
    private static final int TOWNS = 10, STATIONS = 6;

    /**
     * One waypoint.
     *
     * @param kind what it marks, {@link #CAPITAL} to {@link #STATION}
     * @param name the name on the map
     * @param x block x
     * @param z block z
     */
    public record Mark(int kind, String name, double x, double z) {
        /**
         * Fields go on the wire in this order, kind, name, x, z, and a receiving client must read
         * them the same way.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Mark> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Mark::kind,
                ByteBufCodecs.STRING_UTF8, Mark::name,
                ByteBufCodecs.DOUBLE, Mark::x,
                ByteBufCodecs.DOUBLE, Mark::z,
                Mark::new);
    }

    /** The marks around a player, for the minimap on its client. */
    public record Payload(List<Mark> marks) implements CustomPacketPayload {
        /**
         * Clients register this same id to receive the payload; canSend below depends on it.
         */
        public static final Type<Payload> TYPE = new Type<>(RealEarth.id("waypoints"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                Mark.CODEC.apply(ByteBufCodecs.list()).map(Payload::new, Payload::marks);

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    /** Last marks sent per player, so only changes go out. */
    private static final Map<UUID, List<Mark>> SENT = new ConcurrentHashMap<>();

    private MapWaypoints() {
    }

    public static void register() {
        // Registered clientbound only, before any player can be sent to.
        PayloadTypeRegistry.clientboundPlay().register(Payload.TYPE, Payload.CODEC);
        // Forgotten on disconnect, so a returning player gets the marks again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SENT.remove(handler.getPlayer().getUUID()));
    }

    /** Call every server tick. */
    public static void tick(MinecraftServer server) {
        // Runs on tick counts that are multiples of 100. With the setting off nothing is looked up
        // or sent.
        if (server.getTickCount() % EVERY != 0 || !RealEarth.config().mapWaypoints) return;
        TerrainField field = RealEarth.terrain();
        ServerLevel earth = RealEarth.earthLevel(server);
        if (field == null || earth == null) return;
        for (ServerPlayer player : earth.players()) {
            // Clients without a minimap to take the marks are skipped before anything is looked up.
            if (!ServerPlayNetworking.canSend(player, Payload.TYPE)) continue;
            // Only the player's x and z matter; height is ignored.
            List<Mark> marks = around(field, player.getX(), player.getZ());
            // Still loading: asked again next time.
            if (marks == null || marks.equals(SENT.get(player.getUUID()))) continue;
            // Stored before sending, so the next pass compares against this list.
            SENT.put(player.getUUID(), marks);
            ServerPlayNetworking.send(player, new Payload(marks));
        }
    }

    /**
     * The nearest towns (capital, city, town, village) in the town tiles round a block position
     * and the nearest railway stations and halts in the map tiles round it; {@code null} while
     * the tiles are still downloading.
     */
    public static List<Mark> around(TerrainField field, double blockX, double blockZ) {
        OsmWater map = field.map();
        // Empty rather than null, so the player is sent an empty list once and the old marks are
        // replaced.
        if (map == null) return List.of();
        double lat = field.projection().latitudeAt(blockZ);
        double lon = field.projection().longitudeAt(blockX, lat);
        // Mercator stretches without bound toward the poles; past 85 degrees of latitude no marks
        // are looked up.
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 85) return List.of();
        double sx = Mercator.sampleX(lon), sy = Mercator.sampleY(lat);

        List<OsmWater.Place> places = Places.around(map, Places.TOWN_ZOOM, sx, sy);
        List<OsmWater.Poi> pois = stations(map, sx, sy);
        // Both lookups run before the null check, so both sets of downloads start even while one
        // is pending.
        if (places == null || pois == null) return null;

        List<Mark> towns = new ArrayList<>();
        for (OsmWater.Place p : places) {
            int kind = switch (p.cls()) {
                case "city" -> CITY;
                case "town" -> TOWN;
                case "village" -> VILLAGE;
                // Every other place class is left out.
                default -> -1;
            };
            if (kind < 0) continue;
            // A place whose capital() is 2 is marked CAPITAL whatever its class.
            towns.add(mark(field, p.capital() == 2 ? CAPITAL : kind, p.name(), p.x(), p.y(), blockX));
        }
        List<Mark> stations = new ArrayList<>();
        for (OsmWater.Poi p : pois) {
            // A station without a name gets "Station", so the name written by the string codec is
            // never null.
            stations.add(mark(field, STATION, p.name() == null ? "Station" : p.name(), p.x(), p.y(), blockX));
        }
        // Towns and stations are capped apart, at most 10 + 6 = 16 marks, towns first.
        List<Mark> out = new ArrayList<>(nearest(towns, blockX, blockZ, TOWNS));
        out.addAll(nearest(stations, blockX, blockZ, STATIONS));
        // Immutable, since it is kept in SENT and compared on later passes.
        return List.copyOf(out);
    }

    /** The railway stations and halts of the 3 by 3 map tiles round a sample, or null until all have arrived. */
    private static List<OsmWater.Poi> stations(OsmWater map, double sx, double sy) {
        // Map tiles are 512 samples wide; floor puts negative samples in the right tile. For
        // example, sx = 1300 is tile 2.
        int tx = (int) Math.floor(sx / 512), ty = (int) Math.floor(sy / 512);
        List<OsmWater.Poi> out = new ArrayList<>();
        boolean ready = true;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Every tile is asked for, so all downloads start together.
                CompletableFuture<OsmWater.Shapes> tile = map.tile(tx + dx, ty + dy);
                // A pending tile marks the result unready, but the loop goes on so the other tiles
                // are still requested.
                if (!tile.isDone()) {
                    ready = false;
                    continue;
                }
                // The tile is done here, so getNow returns its own value rather than UNKNOWN.
                for (OsmWater.Poi p : tile.getNow(OsmWater.Shapes.UNKNOWN).pois()) {
                    // The literal comes first, so a null class or subclass simply does not match.
                    if ("railway".equals(p.cls()) && ("station".equals(p.subclass()) || "halt".equals(p.subclass()))) {
                        out.add(p);
                    }
                }
            }
        }
        // Null if any of the nine tiles is pending, even when the others hold stations.
        return ready ? out : null;
    }

    /** A mark at a map sample, placed at its block on the repeat of this world's map nearest block x {@code nearX}. */
    private static Mark mark(TerrainField field, int kind, String name, double sx, double sy, double nearX) {
        // The first element is block x and the second is block z.
        double[] block = field.projection().blockOfSample(sx, sy, nearX);
        return new Mark(kind, name, block[0], block[1]);
    }

    /** The nearest marks, each name once: a place on the edge of two tiles is in both. */
    private static List<Mark> nearest(List<Mark> marks, double x, double z, int most) {
        // The key joins kind and name, so a town and a station with the same name are both kept.
        Map<String, Mark> byName = new LinkedHashMap<>();
        // Sorted nearest first by horizontal block distance, so putIfAbsent keeps each name's
        // nearest copy. The insertion order of LinkedHashMap lets the limit take the nearest.
        marks.stream().sorted(Comparator.comparingDouble(m -> Math.hypot(m.x() - x, m.z() - z)))
                .forEach(m -> byName.putIfAbsent(m.kind() + " " + m.name(), m));
        return byName.values().stream().limit(most).toList();
    }

    /** Forgets what every player was sent. */
    static void clear() {
        // Every player gets their full marks again on the next pass.
        SENT.clear();
    }
}
