// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: only the members this project calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads from the server to one player's client. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** Whether the player's client has said it takes this payload type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.acceptsChannel(type.id());
    }

    /** Encodes the payload, and the client side decodes it, as over a connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<CustomPacketPayload> type = (CustomPacketPayload.Type<CustomPacketPayload>) payload.type();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(type);
        if (codec == null) throw new IllegalArgumentException("Payload type " + type + " is not registered");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        player.connection.send(new ClientboundCustomPayloadPacket(codec.decode(buf)));
    }
}
