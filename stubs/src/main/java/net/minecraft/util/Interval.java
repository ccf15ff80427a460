// Stand-in for Minecraft's net.minecraft.util.Interval: a closed range of floats.
package net.minecraft.util;

public record Interval(float min, float max) {
    public static Interval of(float min, float max) {
        return new Interval(min, max);
    }
}
