package me.welbevik.unbound.space.small;

import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.worldgen.WandererRegionFunction;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The wandering world. It is present in the solar map only during its passes, at a place drawn
 * per pass, and its body is swapped in and out of the map as passes begin and end.
 */
public final class Wanderer {
    /** The body's radius. */
    public static final double RADIUS = 240;
    /** The span of land worth walking on. */
    public static final double SPAN = 3000;
    public static final int LAKES = 88;

    public static final String ID = "wanderer";

    /** The surface kinds of the land. */
    public enum Look {
        ICE,
        BASALT,
        CRYSTAL,
        HYDROGEN
    }

    /** The nearest distance from the centre the world may be placed at. */
    private static final double NEAR = 150_000;
    /** The furthest one. */
    private static final double FAR = 178_000;
    /** The largest angle, in degrees, the placement drifts from Pluto's direction. */
    private static final double SPREAD = 75;
    /** The distance the world must keep from Pluto. */
    private static final double CLEAR = 20_000;
    /** The current pass's body, or null between passes. */
    private static volatile SpaceMap.@Nullable Body body;
    /** The pass index the body was made for, or -1 between passes. */
    private static volatile long index = -1;

    private Wanderer() {
    }

    /**
     * The current pass — null between passes.
     */
    public static Passes.@Nullable Pass pass(Level level) {
        return Passes.current(Passes.Kind.WANDERER, Passes.time(level));
    }

    /**
     * Where the world hangs during the pass: drawn around Pluto's direction, retried until it is
     * clear of Pluto, with a fixed place as the last resort.
     */
    public static Vec3 place(Passes.Pass pass) {
        Vec3 pluto = SpaceMap.PLUTO.center();
        // Pluto's bearing in the x-z plane, which the draws spread around.
        double reference = Math.atan2(pluto.z, pluto.x);
        for (int attempt = 0; attempt < 8; attempt++) {
            // Each attempt and each coordinate use their own roll salt (371, 372, 373, plus 7 per
            // attempt), so retries draw fresh values. A roll r gives (2r−1)·75°, so r = 0.5 lies
            // in Pluto's own direction.
            double angle = reference + Math.toRadians((pass.roll(371 + 7 * attempt) * 2 - 1) * SPREAD);
            // A roll of 0.5 gives 150,000 + 0.5·28,000 = 164,000.
            double distance = NEAR + pass.roll(372 + 7 * attempt) * (FAR - NEAR);
            double height = (pass.roll(373 + 7 * attempt) * 2 - 1) * 400;
            Vec3 candidate = new Vec3(Math.cos(angle) * distance, height, Math.sin(angle) * distance);
            // The first candidate more than 20,000 from Pluto wins.
            if (candidate.distanceTo(pluto) > CLEAR) return candidate;
        }
        // After eight misses, the far edge at +75° from Pluto, in the plane.
        double angle = reference + Math.toRadians(SPREAD);
        return new Vec3(Math.cos(angle) * FAR, 0, Math.sin(angle) * FAR);
    }

    /** How the given traversal's land is dressed. */
    public static Look look(long traversal) {
        // The region function's value is used as an ordinal, so reordering Look changes every
        // traversal's dress.
        return Look.values()[WandererRegionFunction.look(traversal)];
    }

    /** The world centre of a traversal's expanse. */
    public static double origin(long traversal) {
        return WandererRegionFunction.center(traversal);
    }

    public static long region(double localX) {
        return WandererRegionFunction.region(localX);
    }

    /**
     * Keeps the body in step with the clock, swapping it in the solar map when the pass changes.
     */
    public static void refresh(long time) {
        Passes.Pass pass = Passes.current(Passes.Kind.WANDERER, time);
        long current = pass == null ? -1 : pass.index();
        // -1 stands for between passes, so leaving or entering a pass always changes the index.
        if (current == index) return;
        SpaceMap.Body made = pass == null ? null : new SpaceMap.Body(ID,
                Worlds.WANDERER, SpaceMap.Kind.DWARF, place(pass), RADIUS, 12, 0,
                0, true, null, null, 0);
        SpaceMap.Body previous = body;
        body = made;
        index = current;
        // Either side may be null: null is passed when entering a pass from none, or when a pass
        // ends.
        SpaceMap.swap(previous, made);
    }

    public static SpaceMap.@Nullable Body body() {
        return body;
    }

    /** The current pass index which maps to the current traversal's expanse. */
    public static long index() {
        return index;
    }

    /** Whether the body is the wandering world. */
    public static boolean is(SpaceMap.@Nullable Body active) {
        return active != null && ID.equals(active.id());
    }

    /** World x -> the local x the navigation works in, else the same. */
    public static double localX(SpaceMap.@Nullable Body active, double shipX) {
        // Shifts only for the wandering body during a pass: with origin 12,000, ship x 12,500
        // gives local x 500.
        return is(active) && index >= 0 ? shipX - origin(index) : shipX;
    }

    /** Inverse of localX. */
    public static double worldX(SpaceMap.@Nullable Body active, double localX) {
        return is(active) && index >= 0 ? localX + origin(index) : localX;
    }

    /** Whether the current pass's expanse was met. */
    public static boolean open(Progress progress) {
        // The volatile is read once, so the check and the key use the same pass.
        long current = index;
        return current >= 0 && progress.has(Anomaly.WANDERER.trackedKey() + "/" + current);
    }
}
