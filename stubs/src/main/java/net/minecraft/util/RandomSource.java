// Stand-in for Minecraft's net.minecraft.util.RandomSource: a seedable random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Lacks Minecraft's fork, forkPositional and ranged helpers such as nextInt(origin, bound).
 */
public interface RandomSource {
    static RandomSource create() {
        return new Plain(new Random());
    }

    static RandomSource create(long seed) {
        return new Plain(new Random(seed));
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /**
     * Backed by java.util.Random; Minecraft's create returns a LegacyRandomSource.
     */
    final class Plain implements RandomSource {
        private final Random random;

        Plain(Random random) {
            this.random = random;
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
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
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
