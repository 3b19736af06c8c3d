// Stand-in for DataFixerUpper's com.mojang.serialization.MapLike: only the members this project and the stand-in host call.
package com.mojang.serialization;

/** A map read through a {@link DynamicOps}, looked up by string key. */
@FunctionalInterface
public interface MapLike<T> {
    /** The value under {@code key}, or null when absent. */
    T get(String key);
}
