package me.welbevik.unbound.space.comet;

import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/* A rigid grid of cells that moves and turns through space. Its pose is asked
 * for by time, so tracing a ray, finding a cell's world position and pushing a
 * ball out of the solid cells all work from the few functions below. */
public interface VoxelBody {

	int sizeX();

	int sizeY();

	int sizeZ();

	boolean solid(int x, int y, int z);

	BlockState stuff(int x, int y, int z);

	/* Breaks one cell on behalf of the given player and, if any, their ship. */
	void chip(ServerLevel level, int x, int y, int z, @Nullable ShipEntity holder, ServerPlayer handler);

	/* The centre of the body at the given time. */
	Vec3 middle(double time);

	/* The orientation of the body at the given time; `orientation` is the destination. */
	Quaterniond turn(double time, Quaterniond orientation);

	/* The body's motion through space at the given time. */
	Vec3 drift(double time);

	/* Radius of a sphere around the centre that holds the whole box: half its diagonal. */
	default double reach() {
		// Example: a 4 x 2 x 4 box gives 0.5 * sqrt(16 + 4 + 16) = 3.
		return 0.5 * Math.sqrt(sizeX() * sizeX() + sizeY() * sizeY() + sizeZ() * sizeZ());
	}

	/* The first solid cell a ray meets, with the world point it was reached at. */
	record Hit(int x, int y, int z, Vec3 point, double distance) {
	}

	/**
	 * dir is expected to be unit length. The sphere test and the world hit point both treat the
	 * distance along dir as world distance.
	 */
	default @Nullable Hit trace(Vec3 origin, Vec3 dir, double maxDist, double time) {
		final Vec3 centre = middle(time);
		final Vec3 toMiddle = centre.subtract(origin);
		final double along = toMiddle.dot(dir);
		final double reach = this.reach();
		// Cheap sphere reject before any rotation. The sphere is wholly behind the origin, wholly
		// past maxDist, or its perpendicular distance from the ray exceeds reach.
		if (along < -reach || along > maxDist + reach || toMiddle.lengthSqr() - along * along > reach * reach)
			return null;

		/* Bring the ray into the body's local cell frame, with the box's corner at the origin. */
		final Quaterniond conj = this.turn(time, new Quaterniond()).conjugate();
		// The conjugate undoes the body's turn. Adding half the size moves the origin to the box's
		// corner, so cell (i, j, k) spans [i, i+1] on each axis.
		final Vector3d localOrigin = conj.transform(new Vector3d(
				origin.x - centre.x, origin.y - centre.y, origin.z - centre.z))
				.add(this.sizeX() / 2.0, this.sizeY() / 2.0, this.sizeZ() / 2.0);
		final Vector3d localDir = conj.transform(new Vector3d(dir.x, dir.y, dir.z)).normalize();
		final VoxelRay.Hit hit = VoxelRay.cast(localOrigin, localDir, maxDist, this.sizeX(), this.sizeY(), this.sizeZ(), this::solid);
		if (hit == null)
			return null;
		// The world point is rebuilt from the world ray. Rotation keeps lengths, so the local
		// distance is also the world distance.
		return new Hit(hit.x(), hit.y(), hit.z(), origin.add(dir.scale(hit.distance())), hit.distance());
	}

	/* The world position of a cell's centre at the given time: turned about the
	 * box's centre, then moved to the body's middle. */
	default Vec3 cellAt(int x, int y, int z, double time) {
		// Offsets from the box centre. With sizeX 4, cell x = 0 sits at 0.5 - 2 = -1.5.
		final Vector3d local = this.turn(time, new Quaterniond()).transform(new Vector3d(
				x + 0.5 - this.sizeX() / 2.0, y + 0.5 - this.sizeY() / 2.0, z + 0.5 - this.sizeZ() / 2.0));
		final Vec3 centre = this.middle(time);
		return new Vec3(centre.x + local.x, centre.y + local.y, centre.z + local.z);
	}

	/* How far, and which way, a ball of the given radius must move to clear the
	 * deepest solid cell it overlaps; null when it touches none. */
	default @Nullable Vec3 push(Vec3 point, double radius, double time) {
		final Vec3 centre = this.middle(time);
		final double reach = this.reach() + radius;
		if (point.distanceToSqr(centre) > reach * reach)
			return null;

		// Kept unconjugated for the world-frame transform at the end.
		final Quaterniond turn = this.turn(time, new Quaterniond());
		// JOML's conjugate() changes the quaternion in place, so it works on a copy to leave
		// `turn` intact.
		final Vector3d local = new Quaterniond(turn).conjugate()
				.transform(new Vector3d(point.x - centre.x, point.y - centre.y, point.z - centre.z))
				.add(this.sizeX() / 2.0, this.sizeY() / 2.0, this.sizeZ() / 2.0);

		// Only cells under the ball's bounding box, clamped to the grid, can overlap it.
		final int loX = Math.max(0, (int) Math.floor(local.x - radius)), loY = Math.max(0, (int) Math.floor(local.y - radius)), loZ = Math.max(0, (int) Math.floor(local.z - radius));
		final int hiX = Math.min(this.sizeX() - 1, (int) Math.floor(local.x + radius)), hiY = Math.min(this.sizeY() - 1, (int) Math.floor(local.y + radius)), hiZ = Math.min(this.sizeZ() - 1, (int) Math.floor(local.z + radius));
		double bestDepth = 0;
		double nx = 0, ny = 0, nz = 0;
		for (int y = loY; y <= hiY; y++)
			for (int z = loZ; z <= hiZ; z++)
				for (int x = loX; x <= hiX; x++) {
					if (!this.solid(x, y, z))
						continue;
					// The cell's closest point to the ball centre comes from clamping the centre
					// into the cell's unit cube.
					final double pcx = Math.max(x, Math.min(local.x, x + 1.0));
					final double pcy = Math.max(y, Math.min(local.y, y + 1.0));
					final double pcz = Math.max(z, Math.min(local.z, z + 1.0));
					double dx = local.x - pcx, dy = local.y - pcy, dz = local.z - pcz;
					final double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
					final double depth = radius - dist;
					// bestDepth starts at 0, so only overlapping cells count. On a tie the first
					// cell found is kept.
					if (depth <= bestDepth)
						continue;
					bestDepth = depth;
					// Here depth equals the full radius. A nearest-point direction would be
					// undefined.
					if (dist < 1.0E-6) {
						/* The centre sits inside the cell: push away from the box's centre instead. */
						dx = local.x - this.sizeX() / 2.0;
						dy = local.y - this.sizeY() / 2.0;
						dz = local.z - this.sizeZ() / 2.0;
						final double length = Math.max(1.0E-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
						nx = dx / length;
						ny = dy / length;
						nz = dz / length;
					} else {
						nx = dx / dist;
						ny = dy / dist;
						nz = dz / dist;
					}
				}
		// Only the deepest cell is cleared. The ball may still overlap others after one push.
		if (bestDepth <= 0)
			return null;

		/* From the local push direction back into the world frame. */
		final Vector3d world = turn.transform(new Vector3d(nx, ny, nz));
		// Unit direction times depth. Example: radius 0.4 at distance 0.1 pushes 0.3 along the
		// normal.
		return new Vec3(world.x * bestDepth, world.y * bestDepth, world.z * bestDepth);
	}

}
