// Stand-in for DataFixerUpper's com.mojang.serialization.Lifecycle: only the members this project and the stand-in host call.
package com.mojang.serialization;

/** How settled a registered or decoded thing is; each kind is one instance, compared by identity. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental");

    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
