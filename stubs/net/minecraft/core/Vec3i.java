// Stand-in for Minecraft's net.minecraft.core.Vec3i: only the members this project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.List;

/** An integer position; the base of {@link BlockPos}. */
public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    /** As a list of x, y and z. */
    public static final Codec<Vec3i> CODEC = Codec.INT.listOf()
            .xmap(l -> new Vec3i(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x, v.y, v.z));

    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
