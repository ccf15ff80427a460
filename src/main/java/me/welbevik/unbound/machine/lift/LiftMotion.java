package me.welbevik.unbound.machine.lift;

/**
 * Where the cab is at every instant, as a pure curve of ticks elapsed.
 *
 * The cab moves from {@link #from} to {@link #to}, departing at {@link #start}, accelerating at a
 * constant {@link #accel} up to a cruise {@link #speed} and braking back to rest.
 */
public record LiftMotion(double from, double to, long start, double speed, double accel) {

    /** A motion standing still at {@code y}. */
    public static LiftMotion still(double y) {
        // from equals to, so this is never moving. Speed 0.1 and accel 0.01 are only defaults for
        // the record.
        return new LiftMotion(y, y, 0, 0.1, 0.01);
    }

    public boolean moving() {
        return from != to;
    }

    /** The distance the cab has to cover this leg. */
    private double distance() {
        return Math.abs(to - from);
    }

    /** Time from departure to arrival, triangle profile when the leg is too short to reach cruise. */
    public double duration() {
        double total = distance();
        double ramp = speed / accel;
        // The distance both ramps cover together. At speed 0.1 and accel 0.01 the ramp is 10 ticks
        // and covers 1.0 block. A 5-block leg then takes 20 + 4 / 0.1 = 60 ticks.
        double ramping = accel * ramp * ramp;
        if (ramping >= total) {
            // Each half covers total / 2 = 0.5·a·t², so t = sqrt(total / a). A 0.64-block leg
            // takes 2·8 = 16 ticks.
            return 2.0 * Math.sqrt(total / accel);
        }
        return 2.0 * ramp + (total - ramping) / speed;
    }

    /** Distance covered {@code t} ticks after departure, clamped to the leg. */
    private double travelled(double t) {
        double total = distance();
        double duration = duration();
        if (t <= 0) {
            return 0;
        }
        if (t >= duration) {
            return total;
        }

        // Triangle profile collapses both ramps into one half-distance ramp; trapezoid handles cruise.
        double ramp = Math.min(speed / accel, duration * 0.5);
        if (t < ramp) {
            return 0.5 * accel * t * t;
        }
        if (t > duration - ramp) {
            double left = duration - t;
            return total - 0.5 * accel * left * left;
        }
        // After the ramp the speed is accel·ramp, which is the cruise speed on a trapezoid leg.
        return 0.5 * accel * ramp * ramp + accel * ramp * (t - ramp);
    }

    /** The cab's height {@code t} ticks in. */
    public double at(double t) {
        // The sign of to - from sets the direction, so the same distance curve serves both up and
        // down.
        return from + Math.signum(to - from) * travelled(t);
    }

    /** The cab's signed speed {@code t} ticks in, blocks per tick, from its own curve so they agree. */
    public double velocity(double t) {
        // A central difference over one tick, so the reported speed matches the positions actually
        // taken.
        return at(t + 0.5) - at(t - 0.5);
    }

    /** Whether the leg is finished {@code t} ticks in. */
    public boolean done(double t) {
        return t >= duration();
    }

    public String write() {
        // Double.toString with parseDouble gives back the same values, so read(write()) returns an
        // equal motion.
        return from + ";" + to + ";" + start + ";" + speed + ";" + accel;
    }

    /** Reads a motion string; anything unreadable parks the cab where it already stands. */
    public static LiftMotion read(String raw, double at) {
        String[] parts = raw.split(";");
        if (parts.length < 5) {
            return still(at);
        }
        try {
            return new LiftMotion(
                    Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Long.parseLong(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
        } catch (NumberFormatException ignored) {
            return still(at);
        }
    }
}
