package me.welbevik.unbound.client.space.anomaly;

import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.DarkCloud;
import me.welbevik.unbound.space.anomaly.HoleJet;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.research.ResearchModules;

import net.minecraft.world.phys.Vec3;

/**
 * What the anomaly does to your ship: gravity, pushes and jet drift, folded into one vector that is
 * added to the ship's course.
 */
public final class AnomalyFlight {
	/** Per-frame decay of the accumulated fall. */
	private static final double FALL_KEEP = 0.985;
	/** Per-frame decay of a push. */
	private static final double KICK_KEEP = 0.975;

	/**
	 * Frame-to-frame state, kept only for the ship held in `ship`; pull() clears it when the ship
	 * changes.
	 */
	private static Vec3 fall = Vec3.ZERO;
	private static Vec3 kick = Vec3.ZERO;
	private static Vec3 jet = Vec3.ZERO;
	private static ShipEntity ship;

	/** Forgets the remembered ship once it is no longer in the given world. */
	public static void forgetWorld(Object level) {
		// Compares by reference, so the ship is dropped only when its level is a different object
		// from the one passed in.
		if (ship != null && ship.level() != level) ship = null;
	}

	private AnomalyFlight() {}

	/**
	 * The course for this frame with gravity and drift added.
	 *
	 * <p>While diving or passing through a wormhole everything is reset and a zero course is returned;
	 * outside the solar system or during a jump the course is returned unchanged.</p>
	 */
	public static Vec3 pull(ShipEntity ship, Vec3 move, double dt) {
		// On another ship there is no fall or drift carried over: they belong to one hull.
		if (ship != AnomalyFlight.ship) {
			AnomalyFlight.ship = ship;
			AnomalyFlight.fall = Vec3.ZERO;
			AnomalyFlight.kick = Vec3.ZERO;
			AnomalyFlight.jet = Vec3.ZERO;
		}

		if (HoleClient.diving() || WormClient.passing()) {
			// The dive or the passage owns the ship: nothing else moves it.
			fall = Vec3.ZERO;
			kick = Vec3.ZERO;
			jet = Vec3.ZERO;
			return Vec3.ZERO;
		}

		if (!SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension())
				|| ship.jumping()) {
			// Not in the solar system, or a jump is being made.
			fall = Vec3.ZERO;
			// Outside the solar system the fall is dropped at once, but a push keeps fading and
			// the jet drift is kept as it was.
			kick = kick.scale(KICK_KEEP);
			return move;
		}

		Vec3 center = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
		// With ballast on, the fall only decays and gains no new pull.
		fall = HoleClient.ballast()
				? fall.scale(FALL_KEEP)
				: fall.scale(FALL_KEEP).add(PlanetNine.pull(center).add(DarkCloud.pull(center))
						.scale(ResearchModules.anchor(ship)));
		kick = kick.scale(KICK_KEEP);
		// Snapping to the shared Vec3.ZERO instance is what lets the identity checks further down
		// treat a faded push as gone.
		if (kick.lengthSqr() < 1.0e-6) kick = Vec3.ZERO;

		var drift = Vec3.ZERO;
		float thrust = HoleJet.strength(ship.level());
		if (thrust > 0.05F) drift = HoleJet.drift(center).scale(thrust);
		// Eased in and out rather than switched on and off.
		jet = jet.scale(0.9).add(drift.scale(0.1));
		if (jet.lengthSqr() < 1.0e-6) jet = Vec3.ZERO;

		// When nothing acts, only the collision check applies.
		if (fall.lengthSqr() < 1.0e-8 && kick == Vec3.ZERO && jet == Vec3.ZERO) {
			fall = Vec3.ZERO;
			return bump(ship, center, move);
		}

		// Very short frames still get the effect: dt = 0.005 is applied as 0.02.
		double frame = Math.max(0.02, dt);
		return bump(ship, center, move.add(fall.add(kick).add(jet).scale(frame)));
	}

	/**
	 * Keeps the ship from moving into a dark matter lump: velocity into the lump is bounced and damped,
	 * and a course into it is cut to its sliding part plus a small push outward.
	 */
	private static Vec3 bump(ShipEntity ship, Vec3 pos, Vec3 force) {
		if (!DarkCloud.inside(pos, 40.0)) return force;
		var velocity = ship.getDeltaMovement();
		int lump = DarkCloud.hit(pos.add(velocity), 2.0);
		if (lump < 0) return force;
		var normal = pos.subtract(DarkCloud.lump(lump).center()).normalize();
		// Only coming in is stopped; moving off the surface is left alone.
		double inward = velocity.dot(normal);
		// The inward speed is reversed at half strength, then everything is damped. An inward
		// component of -1.0 becomes -1 + 1.5 = +0.5, then 0.3 after the 0.6 damping.
		if (inward < 0.0) ship.setDeltaMovement(velocity.subtract(normal.scale(inward * 1.5)).scale(0.6));
		// A course into the lump loses its inward part; a course away from it is kept whole.
		double outward = force.dot(normal);
		// Gravity gathered before touching the lump is discarded, so it does not press the ship
		// back in on the next frame.
		fall = Vec3.ZERO;
		return outward < 0.0 ? force.subtract(normal.scale(outward)).add(normal.scale(0.15)) : force;
	}

	/** Adds a push that decays over the following frames. */
	public static void kick(Vec3 direction) {
		kick = kick.add(direction);
	}

	// The current fall, push and jet drift.
	public static Vec3 fall() { return fall; }
	/**
	 * Returns the decaying push.
	 */
	public static Vec3 boost() { return kick; }
	/** The current jet drift. */
	public static Vec3 jet() { return jet; }
}
