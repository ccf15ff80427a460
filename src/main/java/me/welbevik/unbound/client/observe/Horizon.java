package me.welbevik.unbound.client.observe;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The skyline around a point, measured from the loaded heightmap.
 *
 * For each bearing, rays are marched outwards and the highest angle up to the motion-blocking surface is kept. Columns with nothing above the
 * bottom of the world are ignored. An optional telescope box is treated as extra surface when the point is outside it.
 */
public final class Horizon {

    /** Bearings around the circle, half a degree apart. */
    private static final int DIRECTIONS = 720;

    /** Bearings re-measured per tick. */
    private static final int PER_TICK = 60;

    /** How far out each bearing is measured, in blocks. */
    private static final float REACH = 160.0F;

    /** How many degrees of sky the fade from hidden to visible is spread over. */
    private static final float FADE = 1.5F;

    /** The lowest skyline used, in degrees. */
    private static final float LOWEST = -1.0F;

    /**
     * All zero until survey or tick fill them, so the skyline reads as 0 degrees until then.
     */
    private final float[] altitude = new float[DIRECTIONS];
    private final @Nullable AABB telescope;
    private int next;

    /**
     * @param telescope The telescope's box, or null if there is none to account for.
     */
    public Horizon(final @Nullable AABB telescope) {
	this.telescope = telescope;
    }

    /** Measure every direction at once. */
    public void survey(final ClientLevel level, final Vec3 at) {
	for (int i = 0; i < DIRECTIONS; i++) {
	    altitude[i] = measure(level, at, i);
	}
    }

    /** Re-measure the next {@value #PER_TICK} directions, so the whole circle is refreshed every 12 ticks. */
    public void tick(final ClientLevel level, final Vec3 at) {
	for (int i = 0; i < PER_TICK; i++) {
	    altitude[next] = measure(level, at, next);
	    // The index wraps, so 720 / 60 = 12 ticks cover the full circle.
	    next = (next + 1) % DIRECTIONS;
	}
    }

    /** The skyline's altitude in degrees along one bearing. */
    private float measure(final ClientLevel level, final Vec3 at, final int direction) {
	final double bearing = Math.toRadians(direction * 360.0 / DIRECTIONS);
	// Bearing 0 points along +z and 90 along -x. This must match the atan2(-x, z) in visibility.
	final double sin = -Math.sin(bearing);
	final double cos = Math.cos(bearing);

	// Starting value when nothing along the bearing rises above the bottom of the world.
	float rise = -30.0F;
	final int bottom = level.getMinY();

	// The step is 0.3 up to 10 blocks, then 3% of the distance, for example 3 blocks at 100 blocks
	// out.
	for (float distance = 0.6F; distance < REACH; distance += Math.max(0.3F, distance * 0.03F)) {
	    final int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(at.x + sin * distance), Mth.floor(at.z + cos * distance));

	    if (ground > bottom) {
		rise = Math.max(rise, (float) Math.toDegrees(Math.atan2(ground - at.y, distance)));
	    }
	}

	// The telescope's top edge counts as skyline where the bearing enters its box from outside.
	if (this.telescope != null && !this.telescope.contains(at)) {
	    final double into = enter(this.telescope, at, sin, cos);

	    if (into >= 0.0) {
		// The distance is held at 0.3 or more, so a box touched at 0 gives about 73 degrees at one
		// block of rise rather than a full 90.
		rise = Math.max(rise, (float) Math.toDegrees(Math.atan2(this.telescope.maxY - at.y, Math.max(0.3, into))));
	    }
	}

	return rise;
    }

    /** The horizontal distance at which a ray from a point first meets a box, 0 if it starts inside. Negative means the ray never touches it. */
    private static double enter(final AABB box, final Vec3 at, final double x, final double z) {
	// Slab intersection. near starts at 0, so a box lying wholly behind the point ends with far <
	// near and is reported as a miss.
	double near = 0.0;
	double far = Double.MAX_VALUE;

	// A ray parallel to this axis meets the box only if the point already lies within its span on
	// that axis.
	if (Math.abs(x) < 1.0E-6) {
	    if (at.x < box.minX || at.x > box.maxX) {
		return -1.0;
	    }
	} else {
	    final double in = (box.minX - at.x) / x;
	    final double out = (box.maxX - at.x) / x;
	    near = Math.max(near, Math.min(in, out));
	    far = Math.min(far, Math.max(in, out));
	}

	if (Math.abs(z) < 1.0E-6) {
	    if (at.z < box.minZ || at.z > box.maxZ) {
		return -1.0;
	    }
	} else {
	    final double in = (box.minZ - at.z) / z;
	    final double out = (box.maxZ - at.z) / z;
	    near = Math.max(near, Math.min(in, out));
	    far = Math.min(far, Math.max(in, out));
	}

	return near <= far ? near : -1.0;
    }

    /** How far a direction clears the lowest skyline: 0 below it, 1 once {@link #FADE} degrees above. */
    public static float aboveGround(final Vector3f dir) {
	// For example, a level direction (y 0) is 0 degrees, giving (0 + 1) / 1.5 ≈ 0.67.
	return Mth.clamp(((float) Math.toDegrees(Math.asin(Mth.clamp(dir.y, -1.0F, 1.0F))) - LOWEST) / FADE, 0.0F, 1.0F);
    }

    /** How far above the skyline a direction runs: 0 below it, 1 high in the clear. */
    public float visibility(final Vector3f dir) {
	final float altitude = (float) Math.toDegrees(Math.asin(Mth.clamp(dir.y, -1.0F, 1.0F)));
	final float bearing = Mth.positiveModulo((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)), 360.0F);
	final float raw = bearing * DIRECTIONS / 360.0F;

	// The higher of the two neighbouring bearings is used as the skyline.
	final int around = Mth.floor(raw) % DIRECTIONS;
	// Also floored at LOWEST, so terrain below -1 degree never lowers the fade line.
	final float skyline = Math.max(LOWEST, Math.max(this.altitude[around], this.altitude[(around + 1) % DIRECTIONS]));

	return Mth.clamp((altitude - skyline) / FADE, 0.0F, 1.0F);
    }
}
