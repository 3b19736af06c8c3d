// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.K1: only the members this project and the stand-in host call.
package com.mojang.datafixers.kinds;

/** Marks a type that names a kind of container, for {@link App}. */
public interface K1 {
}
