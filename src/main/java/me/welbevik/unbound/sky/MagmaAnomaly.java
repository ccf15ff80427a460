/*
 * Defines a fixed set of four sky anomalies that can be looked up by id, with progress keys that
 * change each day. For drawing, roaming anomalies sway around their base direction over each day.
 * Beat timing comes from a Vent built fresh from this anomaly's fields on every call.
 */
package me.welbevik.unbound.sky;

import java.util.List;

import org.joml.Vector3f;

/**
 * A glowing knot in the sky that pulses on its own beats. The beat math is
 * delegated to {@link Vent}.
 */
public record MagmaAnomaly(String id, float azimuth, float altitude, float degrees,
                           int tint, float[] beats, float[] decoys, boolean silent,
                           int strikes, float roam) {

    public static final MagmaAnomaly FIFTH_ECHO =
            new MagmaAnomaly("fifth_echo", 355, -58, 11, 0xFFFFE8A0, new float[] { 1.7F }, new float[] { 0.55F }, false, 5,
                    0);
    public static final MagmaAnomaly HEARTBEAT =
            new MagmaAnomaly("heartbeat", 159, -72, 13, 0xFFFF5A3C, new float[] { 0.42F, 1.9F }, new float[] {},
                    false, 6, 0);
    /** The one that roams across the sky. */
    public static final MagmaAnomaly WANDERING_HEAT =
            new MagmaAnomaly("wandering_heat", 268, -24, 9, 0xFFFFC050, new float[] { 0.6F }, new float[] {}, false, 5,
                    34);
    public static final MagmaAnomaly COLD_SPOT =
            new MagmaAnomaly("cold_spot", 70, -22, 12, 0xFF8CB4FF, new float[] { 2.4F }, new float[] { 0.8F, 1.6F },
                    true, 4, 0);
    /**
     * byId searches in this order.
     */
    public static final List<MagmaAnomaly> ALL = List.of(FIFTH_ECHO, HEARTBEAT, WANDERING_HEAT, COLD_SPOT);

    public static final String UNLOCK = "space/depths";
    public static final long DAY = 24000L;

    public static MagmaAnomaly byId(String id) {
        for (MagmaAnomaly anomaly : ALL) {
            if (anomaly.id.equals(id)) return anomaly;
        }
        // Returns null for an unknown id.
        return null;
    }

    public String key() {
        return "anomaly/" + id;
    }

    /** One key per Minecraft day. */
    public String nightKey(long tick) {
        // floorDiv keeps days consistent for negative ticks: tick 23999 gives day 0, tick 24000
        // gives day 1, and tick -1 gives day -1.
        return key() + "/night/" + Math.floorDiv(tick, DAY);
    }

    // ---------------------------------------------------------------
    // Free motion, for drawing.
    // ---------------------------------------------------------------

    /** Where it is, freely. Steady when it does not roam. */
    public float azimuth(long tick) {
        if (roam <= 0) return azimuth;
        // Covers 6π per day, which is three sine cycles per day. WANDERING_HEAT swings from 268 -
        // 34 = 234 to 268 + 34 = 302 degrees.
        double phase = Math.floorMod(tick, DAY) / (double) DAY * Math.PI * 6;
        return azimuth + roam * (float) Math.sin(phase);
    }

    public Vector3f direction(long tick, float partial) {
        if (roam <= 0) return SkyFrame.direction(azimuth, altitude);
        // Adds the partial tick for smooth frames. The azimuth sway here matches azimuth(long)
        // through phase * 3. Altitude also sways by 7 degrees at seven cycles per day, which
        // azimuth(long) leaves out.
        double phase = (Math.floorMod(tick, DAY) + partial) / (double) DAY * Math.PI * 2;
        return SkyFrame.direction(azimuth + roam * (float) Math.sin(phase * 3), altitude + 7 * (float) Math.sin(phase * 7 + 1.3));
    }

    // ---------------------------------------------------------------
    // The countable half: delegation, so the beat math lives once.
    // ---------------------------------------------------------------

    private Vent pulse() {
        // decoys, silent and roam are not passed on, so beat timing depends only on the beats and
        // strikes given here.
        return new Vent(id, azimuth, altitude, degrees, tint, beats, strikes);
    }

    public float toBeat(float time) {
        return pulse().toBeat(time);
    }

    public long beatAt(float time) {
        return pulse().beatAt(time);
    }

    public float upcoming(float time, int count) {
        return pulse().upcoming(time, count);
    }
}
