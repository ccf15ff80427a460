package me.welbevik.unbound.weather;

import java.util.List;

import me.welbevik.unbound.event.Phenomenon;
import me.welbevik.unbound.event.WorldEvent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * A weather phenomenon in one dimension: its kind, the bounds for the gap between visits and a visit's length, its ramp, optional time windows and its effects.
 */
public record Weather(
    String id, ResourceKey<Level> dimension,

    // Whether this is the mod's own weather or stands for vanilla rain or thunder.
    Weather.Kind kind,

    // Bounds for the gap between visits and for a visit's length.
    int minGap, int maxGap, int minLength, int maxLength, int ramp,

    // Repeating time windows outside of which the weather is not allowed.
    List<Weather.Window> windows,

    boolean solo, List<WorldEvent.Effect> effects
) implements Phenomenon {
    public enum Kind { MOD, RAIN, THUNDER }

    /** A stretch [from, to) of a repeating period. */
    public record Window(int period, int from, int to) {
        private long time(long tick) {
            // floorMod keeps the time within [0, period), even for negative ticks.
            return Math.floorMod(tick, (long) period);
        }

        // With from > to the stretch wraps past the end of the period.
        public boolean contains(long tick) {
            long time = time(tick);
            // With period 24000, from 13000 and to 1000, time 500 is inside and 12000 is outside.
            // When from equals to, the window is never open.
            return from <= to ? time >= from && time < to : time >= from || time < to;
        }

        public long left(long tick) {
            // These are the ticks until to. At time 20000 in a 13000–1000 window, (1000 − 20000)
            // mod 24000 = 5000.
            return Math.floorMod((long) to - time(tick), (long) period);
        }
    }

    @Override
    public WorldEvent.Shape shape() {
        return WorldEvent.Shape.PLATEAU;
    }

    /** This weather with another ramp, or itself when the value is not positive or unchanged. */
    public Phenomenon withRamp(int value) {
        return value > 0 && value != ramp ? new Ramped(this, value) : this;
    }

    /**
     * Forwards id, shape and effects to the wrapped weather; only the ramp differs.
     */
    private record Ramped(Weather weather, int ramp) implements Phenomenon {
        @Override public String id() { return weather.id(); }
        @Override public WorldEvent.Shape shape() { return weather.shape(); }
        @Override public List<WorldEvent.Effect> effects() { return weather.effects(); }
    }

    /** Whether this stands for vanilla rain or thunder. */
    public boolean vanilla() {
        return kind != Kind.MOD;
    }

    /** Whether the weather is limited to time windows. */
    public boolean timed() {
        return !windows.isEmpty();
    }

    /** Whether any window is open at this tick; always true without windows. */
    public boolean allowed(long tick) {
        if (windows.isEmpty()) {
            return true;
        }

        for (Window window : windows) {
            if (window.contains(tick)) {
                return true;
            }
        }

        return false;
    }

    /** Ticks until the longest open window closes: Long.MAX_VALUE without windows, 0 when none is open. */
    public long windowLeft(long tick) {
        // Starting at 0 makes a timed weather with no open window report 0.
        long left = windows.isEmpty() ? Long.MAX_VALUE : 0;
        for (Window window : windows) {
            if (window.contains(tick)) {
                left = Math.max(left, window.left(tick));
            }
        }

        return left;
    }

    /** Ticks until a window opens: 0 when already allowed. */
    public long untilAllowed(long tick) {
        // Past this point windows is non-empty and none is open, so the result is always below one
        // period.
        if (allowed(tick)) return 0;

        long until = Long.MAX_VALUE;
        for (Window window : windows) {
            // From time 20000 in a 24000 period, a window starting at 13000 opens in 17000 ticks.
            until = Math.min(until, Math.floorMod((long) window.from() - tick, (long) window.period()));
        }

        return until;
    }

    public int gap(RandomSource random) {
        // Uniform in [minGap, maxGap] inclusive. When maxGap < minGap, the bound becomes 1 and the
        // result is always minGap.
        return minGap + random.nextInt(Math.max(1, maxGap - minGap + 1));
    }

    public int length(RandomSource random) {
        // Same rule as gap: [minLength, maxLength] inclusive, or minLength alone when the bounds
        // are inverted.
        return minLength + random.nextInt(Math.max(1, maxLength - minLength + 1));
    }
}
