package me.welbevik.unbound.space.far;

import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.util.Since;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Soft borders of far places: the rim around each place's centre and the
 * vertical ceiling.
 */
public final class FarBounds {

	/** Width of the band inside the rim and the ceiling where outward velocity is damped. */
	private static final double MARGIN = 80.0;

	private FarBounds() {}

	/** The velocity with the borders applied. */
	public static Vec3 limit(ShipEntity ship, Vec3 velocity) {
		Level level = ship.level();
		FarPlace place = FarPlaces.at(level, ship.position());
		if (place == null) return velocity;
		Vec3 center = place.center();
		double dx = ship.getX() - center.x, dz = ship.getZ() - center.z;
		double dist = Math.sqrt(dx * dx + dz * dz);
		// Damping starts MARGIN blocks inside the rim. With radius 1000 it starts at a distance of
		// 920.
		if (dist > place.radius() - MARGIN) {
			double nx = dx / dist, nz = dz / dist;
			// the speed going outward, if any
			double in = velocity.x * nx + velocity.z * nz;
			if (in > 0) {
				// outward speed is damped across the margin, and pushed back once past the rim
				double keep = dist >= place.radius()
						? -0.2
						: (1.0 - (dist - (place.radius() - MARGIN)) / MARGIN);
				// Only the outward radial part changes; tangential and vertical speed are left as
				// they are.
				velocity = velocity.add(-nx * in * (1.0 - keep), 0.0, -nz * in * (1.0 - keep));
				// The stamp is what atEdge reads.
				ship.curbs().farEdge = level.getGameTime();
			}
		}
		double ceiling = 900.0;
		// The ceiling works both ways: above +820 or below -820, and only while moving away from y
		// 0.
		if (Math.abs(ship.getY()) > ceiling - MARGIN && velocity.y * Math.signum(ship.getY()) > 0.0) {
			// Example at |y| 860: keep = 0.5. From |y| 916 on, keep stays clamped at -0.2.
			double keep = Math.max(-0.2, 1.0 - (Math.abs(ship.getY()) - (ceiling - MARGIN)) / MARGIN);
			velocity = new Vec3(velocity.x, velocity.y * keep, velocity.z);
			ship.curbs().farEdge = level.getGameTime();
		}
		return velocity;
	}

	/**
	 * How far one may go from {@code from} along {@code direction}, in units of
	 * {@code direction}, before reaching the rim or the ceiling; 0 when already
	 * outside the rim and heading out.
	 */
	public static double clear(Vec3 from, Vec3 direction, FarPlace place) {
		Vec3 center = place.center();
		// This uses a rim half a margin inside the real one, 40 blocks in.
		double radius = place.radius() - MARGIN * 0.5;
		double dx = from.x - center.x, dz = from.z - center.z;
		// 6000 is the answer when neither the rim nor the ceiling limits the path.
		double ways = 6000.0;
		// how far in the XZ plane you go before stepping over the rim
		double a = direction.x * direction.x + direction.z * direction.z;
		if (a > 1.0e-9) {
			// This solves |p + t·d|² = r² for t, divided through by a. -b + sqrt(b² - c) is the
			// larger root, where the path leaves the circle. Inside the circle c < 0, so the root
			// is always real.
			double b = (dx * direction.x + dz * direction.z) / a;
			double c = (dx * dx + dz * dz - radius * radius) / a;
			// already outside the rim: nothing when heading out, otherwise no limit from the rim
			ways = c >= 0 ? (b >= 0 ? 0.0 : ways) : Math.min(ways, -b + Math.sqrt(b * b - c));
		}
		// and the ceiling
		if (direction.y > 1.0e-6) {
			// The vertical limit is ±800, below the 900 ceiling in limit. The result is 0 when
			// already beyond it.
			ways = Math.min(ways, Math.max(0.0, (800.0 - from.y) / direction.y));
		} else if (direction.y < -1.0e-6) {
			ways = Math.min(ways, Math.max(0.0, (from.y + 800.0) / -direction.y));
		}
		return ways;
	}

	/** Whether the ship was curbed by a border within the last 10 ticks. */
	public static boolean atEdge(ShipEntity ship) {
		return Since.within(ship.level().getGameTime(), ship.curbs().farEdge, 10L);
	}
}
