package me.welbevik.unbound.space.station;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Poses for the ships that fly a station's traffic lanes.
 *
 * <p>Each lane has a pool of ships. A ship leaves along the Catmull-Rom lane, holds at its far end,
 * then flies back along it, with a small bob while it holds.
 */
public final class StationTraffic {
    /** Ships per lane. */
    public static final int SHIPS = 3;

    private StationTraffic() {}

    /**
     * Fills a lane ship pose: position (0-2), facing (3-5), then the travel factor (6).
     */
    public static void pose(List<Vec3> path, int lane, int ship, int total, double tick, double[] out) {
        // Each lane has its own period; ships on a lane are spread evenly across it.
        double period = 900 + lane * 170.0;
        // Fraction of the period in [0, 1) for a non-negative tick. Example: lane 1, ship 1 of 3,
        // tick 0 gives period 1070 and (356.7 + 311) / 1070 ≈ 0.62, already on the return leg.
        double offset = (tick + ship * period / Math.max(1, total) + lane * 311.0) % period / period;
        double progress;
        double direction;
        double wear;
        // Each leg takes 40% of the period and the hold the middle 20%. The outbound leg eases out
        // and the return leg eases in, so speed is zero at the far end.
        if (offset < 0.4) {
            double u = offset / 0.4;
            progress = 1.0 - (1.0 - u) * (1.0 - u);               // outbound leg
            direction = 1.0;
            // Wear reaches 0 over the last sixth of the leg, so the bob and level facing fade in
            // before the hold.
            wear = Math.min(1.0, (1.0 - u) * 6.0);
        } else if (offset > 0.6) {
            double u = (offset - 0.6) / 0.4;
            progress = 1.0 - u * u;                               // return leg
            direction = -1.0;
            wear = Math.min(1.0, u * 6.0);
        } else {
            progress = 1.0;
            direction = 1.0;
            wear = 0.0;
        }

        Vec3 position = along(path, progress);
        // The tangent comes from a 0.02 window behind the ship, shifted forward at the start of
        // the lane. At progress 1 it spans 0.98 to 1.
        Vec3 a = along(path, Math.max(0.0, Math.min(1.0, progress) - 0.02));
        Vec3 b = along(path, Math.min(1.0, Math.max(0.0, progress - 0.02) + 0.02));
        Vec3 tangent = b.subtract(a);
        // The fallback needs at least two path points and faces along the final segment.
        if (tangent.lengthSqr() < 1.0E-8) {
            Vec3 last = path.getLast();
            tangent = last.subtract(path.get(path.size() - 2));
        }
        Vec3 facing = tangent.normalize().scale(direction);
        // Bob only while the ship is holding.
        double bob = (1.0 - wear) * Math.sin(tick * 0.05 + ship * 2.1 + lane) * 0.25;

        out[0] = position.x;
        out[1] = position.y + bob;
        out[2] = position.z;
        out[3] = facing.x;
        // Pitch is scaled by wear, so a holding ship faces level.
        out[4] = facing.y * wear;
        out[5] = facing.z;
        out[6] = wear;
    }

    /** One Catmull-Rom sample through the given points. */
    public static Vec3 along(List<Vec3> points, double progress) {
        int last = points.size() - 1;
        double scaled = Mth.clamp(progress, 0.0, 1.0) * last;
        // Needs at least two points. The segment is capped at last - 1, so progress 1 ends at u =
        // 1 on the final segment, which is the last point. Example: 4 points at progress 0.5 give
        // scaled 1.5, segment 1, u 0.5.
        int segment = Math.min(last - 1, (int) Math.floor(scaled));
        double u = scaled - segment;
        // At the ends, the missing neighbours repeat the end point.
        Vec3 a = points.get(Math.max(0, segment - 1));
        Vec3 b = points.get(segment);
        Vec3 c = points.get(segment + 1);
        Vec3 d = points.get(Math.min(last, segment + 2));
        double u2 = u * u;
        double u3 = u2 * u;
        return new Vec3(spline(a.x, b.x, c.x, d.x, u, u2, u3),
                spline(a.y, b.y, c.y, d.y, u, u2, u3),
                spline(a.z, b.z, c.z, d.z, u, u2, u3));
    }

    private static double spline(double a, double b, double c, double d, double u, double u2, double u3) {
        // Uniform Catmull-Rom: returns b at u = 0 and c at u = 1.
        return 0.5 * (2.0 * b + (c - a) * u
                + (2.0 * a - 5.0 * b + 4.0 * c - d) * u2
                + (3.0 * b - a - 3.0 * c + d) * u3);
    }
}
