// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.Applicative: only the members this project and the stand-in host call.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Combines containers of kind F: what the record builders' {@code apply} runs on. */
public interface Applicative<F extends K1> {
    /**
     * A container of the function's result over the values of {@code parts}, passed to the
     * function in order.
     */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
