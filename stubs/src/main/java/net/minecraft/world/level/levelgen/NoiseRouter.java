// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter: the density functions noise generation reads.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(finalDensity.mapAll(visitor));
    }
}
