// Stand-in for Minecraft's net.minecraft.util.RandomSource: only the members this project calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    int nextInt(int bound);

    float nextFloat();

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
        public float nextFloat() {
            return random.nextFloat();
        }
    }
}
