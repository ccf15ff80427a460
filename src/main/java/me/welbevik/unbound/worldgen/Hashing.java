/*
 * Deterministic integer hashes mapped to floats and doubles in [0, 1), plus value noise built on
 * them; results depend only on the arguments, so generation repeats exactly for the same inputs.
 */
package me.welbevik.unbound.worldgen;

import net.minecraft.util.Mth;

public final class Hashing {
    private Hashing() { }

    /**
     * Takes the top 24 bits and scales them by 2^-24, giving [0, 1) in steps of 1/16777216.
     */
    public static float unit(long h) { return (h >>> 40) * 5.9604645e-8f; }

    public static float unit(int x, int y, int z) {
        // Each int coordinate is widened to long before its multiply, then one xor-shift-multiply
        // round scrambles the sum.
        long h = x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        return (((h ^ h >>> 33) >>> 40) / 16777216f);
    }

    public static float unit32(int x, int y, int z) {
        // A 32-bit variant that keeps the low 24 bits instead of the high ones.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h = (h ^ h >>> 13) * 0x5BD1E995;
        return ((h ^ h >>> 15) & 0x00FFFFFF) / 16777216f;
    }

    public static double cell(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        return ((h ^ h >>> 33) >>> 40) * 5.960464477539063e-8;
    }

    public static double cell32(int x, int y, int z) {
        int h = x * 668265261 ^ y * 374761393 ^ z * 0x9E3779B1;
        h = (h ^ h >>> 15) * 739982445;
        h = (h ^ h >>> 12) * 695872825;
        return ((h ^ h >>> 15) & 0x00FFFFFF) * 5.960464477539063e-8;
    }

    /**
     * Value noise in [0, 1): cell values at the eight lattice corners are blended with smoothstep
     * weights.
     */
    public static double noise(double x, double y, double z) {
        int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double x00 = Mth.lerp(fx, cell(ix, iy, iz), cell(ix + 1, iy, iz));
        double x10 = Mth.lerp(fx, cell(ix, iy + 1, iz), cell(ix + 1, iy + 1, iz));
        double x01 = Mth.lerp(fx, cell(ix, iy, iz + 1), cell(ix + 1, iy, iz + 1));
        double x11 = Mth.lerp(fx, cell(ix, iy + 1, iz + 1), cell(ix + 1, iy + 1, iz + 1));
        return Mth.lerp(fz, Mth.lerp(fy, x00, x10), Mth.lerp(fy, x01, x11));
    }

    /**
     * The SplitMix64 step: adds a fixed increment, then applies two xor-shift-multiply rounds and
     * a final xor-shift.
     */
    public static long splitMix(long v) {
        long z = v + 0x9E3779B97F4A7C15L;
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    /**
     * The MurmurHash3 64-bit finalizer, which spreads every input bit across the output.
     */
    public static long fmix(long v) {
        v = (v ^ v >>> 33) * 0xFF51AFD7ED558CCDL;
        v = (v ^ v >>> 33) * 0xC4CEB9FE1A85EC53L;
        return v ^ v >>> 33;
    }

    /**
     * Folds a and b into the seed with distinct multipliers, then applies the same rounds as fmix.
     */
    public static long mix(long seed, int a, int b) {
        long h = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        return h ^ h >>> 33;
    }

    /**
     * Two octaves of 2D value noise, the second at 2.3× frequency with offset coordinates and half
     * weight; dividing by 1.5 keeps the sum in [-1, 1].
     */
    static float wobble(float x, float y, long seed) {
        return (smooth(x, y, seed) + 0.5f * smooth(x * 2.3f + 17, y * 2.3f - 9, seed * 31 + 7)) / 1.5f;
    }

    private static float smooth(float x, float y, long seed) {
        int xi = Mth.floor(x), yi = Mth.floor(y);
        float fx = x - xi, fy = y - yi;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        return Mth.lerp(fy, Mth.lerp(fx, corner(seed, xi, yi), corner(seed, xi + 1, yi)),
                Mth.lerp(fx, corner(seed, xi, yi + 1), corner(seed, xi + 1, yi + 1)));
    }

    private static float corner(long seed, int xi, int yi) {
        return unit(mix(seed, xi, yi)) * 2f - 1f;
    }
}
