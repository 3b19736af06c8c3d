// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 16 x 16 x 16 values, stored as one single value until a second one is set, then as a palette
 * with an index per cell; once every cell holds the same value again, as one single value again.
 */
public final class PalettedContainer<T> {
    private final List<T> palette = new ArrayList<>(1);
    private short[] data;
    /** Cells per palette entry, while there is data. */
    private int[] uses;

    public PalettedContainer(T value) {
        palette.add(value);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public synchronized T get(int x, int y, int z) {
        return data == null ? palette.get(0) : palette.get(data[index(x, y, z)]);
    }

    /** Sets one cell and returns what it held. */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (old == value) return old;
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
        }
        if (data == null) {
            data = new short[4096];
            uses = new int[4];
            uses[0] = 4096;
        }
        if (id >= uses.length) uses = java.util.Arrays.copyOf(uses, id * 2);
        uses[data[index(x, y, z)]]--;
        uses[id]++;
        data[index(x, y, z)] = (short) id;
        // Drops back to one value, where Minecraft's container never shrinks its palette on a set.
        if (uses[id] == 4096) {
            palette.clear();
            palette.add(value);
            data = null;
            uses = null;
        }
        return old;
    }

    /** Whether any value in the palette matches; a palette may hold values no longer in use. */
    public synchronized boolean maybeHas(Predicate<T> test) {
        for (T value : palette) if (test.test(value)) return true;
        return false;
    }
}
