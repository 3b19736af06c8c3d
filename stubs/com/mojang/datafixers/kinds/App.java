// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.App: only the members this project and the stand-in host call.
package com.mojang.datafixers.kinds;

/** A container of kind F holding A; the implementing class is the real container. */
public interface App<F extends K1, A> {
}
