// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only the members this project calls.
package net.minecraft.client.multiplayer;

/** The client's end of its connection to a server. */
public class ClientPacketListener {
}
