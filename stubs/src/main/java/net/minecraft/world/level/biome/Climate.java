// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: the climate parameters biome sources sample.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** Samples the climate at quart coordinates; world generation does not run, so every sample is neutral. */
    public static class Sampler {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            return new TargetPoint(0L, 0L, 0L, 0L, 0L, 0L);
        }
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }
}
