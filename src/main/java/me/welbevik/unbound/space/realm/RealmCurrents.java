package me.welbevik.unbound.space.realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The wind tunnels of the realm dimensions.
 *
 * Tunnels wind around the origin in rings, one set of rings per height level. Each one is a closed-form curve, so it is
 * evaluated near a point on demand and never stored.
 */
public final class RealmCurrents {

    /** One tunnel. The shape stores everything that defines it, so queries never need the seed. */
    public record Tube(int ring, int level, double radius, double y, double sway, int waves, double phase, double rise, int lifts, double lift, double flow) {

        /** Centerline point at theta. Closed form: recompute freely, never stored. */
        public void at(double theta, double[] o) {
            // Radius swings by ±sway around the ring radius; with waves a whole number the curve
            // closes on itself at 2π.
            double r = radius + sway * Math.sin(waves * theta + phase);
            o[0] = Math.cos(theta) * r;
            // Height bobs by ±rise around the level height, independently of the radial sway.
            o[1] = y + rise * Math.sin(lifts * theta + lift);
            o[2] = Math.sin(theta) * r;
        }

        /** Unit flow direction at theta, signed by the flow, written to one buffer. */
        public void along(double theta, double[] d) {
            // Derivative of at() with respect to theta, so the direction is the true tangent of
            // the centerline.
            double r = radius + sway * Math.sin(waves * theta + phase);
            double rp = sway * waves * Math.cos(waves * theta + phase);
            double yp = rise * lifts * Math.cos(lifts * theta + lift);
            double x = -Math.sin(theta) * r + Math.cos(theta) * rp;
            double z = Math.cos(theta) * r + Math.sin(theta) * rp;
            // Never zero for tubes built by near: the x/z part alone has length at least r, and r
            // ≥ 375 - 26 there.
            double len = Math.sqrt(x * x + yp * yp + z * z);
            // Only the sign of flow is used; the magnitude (speed) is left to callers reading
            // flow.
            double s = Math.signum(flow);
            d[0] = x / len * s;
            d[1] = yp / len * s;
            d[2] = z / len * s;
        }
    }

    /**
     * Per-dimension rules for where tubes go; salt keeps the two dimensions from sharing the same
     * tubes.
     */
    private record Plan(double spacing, double[] levels, float share, double sway, double rise, double flow, long salt) {}

    private static final Plan INTERRIFT = new Plan(170.0, new double[]{-72.0, 8.0, 86.0}, 0.5f, 26.0, 20.0, 0.5, 7470L);
    private static final Plan DEPTHS = new Plan(150.0, new double[]{-64.0, 18.0, 92.0}, 0.55f, 22.0, 24.0, 0.4, 14858L);
    /**
     * Reach of a tube's grip in blocks; also the margin passed to near() by hold().
     */
    public static final double HOLD = 8.0;
    /**
     * Rings below 2 never exist, keeping tunnels away from the origin; in the interrift ring 2
     * sits at radius 425.
     */
    private static final int FIRST = 2;

    /** The closest tunnel to a point: its centerline point, flow direction and distance. */
    public record Hold(Tube tube, Vec3 axis, Vec3 flow, double distance) {
        public double share() {
            // Falls from 1 on the axis to 0 at HOLD; at distance 4 this is 1 - 16/64 = 0.75.
            return Math.max(0.0, 1.0 - distance * distance / (HOLD * HOLD));
        }
    }

    private RealmCurrents() {}

    /** The tunnels whose rings pass within margin of (x,z), or none outside the realm dimensions. */
    public static List<Tube> near(ResourceKey<Level> dimension, double x, double z, double margin) {
        Plan plan = RealmSpaces.DEPTHS.equals(dimension) ? DEPTHS
                : RealmSpaces.INTERRIFT.equals(dimension) ? INTERRIFT : null;
        List<Tube> tubes = new ArrayList<>();
        if (plan == null) {
            return tubes;
        }
        double r = Math.sqrt(x * x + z * z);
        // A ring's curve stays within radius ± sway, so this range over-includes rather than
        // misses. At r = 500, margin 8, interrift: from = max(2, floor(466/170)) = 2, to =
        // floor(534/170) = 3.
        int from = Math.max(FIRST, (int) Math.floor((r - margin - plan.sway()) / plan.spacing()));
        int to = (int) Math.floor((r + margin + plan.sway()) / plan.spacing());
        for (int ring = from; ring <= to; ring++) {
            for (int level = 0; level < plan.levels().length; level++) {
                // Keyed only by ring, level and salt, so the same tube is rebuilt on every call.
                long h = mix(ring * 31L + level, plan.salt());
                // Low 16 bits as a fraction in [0,1]; roughly share of ring-level slots get a
                // tube.
                if ((h & 0xffffL) / 65535f >= plan.share()) {
                    continue;
                }
                double radius = (ring + 0.5) * plan.spacing();
                // About one wave per 180 blocks of circumference. Ring 2 interrift (radius 425,
                // circumference ~2670): 15 waves and 10 lifts.
                int waves = Math.max(3, (int) Math.round(Mth.TWO_PI * radius / 180.0));
                int lifts = Math.max(2, (int) Math.round(Mth.TWO_PI * radius / 260.0));
                // Phase, lift and speed read separate bit fields of h (16-25, 26-35, 36-43), so
                // they vary independently.
                double phase = (h >>> 16 & 0x3ffL) / 1023.0 * Mth.TWO_PI;
                double lift = (h >>> 26 & 0x3ffL) / 1023.0 * Mth.TWO_PI;
                // Speed lands between 0.8 and 1.2 times the plan's flow.
                double speed = plan.flow() * (0.8 + 0.4 * ((h >>> 36 & 0xffL) / 255.0));
                // Neighbouring rings blow in opposite directions.
                double sign = ring % 2 == 0 ? 1.0 : -1.0;
                tubes.add(new Tube(ring, level, radius, plan.levels()[level], plan.sway(), waves, phase, plan.rise(), lifts, lift, speed * sign));
            }
        }
        return tubes;
    }

    /** The nearest tunnel within HOLD of the position, or null. */
    public static @Nullable Hold hold(ResourceKey<Level> dimension, Vec3 pos) {
        // Outside this height band no tube is searched.
        if (pos.y < -188.0 || pos.y > 187.0) {
            return null;
        }
        Hold best = null;
        double[] p = new double[3];
        for (Tube tube : near(dimension, pos.x, pos.z, HOLD)) {
            // The curve point at theta lies at polar angle theta, so the search starts at the
            // position's own angle.
            double angle = Math.atan2(pos.z, pos.x);
            // About 3 blocks of arc per step: the first pass covers ±18 blocks, the second refines
            // at a sixth of that around the best sample.
            double step = 3.0 / tube.radius();
            double theta = angle;
            double bestSqr = Double.MAX_VALUE;
            // Coarse-to-fine search along the curve for the closest centerline point.
            for (int pass = 0; pass < 2; pass++) {
                double center = theta;
                for (int i = -6; i <= 6; i++) {
                    double t = center + i * step;
                    tube.at(t, p);
                    double sqr = pos.distanceToSqr(p[0], p[1], p[2]);
                    if (sqr < bestSqr) {
                        bestSqr = sqr;
                        theta = t;
                    }
                }
                step /= 6.0;
            }
            double distance = Math.sqrt(bestSqr);
            if (distance < HOLD && (best == null || distance < best.distance())) {
                // p is a shared buffer; the axis is copied out before along() overwrites it.
                tube.at(theta, p);
                Vec3 axis = new Vec3(p[0], p[1], p[2]);
                tube.along(theta, p);
                best = new Hold(tube, axis, new Vec3(p[0], p[1], p[2]), distance);
            }
        }
        return best;
    }

    private static long mix(long seed, long salt) {
        // Integer overflow is intended; every output bit depends on all bits of seed and salt.
        long a = seed * 0x9e3779b97f4a7c15L ^ salt * 0xc2b2ae3d27d4eb4fL ^ 0x5deece66dL;
        a = (a ^ (a >>> 33)) * 0xff51afd7ed558ccdL;
        a = (a ^ (a >>> 33)) * 0xc4ceb9fe1a85ec53L;
        a ^= a >>> 33;
        return a;
    }
}
