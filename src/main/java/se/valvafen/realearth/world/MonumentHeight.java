package se.valvafen.realearth.world;

/**
 * The Y offset for ocean monument pieces, handed from the monument structure to its pieces on the
 * thread that builds them; see the ocean monument mixin, which sets and clears it.
 */
public final class MonumentHeight {
    /** Blocks to move each piece up (negative: down) from its vanilla height; unset means none. */
    public static final ThreadLocal<Integer> OFFSET = new ThreadLocal<>();

    /**
     * Only a holder for the thread's offset, so it is never instantiated.
     */
    private MonumentHeight() {
    }
}
