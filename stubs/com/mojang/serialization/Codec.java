// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: only the members this project and the stand-in host call.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns values of A into a data format and back, through the format's {@link DynamicOps}.
 * A new codec implements {@link #parse} and {@link #encodeStart} (an anonymous class, since the
 * methods are generic), or is made from another with {@link #xmap} and its kin.
 */
public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Float> FLOAT = numeric(Number::floatValue);

    /** Reads a value from {@code input}. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Writes a value as a new piece of data. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    private static <N extends Number> Codec<N> numeric(Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) {
                // DataFixerUpper writes INT with createInt and FLOAT with createFloat. This stub
                // uses createNumeric for both.
                return DataResult.success(ops.createNumeric(value));
            }
        };
    }

    /** This codec as a required field {@code name} of a map. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                final T value = input.get(name);
                // DataFixerUpper's message also names the input, as "No key " + name + " in " +
                // input.
                if (value == null) return DataResult.error(() -> "No key " + name);
                return Codec.this.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                return Codec.this.encodeStart(ops, value).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** This codec as a field {@code name} that may be absent. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                final T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return Codec.this.parse(ops, value).<Optional<A>>map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> prefix) {
                if (value.isEmpty()) return DataResult.success(prefix);
                return Codec.this.encodeStart(ops, value.get()).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** This codec as a field {@code name} that is {@code defaultValue} when absent, and left out when equal to it. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    /** A list of values of this codec; the first bad element fails the list. */
    default Codec<List<A>> listOf() {
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    final List<A> values = new ArrayList<>();
                    for (T element : (Iterable<T>) stream::iterator) {
                        final DataResult<A> value = Codec.this.parse(ops, element);
                        if (value.isError()) {
                            final int index = values.size();
                            return DataResult.error(() -> "[" + index + "]: " + value.error().orElseThrow());
                        }
                        values.add(value.result().orElse(null));
                    }
                    return DataResult.success(values);
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                final List<T> elements = new ArrayList<>();
                for (A a : value) {
                    final DataResult<T> element = Codec.this.encodeStart(ops, a);
                    if (element.isError()) return element;
                    elements.add(element.result().orElse(null));
                }
                return DataResult.success(ops.createList(elements.stream()));
            }
        };
    }

    /** A codec of S, converting both ways with functions that cannot fail. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** A codec of S, reading through a conversion that can fail. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** A codec of S, converting both ways with functions that can fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return Codec.this.parse(ops, input).flatMap(to);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> Codec.this.encodeStart(ops, a));
            }
        };
    }

    /**
     * A codec of maps that name their kind under {@code typeKey}: this codec reads the kind,
     * {@code codec} gives the map codec for it, which reads the same map (the type key included).
     * Writing, {@code type} gives a value's kind.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    final T kind = map.get(typeKey);
                    if (kind == null) return DataResult.error(() -> "No key " + typeKey + " in " + input);
                    return Codec.this.parse(ops, kind).flatMap(a -> codec.apply(a).decode(ops, map));
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E value) {
                final A kind = type.apply(value);
                final MapCodec<E> mapCodec = (MapCodec<E>) codec.apply(kind);
                return Codec.this.encodeStart(ops, kind).flatMap(t -> {
                    final Map<String, T> map = new LinkedHashMap<>();
                    map.put(typeKey, t);
                    return mapCodec.encode(value, ops, map).map(ops::createMap);
                });
            }
        };
    }
}
