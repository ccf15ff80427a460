package me.welbevik.unbound.space.stellar;

import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.util.Since;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The star place's boundary: the hull's velocity is curbed before it is
 *  applied, damping the outward part near the edge and stopping short of
 *  star-field ground that is not loaded yet. */
public final class StarBounds {

    private static final double LOOKAHEAD = 30;
    private static final double CREEP = 0.5;
    private static final double MARGIN = 80;

    private StarBounds() {}

    /** The hull's velocity as this place allows it. */
    public static Vec3 limit(ShipEntity hull, Vec3 want) {
        Level level = hull.level();
        if (!StarPlaces.is(level)) {
            return want;
        }
        // Within the margin the outward part of the velocity fades out;
        // beyond the radius it is turned slightly back inward.
        StarPlace place = StarPlaces.at(hull.getX(), hull.getZ());
        if (place == null) {
            return want;
        }
        Vec3 center = place.center();
        double dx = hull.getX() - center.x;
        double dz = hull.getZ() - center.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > place.radius() - MARGIN) {
            double outX = dx / dist, outZ = dz / dist;
            double out = want.x * outX + want.z * outZ;
            if (out > 0) {
                // The share of outward speed kept goes from 1 at the margin's inner line to 0 at
                // the radius. Past the radius it is -0.2, so 1.2 times the outward part is removed
                // and the hull drifts back in. For example, at radius - 40 half the outward speed
                // is removed.
                double dead = dist >= place.radius() ? -0.2
                    : 1 - (dist - (place.radius() - MARGIN)) / MARGIN;
                want = want.add(-outX * out * (1 - dead), 0, -outZ * out * (1 - dead));
                hull.curbs().starEdge = level.getGameTime();
            }
        }
        double length = want.length();
        // Slow hulls skip the look-ahead, since CREEP is the floor the curb would slow them to
        // anyway.
        if (length <= CREEP) {
            return want;
        }
        // Look ahead along the heading: an unloaded chunk in a star-field
        // column slows the hull so it does not reach it too soon.
        Vec3 dir = want.scale(1 / length);
        // The ray covers 30 ticks of travel at the current speed and is sampled every 8 blocks.
        double reach = length * LOOKAHEAD;
        double minY = level.getMinY() - 8;
        double maxY = level.getMaxY() + 8;
        Vec3 origin = hull.position();
        for (double t = 0; t <= reach; t += 8) {
            Vec3 probe = origin.add(dir.scale(t));
            if (probe.y < minY || probe.y > maxY) {
                continue;
            }
            if (!StarField.column(probe.x, probe.z)) {
                continue;
            }
            // Block X and Z are shifted by 4 to get chunk coordinates.
            if (level.getChunkSource().hasChunk(Mth.floor(probe.x) >> 4, Mth.floor(probe.z) >> 4)) {
                continue;
            }
            // The speed is set so the hull needs about LOOKAHEAD ticks to reach the unloaded
            // chunk: one at t = 48 allows 1.6 blocks per tick. Only the first unloaded chunk on
            // the ray counts, whether or not it slows the hull.
            double safe = Math.max(CREEP, t / LOOKAHEAD);
            if (safe < length) {
                hull.curbs().starMap = level.getGameTime();
                return dir.scale(safe);
            }
            break;
        }
        return want;
    }

    /** How far the way along {@code dir} is open from {@code from}:
     *  bounded by the place's wall, its height limits and solid star-field ground. */
    public static double clear(Vec3 from, Vec3 dir) {
        StarPlace place = StarPlaces.at(from.x, from.z);
        if (place == null) {
            return 0;
        }
        Vec3 center = place.center();
        // The wall sits 40 blocks inside the place's radius.
        double wall = place.radius() - 40;
        // Outside the wall, heading out leaves no room; inside, the reach ends at the wall.
        double reach = 6000;
        double dx = from.x - center.x;
        double dz = from.z - center.z;
        // This solves |offset + t·dir|² = wall² in the XZ plane, divided through by a, so the
        // roots are t = -b ± sqrt(b² - c). A purely vertical dir has no wall limit.
        double a = dir.x * dir.x + dir.z * dir.z;
        if (a > 1.0E-9) {
            double b = (dx * dir.x + dz * dir.z) / a;
            double c = (dx * dx + dz * dz - wall * wall) / a;
            // With c >= 0 the start is on or outside the wall: heading outward or along it gives
            // 0, while heading inward keeps the 6000 cap. Inside the wall, the larger root is the
            // exit distance.
            if (c >= 0) {
                reach = b >= 0 ? 0 : reach;
            } else {
                reach = Math.min(reach, -b + Math.sqrt(b * b - c));
            }
        }
        if (dir.y > 1.0E-6) {
            // The height limits are ±1400, and a start already past one gives 0.
            reach = Math.min(reach, Math.max(0, (1400 - from.y) / dir.y));
        } else if (dir.y < -1.0E-6) {
            reach = Math.min(reach, Math.max(0, (from.y + 1400) / -dir.y));
        }
        // Sampling starts 12 blocks out in 6-block steps and stops 36 short of the first solid
        // sample, never below 0; a solid sample at t = 30 gives 0.
        for (double t = 12; t < reach; t += 6) {
            Vec3 p = from.add(dir.scale(t));
            if (StarField.solidAt(p.x, p.y, p.z)) {
                return Math.max(0, t - 36);
            }
        }
        return reach;
    }

    public static boolean atEdge(ShipEntity hull) {
        // This is true while the last edge curb falls within 10 ticks, by Since.within.
        return Since.within(hull.level().getGameTime(), hull.curbs().starEdge, 10);
    }

    public static boolean limited(ShipEntity hull) {
        return Since.within(hull.level().getGameTime(), hull.curbs().starMap, 10);
    }
}
