// Stand-in for Minecraft's net.minecraft.world.level.levelgen.XoroshiroRandomSource: a random source on the xoroshiro128++ generator.
package net.minecraft.world.level.levelgen;

import java.util.random.RandomGenerator;
import java.util.random.RandomGeneratorFactory;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private RandomGenerator generator;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    public PositionalRandomFactory forkPositional() {
        long seed = nextLong();
        return new PositionalRandomFactory() {
            @Override
            public RandomSource at(int x, int y, int z) {
                // Minecraft mixes the position further and forks from two seed longs, so these
                // sources differ from the game's.
                long hash = (x * 3129871L) ^ (z * 116129781L) ^ y;
                return new XoroshiroRandomSource(hash ^ seed);
            }

            @Override
            public RandomSource fromHashOf(String name) {
                // Uses the string's hashCode, where Minecraft seeds from an MD5 hash of the name.
                return new XoroshiroRandomSource(name.hashCode() ^ seed);
            }
        };
    }

    @Override
    public void setSeed(long seed) {
        this.generator = RandomGeneratorFactory.of("Xoroshiro128PlusPlus").create(seed);
    }

    @Override
    public int nextInt() {
        return generator.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return generator.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return generator.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return generator.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return generator.nextFloat();
    }

    @Override
    public double nextDouble() {
        return generator.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return generator.nextGaussian();
    }
}
