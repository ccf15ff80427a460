package me.welbevik.unbound.space.comet;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/* One ray cast through a small integer grid, stepping cell to cell with DDA.
 * It takes a ray in the grid's own cell coordinates and asks the caller which
 * cells are solid; turning a world ray into that local frame stays the
 * caller's business. */
public final class VoxelRay {

	/* Whether a cell of the grid blocks the ray. */
	@FunctionalInterface
	public interface Cells {
		boolean solid(int x, int y, int z);
	}

	/* The first solid cell a ray meets. The face says which side the ray entered
	 * it through (0..5: -X, +X, -Y, +Y, -Z, +Z; -1 when it started in that cell). */
	public record Hit(int x, int y, int z, double distance, int face) {
	}

	private VoxelRay() {
	}

	/**
	 * Distances are ray parameters. They equal world distances only when direction is unit length,
	 * and maxDist is measured the same way.
	 */
	public static @Nullable Hit cast(Vector3d origin, Vector3d direction, double maxDist,
			int sizeX, int sizeY, int sizeZ, Cells cells) {
		double t0 = 0, t1 = maxDist;
		int side = -1;
		final double[] pos = {origin.x, origin.y, origin.z};
		final double[] dir = {direction.x, direction.y, direction.z};
		final int[] size = {sizeX, sizeY, sizeZ};
		for (int axis = 0; axis < 3; axis++) {
			// A ray parallel to this axis never crosses its slab. It must start inside the slab or
			// miss entirely.
			if (Math.abs(dir[axis]) < 1.0E-12) {
				if (pos[axis] < 0 || pos[axis] >= size[axis])
					return null;
				continue;
			}

			/* Clip against the [0, size] slab of this axis; the side is the face
			 * that bounds the entry. */
			double near = (0 - pos[axis]) / dir[axis], far = (size[axis] - pos[axis]) / dir[axis];
			int nearSide = axis * 2, farSide = axis * 2 + 1;
			// A negative direction enters through the far side. For example, moving along -X
			// enters through +X (side 1).
			if (near > far) {
				final double swap = near;
				near = far;
				far = swap;
				nearSide = farSide;
			}
			// The entry is the latest near time. t0 starts at 0, so a ray starting inside keeps
			// side -1.
			if (near > t0) {
				t0 = near;
				side = nearSide;
			}
			t1 = Math.min(t1, far);
		}
		// The slabs do not overlap within [0, maxDist], so the ray misses.
		if (t0 > t1)
			return null;

		/* Just inside the entry point, so the start cell is the one past the face. */
		final double nudge = t0 + 1.0E-6;
		final Vector3d start = new Vector3d(
				origin.x + direction.x * nudge, origin.y + direction.y * nudge, origin.z + direction.z * nudge);

		/* The first cell the ray is in. */
		int cellX = Math.min(sizeX - 1, Math.max(0, (int) Math.floor(start.x))),
				cellY = Math.min(sizeY - 1, Math.max(0, (int) Math.floor(start.y))),
				cellZ = Math.min(sizeZ - 1, Math.max(0, (int) Math.floor(start.z)));
		// On a zero axis the step sign is irrelevant: that axis's next time is MAX_VALUE and it is
		// never chosen.
		final int stepX = direction.x > 0 ? 1 : -1, stepY = direction.y > 0 ? 1 : -1, stepZ = direction.z > 0 ? 1 : -1;

		/* DDA bookkeeping: the time to cross one cell per moving axis, and the
		 * time of the next face per axis. */
		final double deltaX = Math.abs(direction.x) < 1.0E-12 ? Double.MAX_VALUE : Math.abs(1.0 / direction.x),
				deltaY = Math.abs(direction.y) < 1.0E-12 ? Double.MAX_VALUE : Math.abs(1.0 / direction.y),
				deltaZ = Math.abs(direction.z) < 1.0E-12 ? Double.MAX_VALUE : Math.abs(1.0 / direction.z);
		// Time to the next face. Example: start.x 2.3 and direction.x 0.5 give delta 2, so the
		// next crossing is at t0 + 0.7 * 2 = t0 + 1.4.
		double nextX = Math.abs(direction.x) < 1.0E-12 ? Double.MAX_VALUE : t0 + (stepX > 0 ? cellX + 1 - start.x : start.x - cellX) * deltaX,
				nextY = Math.abs(direction.y) < 1.0E-12 ? Double.MAX_VALUE : t0 + (stepY > 0 ? cellY + 1 - start.y : start.y - cellY) * deltaY,
				nextZ = Math.abs(direction.z) < 1.0E-12 ? Double.MAX_VALUE : t0 + (stepZ > 0 ? cellZ + 1 - start.z : start.z - cellZ) * deltaZ;

		/* The start cell: hitting it yields the face the ray crossed on the way
		 * in. */
		int face = t0 > 0 ? side : -1;
		double time = Math.max(0, t0);

		/* A ray through the box visits at most sizeX + sizeY + sizeZ cells; leaving
		 * the box stops the march earlier. */
		for (int steps = 0; steps < sizeX + sizeY + sizeZ + 3; steps++) {
			if (cells.solid(cellX, cellY, cellZ))
				return new Hit(cellX, cellY, cellZ, time, face);

			/* Step into the neighbour across the nearest face. */
			if (nextX < nextY && nextX < nextZ) {
				time = nextX;
				cellX += stepX;
				nextX += deltaX;
				face = stepX > 0 ? 0 : 1;
			} else if (nextY < nextZ) {
				time = nextY;
				cellY += stepY;
				nextY += deltaY;
				face = stepY > 0 ? 2 : 3;
			} else {
				time = nextZ;
				cellZ += stepZ;
				nextZ += deltaZ;
				face = stepZ > 0 ? 4 : 5;
			}
			// A face reached exactly at t1 is still tested.
			if (time > t1 || cellX < 0 || cellY < 0 || cellZ < 0 || cellX >= sizeX || cellY >= sizeY || cellZ >= sizeZ)
				return null;

		}
		return null;
	}
}
