// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: the climate parameters biome sources sample.
package net.minecraft.world.level.biome;

public final class Climate {
    /** Samples the climate at quart coordinates; world generation does not run, so every sample is neutral. */
    public static class Sampler {
    }
}
