package me.welbevik.unbound.util;

import net.minecraft.util.Mth;

/** RGB blending and gradient sampling for render and tint math. */
public final class Rgb {
    private Rgb() {}

    /** Mix two RGB colors channel-wise at {@code t} (0 = {@code from}, 1 = {@code to}). */
    public static int lerp(int from, int to, float t) {
        // Expects t in [0, 1]. Outside that range a channel can leave 0–255 and spill into its
        // neighbour. Input alpha is dropped.
        return Math.round(Mth.lerp(t, from >> 16 & 255, to >> 16 & 255)) << 16
                | Math.round(Mth.lerp(t, from >> 8 & 255, to >> 8 & 255)) << 8
                | Math.round(Mth.lerp(t, from & 255, to & 255));
    }

    /** {@link #lerp} with {@code t} clamped to [0, 1] — safe to feed raw progress fractions. */
    public static int mix(int from, int to, float t) {
        float u = Mth.clamp(t, 0F, 1F);
        return Math.round(Mth.lerp(u, from >> 16 & 255, to >> 16 & 255)) << 16
                | Math.round(Mth.lerp(u, from >> 8 & 255, to >> 8 & 255)) << 8
                | Math.round(Mth.lerp(u, from & 255, to & 255));
    }

    /** Scale an ARGB color's alpha channel by {@code alpha} (0–1), keeping RGB unchanged. */
    public static int fade(int argb, float alpha) {
        // >>> reads the alpha as unsigned, so 0xFF is 255, not -1. Halving it gives round(127.5) =
        // 128.
        return Math.round((argb >>> 24) * Mth.clamp(alpha, 0F, 1F)) << 24 | (argb & 0xFFFFFF);
    }

    /**
     * Piecewise-linear RGB ramp across ascending stops. Each stop is {position, rgb-as-a-double}. Positions beyond
     * either end clamp to that end's color — no extrapolation. {@code stops} must be position-ascending.
     */
    public static int ramp(double[][] stops, double t) {
        // Needs at least one stop; an empty array throws.
        if (t <= stops[0][0]) return (int) stops[0][1];
        for (int i = 1; i < stops.length; i++) {
            if (t <= stops[i][0]) {
                // Reaching this line means t > stops[i-1][0], so the denominator is positive and
                // duplicate positions never divide by zero.
                float f = (float) ((t - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]));
                // Midway between black and white gives 0x808080.
                return mix((int) stops[i - 1][1], (int) stops[i][1], f);
            }
        }
        return (int) stops[stops.length - 1][1];
    }
}
