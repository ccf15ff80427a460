package me.welbevik.unbound.radio;

import java.util.ArrayList;
import java.util.List;

/**
 * Seeded schedule of the radio sky's transient events: the Wow! window, sweepers
 * crossing the beam, and fast radio bursts. The same seed and tick always give the
 * same answer, so a missed event can still be located after the fact.
 */
public final class RadioSchedule {

    /** Length of the Wow! window, in ticks. */
    public static final int WOW_TICKS = 1440;
    /** Number of intensity bins the Wow! window is split into. */
    public static final int WOW_BINS = 6;
    /**
     * 1440 / 6 gives 240 ticks per intensity bin.
     */
    public static final int WOW_BIN_TICKS = WOW_TICKS / WOW_BINS;
    /** Intensity of each bin, on a 0..30 scale. */
    public static final int[] WOW_PRINT = {6, 14, 26, 30, 19, 5};
    /**
     * Right ascension in radians, worked out once when the class loads.
     */
    private static final double WOW_RA = RadioSky.equatorial(RadioSources.WOW.l(), RadioSources.WOW.b())[0];

    /** Ticks in a game day. */
    public static final long DAY = 24000L;
    /** One day in this many runs a repeater series. */
    public static final int SERIES_EVERY = 5;

    /** Start tick pinned by {@link #forceWow(long)}, or Long.MIN_VALUE when unset. */
    private static volatile long forcedWow = Long.MIN_VALUE;

    /**
     * Passing Long.MIN_VALUE clears the pin. Any other start holds only until now reaches
     * startTick + WOW_TICKS, and after that the seeded schedule takes over again.
     */
    public static void forceWow(long startTick) {
        forcedWow = startTick;
    }

    /** When the current Wow! window starts; a forced start holds until its window has ended. */
    public static long wowStart(long now) {
        long forced = forcedWow;
        if (forced != Long.MIN_VALUE && now < forced + WOW_TICKS) return forced;
        // The window is centred on the Earth transit of the Wow! right ascension. Finding transits
        // from 720 ticks back means a window whose transit has just passed is still returned while
        // it runs. The start can lie ahead of now, in which case the window is not yet on air.
        return RadioSky.transit(WOW_RA, now, WOW_TICKS / 2) - WOW_TICKS / 2;
    }

    public static boolean wowOnAir(long now) {
        long start = wowStart(now);
        return now >= start && now < start + WOW_TICKS;
    }

    /** 0..1 while on air, peaking at the loudest bin; 0 otherwise. */
    public static float wowStrength(long now) {
        long start = wowStart(now);
        if (now < start || now >= start + WOW_TICKS) return 0f;
        // The bin position runs 0..6. For example, 360 ticks in gives 1.5, the centre of bin 1, so
        // the strength is 14/30.
        return wowStrengthAt((now - start) / (float) WOW_BIN_TICKS);
    }

    /** The same curve, addressed by bin position. */
    public static float wowStrengthAt(float bin) {
        // each bin's value sits at its centre; outside the print the level is 2
        float x = bin - 0.5f;
        // floor rather than a cast, so the first half of bin 0 gives i = -1 and blends up from the
        // level of 2.
        int i = (int) Math.floor(x);
        float t = x - i;
        float a = i < 0 || i >= WOW_BINS ? 2f : WOW_PRINT[i];
        float b = i + 1 < 0 || i + 1 >= WOW_BINS ? 2f : WOW_PRINT[i + 1];
        // At bin 3.5 the result is 30/30 = 1. At bin 0, a = 2 and b = 6 with t = 0.5, giving 4/30.
        return (a + (b - a) * t) / 30f;
    }

    /**
     * Carrier frequency during a Wow! window: a slow wander plus a fast wobble around the
     * rest value, phased per window.
     */
    public static float wowFrequency(long start, double now, int seed) {
        float f0 = RadioSources.WOW.value();
        double t = (now - start) / (double) WOW_TICKS; // 0 at the window's open, 1 at its close
        // The low 10 bits of the hash become a phase of 0..1023, then map to 0..2π.
        double phase = hash(seed, start, 7) & 1023;
        phase = phase / 1023.0 * Math.PI * 2;
        return (float) (f0
            + 0.28 * Math.sin(t * Math.PI * 1.6 + phase)
            + 0.035 * Math.sin(t * Math.PI * 14 + phase * 3));
    }

    /** Something passes through the beam and is gone within a few minutes. */
    public record Sweeper(long cross, float drift) {
        /**
         * Alive for 441 ticks in all, since both ends are inclusive.
         */
        public boolean alive(double now) { return Math.abs(now - cross) <= LIFE; }
        /** MHz offset from the carrier, zero at the crossing. */
        public float offset(double now) { return (float) ((now - cross) * drift); }

        /** Ticks either side of the crossing. */
        public static final int LIFE = 220;
    }

    /** 2..8 sweepers, growing with strength clamped to 0..1. */
    public static int sweeperCount(float strength) {
        // A strength of 0.5 gives 2 + 3 = 5. Strengths outside 0..1 still give 2..8.
        return 2 + Math.round(6f * Math.max(0f, Math.min(1f, strength)));
    }

    public static List<Sweeper> sweepers(long now, long day, int seed, float strength) {
        int n = sweeperCount(strength);
        List<Sweeper> out = new ArrayList<>(n);
        // spread over the middle of the cycle, one seeded slot each
        for (int i = 0; i < n; i++) {
            // The day is folded into the key, so equal ticks on different days draw differently.
            long h = hash(seed, now + day * 31, 100 + i);
            // Slot i covers (i + frac) / n of 1140 ticks, offset by 150. Every crossing lands
            // between now + 150 and now + 1290, which keeps it 150 ticks clear of both ends of a
            // 1440-tick cycle.
            long cross = now + 150 + (long) ((i + ((h & 0xFF) / 255.0)) / n * (WOW_TICKS - 300));
            // Bits 8..15 set a drift of 0.0022..0.006 MHz per tick, and bit 16 picks its sign.
            float drift = 0.0022f + ((h >>> 8) & 0xFF) / 255f * 0.0038f;
            out.add(new Sweeper(cross, (h >>> 16 & 1) == 0 ? drift : -drift));
        }
        return out;
    }

    public record Burst(long tick, float dm, boolean repeater) {}

    public static List<Burst> bursts(long day, int seed) {
        List<Burst> out = new ArrayList<>(6);
        // floorMod below keeps negative days in 0..4. seed & 3 shifts which days carry a series.
        long h = hash(seed, day, 1);
        // one day in SERIES_EVERY runs a repeater series; the rest get a single burst
        if (Math.floorMod(day + (seed & 3), SERIES_EVERY) == 0) {
            // A series holds 3..6 bursts.
            int n = 3 + (int) (h & 3);
            // The first burst falls 2000..10191 ticks into the day, and each gap is 500..1011
            // ticks. The last burst is at most 15246 ticks in, so a series stays inside its day in
            // rising order, which burstAt and nextBurst depend on.
            long tick = day * DAY + 2000 + (h >>> 4 & 0x1FFF);
            for (int i = 0; i < n; i++) {
                out.add(new Burst(tick, RadioSources.REPEATER.value(), true));
                tick += 500 + (hash(seed, day, 10 + i) & 0x1FF);
            }
        } else {
            // hash is never negative, so this falls 600..23399 ticks into the day.
            long tick = day * DAY + 600 + ((h >>> 4) % (DAY - 1200));
            // The DM runs 140..700 and is rounded to a whole number.
            float dm = 140 + ((h >>> 24) & 1023) / 1023f * 560;
            out.add(new Burst(tick, Math.round(dm), false));
        }
        return out;
    }

    public static Burst burstWithin(long now, long window, int seed) {
        Burst best = null;
        // Scans every day the window touches and keeps the latest burst in [now - window, now].
        // Returns null if there is none.
        for (long day = Math.floorDiv(now - window, DAY); day <= Math.floorDiv(now, DAY); day++) {
            for (Burst b : bursts(day, seed)) {
                if (b.tick() <= now && b.tick() >= now - window
                    && (best == null || b.tick() > best.tick())) best = b;
            }
        }
        return best;
    }

    public static Burst nextBurst(long now, int seed) {
        // Every day holds a burst at least 600 ticks in, so the day after now's day already has
        // one later than now.
        for (long day = Math.floorDiv(now, DAY); day <= Math.floorDiv(now, DAY) + 3; day++) {
            for (Burst b : bursts(day, seed)) if (b.tick() > now) return b;
        }
        return null;
    }

    /** The burst at exactly this tick, if any. */
    public static Burst burstAt(long tick, int seed) {
        for (Burst b : bursts(Math.floorDiv(tick, DAY), seed)) if (b.tick() == tick) return b;
        return null;
    }

    public static long hash(int seed, long a, int b) {
        // The products wrap on overflow, which is part of the mixing.
        long h = seed * -7046029254386353131L ^ a * -4417276706812531889L ^ (long) b * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        h *= -7723592293110705685L;
        // Clearing the sign bit lets callers use % and shifts without getting negative values.
        return (h ^ h >>> 29) & Long.MAX_VALUE;
    }
}
