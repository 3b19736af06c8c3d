// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: only the members this project calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

/** Data operations that also reach the registries, so codecs can look entries up by id. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    /** The entries of a registry. */
    public <E> DataResult<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>lookup(key).<DataResult<HolderGetter<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key));
    }

    /** A record field that reads nothing and hands on a registry's entries from the ops. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        return new MapCodec<HolderGetter<E>>() {
            @Override
            public <U> DataResult<HolderGetter<E>> decode(DynamicOps<U> ops, MapLike<U> input) {
                return ops instanceof RegistryOps<U> r ? r.getter(key) : DataResult.error(() -> "Can't find getter for " + key);
            }

            @Override
            public <U> DataResult<Map<String, U>> encode(HolderGetter<E> value, DynamicOps<U> ops, Map<String, U> prefix) {
                return DataResult.success(prefix);
            }
        }.forGetter(o -> null);
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public DataResult<MapLike<T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
