package me.welbevik.unbound.sky;

import org.joml.Vector3f;

/**
 * A patch of sky: sheet coordinates around a centre direction.
 */
public record SkyFrame(float azimuth, float altitude, float degreesPerUnit) {

    public static final float UNIT = 0.14F;

    public Vector3f center() {
        return direction(azimuth, altitude);
    }

    /** A sheet coordinate to a world direction. */
    public Vector3f at(float sheetX, float sheetY) {
        double az = Math.toRadians(azimuth);
        Vector3f center = center();
        // This vector is horizontal and square to the centre. At azimuth 0, altitude 0, right is
        // -x and up is +y.
        Vector3f right = new Vector3f((float) -Math.cos(az), 0, (float) -Math.sin(az));
        Vector3f up = new Vector3f(right).cross(center);

        // This is a tangent projection: a point on either axis lands exactly sheetX *
        // degreesPerUnit degrees from the centre.
        float dx = (float) Math.tan(Math.toRadians(sheetX * degreesPerUnit));
        float dy = (float) Math.tan(Math.toRadians(sheetY * degreesPerUnit));
        // Subtracting up means a larger sheet y sits lower in the sky.
        return center.add(right.mul(dx)).sub(up.mul(dy)).normalize();
    }

    // ---------------------------------------------------------------
    // Directions, from azimuth and altitude in degrees.
    // ---------------------------------------------------------------

    public static Vector3f direction(float azimuthDegrees, float altitudeDegrees) {
        double az = Math.toRadians(azimuthDegrees);
        double el = Math.toRadians(altitudeDegrees);
        // Azimuth 0 faces +z and 90 faces -x, as player yaw does. Altitude 90 is straight up.
        return new Vector3f(
                (float) (-Math.sin(az) * Math.cos(el)),
                (float) Math.sin(el),
                (float) (Math.cos(az) * Math.cos(el)));
    }

    /** The player-facing yaw (degrees) that looks along {@code dir}. */
    public static float yaw(Vector3f dir) {
        return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    /** The player-facing pitch (degrees) that looks along {@code dir}. */
    public static float pitch(Vector3f dir) {
        // The clamp keeps float drift past ±1 from turning into NaN. Player pitch is positive
        // looking down, hence the minus.
        return (float) -Math.toDegrees(Math.asin(Math.clamp(dir.y, -1f, 1f)));
    }

    /** Angle between two directions, in degrees. */
    public static float between(Vector3f a, Vector3f b) {
        // The same clamp protects acos from a dot product just past ±1.
        return (float) Math.toDegrees(Math.acos(Math.clamp(a.dot(b), -1f, 1f)));
    }
}
