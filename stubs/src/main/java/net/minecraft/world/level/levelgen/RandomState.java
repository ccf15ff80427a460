// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: the seeded noise and climate of one world.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final PositionalRandomFactory random;
    private final NoiseRouter router;
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed, NoiseRouter router) {
        // Always Xoroshiro here, whereas Minecraft picks legacy or Xoroshiro from the noise
        // settings.
        this.random = new XoroshiroRandomSource(seed).forkPositional();
        this.router = router.mapAll(function -> function);
    }

    public PositionalRandomFactory random() {
        return random;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
