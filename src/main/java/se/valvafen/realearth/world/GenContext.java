package se.valvafen.realearth.world;

/**
 * Thread-scoped switches handed down to code that can't see the generation's arguments, so that
 * not every step has to take the flag as a parameter.
 */
public final class GenContext {
    public static final ThreadLocal<Boolean> EXACT = new ThreadLocal<>();

    private GenContext() {
    }

    /** Whether the current thread runs an exact generation. */
    public static boolean exact() {
        // Unset or false both read as not exact.
        return Boolean.TRUE.equals(EXACT.get());
    }
}
