// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members this project calls.
package net.minecraft.server.network;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection. The stand-in prints what the player is sent, one line each, and hands
 * packets to an in-process client when one is attached.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final ClientSink client;

    /** The client end of an in-process connection. */
    public interface ClientSink {
        void receive(Packet packet);

        /** Whether the client has registered a receiver for a payload channel. */
        boolean accepts(Identifier channel);
    }

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientSink client) {
        this.player = player;
        this.client = client;
    }

    public boolean acceptsChannel(Identifier channel) {
        return client != null && client.accepts(channel);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet packet) {
        switch (packet) {
            case ClientboundSetTitleTextPacket p -> sendMessage("title", p.text());
            case ClientboundSetSubtitleTextPacket p -> sendMessage("subtitle", p.text());
            case ClientboundSetActionBarTextPacket p -> sendMessage("action bar", p.text());
            default -> { }
        }
        // Without an attached client, packets other than titles, subtitles and action bars go
        // nowhere; the real listener sends every packet over the player's connection.
        if (client != null) client.receive(packet);
    }

    /** Prints a message to the player on standard output, with the address of any link in it. */
    public void sendMessage(String kind, Component message) {
        System.out.println("[" + kind + " to " + player.getGameProfile().name() + "] " + plain(message));
    }

    /** The text of a component, with each link's address after it. */
    public static String plain(Component message) {
        StringBuilder out = new StringBuilder(message.contents());
        if (message.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl url) out.append(" <").append(url.uri()).append('>');
        for (Component sibling : message.getSiblings()) out.append(plain(sibling));
        return out.toString();
    }
}
