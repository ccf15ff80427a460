package me.welbevik.unbound.radio;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Catalogue of radio sources and map landmarks, positioned in galactic coordinates.
 */
public final class RadioSources {
    private RadioSources() {}

    /** The receiver's band, MHz. */
    public static final float BAND_LOW = 700f;
    public static final float BAND_HIGH = 1500f;

    // -- rest frequencies, MHz -------------------------------------------------------------

    public static final float HYDROGEN = 1420.406f;
    /** The hydroxyl doublet. */
    public static final float HYDROXYL_A = 1665.402f;
    public static final float HYDROXYL_B = 1667.359f;
    /** Narrow window around the hydrogen line. */
    public static final float NARROW_LOW = 1419.4f;
    /**
     * A 2 MHz window around the hydrogen line.
     */
    public static final float NARROW_HIGH = 1421.4f;

    public enum Kind { NARROW, PULSAR, QUASAR, REPEATER }

    /**
     * The colour is 24-bit RGB with no alpha byte.
     */
    public record Source(
        String id, Kind kind, String card,
        double l, double b,         // galactic
        float value,                // rest frequency (narrow), spin period ms (pulsar), z (quasar), DM (repeater)
        float extra,
        int color                   // map tint
    ) {}

    /** The Wow! signal. */
    public static final Source WOW = new Source("wow", Kind.NARROW, "wow_signal",
        11.7, -18.9, 1420.456f, 0f, 0xFFE25A);

    public static final Source CRAB = new Source("crab", Kind.PULSAR, "pulsar",
        184.56, -5.78, 33.39f, 0.06f, 0x8CD8FF);
    public static final Source VELA = new Source("vela", Kind.PULSAR, "pulsar",
        263.55, -2.79, 89.33f, 0.05f, 0xFFB070);
    public static final Source LGM = new Source("lgm", Kind.PULSAR, "pulsar",
        55.78, 3.50, 1337.30f, 0.035f, 0xB8FF9A);

    /** 3C 273. */
    public static final Source QUASAR = new Source("quasar", Kind.QUASAR, "quasar",
        289.95, 64.36, 0.158f, 0f, 0xFF9AE0);

    /** The repeating fast radio burst source. */
    public static final Source REPEATER = new Source("repeater", Kind.REPEATER, "fast_radio_burst",
        57.25, 0.82, 332.7f, 0f, 0xFF7A5C);

    /**
     * Order matters. byId returns the first match, and inBeam gives ties to the later entry.
     */
    public static final List<Source> ALL = List.of(WOW, CRAB, VELA, LGM, QUASAR, REPEATER);
    public static final List<Source> PULSARS = List.of(CRAB, VELA, LGM);

    // -- landmarks -------------------------------------------------------------------------
    //
    // Well-known radio features painted on the sky map so it reads as a map.

    public record Landmark(String id, double l, double b, float glow, float size) {}

    public static final List<Landmark> LANDMARKS = List.of(
        new Landmark("sgr_a", 0, 0, 0.4f, 3), // Sagittarius A*
        new Landmark("cas_a", 111.7, -2.1, 0.8f, 2.6f), // Cassiopeia A
        new Landmark("cyg_a", 76.2, 5.8, 0.8f, 2.6f), // Cygnus A
        new Landmark("cyg_x", 80.0, 1.0, 0.28f, 5.0f), // the Cygnus X region
        new Landmark("tau_a", 184.6, -5.8, 0.7f, 3), // Taurus A, the Crab Nebula
        new Landmark("vir_a", 283.8, 74.5, 0.6f, 3), // Virgo A
        new Landmark("cen_a", 309.5, 19.4, 0.75f, 5), // Centaurus A
        new Landmark("vela_x", 263.9, -3.4, 0.7f, 5), // Vela X
        new Landmark("lmc", 280.5, -32.9, 0.45f, 5), // the Large Magellanic Cloud
        new Landmark("ori_a", 209.0, -19.4, 0.5f, 3.5f), // Orion A
        new Landmark("3c273", 289.95, 64.36, 0.42f, 2.5f));

    // -- what a thing reaches you as -------------------------------------------------------

    public static final double STRETCH = 1.5;

    public static final float DM_MAX = 900f;

    public static @Nullable Source byId(String id) {
        for (Source s : ALL) if (s.id().equals(id)) return s;
        return null;
    }

    /** The closest source within the beam of (l, b), or null if none is. */
    public static @Nullable Source inBeam(double l, double b) {
        @Nullable Source best = null;
        // Only sources within BEAM (5°) qualify. Because of <=, a source at exactly 5° counts, and
        // on equal separation the later one in ALL wins.
        double bestSep = RadioSky.BEAM;
        for (Source s : ALL) {
            double sep = RadioSky.separation(l, b, s.l(), s.b());
            if (sep <= bestSep) {
                bestSep = sep;
                best = s;
            }
        }
        return best;
    }

    /**
     * Hydrogen at z = 0.158 arrives at about 1420.406 / 1.158 ≈ 1226.6 MHz.
     */
    public static float shifted(float rest, float redshift) { return rest / (1 + redshift); }

    /** Dispersion delay of a pulse at mhz behind its arrival at 1.5 GHz, scaled by 1.5. */
    public static float delay(float dispersion, float mhz) {
        // Converts MHz to GHz. The delay is zero at 1500 MHz and negative above it. For DM 332.7
        // at 700 MHz: 4.149e-3 × 332.7 × (2.041 - 0.444) × 1.5 ≈ 3.31.
        double f = mhz / 1000.0;
        double ref = 1.5;
        // lower frequencies arrive later
        return (float) (4.149e-3 * dispersion * (1 / (f * f) - 1 / (ref * ref)) * STRETCH);
    }
}
