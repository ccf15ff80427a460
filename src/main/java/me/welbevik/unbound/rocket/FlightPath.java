package me.welbevik.unbound.rocket;

/**
 * Where the rocket is at a given instant of its flight.
 *
 * <p>Quadratic rather than linear: a ship accelerates into the transfer.
 */
public final class FlightPath {
    /** Blocks per second squared. */
    private static final double THRUST = 7.0;

    /** Height above the base while arriving. */
    public static final double ARRIVAL_HEIGHT = 300.0;

    /** Depth below the base for a course that sinks or surfaces. */
    public static final double DEPTH = 22.0;

    public static final int IGNITION = 30;

    private FlightPath() {
    }

    /** Whether a flight goes down on its way out, and whether it comes up from below on arrival. */
    public record Course(boolean sinks, boolean surfaces) {
        public static final Course SKYWARD = new Course(false, false);
    }

    /** The altitude along a skyward {@link Course}. */
    public static double altitude(Phase phase, float elapsed) {
        return altitude(phase, elapsed, Course.SKYWARD);
    }

    /** Blocks above the base at an instant; negative below it. */
    public static double altitude(Phase phase, float elapsed, Course course) {
        return switch (phase) {
            case COUNTDOWN, LANDED -> 0.0;
            // elapsed counts ticks into the current phase. DEPARTING adds the ascent length so the
            // curve carries on without a jump.
            case ASCENT -> course.sinks() ? -FlightPath.dive(elapsed) : FlightPath.climb(elapsed);
            // Continues the ascent curve.
            case DEPARTING -> course.sinks()
                    ? -FlightPath.dive(Phase.ASCENT.ticks() + elapsed)
                    : FlightPath.climb(Phase.ASCENT.ticks() + elapsed);
            case ARRIVING -> course.surfaces() ? -FlightPath.DEPTH : FlightPath.ARRIVAL_HEIGHT;
            // Eases quadratically down to the base.
            case DESCENT -> {
                // The value is clamped at 0 past the end. At the midpoint (95 ticks), t is 0.5 and
                // the ship is a quarter of the way up: 75 of 300 blocks.
                var t = Math.max(0.0, 1.0 - elapsed / Phase.DESCENT.ticks());

                yield (course.surfaces() ? -FlightPath.DEPTH : FlightPath.ARRIVAL_HEIGHT) * t * t;
            }
        };
    }

    /** Up you go: constant acceleration from rest. */
    private static double climb(float elapsed) {
        // Ticks become seconds at 20 per second. The end of ascent (8.5 s) is about 253 blocks up,
        // and the end of departure (10 s) is 350.
        var t = Math.max(0.0F, elapsed) / 20.0;

        return FlightPath.THRUST * 0.5 * t * t;
    }

    /** Under you go: eases out to {@link #DEPTH} by the end of departure. */
    private static double dive(float elapsed) {
        // The dive is spread over ascent plus departure, 200 ticks. It is fast at first and flat
        // at the end, so halfway through it is 16.5 of 22 blocks down.
        var t = Math.clamp((double) elapsed / (Phase.ASCENT.ticks() + Phase.DEPARTING.ticks()), 0.0, 1.0);

        return FlightPath.DEPTH * (1.0 - (1.0 - t) * (1.0 - t));
    }

    /** Blocks per second, read off {@link #altitude}. */
    public static double speed(Phase phase, float elapsed, Course course) {
        // This is a central difference over one tick, scaled by 20 ticks per second. Near a phase
        // start, the earlier sample is clamped within this phase, not taken from the previous one.
        return (FlightPath.altitude(phase, elapsed + 0.5F, course) - FlightPath.altitude(phase, elapsed - 0.5F, course)) * 20.0;
    }

    public enum Phase {
        /** 0–4 s. */
        COUNTDOWN(80),
        /** 4–12.5 s. */
        ASCENT(170),
        /** 1.5 s. */
        DEPARTING(30),
        /** Held at the arrival height or depth. */
        ARRIVING(170),
        /** Lowered to the base. */
        DESCENT(190),
        LANDED(0);

        private final int ticks;

        Phase(final int ticks) {
            this.ticks = ticks;
        }

        public int ticks() {
            return this.ticks;
        }

        /** Whether the engine fires in this phase. */
        public boolean engineOn() {
            return this == ASCENT || this == DEPARTING || this == DESCENT;
        }

        public static Phase of(final int ordinal) {
            // Ordinals out of range clamp to COUNTDOWN or LANDED instead of throwing.
            return values()[Math.clamp(ordinal, 0, values().length - 1)];
        }
    }
}
