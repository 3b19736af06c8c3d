// Stand-in for Minecraft's net.minecraft.core.Registry: only the members this project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A table of values by id. */
public interface Registry<T> extends HolderGetter<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    /** Reads and writes values by their id. */
    default Codec<T> byNameCodec() {
        // Unlike the game's codec, a malformed id or a value with no key throws here, from parse
        // or from toString on a null key, instead of giving an error result.
        return Codec.STRING.comapFlatMap(s -> {
            T value = getValue(Identifier.parse(s));
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown element " + s + " in " + key());
        }, v -> getKey(v).toString());
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }
}
