package me.welbevik.unbound.space.autopilot;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.AsteroidField;
import me.welbevik.unbound.space.far.FarBounds;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.realm.RealmLayouts;
import me.welbevik.unbound.space.stellar.StarBounds;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.worldgen.DriftLayout;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * How far a course may run before something stops it.
 */
public final class Course {

    /** Radius of the world's border sphere. */
    public static final double EDGE = 240000;

    /** March step of the obstacle cast. */
    private static final double STEP = 32;

    /** How far the cast backs off a field it strikes. */
    private static final double FIELD_GAP = 160;

    /**
     * An extra blocker for the cast: given the best clear distance so far, returns its own.
     */
    @FunctionalInterface
    public interface Obstacle {
        /**
         * The limit is the best clear distance so far. The result is clamped to at least 0 and
         * only counts if it is smaller.
         */
        double clear(ServerLevel level, Vec3 from, Vec3 direction, double limit);
    }

    /**
     * Guarded by the Course.class lock, which add() and clear() both take.
     */
    private static final List<Obstacle> OBSTACLES = new ArrayList<>();

    private Course() {
    }

    /** Register a blocker outside this class's own body/wall model. */
    public static synchronized void add(Obstacle obstacle) {
        OBSTACLES.add(obstacle);
    }

    /** Where a course toward {@code body} stops. */
    public static double stopRadius(SpaceMap.Body body) {
        // For example, a star of radius 1000 stops at 1750. A body of radius 150 with entry 200
        // stops at max(300, 225) = 300.
        if (body.star()) {
            return body.radius() + 350.0 + 400.0;
        }
        if (body.radius() > 20000) {
            return body.entry() + 120;
        }
        return Math.max(body.entry() + 100, body.radius() * 1.5);
    }

    /**
     * The distance along the direction that the course may run before something stops the
     * ship: a body, the height limits, the edge of the world, registered obstacles, and the
     * belts or realm islands.
     */
    public static double clear(ServerLevel level, Vec3 from, Vec3 direction) {
        if (StarPlaces.is(level)) { // star places have their own bounds
            // Star and far places skip bodies, height, edge, obstacles and belts.
            return StarBounds.clear(from, direction);
        }
        if (FarPlaces.isFar(level)) { // far places are graded against the place's own bounds
            FarPlace place = FarPlaces.at(level, from);
            // With no far place at the point, the course has no room at all.
            return place == null ? 0 : FarBounds.clear(from, direction, place);
        }
        // This is the border sphere's diameter, the longest clear run possible inside it.
        double clear = 480000.0;
        clear = Math.min(clear, bodies(level, from, direction));
        clear = Math.min(clear, plane(from, direction));
        clear = Math.min(clear, edge(from, direction));
        synchronized (Course.class) {
            for (Obstacle obstacle : OBSTACLES) {
                clear = Math.min(clear, Math.max(0, obstacle.clear(level, from, direction, clear)));
            }
        }
        if (SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            // Belts and islands march only up to the distance already found.
            clear = Math.min(clear, belts(level, from, direction, clear));
        } else {
            clear = Math.min(clear, islands(level, from, direction, clear));
        }
        return Math.max(0, clear);
    }

    /**
     * The body whose stop sphere lies nearest the end of a course over {@code length}, if any
     * lies within 600 blocks of it.
     */
    public static SpaceMap.@Nullable Body stopsAt(ServerLevel level, Vec3 from, Vec3 direction, double length) {
        Vec3 to = from.add(direction.scale(length));
        SpaceMap.Body stop = null;
        // Only bodies whose stop sphere surface lies within 600 of the end point qualify. Inside a
        // sphere the distance is negative, so that body wins.
        double verdict = 600;
        for (SpaceMap.Body body : SpaceMap.bodies(level.dimension())) {
            double away = to.distanceTo(body.center()) - stopRadius(body);
            if (away < verdict) {
                verdict = away;
                stop = body;
            }
        }
        return stop;
    }

    /** Distance to the nearest stop sphere ahead; spheres behind are ignored. */
    private static double bodies(ServerLevel level, Vec3 from, Vec3 direction) {
        double clear = Double.MAX_VALUE;
        for (SpaceMap.Body body : SpaceMap.bodies(level.dimension())) {
            double radius = stopRadius(body);
            Vec3 to = from.subtract(body.center());
            // This ray-sphere test needs a unit direction. t = -b - sqrt(b² - c) is the near
            // crossing.
            double b = to.dot(direction);
            double c = to.lengthSqr() - radius * radius;
            if (c < 0) {
                // Starting inside a stop sphere and moving outward is not blocked.
                if (b >= 0) { // inside the sphere and moving away
                    continue;
                }
                // inside the stop sphere and moving in: test against the smaller push sphere
                double pushRadius = body.star()
                        ? body.radius() + 350.0 + 60
                        : body.entry() + 40;
                c = to.lengthSqr() - pushRadius * pushRadius;
                if (c < 0) {
                    // Already inside the push sphere and heading inward: no room.
                    return 0;
                }
            }
            double disc = b * b - c;
            if (disc < 0) {
                continue;
            }
            double t = -b - Math.sqrt(disc);
            // A negative t means the sphere lies behind.
            if (t >= 0) {
                clear = Math.min(clear, t);
            }
        }
        return clear;
    }

    /** Distance to the height limit the direction heads for. */
    private static double plane(Vec3 from, Vec3 direction) {
        double height = 1440.0;
        if (Math.abs(direction.y) < 1.0E-6) {
            return Double.MAX_VALUE;
        }
        double t = ((direction.y > 0 ? height : -height) - from.y) / direction.y;
        // Past the limit and heading further out gives 0. Heading back in gives the distance to
        // the opposite limit.
        return t < 0 ? 0 : t;
    }

    /** Distance to the border sphere; outside it, 0 when heading out and unlimited when heading in. */
    private static double edge(Vec3 from, Vec3 direction) {
        double b = from.dot(direction);
        double c = from.lengthSqr() - EDGE * EDGE;
        if (c >= 0) {
            return b >= 0 ? 0 : Double.MAX_VALUE;
        }
        return -b + Math.sqrt(b * b - c);
    }

    /**
     * The distance at which the system belts or an asteroid field are first struck, backed off
     * by {@link #FIELD_GAP}.
     */
    private static double belts(ServerLevel level, Vec3 from, Vec3 direction, double kept) {
        AsteroidField field = AsteroidField.of(level);
        // Belts are only sampled within |y| ≤ 251.
        double horizon = 251.0;
        for (double t = 0; t < kept; t += STEP) {
            double x = from.x + direction.x * t;
            double y = from.y + direction.y * t;
            double z = from.z + direction.z * t;
            if (Math.abs(y) > horizon) {
                if (Math.abs(direction.y) < 1.0E-6 || Math.signum(y) == Math.signum(direction.y)) {
                    return Double.MAX_VALUE;
                }
                // Jump to just before the slab. For example, at y = 500 with dy = -0.5 the skip is
                // 498 - 32, and the loop's STEP brings t to exactly 498.
                t += Math.max(0, (Math.signum(y) * horizon - y) / direction.y - STEP);
                continue;
            }
            if (Math.max(
                    AsteroidField.main(x, z),
                    Math.max(AsteroidField.trojans(x, z), AsteroidField.kuiper(x, z))
            ) > 0.02 || inField(field, x, y, z)) {
                // A hit closer than FIELD_GAP leaves no room.
                return Math.max(0, t - FIELD_GAP);
            }
        }
        return Double.MAX_VALUE;
    }

    /** Whether the point lies inside a padded asteroid field of a nearby cell. */
    private static boolean inField(AsteroidField field, double x, double y, double z) {
        // Fields live in 1536-block cells. Neighbouring cells are checked because a padded field
        // can reach across a border.
        int fx = Math.floorDiv((int) Math.floor(x), 1536);
        int fz = Math.floorDiv((int) Math.floor(z), 1536);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                AsteroidField.Field probe = field.field(fx + dx, fz + dz);
                if (probe == null) {
                    continue;
                }
                double px = (x - probe.x()) / (probe.radius() + 120.0);
                double py = (y - probe.y()) / (probe.thick() + 60.0);
                double pz = (z - probe.z()) / (probe.radius() + 120.0);
                // The check is an ellipsoid padded 120 blocks horizontally and 60 vertically.
                if (px * px + py * py + pz * pz < 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The distance the realm's drifting rock is first struck, backed off by 64 blocks.
     */
    private static double islands(ServerLevel level, Vec3 from, Vec3 direction, double kept) {
        DriftLayout layout = RealmLayouts.of(level.dimension());
        if (layout == null) {
            return Double.MAX_VALUE;
        }
        double ceiling = 175.0;
        double floor = -176.0;
        // An array holder lets the lambda record the hit.
        double[] hit = new double[] { Double.MAX_VALUE };
        for (double t = 0; t < kept; t += 24) {
            double x = from.x + direction.x * t;
            double y = from.y + direction.y * t;
            double z = from.z + direction.z * t;
            if (y < floor || y > ceiling) {
                if ((y > ceiling ? direction.y >= 0 : direction.y <= 0) || Math.abs(direction.y) < 1.0E-6) {
                    return Double.MAX_VALUE;
                }
                // Skipping by STEP while marching by 24 lands 8 blocks before the slab.
                t += Math.max(0, ((y > ceiling ? ceiling : floor) - y) / direction.y - STEP);
                continue;
            }
            final double at = t;
            layout.forEach(x - 40, y - 40, z - 40, x + 40, y + 40, z + 40, island -> {
                double reach = layout.reach(island) * 1.25 + 28;
                double dx = x - island.x();
                double dy = y - island.y();
                double dz = z - island.z();
                if (dx * dx + dy * dy + dz * dz < reach * reach) {
                    hit[0] = Math.min(hit[0], at);
                }
            });
            // The first sample with any hit ends the march.
            if (hit[0] < Double.MAX_VALUE) {
                return Math.max(0, hit[0] - 64);
            }
        }
        return Double.MAX_VALUE;
    }

}
