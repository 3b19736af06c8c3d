// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public record ClientboundSetActionBarTextPacket(net.minecraft.network.chat.Component text) implements net.minecraft.network.protocol.Packet {
}
