package me.welbevik.unbound.space.anomaly;

import net.minecraft.world.phys.Vec3;

/**
 * The Dark Cloud: pure geometry, built from fixed constants so every
 * server and client computes the same cloud. A shell of lumps on a
 * golden-spiral sphere, a few heavy lumps further out, and smaller
 * knots scattered around them.
 */
public final class DarkCloud {
    private DarkCloud() {
    }

    /**
     * 24,000 blocks out at 214° in the XZ plane, 700 up: about x = -19,897, z = -13,421.
     */
    public static final Vec3 CENTER = new Vec3(
            24_000 * Math.cos(Math.toRadians(214)), 700,
            24_000 * Math.sin(Math.toRadians(214)));
    public static final double RADIUS = 480;          // cloud radius
    public static final double CORE = 62;             // core radius
    public static final int LUMPS = 46;
    public static final int SHELL = 12;               // shell lumps
    public static final int HEAVY = 5;
    public static final int SHOWN = 60, FADE = 20;    // revelation seconds

    public record Lump(Vec3 center, double radius, boolean heavy) {
    }

    /**
     * Index layout the rest of the code relies on: 0..11 shell, 12..16 heavy (pull scans exactly
     * these), 17..45 knots.
     */
    private static final Lump[] ALL = new Lump[LUMPS];

    static {
        int i = 0;
        // the shell: golden-spiral sphere with two gaps
        for (int k = 0; k < SHELL + 2; k++) {
            if (k == 3 || k == 10) continue; // the two gaps
            // Heights are evenly spaced over the 14 slots, so the two gaps still leave holes. For
            // example, k = 0 gives y = 1 - 1/14 ≈ 0.929.
            double y = 1 - 2.0 * (k + 0.5) / (SHELL + 2);
            // 2.399963 rad is the golden angle, which keeps neighbouring slots from lining up.
            double r = Math.sqrt(1 - y * y), a = k * 2.399963;
            Vec3 dir = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
            ALL[i++] = new Lump(CENTER.add(dir.scale(118)),
                    40 + 6 * PlanetNine.hash(k, 501), false);
        }
        // the heavy lumps
        for (int k = 0; k < HEAVY; k++) {
            ALL[i++] = new Lump(CENTER.add(spot(k, 511).scale(230 + 130 * PlanetNine.hash(k, 513))),
                    36 + 12 * PlanetNine.hash(k, 514), true);
        }
        // the smaller knots: rejection-sampled so they keep apart, accepted anyway after 400 tries
        for (int k = 0; i < LUMPS; k++) {
            // The cube root pushes samples outward, as in a uniform ball. Distances run from 190
            // to 440 when the hash is in [0,1).
            Vec3 p = CENTER.add(spot(k, 521).scale(190 + 250 * Math.cbrt(PlanetNine.hash(k, 523))));
            double r = 11 + 15 * PlanetNine.hash(k, 524);
            boolean ok = true;
            for (int j = 0; j < i; j++)
                if (ALL[j].center().distanceTo(p) < ALL[j].radius() + r + 26) {
                    ok = false;
                    break;
                }
            if (ok || k >= 400) ALL[i++] = new Lump(p, r, false);
        }
    }

    /** A seeded direction, flattened along the y axis. */
    private static Vec3 spot(int seed, int salt) {
        double z = 2 * PlanetNine.hash(seed, salt) - 1;
        double a = PlanetNine.hash(seed, salt + 1) * Math.PI * 2;
        // The max(0, ...) keeps sqrt from receiving a slightly negative value caused by rounding.
        double r = Math.sqrt(Math.max(0, 1 - z * z));
        // y is scaled by 0.8 before normalizing, which tilts directions toward the horizontal
        // plane.
        return new Vec3(r * Math.cos(a), z * 0.8, r * Math.sin(a)).normalize();
    }

    public static Lump lump(int i) {
        return ALL[i];
    }

    public static boolean inside(Vec3 p, double margin) {
        double r = RADIUS + margin;
        return p.distanceToSqr(CENTER) < r * r;
    }

    /**
     * Returns the first lump in index order within reach, not the nearest one.
     */
    public static int hit(Vec3 p, double margin) {
        for (int i = 0; i < LUMPS; i++) {
            double r = ALL[i].radius() + margin;
            if (p.distanceToSqr(ALL[i].center()) < r * r) return i;
        }
        return -1;
    }

    /** Nearest lump intersection along a ray. Returns the lump index, or
     *  -1, and writes the entry distance into d[0] (maxDist when there is
     *  no hit). */
    public static int trace(Vec3 o, Vec3 dir, double maxDist, double[] d) {
        int hit = -1;
        double best = maxDist;
        for (int i = 0; i < LUMPS; i++) {
            Vec3 oc = ALL[i].center().subtract(o);
            double t = oc.dot(dir);
            // Lumps whose center lies behind the origin are skipped, even when the origin sits
            // inside them.
            if (t < 0) continue;
            double dSq = oc.lengthSqr() - t * t, r = ALL[i].radius();
            if (dSq > r * r) continue;
            double entry = t - Math.sqrt(r * r - dSq);
            if (entry < best) {
                // When the origin is inside a lump, the entry distance is negative, so it is
                // clamped to 0.
                best = Math.max(0, entry);
                hit = i;
            }
        }
        d[0] = best;
        return hit;
    }

    /** A gentle pull toward the heavy lumps, felt within 60 of the cloud
     *  radius and fading out at 420 from each lump. */
    public static Vec3 pull(Vec3 p) {
        if (!inside(p, 60)) return Vec3.ZERO;
        double x = 0, y = 0, z = 0;
        for (int i = SHELL; i < SHELL + HEAVY; i++) {
            Vec3 d = ALL[i].center().subtract(p);
            // Clamping to the lump radius keeps the pull finite near a center.
            double r = Math.max(ALL[i].radius(), d.length());
            if (r > 420) continue;
            // At r = 110, g = 0.004 × 1 × (1 - 110/420) ≈ 0.00295. At r = 220, g = 0.004 × 0.25 ×
            // 0.476 ≈ 0.00048.
            double g = 0.004 * Math.min(1, 110 * 110 / (r * r)) * (1 - r / 420);
            x += d.x / r * g;
            y += d.y / r * g;
            z += d.z / r * g;
        }
        return new Vec3(x, y, z);
    }

    /** Visibility of the revealed cloud: fades in over 4 ticks, holds until
     *  60 ticks, fades out over 20 ticks. */
    public static float shown(double age, double distance) {
        double t = age - distance / 30;
        if (t < 0 || t > 80) return 0;
        // For example, t = 2 gives 0.5, and t = 70 gives 0.5 while fading out.
        return t < 4 ? (float) (t / 4) : t < 60 ? 1 : (float) (1 - (t - 60) / 20);
    }
}
