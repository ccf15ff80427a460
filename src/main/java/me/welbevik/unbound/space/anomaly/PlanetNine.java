package me.welbevik.unbound.space.anomaly;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PlanetNine {

    // ----- placement -----

    /** 230,000 blocks out from the origin, to the north-west. */
    public static final Vec3 CENTER =
            new Vec3(Math.cos(Math.toRadians(-135)) * 230_000.0, 640.0,
                    Math.sin(Math.toRadians(-135)) * 230_000.0);

    /** Disk normal, tilted 14° from straight up toward the origin. */
    public static final Vec3 AXIS;
    static {
        Vec3 towardUs = CENTER.scale(-1).normalize();
        double lean = Math.toRadians(14);
        // cos 14° up plus sin 14° toward the origin; normalizing also absorbs the slight vertical
        // part of towardUs.
        AXIS = new Vec3(0, Math.cos(lean), 0).add(towardUs.scale(Math.sin(lean))).normalize();
    }

    /** A basis in the disk plane; ring geometry and spark rays are laid out in it. */
    public static final Vec3 U;
    public static final Vec3 V;
    static {
        Vec3 u = AXIS.cross(new Vec3(0, 0, 1));
        // Falls back to x only when the axis lines up with z, where the cross product vanishes.
        U = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        // (U, V, AXIS) form a right-handed orthonormal set; normalizing only absorbs rounding.
        V = AXIS.cross(U).normalize();
    }

    private PlanetNine() {
    }

    public static double distance(Vec3 point) {
        return point.distanceTo(CENTER);
    }

    /** Signed distance above the disk plane, blocks. */
    public static double aboveDisk(Vec3 point) {
        return point.subtract(CENTER).dot(AXIS);
    }

    /** Distance from the centre line, measured in the disk plane. */
    public static double radial(Vec3 point) {
        Vec3 d = point.subtract(CENTER);
        return d.subtract(AXIS.scale(d.dot(AXIS))).length();
    }

    public static boolean inDisk(Vec3 point) {
        double r = radial(point);
        return Math.abs(aboveDisk(point)) < DISK_HALF && r > DISK_IN && r < DISK_OUT;
    }

    public static boolean inErgosphere(Vec3 point) {
        double r = distance(point);
        // The bounds equal ERGO_IN and ERGO_OUT, 24 and 42, both exclusive.
        return r > HORIZON + 14.0 && r < HORIZON + 32.0;
    }

    // ----- radii -----

    public static final double HORIZON = 10.0;
    public static final double SHADOW = 26.0;
    public static final double PHOTON = 27.5;
    public static final double ERGO_IN = 24.0;
    public static final double ERGO_OUT = 42.0;
    public static final double DISK_IN = 30.0;
    public static final double DISK_OUT = 110.0;
    public static final double DISK_HALF = 7.0;
    public static final double WELL = 70.0;
    public static final double SPAGHETTI = 30.0;
    public static final double CRACK = 120.0;
    public static final double TIDE = 900.0;
    public static final double ASSIST = 600.0;
    public static final double VISIT = 1500.0;

    public static final double MARK = 600.0;

    // ----- gravity -----

    /** Pull in blocks/s² at the reference radius, and the cap it may grow to further in. */
    private static final double PULL = 2.0;
    private static final double REFERENCE = 200.0;
    private static final double PULL_CAP = 18.0;

    /** Per-tick acceleration at an absolute position, tapered to zero at the tide radius. */
    public static Vec3 pull(Vec3 position) {
        Vec3 toward = CENTER.subtract(position);
        double d = toward.length();
        if (d >= TIDE || d < 1.0e-3) return Vec3.ZERO;
        double ratio = REFERENCE / Math.max(d, HORIZON);
        // The cap takes over inside about 67 blocks, where 2·(200/d)² reaches 18.
        double g = Math.min(PULL_CAP, PULL * ratio * ratio);
        // Full strength within 700 blocks, then a linear fade to zero at TIDE (900).
        g *= Mth.clamp((TIDE - d) / REFERENCE, 0.0, 1.0);
        // Dividing by d makes toward a unit vector, and 400 (20 ticks squared) turns blocks/s²
        // into blocks per tick². At d = 400: ratio 0.5, g = 0.5, so 0.00125 per tick².
        return toward.scale(g / d / 400.0);
    }

    /** sqrt(1 − horizon/r), the Schwarzschild clock rate. */
    public static double dilation(Vec3 position) {
        // Floored just outside the horizon, so the rate never drops below about 0.14.
        double r = Math.max(distance(position), HORIZON + 0.2);
        return Math.sqrt(Math.max(0.0, 1.0 - HORIZON / r));
    }

    public static double strain(Vec3 position) {
        double d = distance(position);
        if (d >= CRACK) return 0.0;
        // Linear from 0 at CRACK to 1 at SHADOW; 73 blocks gives 0.5.
        return Mth.clamp((CRACK - d) / (CRACK - SHADOW), 0.0, 1.0);
    }

    // ----- hash -----

    public static double hash(long seed, int salt) {
        // SplitMix64-style mixing; products wrap on overflow, and the int salt widens to long
        // before multiplying.
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 32);
        // Keeps the top 53 bits, giving a value in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    // ----- flare schedule -----

    public static final int FLARE_EVERY = 200;
    public static final int SPARK_LIFE = 300;
    public static final double SPARK_CATCH = 6.0;

    public static long flareStart(long index) {
        // The jitter of 0 to 60 ticks stays under FLARE_EVERY, so starts keep index order.
        return index * FLARE_EVERY + Math.round(hash(index, 1) * 60.0);
    }

    public static int sparkCount(long flare) {
        // Three to five sparks.
        return 3 + (int) Math.floor(hash(flare, 2) * 2.999);
    }

    public static double flareAngle(long flare) {
        return hash(flare, 3) * 2.0 * Math.PI;
    }

    /** Where on the ring this flare erupts. */
    public static Vec3 flarePoint(long flare) {
        double a = flareAngle(flare);
        // Radius 30 equals DISK_IN, so eruptions sit on the disk's inner edge.
        return CENTER.add(U.scale(Math.cos(a) * 30.0)).add(V.scale(Math.sin(a) * 30.0));
    }

    public static long sparkId(long flare, int spark) {
        // A flare never has more than five sparks, so ids from different flares cannot collide.
        return flare * 8L + spark;
    }

    /** Pure spark position: a function of the flare, the spark index and its age only. */
    public static Vec3 spark(long flare, int spark, double age) {
        double angle = flareAngle(flare) + (spark - (sparkCount(flare) - 1) / 2.0) * 0.42
                + (hash(sparkId(flare, spark), 4) - 0.5) * 0.2;
        double lofted = (hash(sparkId(flare, spark), 5) - 0.5) * 0.5;
        Vec3 out = U.scale(Math.cos(angle)).add(V.scale(Math.sin(angle))).scale(Math.cos(lofted))
                .add(AXIS.scale(Math.sin(lofted)));
        double gain = 0.75 + hash(sparkId(flare, spark), 6) * 0.55;
        // Quadratic rise for the first six ticks, then a linear escape.
        double carried = age < 6.0 ? Math.max(0.0, age) * Math.max(0.0, age) / 12.0 : age - 3.0;
        return flarePoint(flare).add(out.scale(gain * carried + 2.0));
    }

    /** The earliest flare that could still be alive at this tick. */
    public static long firstLiveFlare(long time) {
        // A flare starts at most 60 ticks into its slot and lives SPARK_LIFE more, so no flare
        // below (time − 360) / 200 can still be alive.
        return Math.max(0, Math.floorDiv(time - SPARK_LIFE - 60L, FLARE_EVERY));
    }

    /** The most recent flare whose eruption has started. */
    public static long lastFlare(long time) {
        long index = Math.floorDiv(time, FLARE_EVERY);
        // The start jitter can put this slot's eruption after time, in which case the previous
        // slot is the latest. Before the first eruption this gives −1, which leaves spark loops
        // empty.
        return flareStart(index) <= time ? index : index - 1;
    }
}
