package me.welbevik.unbound.client.space.stellar;

import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.stellar.CygnusWork;
import me.welbevik.unbound.space.stellar.DeepBodies;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side deep-field flight. Each frame the ship's velocity gets the body's accumulated pull,
 * short-lived kicks (the crab's beam, the magnetar's wave), a decaying thruster boost and the
 * Cygnus jet drift. All of it is dropped outside a star place or while the ship is jumping.
 */
public final class DeepFlight {
	/** Per-frame retention of the accumulated pull. */
	private static final double FALL_KEEP = 0.985;
	/** Per-frame retention of kicks. */
	private static final double KICK_KEEP = 0.93;
	/** Outward kick added each frame while inside the crab's beam. */
	private static final double PUSH = 0.55;
	/** Per-frame retention of thruster boosts. */
	private static final double BOOST_KEEP = 0.975;

	private static Vec3 fall = Vec3.ZERO;
	private static Vec3 kick = Vec3.ZERO;
	private static Vec3 boost = Vec3.ZERO;
	private static Vec3 jet = Vec3.ZERO;
	private static ShipEntity ship;
	private static Vec3 last = Vec3.ZERO; // previous frame belly-high, for the teleport guard
	private DeepFlight() {}

	/** Forgets the tracked ship once it belongs to another world. */
	public static void forgetWorld(Object level) {
		if (ship != null && ship.level() != level) ship = null;
	}

	/**
	 * Applies the current deep-field pull to the render-space velocity (blocks/frame) and returns
	 * it. {@code delta} makes the integration framerate-correct.
	 */
	public static Vec3 pull(ShipEntity ship, Vec3 base, double delta) {
		// A new ship starts with no pull or kick, but boost and jet carry over from the previous
		// ship.
		if (ship != DeepFlight.ship) {
			DeepFlight.ship = ship;
			fall = Vec3.ZERO;
			kick = Vec3.ZERO;
		}
		StarPlace place = StarPlaces.at(ship.level(), ship.position());
		if (place == null || ship.jumping()) {
			fall = Vec3.ZERO;
			kick = Vec3.ZERO;
			boost = Vec3.ZERO;
			jet = Vec3.ZERO;
			return base;
		}

		Vec3 pos = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);

		// Teleports are discontinuities, never forces.
		if (pos.distanceToSqr(last) > 30.0 * 30.0) {
			fall = Vec3.ZERO;
			kick = Vec3.ZERO;
		}
		// This is only updated while inside a star place, so the first frame after re-entering
		// compares against where the ship left. A move of over 30 blocks (900 squared) in one
		// frame clears pull and kick.
		last = pos;

		// This is a leaky sum: a steady pull p settles near p / (1 - 0.985), about 66.7 times p.
		fall = fall.scale(FALL_KEEP).add(DeepBodies.pull(place, pos)); // the mass's actual pull this frame
		kick = kick.scale(KICK_KEEP);
		if (place == StarPlaces.CRAB
				&& DeepBodies.beamHit(place.center(), pos, ship.level().getGameTime(), 1) > 0f) {
			kick = kick.add(pos.subtract(place.center()).normalize().scale(PUSH)); // out of the beam
		}
		if (place == StarPlaces.MAGNETAR) kick = kick.add(MagnetarClient.kick(ship, pos));

		// Cygnus jet drift.
		Vec3 jetTarget = place == StarPlaces.CYGNUS ? CygnusWork.jetDrift(place.center(), pos) : Vec3.ZERO;
		// Smoothed so a sudden change in drift is not felt as a jolt.
		jet = jet.scale(0.90).add(jetTarget.scale(0.10));
		// Snapping to the shared ZERO instance is what lets the identity checks below detect a
		// spent jet or boost.
		if (jet.lengthSqr() < 1.0e-6) jet = Vec3.ZERO;

		boost = boost.scale(BOOST_KEEP);
		if (boost.lengthSqr() < 1.0e-6) boost = Vec3.ZERO;
		// Once everything has faded, pull and kick are zeroed and the base velocity is returned
		// untouched.
		if (fall.lengthSqr() < 1.0e-8 && kick.lengthSqr() < 1.0e-6 && jet == Vec3.ZERO
				&& boost == Vec3.ZERO) {
			fall = Vec3.ZERO;
			kick = Vec3.ZERO;
			return base;
		}

		// Scaled by the frame delta, floored at 0.02.
		return base.add(fall.add(kick).add(boost).add(jet).scale(Math.max(0.02, delta)));
	}

	/** Adds a thruster impulse that decays over the following frames. */
	public static void boost(Vec3 push) { boost = boost.add(push); }

	/**
	 * The accumulated pull per frame, before the delta scaling.
	 */
	public static Vec3 fall() { return fall; }
}
