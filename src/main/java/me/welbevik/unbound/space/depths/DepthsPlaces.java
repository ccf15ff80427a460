/*
 * Fixed positions and shapes of the Depths' places. The two geodes sit in one ordered list that
 * geodeAt scans for the first containing shape; each geode is also given its bearing from the
 * world origin through toCentre.
 */
package me.welbevik.unbound.space.depths;

import java.util.List;

import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.worldgen.GeodeShape;
import me.welbevik.unbound.worldgen.ThresholdShape;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/* The Depths' fixed places: the two geodes and the crucible threshold, shared
 * by world generation, progress and scanning. */
public final class DepthsPlaces {

	private DepthsPlaces() {
	}

	/**
	 * Built from the same x, 40, z as THRESHOLD below, so the two must change together.
	 */
	private static final ThresholdShape THRESHOLD_SHAPE =
			new ThresholdShape(RealmSpaces.CRUCIBLE.x, 40, RealmSpaces.CRUCIBLE.z);

	public static ThresholdShape threshold() {
		return THRESHOLD_SHAPE;
	}

	public static final GeodeShape GREAT_GEODE =
			new GeodeShape("great_geode", 3040, 0, -2480, 96f,
					toCentre(3040, -2480), false);
	public static final GeodeShape COLD_GEODE =
			new GeodeShape("cold_geode", -5200, -16, 1840, 56f,
					toCentre(-5200, 1840), true);
	private static final List<GeodeShape> GEODES =
			List.of(GREAT_GEODE, COLD_GEODE);

	public static List<GeodeShape> geodes() {
		return GEODES;
	}

	/**
	 * Returns the first match in list order, so the great geode wins where shapes overlap; null
	 * means outside both, which callers check.
	 */
	public static GeodeShape geodeAt(double x, double y, double z) {
		for (final GeodeShape shape : GEODES)
			if (shape.inside(x, y, z))
				return shape;
		return null;
	}

	public static boolean inDepths(Level level) {
		return RealmSpaces.DEPTHS.equals(level.dimension());
	}

	public static final double GEODE_CLEARING = 110;
	public static final Vec3 THRESHOLD = new Vec3(RealmSpaces.CRUCIBLE.x, 40, RealmSpaces.CRUCIBLE.z);
	public static final double THRESHOLD_CLEARING = 150;

	/* Bearing, in degrees, of (x, z) as seen from the world origin. */
	private static float toCentre(double x, double z) {
		// atan2(x, -z) makes -Z read as 0° and +X as 90°; the great geode at (3040, -2480) comes
		// out near 50.8°.
		return (float) Math.toDegrees(Math.atan2(x, -z));
	}
}
