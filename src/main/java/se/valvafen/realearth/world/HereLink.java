package se.valvafen.realearth.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import se.valvafen.realearth.RealEarth;
import se.valvafen.realearth.terrain.TerrainField;

/**
 * Server → client digest of the coordinates under the client's player: latitude, longitude,
 * elevation and place names, so the client never has to touch the terrain field itself.
 */
public final class HereLink {
    public record Payload(double latitude, double longitude, double meters, String town, String district)
            implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(RealEarth.id("here"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.DOUBLE, Payload::latitude,
                ByteBufCodecs.DOUBLE, Payload::longitude,
                ByteBufCodecs.DOUBLE, Payload::meters,
                ByteBufCodecs.STRING_UTF8, Payload::town,
                ByteBufCodecs.STRING_UTF8, Payload::district,
                Payload::new);
        /** "No earth data here" — sent when the server has no terrain. */
        public static final Payload NOWHERE = new Payload(Double.NaN, Double.NaN, Double.NaN, "", "");

        @Override
        public Type<Payload> type() {
            return TYPE;
        }

        /** Equal as shown: coordinates to five decimals, elevation to whole meters, same names. */
        boolean same(Payload o) {
            // Rounding at the shown precision keeps tiny movements from resending the payload.
            return Math.round(this.latitude * 1e5) == Math.round(o.latitude * 1e5)
                    && Math.round(this.longitude * 1e5) == Math.round(o.longitude * 1e5)
                    && Math.round(this.meters) == Math.round(o.meters)
                    && this.town.equals(o.town)
                    && this.district.equals(o.district)
                    && Double.isNaN(this.latitude) == Double.isNaN(o.latitude);
        }
    }

    /** Last payload per player — only changes are sent, so a player standing still receives nothing. */
    private static final Map<UUID, Payload> SENT = new ConcurrentHashMap<>();

    private HereLink() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Payload.TYPE, Payload.CODEC);
        // Dropped on disconnect so a returning player gets a fresh payload and the map doesn't
        // grow.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SENT.remove(handler.getPlayer().getUUID()));
    }

    /** Pushes the payload if it changed since the last one sent. When {@code here} is null the
     *  last sent names are kept. */
    static void send(ServerPlayer player, TerrainField field, Places.Here here) {
        // Clients without the channel are skipped before anything is recorded for them.
        if (!ServerPlayNetworking.canSend(player, Payload.TYPE)) {
            return;
        }
        Payload last = SENT.get(player.getUUID());
        Payload now;
        if (field == null) {
            now = Payload.NOWHERE;
        } else {
            double lat = field.projection().latitudeAt(player.getZ());
            double lon = field.projection().longitudeAt(player.getX(), lat);
            // Null here keeps the last names; a null name within here becomes the empty string,
            // since the codec cannot write null.
            String town = here == null ? last == null ? "" : last.town() : here.town() == null ? "" : here.town();
            String district = here == null ? last == null ? "" : last.district() : here.district() == null ? "" : here.district();
            now = new Payload(lat, lon, field.toElevation(player.getY(), lat), town, district);
        }
        if (last != null && last.same(now)) {
            return;
        }
        // Recorded before sending so repeated calls with the same position send nothing.
        SENT.put(player.getUUID(), now);
        ServerPlayNetworking.send(player, now);
    }

    /** Forgets every player's last payload. */
    static void clear() {
        SENT.clear();
    }
}
