package me.welbevik.unbound.sky;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A body drawn in the sky, placed by coordinates on a {@link SkyFrame}.
 */
public record SkyBody(String id, Kind kind, TelescopeTier tier, SkyFrame frame,
                      float x, float y, float radius, float drift,
                      @Nullable String requires, @Nullable String dimension) {

    public enum Kind { MOON, PLANET, BLACK_HOLE }

    public String progressId() {
        return "body/" + id;
    }

    /** The centre, drifting slowly across the frame over time. */
    public Vector3f directionAt(float age) {
        // The id hash offsets the phase so bodies with equal drift move out of step. The differing
        // rates trace a looping path whose vertical reach is 0.6 of drift.
        float offX = (float) Math.cos(age * 0.021 + id.hashCode()) * drift;
        float offY = (float) Math.sin(age * 0.034 + id.hashCode() * 0.5) * drift * 0.6F;
        return frame.at(x + offX, y + offY);
    }

    public float degrees() {
        // Radius is in sheet units.
        return radius * frame.degreesPerUnit();
    }
}
