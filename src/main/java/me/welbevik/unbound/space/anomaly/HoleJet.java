package me.welbevik.unbound.space.anomaly;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The jet of Planet Nine.
 * <p>
 * A strip along the rotation axis on both sides. Riding it long enough flings the ship far away.
 */
public final class HoleJet {
	private HoleJet() {}

	/** Distance along the axis from the center below which there is no jet. */
	public static final double BASE = 40.0;

	/** Distance along the axis beyond which there is no jet. */
	public static final double LENGTH = 6000.0;

	/** Ticks from the event start before the jet has any strength. */
	public static final int CHARGE = 40;

	/** Ticks in the jet before it flings you. */
	public static final int RIDE_TICKS = 100;

	/** How far a fling throws you. */
	public static final double FLING = 40000.0;

	/** Speed along the axis inside the jet. */
	private static final double DRIFT = 1.2;

	/** Game time the running jet event started, or null if there is none. */
	public static @Nullable Long start(Level level) {
		Events.Active active = Events.find(level, "hole_jet");
		return active == null ? null : active.start();
	}

	/** Jet strength, zero while it is still charging. */
	public static float strength(Level level) {
		Events.Active active = Events.find(level, "hole_jet");
		// Zero for the first 40 ticks of the event. After that it is the event strength times 4,
		// capped at 1, so 0.25 already gives full strength.
		if (active != null && level.getGameTime() - active.start() >= CHARGE) {
			return Math.min(1.0F, active.strength(level.getGameTime()) * 4.0F);
		}
		return 0.0F;
	}

	/** The core radius, widening with distance along the axis. */
	public static double core(double along) {
		// The radius is 7 at the center, 19 at 1000 along the axis, and 79 at the far end of 6000.
		return 7.0 + Math.abs(along) * 0.012;
	}

	public static Vec3 drift(Vec3 pos) {
		int z = zone(pos);
		if (z == 0) return Vec3.ZERO;
		double a = along(pos);
		Vec3 rel = pos.subtract(PlanetNine.CENTER);
		// The part of the offset perpendicular to the axis. r is the distance from the axis.
		Vec3 fromAxis = rel.subtract(PlanetNine.AXIS.scale(rel.dot(PlanetNine.AXIS)));
		double core = core(a);
		double r = fromAxis.length();
		if (r < 0.001) {
			// dead center on the axis: no side push, just along.
			return (a >= 0.0 ? PlanetNine.AXIS : PlanetNine.AXIS.scale(-1)).scale(DRIFT);
		}
		// The side push is at most 0.35 long: outward inside twice the core radius, inward beyond
		// it. With a core of 7, r = 7 pushes out by 0.35, r = 14 gives no push, and r = 21 pulls
		// in by 0.35.
		Vec3 side = fromAxis.scale(Mth.clamp((core * 2.0 - r) / core, -1.0, 1.0) * 0.35 / r);
		return (a >= 0.0 ? PlanetNine.AXIS : PlanetNine.AXIS.scale(-1)).scale(DRIFT).add(side);
	}

	/** The direction the jet flows at a point, or zero outside it. */
	public static Vec3 current(Vec3 pos) {
		return zone(pos) == 0 ? Vec3.ZERO : (along(pos) >= 0.0 ? PlanetNine.AXIS : PlanetNine.AXIS.scale(-1));
	}

	/** Signed distance along the axis. */
	public static double along(Vec3 pos) {
		return pos.subtract(PlanetNine.CENTER).dot(PlanetNine.AXIS);
	}

	/** 0 outside the jet, 1 around the core, 2 inside the core. */
	public static int zone(Vec3 pos) {
		double along = along(pos);
		if (Math.abs(along) < BASE || Math.abs(along) > LENGTH) return 0;
		double r = PlanetNine.radial(pos);
		double core = core(along);
		// Zone 1 is the ring from the core radius out to three times it.
		return r < core ? 2 : r < core * 3.0 ? 1 : 0;
	}

	// --- ticking -------------------------------------------------------------------------------

	/**
	 * One pass for a ship near the jet: counts ticks in it, burns the hull in the core, and flings
	 * the ship once it has ridden long enough.
	 */
	static void tick(ServerLevel server, ShipEntity ship, ServerPlayer p, Anomalies.Pass st, Vec3 pos, long now) {
		// A pending fling is finished here on a later pass rather than in fling(). Nothing else in
		// this pass runs meanwhile.
		if (st.flingTo != null) {
			// A fling is pending: wait for the target chunk to load, at most 30 ticks.
			boolean loaded = server.getChunkSource().getChunkNow(
					Mth.floor(st.flingTo.x) >> 4, Mth.floor(st.flingTo.z) >> 4) != null;
			// Lands once the target chunk is loaded, or after 30 ticks regardless. The ticket is
			// renewed every 20 ticks while waiting.
			if (loaded || now - st.flingAt >= 30) land(server, ship, p, st, now);
			else if ((now - st.flingAt) % 20 == 0) ShipTravel.ticket(server, st.flingTo.x, st.flingTo.z);
			return;
		}

		Long start = HoleJet.start(server);
		// A missing jet, or one weaker than 0.05, resets the ride count.
		if (start == null || HoleJet.strength(server) < 0.05f) {
			st.jetTicks = 0;
			return;
		}

		int zone = zone(pos);
		if (zone == 0) {
			// Outside the jet the count falls by 2 per tick instead of resetting: 60 ticks in and
			// then 10 out leaves 40.
			st.jetTicks = Math.max(0, st.jetTicks - 2);
			return;
		}
		st.jetTicks++;

		// the core burns the hull once a second.
		if (zone == 2 && now - st.jetBurnAt >= 20) {
			st.jetBurnAt = now;
			ShipUpkeep.damage(server, ship, 2.5f);
		}

		// Fling after a full ride, or earlier once far enough up.
		boolean panic = st.jetTicks >= 20 && Math.abs(ship.getY()) > 1420.0;
		// panic allows a fling after only 20 ticks once the ship is beyond 1420 in absolute
		// height. jetRode holds the start tick of the event that last flung.
		if (st.jetRode != start && (st.jetTicks >= RIDE_TICKS || panic)) {
			st.jetRode = start;
			fling(server, ship, p, st, pos, now);
		}
	}

	/**
	 * Picks where the fling lands: far along where you are looking, flattened, and pushed out of
	 * any body it would end up inside.
	 */
	private static void fling(ServerLevel server, ShipEntity ship, ServerPlayer p, Anomalies.Pass st, Vec3 pos, long now) {
		Vec3 look = p.getViewVector(1.0f);
		// Vertical aim counts at 30 percent. Only a near-vertical look leaves too short a vector,
		// and then the fling heads toward the sun.
		Vec3 dir = new Vec3(look.x, look.y * 0.3, look.z);
		if (dir.lengthSqr() < 1.0e-3) dir = SpaceMap.SUN.center().subtract(pos);
		dir = dir.normalize();

		Vec3 target = pos.add(dir.scale(FLING));
		// The target is 40000 blocks out, with its height held within ±900.
		target = new Vec3(target.x, Mth.clamp(target.y, -900.0, 900.0), target.z);

		for (SpaceMap.Body b : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
			// A target within 1.6 radii plus 300 of a body is moved onto that shell, straight out
			// from the body's center. At the exact center it goes back along the fling direction.
			double shell = b.radius() * 1.6 + 300.0;
			Vec3 off = target.subtract(b.center());
			if (off.lengthSqr() < shell * shell) {
				Vec3 n = off.lengthSqr() < 1.0 ? dir.scale(-1) : off.normalize();
				target = b.center().add(n.scale(shell));
			}
		}

		st.flingTo = target;
		st.flingHeading = dir;
		st.flingAt = now;
		// Requests a load ticket at the target so the chunk can be ready by the landing pass.
		ShipTravel.ticket(server, target.x, target.z);
	}

	private static void land(ServerLevel server, ShipEntity ship, ServerPlayer p, Anomalies.Pass st, long now) {
		Anomalies.note("fling");
		Vec3 to = st.flingTo;
		Vec3 heading = st.flingHeading;
		// Cleared before teleporting so the landing does not repeat on the next pass.
		st.flingTo = null;
		st.flingHeading = null;

		// The fling refunds the fuel of a jump, up to a full tank.
		ShipKit kit = ship.kit();
		// Refunds one jump's fuel, capped at a full tank of tank() × 1000, so a tank of 4 caps at
		// 4000.
		kit.setFuel(Math.min(ship.form().tank() * 1000.0F,
				kit.fuel() + ShipStats.jumpCost(ship.form(), ship.form().jump())));
		ship.syncKit(true);
		PlanetNineWork.step(p, "jet");

		// Lowered by half the height so the ship's middle lands on the target.
		Vec3 at = new Vec3(to.x, to.y - ship.getBbHeight() * 0.5, to.z);
		ship.teleport(new TeleportTransition(
				server, at, Vec3.ZERO, ship.getYRot(), ship.getXRot(),
				TeleportTransition.DO_NOTHING));
		ship.setDeltaMovement(Vec3.ZERO);
		ship.pauseTravel();

		st.jetTicks = 0;
		st.safeUntil = now + 100L;
		ModCommon.LOGGER.debug("The jet of Planet Nine flung {} to {} {} {}",
				p.getScoreboardName(), Math.round(to.x), Math.round(to.y), Math.round(to.z));

		// You arrive still moving along the fling heading.
		Vec3 shove = heading.scale(ship.form().space().boostPerTick() * 1.5);
		for (Entity e : ship.getPassengers()) {
			if (e instanceof ServerPlayer rider) {
				Anomalies.send(rider, new AnomalyCuePayload(AnomalyCuePayload.Kind.JET_RIDE,
						Anomaly.PLANET_NINE.id(), to.x, to.y, to.z,
						(float) shove.x, (float) shove.y, (float) shove.z, (float) FLING, ItemStack.EMPTY));
			}
		}
	}
}
