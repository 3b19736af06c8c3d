// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only the members this project calls.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Codecs of plain values. */
public interface ByteBufCodecs {
    StreamCodec<RegistryFriendlyByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Double value) {
            buffer.writeDouble(value);
        }

        @Override
        public Double decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readDouble();
        }
    };
    StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, String value) {
            buffer.writeUtf(value);
        }

        @Override
        public String decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readUtf();
        }
    };
}
