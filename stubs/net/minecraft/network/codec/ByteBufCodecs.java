// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only the members this project calls.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Codecs of plain values. */
public interface ByteBufCodecs {
    StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }

        @Override
        public Integer decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }
    };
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
            // No limit of 32767 characters is checked here, unlike the game's codec, which refuses
            // longer strings.
            buffer.writeUtf(value);
        }

        @Override
        public String decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readUtf();
        }
    };

    /** Turns a codec of one value into a codec of a list of them, its size first. */
    static <B extends RegistryFriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, java.util.List<V>> list() {
        return element -> new StreamCodec<>() {
            @Override
            public void encode(B buffer, java.util.List<V> values) {
                buffer.writeVarInt(values.size());
                for (V v : values) element.encode(buffer, v);
            }

            @Override
            public java.util.List<V> decode(B buffer) {
                int n = buffer.readVarInt();
                java.util.List<V> out = new java.util.ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(element.decode(buffer));
                return out;
            }
        };
    }
}
