// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Function3: only the members this project and the stand-in host call.
package com.mojang.datafixers.util;

/** A function of 3 arguments. */
@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
