package me.welbevik.unbound.sky;

import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * A seam in the sky, drawn as a short jagged line around a direction.
 */
public record Rift(String id, float azimuth, float altitude, float degrees,
                   int tint, List<Vector3f> seam) {

    /**
     * Five vertices make four segments.
     */
    private static final int SEAM_POINTS = 5;

    public static Rift of(String id, float azimuth, float altitude, float degrees, int tint) {
        return new Rift(id, azimuth, altitude, degrees, tint, seam(id,
                SkyFrame.direction(azimuth, altitude), degrees));
    }

    public String progressId() {
        return "rift/" + id;
    }

    public Vector3f direction() {
        return SkyFrame.direction(azimuth, altitude);
    }

    /** A point below the seam. */
    public Vector3f below() {
        return SkyFrame.direction(azimuth, altitude - degrees * 0.75F);
    }

    /** Polyline segments between seam points. */
    public int segments() {
        return seam.size() - 1;
    }

    /**
     * The line the seam traces: a few vertices spread around the direction it
     * sits in, with the inner ones nudged sideways. Deterministic from the name.
     */
    private static List<Vector3f> seam(String id, Vector3f center, float degrees) {
        // String.hashCode is fixed by the language, so one id gives the same seam every run. Draw
        // order matters: heading comes first, then one wobble per inner point.
        Random random = new Random(id.hashCode() * 31L + 7);
        float heading = random.nextFloat() * Mth.TWO_PI;
        Vector3f[] pts = new Vector3f[SEAM_POINTS];
        for (int i = 0; i < SEAM_POINTS; i++) {
            // Points spread evenly from -0.4 to +0.4 of degrees. For 10 degrees that gives -4, -2,
            // 0, 2, 4.
            float angle = (i / (float) (SEAM_POINTS - 1) - 0.5F) * degrees * 0.8F;
            // The ends stay on the line. Inner points shift by up to ±0.18 of degrees.
            float wobble = i == 0 || i == SEAM_POINTS - 1 ? 0 : (random.nextFloat() - 0.5F) * degrees * 0.36F;
            // The flat (angle, wobble) offset is recast as a distance from the centre and a turn
            // around it. Through atan2, negative angles land on the far side.
            float alongRing = (float) Math.hypot(angle, wobble);
            float around = heading + (float) Math.atan2(wobble, angle);
            pts[i] = offset(center, around, alongRing);
        }
        return List.of(pts);
    }

    /** A point {@code angleDeg} degrees from {@code center}, rotated {@code around} it. */
    public static Vector3f offset(Vector3f center, float around, float angleDeg) {
        // Any vector not parallel to the center, to build a basis around it.
        Vector3f a = Math.abs(center.y) > 0.99F
                ? new Vector3f(1, 0, 0)
                : new Vector3f(0, 1, 0);
        Vector3f u = new Vector3f(center).cross(a).normalize();
        Vector3f v = new Vector3f(center).cross(u).normalize();
        float radians = angleDeg * Mth.DEG_TO_RAD;
        Vector3f ring = u.mul(Mth.cos(around)).add(v.mul(Mth.sin(around)));
        // This tilts the centre toward the ring direction by the given angle. The ring is unit
        // length and square to the centre, so the result stays on the sphere.
        return new Vector3f(center).mul(Mth.cos(radians))
                .add(ring.mul(Mth.sin(radians))).normalize();
    }
}
