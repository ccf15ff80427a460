package me.welbevik.unbound.client.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.welbevik.unbound.machine.energy.Beam;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Animation state per undirected beam line. A line may be queried from both ends, so tracks are
 * keyed by the unordered pair of positions and both queries share one track. The level eases
 * toward the current flow and its magnitude drives the travel speed.
 */
public final class RayTracks {

    private static final float EASE = 8f;
    /** Ticks for a fresh rig to grow into place. */
    public static final float GROW = 14f;
    /** Ticks a position must have been visited before a new line there is shown growing in. */
    private static final double SETTLED = 10.0;

    private record Key(long low, long high) {
        static Key of(BlockPos a, BlockPos b) {
            long ka = a.asLong(), kb = b.asLong();
            // Ordering the two longs makes (a, b) and (b, a) the same key.
            return ka < kb ? new Key(ka, kb) : new Key(kb, ka);
        }
    }

    public static final class Track {
        private float level;        // signed: + serving from low to high
        private double phase;       // accumulated travel
        private double time = Double.NaN;
        private Beam.Sight sight;   // last reported
        private double born = Double.NaN; // when set: the rig grows in and flashes
        private double broken = Double.NaN; // when set: the line broke
        /**
         * Set to 2 when a line grows in or is remade, and to 1 when it breaks.
         */
        private int shock; // flashes owed; cleared when taken

        /** Flashes owed, zeroed on return. */
        public int takeShock() { int s = shock; shock = 0; return s; }

        /** Eased travel in the asked direction: positive travels low to high. */
        public float level(boolean directed) { return directed ? level : -level; }
        public double phase() { return phase; }
        /** 0 when the line is born, 1 once it has grown into place. */
        public float grown(double now) {
            return Double.isNaN(born) ? 1f : Mth.clamp((float) ((now - born) / GROW), 0f, 1f);
        }
        /** Ticks since the line was born, or -1 if never. */
        public float sinceBorn(double now) { return Double.isNaN(born) ? -1f : (float) (now - born); }
        public float sinceBroken(double now) { return Double.isNaN(broken) ? -1f : (float) (now - broken); }
    }

    private static final Map<Key, Track> TRACKS = new HashMap<>();
    private static final Map<Long, Track> SKIES = new HashMap<>();

    /** When each position was first visited. */
    private static final Map<Long, Double> FIRST = new HashMap<>();
    /** And when each was last visited, so the registry sweeps with the tracks. */
    private static final Map<Long, Double> LAST = new HashMap<>();
    private static double swept;

    private RayTracks() {}

    /** The track for this line at this instant, queried from {@code a} toward {@code b}. */
    public static Track track(BlockPos a, BlockPos b, Beam beam, double now) {
        Key key = Key.of(a, b);
        // Level is stored as low-to-high flow; querying from the higher end negates it here and in
        // level(false).
        boolean positive = a.asLong() < b.asLong();
        Track t = TRACKS.get(key);
        if (t == null) {
            t = new Track();
            t.sight = beam.sight();
            // A new track starts at the current flow instead of easing up from zero.
            t.level = positive ? (float) beam.flow() : -(float) beam.flow();
            // Only a line appearing between positions already seen for a while grows in; lines
            // found on first load just appear.
            if (beam.open() && settled(a, now) && settled(b, now)) { t.born = now; t.shock = 2; }
            TRACKS.put(key, t);
        }
        // Any change to an open sight regrows the line. Only OPEN to BLOCKED counts as a break;
        // other closing changes just record the new sight.
        if (t.sight != beam.sight()) {
            if (beam.open()) { t.born = now; t.broken = Double.NaN; t.shock = 2; } // remade: it grows back
            else if (t.sight == Beam.Sight.OPEN && beam.sight() == Beam.Sight.BLOCKED) {
                t.broken = now;
                t.shock = 1;
            }
            t.sight = beam.sight();
        }
        if (t.time != now) { // first query at this time advances the easing; later ones reuse it
            // dt is zero on the first update and when time runs backwards. It is capped at 5
            // ticks, so after a gap one step closes at most 1 - e^(-5/8), about 47%, of the
            // distance to the target.
            double dt = Double.isNaN(t.time) || now < t.time ? 0 : Math.min(5, now - t.time);
            t.time = now;
            float target = beam.open() ? (positive ? (float) beam.flow() : -(float) beam.flow()) : 0f;
            // Exponential easing with an 8-tick time constant: one tick closes about 12%.
            t.level += (target - t.level) * (float) (1 - Math.exp(-dt / EASE));
            t.phase += speed(Math.abs(t.level)) * dt;
            // Keeps phase bounded so a long-running client does not lose precision in it.
            if (t.phase > 1_000_000) t.phase -= 1_000_000;
        }
        return t;
    }

    /** The line to the sky above a generator, eased like the ground beams. */
    public static Track sky(BlockPos generator, int upto, double now) {
        Track t = SKIES.computeIfAbsent(generator.asLong(), k -> {
            Track s = new Track();
            s.sight = Beam.Sight.OPEN;
            // The sky line also starts at its target, so it does not ease in on first sight.
            s.level = upto;
            return s;
        });
        if (t.time != now) {
            double dt = Double.isNaN(t.time) || now < t.time ? 0 : Math.min(5, now - t.time);
            t.time = now;
            t.level += (upto - t.level) * (float) (1 - Math.exp(-dt / EASE));
            t.phase += speed(Math.abs(t.level)) * dt;
            if (t.phase > 1_000_000) t.phase -= 1_000_000;
        }
        return t;
    }

    /** Travel speed for a flow magnitude; still below a small threshold. */
    public static float speed(float amps) { return amps < 0.02f ? 0f : 0.05f + 0.09f * amps; }

    /** Records that a generator was seen at this time, and sweeps stale state. */
    public static void visit(BlockPos generator, double now) {
        long key = generator.asLong();
        // putIfAbsent keeps the earliest visit; later visits only move LAST.
        FIRST.putIfAbsent(key, now);
        LAST.put(key, now);
        sweep(now);
    }

    /** Has this position been visited for longer than {@link #SETTLED} ticks? */
    private static boolean settled(BlockPos generator, double now) {
        Double since = FIRST.get(generator.asLong());
        // Strictly more than 10 ticks, and an unvisited position is never settled.
        return since != null && now - since > SETTLED;
    }

    /** A per-line seed that depends only on the two positions, not on their order. */
    public static int seed(BlockPos a, BlockPos b) {
        long k = Math.min(a.asLong(), b.asLong()), m = Math.max(a.asLong(), b.asLong());
        return RayPainter.mix((int) (k ^ (k >>> 32)) * 31 + (int) (m ^ (m >>> 32)));
    }

    /** Drops tracks and visits not updated for a while, so a long-running client does not keep
     *  every line it has ever seen. */
    private static void sweep(double now) {
        // Game time going backwards makes every stored time meaningless, so all state is dropped.
        if (now < swept) { TRACKS.clear(); SKIES.clear(); FIRST.clear(); LAST.clear(); swept = now; return; } // time went backwards
        // Sweeps at most every 100 ticks; entries idle for more than 200 ticks are removed.
        if (now - swept < 100) return;
        swept = now;
        Iterator<Track> it = TRACKS.values().iterator();
        while (it.hasNext()) { Track t = it.next(); if (Double.isNaN(t.time) || now - t.time > 200) it.remove(); }
        SKIES.values().removeIf(t -> Double.isNaN(t.time) || now - t.time > 200);
        LAST.entrySet().removeIf(e -> {
            boolean old = now - e.getValue() > 200;
            // FIRST goes with LAST, so a position seen again later counts as fresh and must settle
            // before its lines grow in.
            if (old) FIRST.remove(e.getKey());
            return old;
        });
    }
}
