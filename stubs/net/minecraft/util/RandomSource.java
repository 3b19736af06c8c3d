// Stand-in for Minecraft's net.minecraft.util.RandomSource: only the members this project calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    int nextInt(int bound);

    int nextInt();

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    static RandomSource create() {
        return new Legacy(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new Legacy(seed);
    }

    /** The linear congruential generator of {@link Random}. */
    class Legacy implements RandomSource {
        private final Random random;

        public Legacy(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }
    }
}
