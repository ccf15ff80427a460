package me.welbevik.unbound.space.far;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.FarActionPayload;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the gestures that open a far jump: tracks each pilot's
 * progress through the figure's vertices and launches once all of them are
 * reached.
 */
public final class FarGesture {

	/** Minimum ticks between two vertices. */
	private static final long PACE = 4L;
	/** Maximum ticks from taking the figure to a vertex. */
	private static final long LIMIT = 900L;

	/** Where the pilot's figure has come to. */
	private static final class State {
		final String target;
		final boolean full;
		final int vertices;
		/** Vertices reached; the first counts as reached when the figure is taken. */
		int done = 1;
		/** When the figure was taken. */
		long started;
		/** When the last vertex was reached. */
		long last;

		/**
		 * last starts at started, so PACE also applies to the first step after the figure is
		 * taken.
		 */
		State(String target, boolean full, int vertices, long started) {
			this.target = target;
			this.full = full;
			this.vertices = vertices;
			this.started = started;
			this.last = started;
		}
	}

	/**
	 * One figure per player; taking a new figure replaces the old one. The weak keys let an entry
	 * drop once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

	private FarGesture() {}

	/** Handles a far action from the piloting player. */
	public static void handle(FarActionPayload action, ServerPlayer player) {
		// Only the ship's own pilot, on the server, while the ship is in space.
		if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player
				|| !(player.level() instanceof ServerLevel) || !ship.inSpace()) return;
		ServerLevel level = player.level();
		// Ops 6 and 8 run before the target is parsed and before the jumping check, so they act
		// even then.
		if (action.op() == 6) {
			FarDrive.pull(player);
			return;
		}
		// road-specific work, handed to the road of this dimension
		if (action.op() == 8) {
			FarRoad road = FarRoads.ofPlaces(level.dimension());
			if (road != null) road.work(player, action.target(), action.step());
			return;
		}
		FarTarget target = FarTarget.parse(action.target());
		// Nothing happens while the ship is jumping or when the target id does not parse.
		if (target == null || ship.jumping()) return;
		long now = level.getGameTime();
		switch (action.op()) {
			case 0 -> take(player, ship, target, now);
			case 1 -> step(player, ship, target, action.step(), now);
			// Undo steps back one vertex, never below the first, and only on the figure in
			// progress.
			case 2 -> {
				State state = STATES.get(player);
				if (state != null && state.target.equals(target.id()) && state.done > 1) {
					state.done--;
					level.playSound(
							null, ship.blockPosition(), ModSounds.layer(SoundEvents.WOOL_PLACE),
							SoundSource.PLAYERS, 0.9f, 0.5f
					);
				}
			}
			case 3 -> STATES.remove(player);
			case 4 -> {
				// A direct jump skips the figure. Any figure in progress is dropped first, so a
				// failed jump leaves none.
				if (target.mode() != FarTarget.Mode.JUMP) return;
				STATES.remove(player);
				if (FarDrive.check(player, ship, target, true, true)
						&& FarDrive.launch(player, ship, target, true)) return;
				deny(player, target);
			}
			case 5 -> {
				// Only the way home. The cue is sent only when the launch fails; its last value is
				// 1 when the ship has no thread or its thread is cut.
				if (target.mode() == FarTarget.Mode.BACK
						&& !FarDrive.launch(player, ship, target, false)) {
					me.welbevik.unbound.space.far.FarThreads.Thread thread =
							me.welbevik.unbound.space.far.FarThreads.of(level.getServer()).get(ship.getUUID());
					Services.NETWORK.sendToPlayer(
							player,
							new FarCuePayload(3, target.id(), 0f, thread == null || thread.cut() ? 1f : 0f)
					);
				}
			}
			// road-specific beats
			case 7 -> {
				State state = STATES.get(player);
				if (state != null && state.target.equals(target.id())) {
					// A positive result advances and a negative one steps back; zero does nothing.
					// Beats skip the PACE and LIMIT checks of step.
					int result = target.road().beat(player, ship, target, action.step(), now);
					if (result > 0) {
						advance(player, ship, target, state, now);
					} else if (result < 0 && state.done > 1) {
						// a missed beat steps one vertex back
						state.done--;
					}
				}
			}
			default -> {}
		}
	}

	/** Takes the figure: checks the jump, and for pattern roads the first vertex. */
	private static void take(ServerPlayer player, ShipEntity ship, FarTarget target, long now) {
		// A failed check also drops any figure in progress.
		if (!FarDrive.check(player, ship, target, false, true)) {
			STATES.remove(player);
			deny(player, target);
			return;
		}
		// This is the same rule as FarFigure.full: the full figure until the destination is
		// visited. It is fixed here for the rest of this figure.
		boolean full = target.to() == null || !ProgressManager.of(player).has(target.to().visited());
		List<Vec3> shape = FarFigure.vertices(target, full);
		// Pattern roads need the aim on vertex 0 at take time; other roads start without it.
		if (target.road().gesture() == FarRoad.Gesture.PATTERN
				&& !near(player, ship, shape.get(0))) {
			deny(player, target);
			return;
		}
		STATES.put(player, new State(target.id(), full, shape.size(), now));
		player.level().playSound(
				null, ship.blockPosition(), ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN),
				SoundSource.PLAYERS, 1.2f, 0.7f
		);
	}

	/** The next vertex: in order, within the grip and at the pace. */
	private static void step(ServerPlayer player, ShipEntity ship, FarTarget target, int vertex, long now) {
		State state = STATES.get(player);
		if (state == null || !state.target.equals(target.id())
				|| vertex != state.done) return;
		// At least 4 ticks since the last vertex, and at most 900 ticks (45 s at 20 ticks per
		// second) since taking, not since the last vertex.
		if (now - state.last < PACE || now - state.started > LIMIT) return;
		List<Vec3> shape = FarFigure.vertices(target, state.full);
		// The index comes from the client, so it is checked against the shape size.
		if (vertex >= shape.size() || !near(player, ship, shape.get(vertex))) return;
		advance(player, ship, target, state, now);
	}

	/** Marks one more vertex reached; reaching the last one launches the jump. */
	private static void advance(ServerPlayer player, ShipEntity ship, FarTarget target, State state, long now) {
		// The pitch rises 0.12 per vertex: the second vertex plays at 0.84, the fifth at 1.2.
		state.done++;
		state.last = now;
		player.level().playSound(
				null, ship.blockPosition(), ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN),
				SoundSource.PLAYERS, 1.4f, 0.6f + 0.12f * state.done
		);
		// The state is removed before launching, so a failed launch needs a fresh take.
		if (state.done >= state.vertices) {
			STATES.remove(player);
			if (!FarDrive.launch(player, ship, target, false)) deny(player, target);
		}
	}

	/** Whether the ship's nose or the player's view is within the grip of the vertex. */
	private static boolean near(ServerPlayer player, ShipEntity ship, Vec3 vertex) {
		// Either the ship's nose or the player's view counts. The test is strictly less than 11
		// degrees.
		return FarFigure.between(FarFigure.nose(ship.getYRot(), ship.getXRot()), vertex) < FarFigure.SERVER_GRIP
				|| FarFigure.between(player.getViewVector(1.0f), vertex) < FarFigure.SERVER_GRIP;
	}

	private static void deny(ServerPlayer player, FarTarget target) {
		// Cue 3 with both values 0 marks a denial.
		Services.NETWORK.sendToPlayer(player, new FarCuePayload(3, target.id(), 0f, 0f));
	}
}
