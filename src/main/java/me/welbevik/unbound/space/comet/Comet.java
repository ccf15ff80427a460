package me.welbevik.unbound.space.comet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * One comet passage, twenty-four thousand ticks across.
 *
 * <p>The path is a parabola around the sun. Up to forty candidate orbits are tried, and the first
 * whose whole path keeps a margin from every body in the solar system wins (see {@link #clear}).
 *
 * <p>The whole event is a pure function of its start tick.
 */
public final class Comet {

	/** Event id in the solar system. */
	public static final String EVENT = "comet";
	/** Event id in other dimensions. */
	public static final String SKY_EVENT = "comet_sky";

	/** 24,000 ticks, one run of day and night. */
	public static final int TICKS = 24000;
	/** Distance from the sun at the start and end of the passage. */
	public static final double EDGE = 20000;
	/** The path stays at least this far, plus twenty, above or below the ecliptic. */
	private static final double LAYER = 290;
	/** Margin kept from the surface of every body. */
	private static final double CLEAR = 760;
	/** Activity floor far from the sun. */
	private static final double COLD = 0.12;
	public static final double DAY = 0.10;

	/** Ticks each jet fires in its cycle. */
	private static final double JET_ON = 160;

	/**
	 * Concurrent map, since lookups may come from more than one thread. Entries are keyed by start
	 * tick.
	 */
	private static final Map<Long, Comet> CACHE = new ConcurrentHashMap<>();

	private final long start;
	/** Perihelion: distance at closest approach. */
	private final double perihelion;
	/** Orbital rate, sized so the passage runs from {@link #EDGE} to {@link #EDGE}. */
	private final double speed;
	/** Unit perihelion direction. */
	private final double px, pz;
	/** Unit tangent, ninety degrees round from perihelion on the side it rounds. */
	private final double tx, tz;
	/** Height of the path off the ecliptic, and how far it tilts across the passage. */
	private final double height, slope;
	/** Parabolic anomaly at the ends of the passage. */
	private final double edgeD;
	/** Spin axis, spin period in seconds and starting phase. */
	private final double axisX, axisY, axisZ, period, phase;
	/** Catalogue number. */
	private final int number;
	/** Seed for the nucleus shape. */
	private final long shapeSeed;

	private Comet(long start) {
		this.start = start;

		// Everything below derives from this seed, so one start tick always yields the same comet.
		long seed = Hashing.splitMix(start * -7046029254386353131L + 1374496673L);
		// If none of the 40 attempts clears, the last attempt's orbit is kept as is.
		double peri = 0, speed = 0, angle = 0, sweep = 1, height = 0, slope = 0, edge = 0;
		// Rejection sampling: keep the first orbit whose whole path clears every body.
		for (int attempt = 0; attempt < 40; attempt++) {
			long s = Hashing.splitMix(seed + attempt * 7146057691288625177L);
			// Perihelion between 5000 and 9000 blocks.
			peri = 5000 + 4000 * unit(s, 1);
			angle = unit(s, 2) * Math.PI * 2;
			// About 70% of comets round the sun one way, 30% the other.
			sweep = unit(s, 3) < 0.7 ? 1 : -1;
			// Above or below the ecliptic.
			double side = unit(s, 4) < 0.5 ? 1 : -1;
			// The tilt is bounded so the whole passage stays between LAYER + 20 and 1100 blocks off
			// the ecliptic.
			double middle = 420 + 480 * unit(s, 5);
			// tanh stays within ±1, so y stays within middle ± tilt. E.g. middle 420 allows ±110
			// (310..530); middle 900 allows ±200 (700..1100).
			double tilt = (unit(s, 6) * 2 - 1) * Math.max(0, Math.min(middle - LAYER - 20, 1100 - middle));
			height = side * middle;
			slope = tilt;
			// Parabolic distance is peri * (1 + u²). At u = edge that is EDGE, e.g. peri 5000
			// gives edge 2 and 5000 * 5 = 20000.
			edge = Math.sqrt(EDGE / peri - 1);
			// Sized so the comet is EDGE from the sun at both ends of the passage.
			speed = (edge + edge * edge * edge / 3) * 2 * peri / (TICKS / 40.0);
			if (clear(peri, angle, sweep, height, slope, edge)) {
				break;
			}
		}
		this.perihelion = peri;
		this.speed = speed;
		this.px = Math.cos(angle);
		this.pz = Math.sin(angle);
		// Perihelion direction turned ninety degrees; sweep's sign sets the direction of travel.
		this.tx = -Math.sin(angle) * sweep;
		this.tz = Math.cos(angle) * sweep;
		this.height = height;
		this.slope = slope;
		this.edgeD = edge;

		long s2 = Hashing.splitMix(seed ^ 0x2545F4914F6CDD1DL);
		// Spin axis at most about 57 degrees off vertical. scale keeps the axis unit length.
		double axisY = 0.55 + 0.45 * unit(s2, 1);
		double horiz = unit(s2, 2) * Math.PI * 2;
		double scale = Math.sqrt(1 - axisY * axisY);
		this.axisX = Math.cos(horiz) * scale;
		this.axisY = axisY;
		this.axisZ = Math.sin(horiz) * scale;
		// Spin period 110 to 190 seconds; catalogue numbers run 100 to 999.
		this.period = 110 + 80 * unit(s2, 3);
		this.phase = unit(s2, 4) * Math.PI * 2;
		this.number = 100 + (int) (unit(s2, 5) * 900);
		this.shapeSeed = Hashing.splitMix(seed ^ 0x7F4A7C159E3779B9L);
	}

	public static Comet of(long start) {
		return CACHE.computeIfAbsent(start, Comet::new);
	}

	/** The comet for the level's current sky event, if any. */
	public static @Nullable Comet current(Level level) {
		Events.Active active = Events.find(level, SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
				? EVENT : SKY_EVENT);
		if (active == null) {
			return null;
		}
		// Keyed by start, so it belongs to one passage until it is forgotten. Swept so a
		// long-running server does not accrete them.
		if (CACHE.size() > 16) {
			// Drops every entry but the running passage once more than 16 build up.
			CACHE.keySet().removeIf(k -> k != active.start());
		}
		return of(active.start());
	}

	/** Whether nothing with any volume lies on this whole flight, margin included. */
	private static boolean clear(double peri, double angle, double sweep,
			double height, double slope, double edge) {
		double px = Math.cos(angle), pz = Math.sin(angle);
		double tx = -Math.sin(angle) * sweep, tz = Math.cos(angle) * sweep;
		// 81 samples evenly spaced in anomaly rather than time, with ends inclusive at ±edge.
		for (int i = 0; i <= 80; i++) {
			double u = -edge + 2 * edge * i / 80;
			double r = peri * (1 - u * u);
			double d = 2 * peri * u;
			double x = px * r + tx * d;
			double z = pz * r + tz * d;
			// Same curve {@link #position} draws, or this checks a path it is not walking.
			double y = height + slope * Math.tanh(u);
			for (SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
				Vec3 c = body.center();
				double reach = body.radius() + CLEAR;
				double dx = x - c.x, dy = y - c.y, dz = z - c.z;
				if (dx * dx + dy * dy + dz * dz < reach * reach) {
					return false;
				}
			}
		}
		return true;
	}

	public long start() {
		return start;
	}

	public long end() {
		return start + TICKS;
	}

	public long perihelionTick() {
		return start + TICKS / 2;
	}

	public int number() {
		return number;
	}

	public long shapeSeed() {
		return shapeSeed;
	}

	public double perihelion() {
		return perihelion;
	}

	/** Barker's equation: time since perihelion to parabolic anomaly, exactly. */
	private double barker(double t) {
		// Seconds since perihelion, negative before it, which gives negative u on the inbound leg.
		double m = 1.5 * ((t - (start + TICKS / 2.0)) / 20 * speed / (2 * perihelion));
		double w = Math.cbrt(m + Math.sqrt(m * m + 1));
		// Real root of u³ + 3u = 2m, i.e. u + u³/3 = 2m/3, matching the speed sizing in the
		// constructor.
		return w - 1 / w;
	}

	public Vec3 position(double t) {
		double u = barker(t);
		double r = perihelion * (1 - u * u);
		double d = 2 * perihelion * u;
		// The height eases from one level to another across the passage, flat at both ends.
		double y = height + slope * Math.tanh(u);
		return new Vec3(px * r + tx * d, y, pz * r + tz * d);
	}

	/** Blocks per tick actually covered around {@code t}. */
	public Vec3 velocity(double t) {
		double h = 0.5;
		// Central difference across one tick in total (t - 0.5 to t + 0.5).
		return position(t + h).subtract(position(t - h));
	}

	public double sunDistance(double t) {
		// The sun sits at the origin; this includes the height off the ecliptic.
		return position(t).length();
	}

	/** 0 at the start, perihelion at 0.5, 1 at the end. */
	public double progress(double t) {
		return Mth.clamp((t - start) / (double) TICKS, 0, 1);
	}

	/** How hard it is working, 0 at the start and end of the passage, 1 at perihelion. */
	public double activity(double t) {
		// COLD is the floor. Because of the height, the ends sit slightly beyond EDGE and
		// clamp to the floor.
		double toSun = COLD + 0.88 * Math.pow(Mth.clamp(
				1 - (sunDistance(t) - perihelion) / (EDGE - perihelion), 0, 1), 1.3);
		// A minute to light up, a minute to go out: neither arrives as a wall.
		double gate = Mth.clamp(Math.min(t - start, start + TICKS - t) / 1200, 0, 1);
		double s = gate * gate * (3 - 2 * gate);
		return toSun * s;
	}

	/** True for the first three minutes of the passage. */
	public boolean approaching(double t) {
		// 3600 ticks is three minutes.
		return t - start < 3600;
	}

	/** Blocks. */
	public double coma(double t) {
		return 140 + 420 * activity(t);
	}

	/** The plasma tail. */
	public double ionTail(double t) {
		return 900 + 7600 * activity(t);
	}

	/** The dust tail, shorter and trailing off the orbital curve. */
	public double dustTail(double t) {
		return 700 + 5200 * activity(t);
	}

	/**
	 * A point {@code age} along the dust tail at {@code t}: pushed away from the sun and bent back
	 * across the direction of travel, more so further out.
	 */
	public Vec3 dustPoint(double t, double age) {
		Vec3 at = position(t);
		// Points away from the sun.
		Vec3 sunward = at.normalize();
		Vec3 drift = velocity(t).scale(-1);
		// Keep only the part of the trailing direction across the sun line.
		Vec3 across = drift.subtract(sunward.scale(drift.dot(sunward)));
		// Avoids normalizing a zero vector when the motion lies along the sun line.
		Vec3 out = across.lengthSqr() < 1e-9 ? Vec3.ZERO : across.normalize();
		// The bend scales with the tail's length, so the fan opens in proportion.
		double kick = 0.5 * age * age / Math.max(1, dustTail(t));
		return at.add(sunward.scale(age * 0.94))
				.add(out.scale(kick));
	}

	/** Spin orientation at {@code t}, written into {@code into}. */
	public Quaterniond spin(double t, Quaterniond into) {
		double turns = phase + (t - start) / 20 / period * Math.PI * 2;
		return into.fromAxisAngleRad(axisX, axisY, axisZ, turns);
	}

	/** World position into the nucleus's spinning frame. */
	public Vector3d toLocal(Vec3 world, double t) {
		Vec3 rel = world.subtract(position(t));
		// A unit quaternion's conjugate is its inverse, undoing the spin.
		return spin(t, new Quaterniond()).conjugate().transform(new Vector3d(rel.x, rel.y, rel.z));
	}

	public Vec3 toWorld(double x, double y, double z, double t) {
		Vector3d v = spin(t, new Quaterniond()).transform(new Vector3d(x, y, z));
		return new Vec3(v.x, v.y, v.z);
	}

	/**
	 * How hard the jet at {@code dir} is firing at {@code t}, 0..1. Nothing vents while activity is
	 * low or the comet is still approaching; each jet runs on its own offset cycle, so no two jets
	 * breathe together.
	 */
	public double jet(org.joml.Vector3d dir, int id, double t) {
		double a = activity(t);
		if (a < 0.32 || approaching(t)) {
			return 0;
		}
		// Only the sunward side vents.
		double facing = toWorld(dir.x, dir.y, dir.z, t).dot(
				position(t).normalize().scale(-1));
		if (facing < 0.1) {
			return 0;
		}
		// Irregular: per-jet offset into the cycle.
		double cycle = (t - start + id * 83.0) % (JET_ON + 60);
		if (cycle > JET_ON) {
			return 0;
		}
		// 0..1..0 across the burst, so a vent opens and fades instead of blinking.
		double envelope = Mth.clamp(Math.min(cycle, JET_ON - cycle) / 12, 0, 1);
		// Facing ramps from 0.1 to 0.45 and activity from 0.32 to 0.62.
		return envelope
				* Mth.clamp((facing - 0.1) / 0.35, 0, 1)
				* Mth.clamp((a - 0.32) / 0.30, 0, 1);
	}

	/** Ticks until this jet's next burst, or -1 while inside a burst. */
	public double untilJet(org.joml.Vector3d dir, int id, double t) {
		double cycle = (t - start + id * 83.0) % (JET_ON + 60);
		// Timing only; activity and facing are not checked. E.g. cycle 190 gives 30 ticks.
		return cycle > JET_ON ? JET_ON + 60 - cycle : -1;
	}

	/** How far a vent reaches. Scales with activity. */
	public double jetLength(double t) {
		return 34 + 40 * activity(t);
	}

	/** A well-mixed double in [0,1). */
	static double unit(long seed, int shift) {
		// The top 53 bits scaled by 2^-53, so the result is in [0, 1).
		return (Hashing.splitMix(seed + shift * -3335678366873096957L) >>> 11)
				* (1.0 / (1L << 53));
	}
}
