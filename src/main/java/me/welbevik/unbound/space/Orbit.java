package me.welbevik.unbound.space;

import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** the planet seen from outside: every place on the surface is a direction from the core, and the
 * direction is the 3D position. The span of a body comes from SmallWorlds. */
public final class Orbit {
    /** default half-circumference of the planet */
    public static final double SPAN = 30_000;

    private Orbit() {
    }

    /** this body's span, from SmallWorlds */
    public static double span(final SpaceMap.@Nullable Body body) {
        return SmallWorlds.span(body == null ? null : body.world(), SPAN);
    }

    /** coordinates -> unit direction on the sphere */
    public static Vec3 direction(final double x, final double z) {
        return direction(x, z, SPAN);
    }

    /** polar around +Y; the origin is straight up, the angle from it grows with the distance */
    public static Vec3 direction(final double x, final double z, final double span) {
        final var distance = Math.sqrt(x * x + z * z);
        // The angle grows linearly with distance: with span 30000, distance 15000 gives PI/2 (the
        // equator). Any distance at or beyond span clamps to PI, the pole opposite the origin.
        final var angle = Math.PI * Math.min(distance, span) / span;
        // Checked after the angle, but before dividing by distance: at the origin x/distance would
        // blow up, so it maps straight to +Y.
        if (distance < 1.0E-9) return new Vec3(0, 1, 0);
        final var horizontal = Math.sin(angle);
        return new Vec3(horizontal * x / distance, Math.cos(angle), horizontal * z / distance);
    }

    /** and back: unit direction -> coordinates */
    public static double[] world(final Vec3 unit) {
        return world(unit, SPAN);
    }

    public static double[] world(final Vec3 unit, final double span) {
        final var n = unit.normalize();
        // Clamping keeps acos from returning NaN when rounding pushes n.y just past ±1.
        final var angle = Math.acos(Mth.clamp(n.y, -1, 1));
        final var horizontal = Math.sqrt(n.x * n.x + n.z * n.z);
        final var distance = angle / Math.PI * span;
        // At either pole the horizontal heading is lost, so both return {0, 0}. The opposite pole
        // therefore comes back as the origin, not as a point at distance span.
        if (horizontal < 1.0E-9) return new double[]{0, 0};
        return new double[]{n.x / horizontal * distance, n.z / horizontal * distance};
    }

    /**
     * the local frame at a place on the surface: up is outward, east follows growing x, south
     * completes the frame; where east degenerates it falls back to +X.
     */
    public static Frame frame(final double x, final double z) {
        return frame(x, z, SPAN);
    }

    public static Frame frame(final double x, final double z, final double span) {
        final var up = direction(x, z, span);
        // A central difference one block to each side along x gives the direction of growing x on
        // the sphere.
        var east = direction(x + 1, z, span).subtract(direction(x - 1, z, span));
        // Dropping the part along up keeps east in the tangent plane.
        east = east.subtract(up.scale(east.dot(up)));
        // Both samples can clamp to the opposite pole, for example beyond span, and then cancel;
        // +X keeps the frame usable.
        if (east.lengthSqr() < 1.0E-18) east = new Vec3(1, 0, 0);
        east = east.normalize();
        // With east +X and up +Y, east × up is +Z, so south matches Minecraft's +Z.
        return new Frame(east, up, east.cross(up).normalize());
    }

    /** local-space (east/up/south) <-> world axes */
    public record Frame(Vec3 east, Vec3 up, Vec3 south) {
        public Vec3 toSpace(final Vec3 local) {
            return east.scale(local.x).add(up.scale(local.y)).add(south.scale(local.z));
        }

        public Vec3 toWorld(final Vec3 space) {
            // Dot products invert toSpace only because east, up and south are orthonormal.
            return new Vec3(space.dot(east), space.dot(up), space.dot(south));
        }
    }

    /** look direction -> Minecraft yaw/pitch (vanilla angle conventions, degrees) */
    public static float[] rotation(final Vec3 look) {
        // A zero-length look falls back to +Z, which gives yaw 0 and pitch 0.
        final var direction = look.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : look.normalize();
        // 57.295776 is degrees per radian. +Z gives yaw 0 and -X gives yaw 90; looking up gives a
        // negative pitch.
        final float yaw = (float) (Mth.atan2(-direction.x, direction.z) * 57.295776F);
        final float pitch = (float) (-Math.asin(Mth.clamp(direction.y, -1, 1)) * 57.295776F);
        return new float[]{yaw, pitch};
    }
}
