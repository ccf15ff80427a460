package me.welbevik.unbound.space.anomaly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipRecords;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The dive beyond the event horizon of Planet Nine.
 * <p>
 * A dive lasts {@value #TICKS} ticks; crates circle around the ship's heading and are caught by
 * looking at them.
 */
public final class HoleDive {
	private HoleDive() {}

	/**
	 * 600 ticks is 30 seconds at 20 ticks per second. It is also the ramp length in crate() and
	 * part of the cleanup age in forget(level).
	 */
	public static final int TICKS = 600;
	public static final int CRATES = 6;
	/** Aim tolerance, 5 degrees. */
	public static final double AIM = Math.toRadians(5.0);

	public static final int HOLD = 14;

	/** What the hull keeps coming back. */
	private static final float HULL_KEEP = 0.6F;
	/** How far from Planet Nine you end up, on the axis. */
	private static final double EXIT = 260.0;

	/** One running dive. Server side because whether a crate counts has to be decided here. */
	static final class Dive {
		final long start;
		/** Per-dive seed, so two dives do not make the same path twice. */
		final long seed;
		final UUID ship;
		/** Heading at launch. Crates are placed around it. */
		final Vec3 forward;
		/**
		 * Bit mask of caught crates: bit i is set once crate i counts, so with six crates only
		 * bits 0 to 5 are used.
		 */
		int caught;
		/** The tick all crates were in, or -1. Drives the early exit. */
		long allAt = -1L;

		Dive(long start, long seed, UUID ship, Vec3 forward) {
			this.start = start;
			this.seed = seed;
			this.ship = ship;
			this.forward = forward;
		}
	}

	/**
	 * Keyed by player UUID, so a player has at most one dive, and a new begin() replaces the old
	 * one.
	 */
	private static final Map<UUID, Dive> DIVES = new HashMap<>();

	/** The heading the crates sit around. */
	public static Vec3 forward(float yRot, float xRot) {
		return Vec3.directionFromRotation(xRot, yRot);
	}

	/** An orthonormal frame around a direction. */
	public static Vec3[] frame(Vec3 forward) {
		// The helper axis switches when the heading is nearly vertical, since crossing with a
		// near-parallel vector gives a vector too short to normalize well. v completes the frame,
		// and both are unit and perpendicular to a unit heading.
		Vec3 u = forward.cross(Math.abs(forward.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
		Vec3 v = u.cross(forward).normalize();
		return new Vec3[]{u, v};
	}

	/**
	 * Where crate {@code i} is {@code t} ticks into the dive, as a unit vector seen from you.
	 * Each crate sits on a cone around the heading and circles it, faster as the dive goes on.
	 */
	public static Vec3 crate(long seed, int i, double t, Vec3 forward) {
		// seed + i gives each crate its own values, and the salts 201, 202 and 203 keep cone,
		// speed and start angle apart.
		double cone = Math.toRadians(12.0 + 26.0 * PlanetNine.hash(seed + i, 201));
		double spin = 0.010 + 0.014 * PlanetNine.hash(seed + i, 202);
		double dir = i % 2 == 0 ? 1.0 : -1.0;
		// The factor on t rises from 1 at the start to 2.2 at t = TICKS, so the angle advances
		// faster late in the dive. Even crates turn one way, odd ones the other.
		double a = PlanetNine.hash(seed + i, 203) * Math.PI * 2.0
				+ spin * dir * t * (1.0 + 1.2 * t / TICKS);

		Vec3[] frame = frame(forward);
		Vec3 side = frame[0].scale(Math.cos(a)).add(frame[1].scale(Math.sin(a)));
		// With a unit heading the result has unit length, since cos² + sin² = 1 over perpendicular
		// parts.
		return forward.scale(Math.cos(cone)).add(side.scale(Math.sin(cone)));
	}

	/** Whether there is a Hawking spark in the ship's hold or the player's inventory. */
	static boolean hasSpark(ShipEntity ship, ServerPlayer p) {
		Item spark = ModAnomalies.HAWKING_SPARK.get();
		Container hold = ShipRecords.hold(ship);
		for (int i = 0; i < hold.getContainerSize(); i++)
			if (hold.getItem(i).is(spark)) return true;
		return p.getInventory().hasAnyMatching(s -> s.is(spark));
	}

	/** Take one spark to spend on the way out. Returns whether there was one. */
	private static boolean burnSpark(ShipEntity ship, ServerPlayer p) {
		Item spark = ModAnomalies.HAWKING_SPARK.get();
		Container hold = ShipRecords.hold(ship);
		for (int i = 0; i < hold.getContainerSize(); i++) {
			ItemStack s = hold.getItem(i);
			if (s.is(spark)) {
				s.shrink(1);
				hold.setChanged();
				return true;
			}
		}
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			ItemStack s = p.getInventory().getItem(i);
			if (s.is(spark)) {
				s.shrink(1);
				return true;
			}
		}
		return false;
	}

	static boolean diving(ServerPlayer p) {
		return DIVES.containsKey(p.getUUID());
	}

	static void begin(ServerLevel server, ShipEntity ship, ServerPlayer p, Vec3 pos, long now) {
		// The client only gets the low 20 bits of this seed, and aim() uses those same bits, so
		// both sides place the crates on the same path.
		long seed = now * 31 + p.getId();
		float yaw = ship.getYRot();
		float pitch = ship.getXRot();
		DIVES.put(p.getUUID(), new Dive(now, seed, ship.getUUID(), forward(yaw, pitch)));
		ModCommon.LOGGER.debug("{} dives beyond the event horizon of Planet Nine", p.getScoreboardName());
		Anomalies.note("dive_in");

		Anomalies.cue(server, AnomalyCuePayload.of(AnomalyCuePayload.Kind.SWALLOWED,
				Anomaly.PLANET_NINE.id(), pos.x, pos.y, pos.z, 0f), 800.0);
		// Every player aboard gets the dive cue.
		for (Entity e : ship.getPassengers())
			if (e instanceof ServerPlayer rider)
				Anomalies.send(rider, new AnomalyCuePayload(AnomalyCuePayload.Kind.DIVE_IN,
						Anomaly.PLANET_NINE.id(), pos.x, pos.y, pos.z,
						shown(now), yaw, pitch, seed & 0xFFFFFL, ItemStack.EMPTY));
	}

	/** The low 20 bits of a long, as the cue carries it to the client. */
	private static long shown(long v) {
		return v & 0xFFFFFL;
	}

	/** Drive the dive for one pass. Returns false if this player is not diving. */
	static boolean tick(ServerLevel server, ShipEntity ship, ServerPlayer p, Anomalies.Pass st, long now) {
		Dive d = DIVES.get(p.getUUID());
		if (d == null) return false;
		if (!d.ship.equals(ship.getUUID())) {
			// a different ship than the one that dove: the dive is dropped.
			DIVES.remove(p.getUUID());
			return false;
		}

		long t = now - d.start;
		// The early exit comes 40 ticks, two seconds, after the last crate was caught.
		boolean allIn = d.allAt >= 0L && now - d.allAt >= 40L;
		if (t >= TICKS || allIn) {
			st.safeUntil = now + 100L;
			st.inWell = true;
			// Credits the time spent in seconds at 90 percent, so a full 600-tick dive adds 27.0.
			HoleClock.add(p, t / 20.0 * 0.9);
			exit(server, ship, p, d);
		}
		return true;
	}

	/** The player aimed at a crate. It counts if the view is close enough to where the crate is. */
	static void aim(ServerLevel server, ShipEntity ship, ServerPlayer p, int crate) {
		Dive d = DIVES.get(p.getUUID());
		// Ignored when not diving, for an index outside 0 to 5, or for a crate already caught. So
		// each crate counts once and allAt is set once.
		if (d == null || crate < 0 || crate >= CRATES || (d.caught & (1 << crate)) != 0) return;
		long t = server.getGameTime();
		// Timing uses the server's clock, not the client's. dir and the view are unit vectors, so
		// their dot is the cosine of the angle between them: 5 × 2.2 = 11 degrees, cosine about
		// 0.982.
		Vec3 dir = crate(shown(d.seed), crate, t - d.start, d.forward);
		// the aim tolerance, widened by a factor of 2.2.
		if (dir.dot(p.getViewVector(1f)) < Math.cos(AIM * 2.2)) return;

		d.caught |= (1 << crate);
		if (Integer.bitCount(d.caught) == CRATES) d.allAt = t;
		// The whole ship hears the catch, not just whoever aimed.
		Vec3 at = p.position();
		for (Entity e : ship.getPassengers())
			if (e instanceof ServerPlayer rider)
				Anomalies.send(rider, AnomalyCuePayload.of(AnomalyCuePayload.Kind.DIVE_CATCH,
						Anomaly.PLANET_NINE.id(), at.x, at.y, at.z, crate));
	}

	private static void exit(ServerLevel server, ShipEntity ship, ServerPlayer p, Dive d) {
		// Removed first so the dive ends even when the ship is swallowed below.
		DIVES.remove(p.getUUID());
		Anomalies.note("dive_out");
		Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);

		// Creative players come out without spending a spark.
		if (!p.isCreative() && !burnSpark(ship, p)) {
			// No spark to come out on: the well swallows you.
			PlanetNineWork.swallow(server, ship, p, at);
			return;
		}

		// Rewards scale with crates caught: 4 crates give 12 stardust and 4 disk plasma. All six
		// also return a spark.
		int n = Integer.bitCount(d.caught);
		Anomalies.give(p, ModItems.STARDUST.get(), n * 3);
		Anomalies.give(p, ModAnomalies.DISK_PLASMA.get(), n);
		if (n == CRATES) Anomalies.give(p, ModAnomalies.HAWKING_SPARK.get(), 1);

		// The hull keeps 60 percent and never drops below 1: 50 becomes 30, and 1.2 becomes 1.
		ship.setHull(Math.max(1f, ship.hull() * HULL_KEEP));
		Vec3 out = PlanetNine.CENTER.add(PlanetNine.AXIS.scale(EXIT));
		// Half the height is subtracted so the ship's middle ends up at the exit point.
		ship.teleportTo(out.x, out.y - ship.getBbHeight() * 0.5, out.z);
		ship.setDeltaMovement(Vec3.ZERO);
		PlanetNineWork.step(p, "dive");
		ModCommon.LOGGER.debug("{} came back from beyond the event horizon with {} of {} crates",
				p.getScoreboardName(), n, CRATES);

		// You come out pushed along the axis.
		Vec3 thrown = PlanetNine.AXIS.scale(ship.form().space().boostPerTick() * 1.6);
		for (Entity e : ship.getPassengers())
			if (e instanceof ServerPlayer rider)
				Anomalies.send(rider, new AnomalyCuePayload(AnomalyCuePayload.Kind.DIVE_OUT,
						Anomaly.PLANET_NINE.id(), out.x, out.y, out.z,
						(float) thrown.x, (float) thrown.y, (float) thrown.z, n, ItemStack.EMPTY));
	}

	static void forget(UUID p) {
		DIVES.remove(p);
	}

	static void forget(ServerLevel level) {
		long now = level.getGameTime();
		// Drops dives whose player this level does not find, and any older than 1000 ticks, well
		// past the 600 at which tick() ends them.
		DIVES.entrySet().removeIf(e -> level.getPlayerByUUID(e.getKey()) == null
				|| now - e.getValue().start > TICKS + 400L);
	}
}
