package me.welbevik.unbound.client.loom;

import me.welbevik.unbound.block.loom.SeamBlockEntity;
import me.welbevik.unbound.block.loom.SeamShape;
import me.welbevik.unbound.network.SeamTracePayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

public final class SeamTrace {
	/**
	 * Ticks a stroke may stay held short of the next vertex before it is dropped; idle counts
	 * tick() calls and restarts at every landed vertex.
	 */
	private static final int PATIENCE = 200;

	private static @Nullable BlockPos seam;
	/**
	 * -1 means no vertex is held; target stays -1 until an arc is being followed.
	 */
	private static int vertex = -1;
	private static int target = -1;
	private static float reach;
	// Edges this client has already reported during the current stroke.
	private static int sent;
	private static int idle;
	// Drawing held by script rather than the key.
	private static boolean forced;

	private SeamTrace() {
	}

	public static int @Nullable [] drawing(final BlockPos pos) {
		// Both vertex and target must be set, and only the grabbed seam's position matches; a new
		// array is built on every call.
		return seam != null && seam.equals(pos) && vertex >= 0 && target >= 0 ? new int[] { vertex, target } : null;
	}

	public static float reach() {
		return reach;
	}

	public static void steer(final boolean forced) {
		SeamTrace.forced = forced;
	}

	// Use is claimed while a stroke is held or a free seam vertex is under the aim.
	public static boolean holdsUse() {
		if (seam != null) {
			return true;
		}
		final var minecraft = Minecraft.getInstance();
		final var player = minecraft.player;
		return player != null && minecraft.level != null && pick(minecraft, player) != null;
	}

	private static boolean down(final Minecraft minecraft) {
		// A forced stroke ignores open screens; the key only counts while no screen is shown.
		return forced || minecraft.gui.screen() == null && minecraft.options.keyUse.isDown();
	}

	private static void reset() {
		seam = null;
		vertex = -1;
		target = -1;
		reach = 0f;
		sent = 0;
		idle = 0;
	}

	// Finds the closest unsolved seam in the nine chunks around the player whose nearest vertex
	// lies under the aim and still has a free arc; returns the block entity and that vertex.
	private static Object @Nullable [] pick(final Minecraft minecraft, final LocalPlayer player) {
		final var eye = player.getEyePosition(1f);
		final var look = player.getViewVector(1f);
		// Player chunk coordinates, so the scan covers the 3x3 chunks around them.
		final int chunkX = player.blockPosition().getX() >> 4;
		final int chunkZ = player.blockPosition().getZ() >> 4;

		Object[] best = null;
		float bestRay = Float.MAX_VALUE;
		for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
			for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
				final var chunk = minecraft.level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) {
					continue;
				}
				for (final var blockEntity : chunk.getBlockEntities().values()) {
					if (!(blockEntity instanceof final SeamBlockEntity seam) || seam.solved()) {
						continue;
					}
					final var shape = seam.shape();
					final var ray = shape.aim(eye, look);
					if (ray == null) {
						continue;
					}
					final int nearest = shape.nearest(ray[0], ray[1]);
					// Skips seams whose nearest vertex is farther from the aim than the tolerance
					// allowed at ray[2].
					if (shape.distanceTo(nearest, ray[0], ray[1]) > SeamShape.tolerance(ray[2])) {
						continue;
					}
					// Strict < keeps the first seam found when two share the same ray[2].
					if (free(shape, seam.mask(), nearest) && ray[2] < bestRay) {
						bestRay = ray[2];
						best = new Object[] { seam, nearest };
					}
				}
			}
		}
		return best;
	}

	private static boolean free(final SeamShape shape, final int mask, final int vertex) {
		for (int dir = -1; dir <= 1; dir += 2) {
			final int arc = shape.segment(vertex, dir);
			// A negative arc means no arc in that direction; a set mask bit means the arc is
			// closed.
			if (arc >= 0 && (mask >> arc & 1) == 0) {
				return true;
			}
		}
		return false;
	}

	public static void tick() {
		final var minecraft = Minecraft.getInstance();
		final var player = minecraft.player;
		if (player == null || minecraft.level == null || player.isSpectator()) {
			reset();
			return;
		}
		if (!down(minecraft)) {
			reset();
			return;
		}
		if (seam == null) {
			final var found = pick(minecraft, player);
			if (found == null) {
				return;
			}
			// Only the position is kept, so the entity is looked up again each tick and a removed
			// or solved seam ends the stroke.
			seam = ((SeamBlockEntity) found[0]).getBlockPos();
			vertex = (int) found[1];
			target = -1;
			reach = 0f;
			sent = 0;
			idle = 0;
			// Announce the grab to the server.
			Services.NETWORK.sendToServer(new SeamTracePayload(seam, 0, 0));
			return;
		}
		if (!(minecraft.level.getBlockEntity(seam) instanceof final SeamBlockEntity entity) || entity.solved()) {
			reset();
			return;
		}

		final var shape = entity.shape();
		// Arcs already solved or already sent this stroke are closed.
		final int blocked = entity.mask() | sent;

		final var ray = shape.aim(player.getEyePosition(1f), player.getViewVector(1f));
		if (ray == null) {
			// The aim left the seam: the stroke is dropped.
			slip();
			return;
		}
		final float tolerance = SeamShape.tolerance(ray[2]);

		// Advance along the free incident arc the aim is furthest along, measured by projecting
		// the aim onto the arc.
		int next = -1;
		float bestReach = -1f;
		for (int dir = -1; dir <= 1; dir += 2) {
			final int arc = shape.segment(vertex, dir);
			if (arc >= 0 && (blocked >> arc & 1) == 0) {
				final int to = vertex + dir;
				final float[] along = shape.along(vertex, to, ray[0], ray[1]);
				if (along[1] <= tolerance && along[0] > bestReach) {
					bestReach = along[0];
					next = to;
				}
			}
		}

		if (next < 0) {
			// No arc is held: slip once the aim strays 30% beyond the tolerance from the vertex.
			if (shape.distanceTo(vertex, ray[0], ray[1]) > tolerance * 1.3f) {
				slip();
			}
			target = -1;
			reach = 0f;
			return;
		}

		target = next;
		// along[0] can be negative when the aim sits behind the vertex; reach never goes below 0.
		reach = Math.max(0f, bestReach);
		// Landing needs the aim at least 0.88 along the arc and within 1.2x the tolerance of the
		// next vertex.
		if (!(bestReach >= 0.88f && shape.distanceTo(next, ray[0], ray[1]) <= tolerance * 1.2f)) {
			// Held short of the next vertex: still drawing, until patience runs out.
			if (++idle > PATIENCE) {
				slip();
			}
			return;
		}

		// Landed on the next vertex: report the edge and continue from there.
		final int arc = Math.min(vertex, next);
		sent |= 1 << arc;
		Services.NETWORK.sendToServer(new SeamTracePayload(seam, 1, arc));
		vertex = next;
		target = -1;
		reach = 0f;
		idle = 0;
		// Every arc of the shape is now closed, so the stroke ends completely.
		if (((entity.mask() | sent) & shape.full()) == shape.full()) {
			reset();
		} else if (!free(shape, entity.mask() | sent, vertex)) {
			// Dead end: let go of the seam.
			seam = null;
			vertex = -1;
		}
	}

	// Tells the server to drop the stroke if any edge was reported, then clears local state.
	private static void slip() {
		// A stroke with no reported edge has nothing for the server to undo, so only local state
		// is cleared.
		if (seam != null && sent != 0) {
			Services.NETWORK.sendToServer(new SeamTracePayload(seam, 2, 0));
		}
		reset();
	}
}
