package me.welbevik.unbound.space.stellar;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The named stars of the Pleiades and Orion places, with their
 *  surface radius and the near-field heat around them. */
public record PlaceStars(String id, Vec3 local, double radius, float power, int tint) {

    /**
     * All three distances are in blocks from a star's surface, not its centre.
     */
    public static final double HEAT_FAR = 450;
    public static final double HEAT_FULL = 120;
    public static final double BURN = 50;

    /** The direction the Pleiades are laid out around. */
    public static final Vec3 PLEIADES_FRONT = new Vec3(0, 0.20, -1.0).normalize();

    /** The centre of the Orion stars, relative to the place's centre. */
    public static final Vec3 TRAPEZIUM = new Vec3(0, 520, -5600);

    public static final List<PlaceStars> PLEIADES = List.of(
        pleiad("alcyone", 0, 0, 1500, 1.0f, 0xC8DCFF),
        pleiad("atlas", -30, -3, 2650, 0.76f, 0xCFE0FF),
        pleiad("pleione", -28, 6, 3050, 0.42f, 0xD8E4FF),
        pleiad("merope", 13, -11, 1750, 0.64f, 0xBCD4FF),
        pleiad("electra", 34, -1, 2400, 0.72f, 0xC4DAFF),
        pleiad("maia", 19, 15, 2000, 0.68f, 0xC0D8FF),
        pleiad("taygeta", 27, 23, 2800, 0.56f, 0xCCDEFF),
        pleiad("celaeno", 33, 10, 3200, 0.36f, 0xD4E2FF),
        pleiad("asterope", 20, 28, 3150, 0.32f, 0xD8E6FF));

    public static final List<PlaceStars> ORION = List.of(
        star("theta1_c", TRAPEZIUM.add(100, -50, -75), 1.0f, 0xE8F4FF),
        star("theta1_a", TRAPEZIUM.add(-225, 150, 0), 0.72f, 0xE4F0FF),
        star("theta1_d", TRAPEZIUM.add(325, 125, 25), 0.70f, 0xE8F2FF),
        star("theta1_b", TRAPEZIUM.add(-75, 300, 50), 0.52f, 0xEEF4FF),
        star("theta2_a", TRAPEZIUM.add(-1500, -1100, 700), 0.50f, 0xF0F0FF)
    );

    /** A Pleiad placed by its angular offset (degrees east and north)
     *  from {@link #PLEIADES_FRONT}, at {@code metres} from the centre. */
    private static PlaceStars pleiad(String id, double degE, double degN, double metres, float power, int tint) {
        // East is front × up, which is +X here because the front has no X part; north is east ×
        // front, so it tilts up and slightly forward.
        Vec3 east = PLEIADES_FRONT.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 north = east.cross(PLEIADES_FRONT).normalize();
        // Offsets go through the tangent so the degrees are angles off the front; at 90 degrees
        // the tangent would blow up, and the listed offsets stay under 35.
        Vec3 dir = PLEIADES_FRONT
            .add(east.scale(Math.tan(Math.toRadians(degE))))
            .add(north.scale(Math.tan(Math.toRadians(degN))))
            .normalize();
        return star(id, dir.scale(metres), power, tint);
    }

    private static PlaceStars star(String id, Vec3 local, float power, int tint) {
        // The surface radius grows with power: 1.0 gives 70 blocks and 0.32 gives 36.
        return new PlaceStars(id, local, 20 + 50 * power, power, tint);
    }

    public static List<PlaceStars> of(@Nullable StarPlace place) {
        if (place == StarPlaces.PLEIADES) {
            return PLEIADES;
        }
        if (place == StarPlaces.ORION) {
            return ORION;
        }
        // Null or any other place gives an empty list, so radius() returns 0 and nearest() returns
        // null.
        return List.of();
    }

    /** The surface radius of {@code id} within {@code place}
     *  (0 when it is no star of the place). */
    public static double radius(@Nullable StarPlace place, String id) {
        for (PlaceStars star : of(place)) {
            // The first star with a matching id wins.
            if (star.id.equals(id)) {
                return star.radius;
            }
        }
        return 0;
    }

    /** The star of {@code place} whose surface is closest to
     *  {@code start}; null for a place without named stars. */
    public static @Nullable PlaceStars nearest(StarPlace place, Vec3 start) {
        PlaceStars best = null;
        double nearest = Double.MAX_VALUE;
        for (PlaceStars star : of(place)) {
            double gap = star.gap(place, start);
            // A strict comparison keeps the earlier star in the list when two gaps tie.
            if (gap < nearest) {
                nearest = gap;
                best = star;
            }
        }
        return best;
    }

    public double gap(StarPlace place, Vec3 pos) {
        // The gap is negative when pos is inside the star's surface.
        return pos.distanceTo(place.center().add(local)) - radius;
    }

    /** The near-field heat of {@code place} at {@code pos}: 1 within
     *  {@link #HEAT_FULL} of the closest surface, 0 beyond {@link #HEAT_FAR}. */
    public static float heat(StarPlace place, Vec3 pos) {
        PlaceStars star = nearest(place, pos);
        // The heat falls off linearly between the two limits: a gap of 120 gives 1, 285 gives (450
        // - 285) / 330 = 0.5, and 450 or more gives 0. A negative gap clamps to 1.
        return star == null ? 0 : (float) Mth.clamp((HEAT_FAR - star.gap(place, pos)) / (HEAT_FAR - HEAT_FULL), 0, 1);
    }
}
