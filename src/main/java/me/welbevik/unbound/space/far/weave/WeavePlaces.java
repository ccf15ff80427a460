/*
 * Registers the Weave road's five far places as static constants and gives each one a figure: a
 * list of (x, z) points held in a map keyed by place id. The places are declared above the static
 * block because the block reads their ids, and FIGURES is initialised before that block runs.
 * Besides the map there are two more figures: HOME, used when there is no place, and ZIGZAG, used
 * for any id without an entry. Callers get a figure through figure, which can trim it to three
 * points, and bootstrap sets up the Weave's scans and one watch site.
 */
package me.welbevik.unbound.space.far.weave;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.creature.watch.WatchRings;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Weave's far places and the figure traced for each.
 */
public final class WeavePlaces {
    public static final FarPlace SARGASSO = FarPlaces.add(FarRoads.WEAVE, "sargasso",
            1, 40, 1, 0xC8A0FF, 110, 30.0F,
            new Vec3(0, 24, 1330),
            new Vec3(0, 0, 0),
            1500, 0.75F);

    public static final FarPlace SCARFIELD = FarPlaces.add(FarRoads.WEAVE, "scarfield",
            2, 110, 1, 0xF0A0B8, 200, 24.0F,
            new Vec3(0, 20, 1440),
            new Vec3(0, 0, 0),
            1600);

    public static final FarPlace SHEER = FarPlaces.add(FarRoads.WEAVE, "sheer",
            3, 320, 2, 0xA8D8FF, 285, 40.0F,
            new Vec3(0, 150, 1150),
            new Vec3(0, -150, 700),
            1500);

    public static final FarPlace SAMPLER = FarPlaces.add(FarRoads.WEAVE, "sampler",
            4, 480, 2, 0xF0D080, 15, 38.0F,
            new Vec3(0, 48, 300),
            new Vec3(0, 48, 0),
            800);

    public static final FarPlace FIRST_THREAD = FarPlaces.add(FarRoads.WEAVE, "first_thread",
            5, 1400, 3, 0xFFB070, 330, 50.0F,
            new Vec3(0, 60, 520),
            new Vec3(0, 0, 0),
            1600);

    /** Figure points (x, z) per place id. */
    private static final Map<String, float[][]> FIGURES = new HashMap<>();
    private static final float[][] HOME, ZIGZAG;
    static {
        // Seven points winding inward from radius 17 to radius 3 over 1.6 turns, with the last
        // point replaced by the centre.
        FIGURES.put(SARGASSO.id(), spiral(7, 17F, 3F, 1.6F));
        FIGURES.put(SCARFIELD.id(), new float[][] {
                {-17, -2}, {-12, 7}, {-7, -6}, {-2.5F, 5}, {2, -4}, {6, 3.5F}, {10, -2.5F}, {14, 1}});
        // an ellipse of eight points, then the centre
        float[][] sheer = new float[9][];
        // Steps of 45 degrees from a 0.4 radian start trace an ellipse 14 wide in x and 11 in z.
        for (int i = 0; i < 8; i++) { float a = 2 * Mth.PI * i / 8 + 0.4F; sheer[i] = new float[] { Mth.cos(a) * 14, Mth.sin(a) * 11 }; }
        sheer[8] = new float[] { 0, 0 };
        FIGURES.put(SHEER.id(), sheer);
        FIGURES.put(SAMPLER.id(), new float[][] {
                {-15, -9}, {-9, -9}, {-9, -3}, {-3, -3}, {-3, 3}, {3, 3}, {3, 9}, {9, 9}});
        FIGURES.put(FIRST_THREAD.id(), new float[][] {
                {-18, 0}, {-13.5F, 5}, {-9, 0}, {-4.5F, -4}, {0, 0}, {4.5F, 4}, {9, 0}, {13.5F, -5}, {18, 0}});
        HOME = new float[][] { {-14, -5}, {-5, 7}, {5, -7}, {14, 5} };
        ZIGZAG = new float[][] { {-16, 0}, {-8, 9}, {0, -9}, {8, 9}, {16, 0} };
    }

    private WeavePlaces() {}

    /** Registers the Weave's scans and the watch site above the sampler. */
    public static void bootstrap() {
        WeaveScan.bootstrap();
        WatchRings.site(WeaveRoad.UNDERWEAVE, SAMPLER.center().add(0.5, 60.0, 9.0), 24.0);
    }

    private static float[][] spiral(int n, float rIn, float rOut, float turns) {
        float[][] pts = new float[n][];
        for (int i = 0; i < n; i++) {
            // k runs from 0 at the first point to 1 at the last, so n must be at least 2 for the
            // points to spread out. With n = 7 and i = 3, k = 0.5, a = 2π·1.6·0.5 + 0.6 ≈ 5.63
            // rad, and r = lerp(0.5, 17, 3) = 10.
            float k = (float) i / (n - 1);
            float a = 2 * Mth.PI * turns * k + 0.6F;
            float r = Mth.lerp(k, rIn, rOut);
            // Multiplying z by 0.85 flattens the spiral slightly along z.
            pts[i] = new float[] { Mth.cos(a) * r, Mth.sin(a) * r * 0.85F };
        }
        pts[n - 1] = new float[] { 0, 0 }; // the spiral ends on the centre
        return pts;
    }

    /** A place's figure, or the home figure for a null place. Unless {@code full}, figures longer than
     *  three points are cut down to their first, middle and last points. */
    public static float[][] figure(@Nullable FarPlace place, boolean full) {
        float[][] points = place == null ? HOME : FIGURES.getOrDefault(place.id(), ZIGZAG);
        // A trimmed figure keeps indices 0, length/2 and length-1. SHEER's nine points become 0, 4
        // and 8, which ends on the centre; SAMPLER's eight become 0, 4 and 7.
        return full || points.length <= 3 ? points : new float[][] { points[0], points[points.length / 2], points[points.length - 1] };
    }
}
