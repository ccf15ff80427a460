// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter: the density functions noise generation reads.
package net.minecraft.world.level.levelgen;

import org.jspecify.annotations.Nullable;

/** A router without a function (a level without noise generation) stays empty when mapped. */
public record NoiseRouter(@Nullable DensityFunction finalDensity) {
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(finalDensity == null ? null : finalDensity.mapAll(visitor));
    }
}
