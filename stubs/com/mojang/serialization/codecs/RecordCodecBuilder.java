// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: only the members this project and the stand-in host call.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One part of a record codec for O: how to read a value F from the record's map, and how to
 * write its entries from an O. Fields come from {@link MapCodec#forGetter}; {@link Instance}
 * groups them and applies the record's constructor.
 * <pre>
 * MapCodec&lt;Thing&gt; CODEC = RecordCodecBuilder.mapCodec(i -&gt; i.group(
 *         Codec.INT.fieldOf("size").forGetter(Thing::size),
 *         Codec.STRING.optionalFieldOf("name", "").forGetter(Thing::name))
 *     .apply(i, Thing::new));
 * </pre>
 */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Decoder<F> decoder;
    private final Encoder<O> encoder;

    private RecordCodecBuilder(Decoder<F> decoder, Encoder<O> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** The kind of record codec parts for O. */
    public static final class Mu<O> implements K1 {
        private Mu() { }
    }

    /** Reads a part's value from the record's map. */
    private interface Decoder<F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);
    }

    /** Writes a part's entries from the whole record. */
    private interface Encoder<O> {
        <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> prefix);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> app) {
        return (RecordCodecBuilder<O, F>) app;
    }

    /** A field read and written by {@code codec}, its value taken from a record by {@code getter}. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec::decode, new Encoder<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encode(getter.apply(record), ops, prefix);
            }
        });
    }

    /** The map codec of O that {@code builder} describes. */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        final RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                return record.decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                return record.encoder.encode(input, ops, prefix);
            }
        };
    }

    /** The codec of O that {@code builder} describes, read and written as a map. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** Groups the fields of a record O and applies its constructor to their values. */
    public static final class Instance<O> implements Applicative<Mu<O>> {
        /** Groups one field. */
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        /** Groups 2 fields. */
        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        /** Groups 3 fields. */
        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2,
                App<Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        /** Groups 5 fields. */
        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(App<Mu<O>, T1> t1,
                App<Mu<O>, T2> t2, App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        /** Marks a constructor as stable; returns it unchanged. */
        public <A> A stable(A value) {
            // DataFixerUpper wraps the value in a builder marked stable. This stub hands the value
            // back unchanged and records no lifecycle.
            return value;
        }

        /** Reads every part, then applies the function to their values; writes every part's entries. */
        @Override
        public <R> App<Mu<O>, R> combine(List<? extends App<Mu<O>, ?>> parts,
                Function<Object[], R> function) {
            final List<RecordCodecBuilder<O, ?>> builders = new ArrayList<>();
            for (App<Mu<O>, ?> part : parts) {
                builders.add((RecordCodecBuilder<O, ?>) part);
            }
            return new RecordCodecBuilder<>(new Decoder<R>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    final Object[] values = new Object[builders.size()];
                    final List<String> errors = new ArrayList<>();
                    for (int i = 0; i < values.length; i++) {
                        final DataResult<?> value = builders.get(i).decoder.decode(ops, input);
                        if (value.isError()) errors.add(value.error().orElseThrow());
                        else values[i] = value.result().orElse(null);
                    }
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                    return DataResult.success(function.apply(values));
                }
            }, new Encoder<O>() {
                @Override
                public <T> DataResult<Map<String, T>> encode(O record, DynamicOps<T> ops,
                        Map<String, T> prefix) {
                    for (RecordCodecBuilder<O, ?> builder : builders) {
                        final DataResult<Map<String, T>> written = builder.encoder.encode(record, ops,
                                prefix);
                        // Stops at the first failing field, while DataFixerUpper's record builder
                        // still writes the remaining fields and reports every error.
                        if (written.isError()) return written;
                    }
                    return DataResult.success(prefix);
                }
            });
        }
    }
}
