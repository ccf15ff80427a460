package me.welbevik.unbound.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Shared scalar and geometry math. */
public final class Num {
    private Num() {}

    /** Classic Hermite 3t² − 2t³ on a clamped (edge0, edge1) range; returns 1 at/beyond edge1. */
    public static float smoothstep(float edge0, float edge1, float x) {
        // Equal edges divide by zero here; rise() guards against that.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** Double-precision variant of {@link #smoothstep(float, float, float)}. */
    public static double smoothstep(double edge0, double edge1, double x) {
        double t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Smoothstep from {@code edge0} to {@code edge1}, with the range width kept above a tiny minimum. */
    public static float rise(float edge0, float edge1, float t) {
        // An empty or reversed range uses width 0.0001, which turns the curve into a near-instant
        // step at edge0.
        float u = Mth.clamp((t - edge0) / Math.max(0.0001F, edge1 - edge0), 0F, 1F);
        return u * u * (3F - 2F * u);
    }

    /** Distance from point {@code p} to the segment {@code a→b} (closest point clamped to the ends). */
    public static double segment(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A segment shorter than about 3e-5 is treated as the point a. Clamping t makes points
        // past either end measure to that endpoint.
        double t = len2 < 1.0e-9 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0.0, 1.0);
        // With a=(0,0,0), b=(2,0,0) and p=(3,1,0), t clamps from 1.5 to 1, giving √2.
        return a.add(ab.scale(t)).distanceTo(p);
    }

    /** Euclidean distance from (px,py,pz) to the finite segment (ax,ay,az)–(bx,by,bz); scratch-free. */
    public static double segment(double px, double py, double pz,
                                 double ax, double ay, double az,
                                 double bx, double by, double bz) {
        double abx = bx - ax, aby = by - ay, abz = bz - az;
        double apx = px - ax, apy = py - ay, apz = pz - az;
        double len2 = abx * abx + aby * aby + abz * abz;
        double t = len2 < 1.0e-9 ? 0.0 : Mth.clamp((apx * abx + apy * aby + apz * abz) / len2, 0.0, 1.0);
        double dx = apx - abx * t, dy = apy - aby * t, dz = apz - abz * t;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Wrap an angle in radians into [-PI, PI]. */
    public static double wrapRadians(double radians) {
        // Java's % keeps the dividend's sign, so a lies in (-2π, 2π) before the shift. For
        // example, 3.5π becomes 1.5π and then -0.5π.
        double a = radians % (Math.PI * 2.0);
        if (a > Math.PI) a -= Math.PI * 2.0;
        else if (a < -Math.PI) a += Math.PI * 2.0;
        return a;
    }
}
