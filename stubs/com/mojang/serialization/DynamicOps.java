// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: only the members this project and the stand-in host call.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** Reads and makes values of a data format T (such as JSON trees) for codecs. */
public interface DynamicOps<T> {
    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    T createString(String value);

    T createList(Stream<T> values);

    /** A map from the entries, in their order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    /** The elements of a list. */
    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);
}
