/*
 * Holds the float range a custom density reports as its min and max.
 */
package me.welbevik.unbound.mc.worldgen;

public record DensityBounds(float min, float max) {
    public static DensityBounds of(float min, float max) {
        return new DensityBounds(min, max);
    }
}
