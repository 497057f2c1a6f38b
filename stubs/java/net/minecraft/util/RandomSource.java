// Stand-in for the host's RandomSource, written from the project's calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    /** A source that gives the same numbers for the same seed. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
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
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }
        };
    }

    /**
     * Minecraft's RandomSource also has setSeed, fork and nextGaussian, which this one lacks.
     */
    float nextFloat();

    int nextInt(int bound);

    int nextInt();

    long nextLong();

    double nextDouble();

    boolean nextBoolean();
}
