package me.welbevik.unbound.space.emitter;

import net.minecraft.util.Mth;

/**
 * The curves of an emitter launch, sampled by ticks since the launch began.
 */
public final class EmitterLaunch {
    /** Length of the charge before the beam fires. */
    public static final int CHARGE = 200;
    /** How long the beam holds at full strength. */
    public static final int BEAM = 360;
    /** How long the beam takes to fall back to {@link #LIFT}. */
    public static final int SETTLE = 60;
    /** The end of the charge is the ignition. */
    public static final int FIRE = CHARGE;
    /** The whole sequence: charge, beam, then settle. */
    public static final int END = CHARGE + BEAM + SETTLE;
    /** Delay after firing before the condense starts. */
    public static final int ARRIVE = 40;
    /** Length of the condense. */
    public static final int CONDENSE = 200;
    /** The beam strength left after settling. */
    public static final float LIFT = 0.14f;

    private EmitterLaunch() {}

    /** The charge: rises linearly from 0 to 1 over {@link #CHARGE} ticks. */
    public static float charge(float ticks) {
        // Negative ticks give 0, and anything past CHARGE stays at 1.
        return Mth.clamp(ticks / CHARGE, 0f, 1f);
    }

    /**
     * The beam: off before firing, a short ramp up, full strength, then a smooth fall to {@link #LIFT}.
     */
    public static float beam(float ticks) {
        if (ticks < FIRE) {
            return 0f;
        }
        float into = ticks - FIRE;
        if (into < 5) {
            // A 5-tick ramp: 2.5 ticks after firing gives 0.5.
            return into / 5f;
        }
        if (into < BEAM) {
            return 1f;
        }
        // smoothstep from full strength down to LIFT
        float settle = Mth.clamp((into - BEAM) / SETTLE, 0f, 1f);
        // Smoothstep: halfway through the settle t is 0.5, giving a strength of 0.57. After END it
        // holds at LIFT.
        float t = settle * settle * (3f - 2f * settle);
        return Mth.lerp(t, 1f, LIFT);
    }

    /** The flash at ignition, fading quadratically over 26 ticks. */
    public static float flash(float ticked) {
        float into = ticked - FIRE;
        if (into < 0 || into > 26) {
            return 0f;
        }
        float t = 1f - into / 26f;
        // Halfway, at 13 ticks after firing, t is 0.5 and the flash is 0.25.
        return t * t;
    }

    /** The condense: rises from 0 to 1 starting {@link #ARRIVE} ticks after firing. */
    public static float condense(float ticked) {
        // Starts at tick 240 and reaches 1 at tick 440, before END at 620.
        return Mth.clamp((ticked - FIRE - ARRIVE) / CONDENSE, 0f, 1f);
    }
}
