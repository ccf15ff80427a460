package me.welbevik.unbound.event.hook.ceres;

import java.util.function.Consumer;

/**
 * Precomputed strikes of the Ejecta Curtain: where each fragment lands inside the event
 * window. Sites depend on nothing but the window start and the grid cell, so they cost
 * nothing until somebody gets close.
 */
public final class CurtainSites {
    /** Impact grid cell size, in blocks. */
    public static final int CELL = 160;
    /** Rounds are this many ticks apart; a cell strikes at most once per round. */
    public static final int ROUND = 1400;
    /** Ticks of warning before a strike, ticks before its ring starts, and ring lifetime. */
    public static final int WARN = 70, DELAY = 24, LIFE = 750;
    /** Blocks per tick of the shockwave ring. */
    public static final double SPEED = 0.2;

    // no fragment lands within CALM_START ticks of the window start or CALM_END ticks of its end
    private static final int CALM_START = 500, CALM_END = 700;

    /** One strike of the shower. */
    public record Impact(long seed, double x, double z, long time) {
        /** Ring radius at {@code now}, measured from the strike. */
        public double radius(double now) {
            // Negative until DELAY ticks after the strike. Callers clamp at zero. Example: 74
            // ticks after the strike the ring is (74 - 24) * 0.2 = 10 blocks out, and at most 750
            // * 0.2 = 150 blocks at the end of LIFE.
            return (now - time - DELAY) * SPEED;
        }

        /** Seed-based direction of this strike, in radians. */
        public double heading() {
            // The top 12 bits of the seed (0 to 4095) are scaled onto [0, 2π).
            return ((seed >>> 52) & 4095) / 4096.0 * Math.PI * 2;
        }
    }

    private CurtainSites() {}

    /** Strikes active at {@code now} whose centre or ring lies within {@code reach} of the point,
     * visited round by round. */
    public static void near(long start, long end, long now, double x, double z, double reach, Consumer<Impact> out) {
        // The 150-block margin is the largest ring radius (LIFE * SPEED). A strike that far beyond
        // reach can still have its ring inside reach.
        int x0 = (int) Math.floor((x - reach - 150) / CELL), x1 = (int) Math.floor((x + reach + 150) / CELL);
        int z0 = (int) Math.floor((z - reach - 150) / CELL), z1 = (int) Math.floor((z + reach + 150) / CELL);
        // Strike times fall at start + r * ROUND + 200 to 1199, and each stays active from WARN
        // before to DELAY + LIFE after. These bounds cover every round that could be active at
        // now. Rounds before the window start are clamped to 0.
        long r0 = Math.max(0, Math.floorDiv(now - DELAY - LIFE - start, ROUND)), r1 = Math.max(0, Math.floorDiv(now + WARN - start, ROUND));
        for (long r = r0; r <= r1; r++) {
            for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++) {
                // Hashes only the window start, round and cell, so every player and every tick
                // sees the same strikes.
                long h = mix(start * 0x9E3779B1L + r * 1000003L + cx * 73856093L + cz * 19349663L);
                if ((h & 1) != 0) continue; // about one cell in two drops in a round
                // The offset keeps the strike between 200 and 1199 ticks into its 1400-tick round,
                // so a cell never strikes twice in one round.
                long time = start + r * ROUND + 200 + Math.floorMod(h >>> 8, 1000L);
                if (time < start + CALM_START || time > end - CALM_END || now < time - WARN || now > time + DELAY + LIFE) continue;
                // Keeps the strike 20 to 139 blocks into the cell, at least 20 blocks from either
                // edge.
                double ix = cx * (double) CELL + 20 + Math.floorMod(h >>> 24, CELL - 40l);
                double iz = cz * (double) CELL + 20 + Math.floorMod(h >>> 36, CELL - 40l);
                var impact = new Impact(h, ix, iz, time);
                double dx = ix - x, dz = iz - z, d = Math.sqrt(dx * dx + dz * dz);
                // either the strike itself or its current ring is within reach
                if (d <= reach || Math.abs(d - Math.max(0, impact.radius(now))) <= reach) out.accept(impact);
            }
        }
    }

    /** The earliest strike after {@code from} whose centre lies within {@code reach} of the point. */
    public static Impact next(long start, long end, long from, double x, double z, double reach) {
        // A one-element array so the lambda can record the best strike.
        final Impact[] best = {null};
        // Each query at t + WARN sees strikes timed from t - 704 to t + 140. That is 844 ticks
        // wide, so 700-tick steps leave no gap. Stops at the first step that finds one, or at end,
        // which returns null.
        for (long t = from; t < end && best[0] == null; t += 700L)
            near(start, end, t + WARN, x, z, reach, impact -> {
                double dx = impact.x() - x, dz = impact.z() - z;
                // only strikes strictly later than from count
                if (impact.time() > from && dx * dx + dz * dz <= reach * reach && (best[0] == null || impact.time() < best[0].time()))
                    best[0] = impact;
            });
        return best[0];
    }

    /**
     * SplitMix64 finalizer: the same input always gives the same output.
     */
    public static long mix(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /** Directions of the ejecta rays of a strike, in radians. */
    public static double[] rays(Impact impact) {
        // six to eight rays spread evenly from a seed-based start angle, each slightly jittered
        int n = 6 + Math.floorMod(impact.seed() >>> 16, 3);
        double[] out = new double[n];
        // Bits 4 to 15 of the seed give the start angle.
        double base = ((impact.seed() >>> 4) & 4095) / 4096.0 * Math.PI * 2;
        // The jitter is (0..255)/255 - 0.5 scaled by 0.5, so each ray moves at most ±0.25 rad.
        for (int i = 0; i < n; i++)
            out[i] = base + Math.PI * 2 * i / n + (((mix(impact.seed() + i * 31L) & 0xFF) / 255.0) - 0.5) * 0.5;
        return out;
    }
}
