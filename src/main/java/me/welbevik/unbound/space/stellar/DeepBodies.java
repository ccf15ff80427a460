package me.welbevik.unbound.space.stellar;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The procedural bodies of the deep places - the Helix brown dwarf and its gas knots, the Crab
 * pulsar and its nebula, and the Cygnus black hole with its disk, jets and companion star.
 *
 * <p>Each place's bodies are laid out into its {@linkplain StarField}, with implicit density and
 * per-voxel matter here, plus the beam, disk, tide and scan helpers for those places.
 */
public final class DeepBodies {

	// Matter ids used only by the deep bodies.
	/** Helix - the inner part of a knot's tail. */
	public static final int HELIX_VEIL = 20;
	/** Helix - the far end of a knot's tail and its noisy bright patches. */
	public static final int HELIX_EMBER = 21;
	/** Helix - a knot's head. */
	public static final int KNOT_DUST = 22;
	/** Helix - the back cusp of a knot's head. */
	public static final int KNOT_CUSP = 23;
	/** Helix - the dwarf's crust. */
	public static final int DWARF_CRUST = 24;
	/** Helix - crystal in the dwarf's spikes, surface patches and core. */
	public static final int DWARF_CRYSTAL = 25;

	// Crab - the synchrotron nebula and the neutron rocks in it.
	/** Crab - filament wisps. */
	public static final int CRAB_FILAMENT = 26;
	/** Crab - the nebula's toroidal shell around the pulsar. */
	public static final int SYNCHROTRON = 27;
	/** Crab - the neutron rocks riding the filaments and clustered at the survey sites. */
	public static final int NEUTRON_KNOT = 28;
	/** Crab - the pulsar itself. */
	public static final int PULSAR_CRUST = 29;

	// Cygnus - the black hole and what it feeds on.
	/** Cygnus - the mass-transfer stream from the companion to the disk. */
	public static final int STREAM_GAS = 30;
	/** Cygnus - plasma clumps scattered through the disk's rim band. */
	public static final int PLASMA_CLUMP = 31;

	/** Vertical half-extent of the bright region. */
	private static final double WORLD_HALF = 165;

	// ===========================================================================================
	//  HELIX - a brown dwarf alone in a wide shell of gas knots, each pointing away from it,
	//  with spikes thrown off its surface.
	// ===========================================================================================

	/** Helix symmetry axis. */
	public static final Vec3 HELIX_AXIS = new Vec3(0, -0.06, -1).normalize();
	/** Brown dwarf radius. */
	public static final double DWARF = 13;
	/** Dwarf heat distances (far / full); HEAT_FAR is also where the knot shell begins. */
	public static final double HEAT_FAR = 430, HEAT_FULL = 120;

	/**
	 * Rock spikes radiating from the dwarf (directions, normalized on use) - the dwarf's body is
	 * star-edged, not a tame globe.
	 */
	private static final Vec3[] SPIKES = {
			new Vec3(0.2, 1.0, 0.1), new Vec3(-0.3, -1.0, 0.2), new Vec3(1.0, 0.25, -0.3),
			new Vec3(-1.0, 0.1, 0.4), new Vec3(0.3, -0.2, 1.0), new Vec3(-0.1, 0.35, -1.0),
			new Vec3(0.7, 0.7, 0.6), new Vec3(-0.6, -0.5, -0.7)
	};

	// ---- Crab star system - M1, the pulsar and its nebula ------------------------------------
	/** Pulsar spin axis; the beam sweeps the plane perpendicular to it. */
	public static final Vec3 PULSAR_AXIS = new Vec3(0.3, 0.9, 0.3).normalize();
	/** Beam-rotation phase basis. */
	public static final Vec3 PULSAR_U, PULSAR_V;
	/** Beam sweep period in ticks, the beam's band half-width, and its reach. */
	public static final int SPIN = 160;
	public static final double BAND = Math.toRadians(8), BEAM = Math.toRadians(5), BEAM_REACH = 1000;
	/** Pulsar radius. */
	public static final double PULSAR = 3.0;
	/** The four survey sites: bearing (degrees, same frame as the beam) and distance (blocks). */
	private static final double[][] SURVEY = {{40, 270}, {130, 360}, {220, 420}, {310, 320}};
	public static final double SURVEY_REACH = 72;

	/** Accretion disk plane normal (also the jet axis). */
	public static final Vec3 DISK_AXIS = new Vec3(0.15, 0.95, -0.25).normalize();
	/** Disk-plane basis. */
	public static final Vec3 DISK_U, DISK_V;
	/** Hole event-horizon radius. */
	public static final double HORIZON = 18;
	/** Silhouette radius of the hole. */
	public static final double SHADOW = 47;
	/** The accretion disk radii, and the rim band near its outer edge. */
	public static final double DISK_IN = 34, DISK_OUT = 300;
	public static final double RIM_IN = 232, RIM_OUT = 322;
	public static final double DISK_HALF = 30;
	/** Where the hole's tide starts to act. */
	public static final double TIDE = 300;
	/** Radii of the well shell around the hole, and how far off the plane it begins. */
	public static final double WELL_IN = 55, WELL_OUT = 130;
	public static final double WELL_ABOVE = 22;
	/** The axial jets: start and end height, and base radius. */
	public static final double JET_FROM = 36, JET_TO = 1300, JET_RADIUS = 9;

	/** Direction to the companion star. */
	public static final Vec3 GIANT = new Vec3(-0.74, 0.22, -0.62).normalize();
	private static final String KEY = "space.unbound.stellar.mark.";
	/** Stream start anchor and the companion's own distance/radius. */
	public static final double STREAM_START = 1520, GIANT_DISTANCE = 2400, GIANT_RADIUS = 700;
	public static final double GIANT_HEAT_FAR = 520, GIANT_HEAT_FULL = 140;

	private DeepBodies() {}

	static {
		// The helper must not be nearly parallel to the axis, or the cross product collapses.
		// Axis, U and V then form an orthonormal frame, and bearings are measured from U toward V.
		Vec3 ph = Math.abs(PULSAR_AXIS.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		PULSAR_U = PULSAR_AXIS.cross(ph).normalize();
		PULSAR_V = PULSAR_AXIS.cross(PULSAR_U).normalize();
		Vec3 dh = Math.abs(DISK_AXIS.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		DISK_U = DISK_AXIS.cross(dh).normalize();
		DISK_V = DISK_AXIS.cross(DISK_U).normalize();
	}

	/** Register the scan source for the deep places. */
	public static void bootstrap() {
		// Registered once under INTERSTELLAR. scan() itself returns nothing for places other than
		// the three deep ones.
		ScanSources.register(StarPlaces.INTERSTELLAR, DeepBodies::scan);
	}

	/**
	 * Adds the bodies of a deep place to its field.
	 * Helix: the dwarf and its shell of knots.
	 * Crab: the pulsar, a synchrotron torus round it, filaments radiating into the outer shell with
	 * neutron rocks riding them, and rock clusters at the four survey sites.
	 * Cygnus: the hole is the terrain itself; the layout plants a ring of plasma clumps in the
	 * disk's rim band and a gas stream reaching out for the companion.
	 */
	static void layout(StarField f, StarPlace place, Vec3 center) {
		// Other places get no bodies from here.
		if (place == StarPlaces.HELIX) helix(f.bodies(), place, center);
		else if (place == StarPlaces.CRAB) crab(f.bodies(), place, center);
		else if (place == StarPlaces.CYGNUS) cygnus(f.bodies(), place, center);
	}

	private static void helix(List<StarField.Body> bodies, StarPlace place, Vec3 center) {
		// Fixed seeds make every layout identical on each run. Adding, removing or reordering any
		// r call shifts every draw after it.
		Random r = new Random(5116357L);
		bodies.add(new StarField.Body(StarField.Kind.DWARF, center, DWARF + 6, DWARF,
				new Vec3(0, 1, 0), 0, 0, DWARF_CRUST, 867056L));

		// A shell of gas knots around the dwarf, kept clear of the arrival point and of each other.
		Vec3 arrival = center.add(place.arrival());
		int placed = 0;
		// Up to 900 tries place at most 230 knots. Rejected tries still use up random draws, so
		// the count can come out below 230.
		for (int i = 0; i < 900 && placed < 230; i++) {
			double a = r.nextDouble() * Math.PI * 2;
			double n = r.nextDouble();
			// Squaring n pulls knots toward HEAT_FAR. For example, n = 0.5 gives 430 + 190 = 620.
			double rad = HEAT_FAR + n * n * 760;     // dense inward
			double y = (r.nextDouble() - 0.5) * 2 * WORLD_HALF * (0.4 + 0.6 * r.nextDouble());
			Vec3 at = center.add(Math.cos(a) * rad, y, Math.sin(a) * rad);
			if (at.distanceTo(center) > place.radius() - 90 || at.distanceTo(arrival) < 120) continue;
			double radius = 3.5 + r.nextDouble() * r.nextDouble() * 6;
			double len = radius * (6 + r.nextDouble() * 6);
			boolean clear = true;
			for (StarField.Body b : bodies)
				if (b.kind == StarField.Kind.KNOT && b.center().distanceTo(at) < b.size + radius + 26) {
					clear = false; break;
				}
			if (!clear) continue;

			// density() reads size as the head radius and second as the tail length along this
			// axis, so the tail extends outward from the dwarf.
			Vec3 axis = at.subtract(center).normalize();  // knots point away from the dwarf
			bodies.add(new StarField.Body(StarField.Kind.KNOT, at,
					len + radius * 1.3, radius, axis, len, 0, KNOT_DUST, r.nextLong()));
			placed++;
		}
	}

	private static void crab(List<StarField.Body> bodies, StarPlace place, Vec3 center) {
		Random r = new Random(3299545172L);

		// The pulsar, then the synchrotron shell - a torus ring hugging the spin plane.
		bodies.add(new StarField.Body(StarField.Kind.PULSAR, center, PULSAR + 1.5,
				PULSAR, PULSAR_AXIS, 0, 0, PULSAR_CRUST, 0x41E));
		bodies.add(new StarField.Body(StarField.Kind.TORUS, center, 72, 56,
				PULSAR_AXIS, 7, 0, SYNCHROTRON, 0x41F));

		// Filaments radiating from the pulsar into the outer shell. Each bends sideways span by
		// span at a jogging height, with a neutron rock riding every other span.
		Vec3 arrival = center.add(place.arrival());
		for (int f = 0; f < 30; f++) {
			Vec3 dir = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.12, r.nextGaussian()).normalize();
			Vec3 perp = new Vec3(-dir.z, (r.nextDouble() - 0.5) * 0.3, dir.x).normalize();
			double dist = 330 + r.nextDouble() * 900;   // from the synchrotron ring out through the far shell
			int spans = 6 + r.nextInt(7);
			double bend = 0.045 + r.nextDouble() * 0.03;
			Vec3 dLast = dir;
			double jog = (r.nextDouble() - 0.5) * 2 * WORLD_HALF * 0.8;
			for (int s = 0; s < spans; s++) {
				// Each span turns the heading toward perp by bend within the XZ plane, about 2.6°
				// to 4.3° per span, over 6 to 12 spans.
				Vec3 d = new Vec3(dLast.x + perp.x * bend, 0, dLast.z + perp.z * bend).normalize();
				// perp takes a random walk. Its component along d is then removed, so it stays
				// perpendicular to the new heading.
				perp = perp.add(new Vec3(r.nextGaussian(), 0, r.nextGaussian()).scale(0.25))
						.subtract(d.scale(perp.dot(d))).normalize();
				double dA = dist + Math.sin(s * 0.8 + f) * 40;
				double y0 = Mth.clamp(jog + Math.sin(s * 0.6 + f) * 30, -WORLD_HALF, WORLD_HALF);
				double y1 = Mth.clamp(jog + Math.sin((s + 1) * 0.6 + f) * 30, -WORLD_HALF, WORLD_HALF);
				Vec3 a = center.add(dLast.x * dA, y0, dLast.z * dA);
				Vec3 b = center.add(d.x * dA, y1, d.z * dA);
				dLast = d;

				// A skipped span still advances dLast, so the filament keeps bending past the gap.
				// It draws no randoms, though, so moving the arrival point reshuffles every later
				// body.
				if (a.add(b).scale(0.5).distanceTo(center) > place.radius() - 60
						|| a.add(b).scale(0.5).distanceTo(arrival) < 90) continue;
				// The half-length is 0.62 of the span plus 4, so neighbouring wisps overlap and
				// the filament reads as continuous.
				double half = a.distanceTo(b) * 0.62 + 4, rr = 3.2 + r.nextDouble() * 3;
				bodies.add(new StarField.Body(StarField.Kind.WISP, a.add(b).scale(0.5),
						half * 1.2, half, b.subtract(a), rr, rr * (0.7 + r.nextDouble() * 0.4),
						CRAB_FILAMENT, r.nextLong()));
				if (s % 2 == 1)   // a neutron rock riding the filament
					rock(bodies, a.add(b).scale(0.5).add(randomUnit(r).scale(rr * 0.4)),
							1.8 + r.nextDouble() * 1.6, NEUTRON_KNOT, r);
			}
		}

		// The survey sites: a large rock at each site with four smaller ones around it.
		for (int i = 0; i < SURVEY.length; i++) {
			Vec3 site = survey(center, i);
			for (int k = 0; k < 5; k++)
				rock(bodies, site.add(randomUnit(r).scale(k == 0 ? 0 : 9 + r.nextDouble() * 6)),
						k == 0 ? 5.0 : 2.2 + r.nextDouble() * 1.4, NEUTRON_KNOT, r);
		}
	}

	private static void cygnus(List<StarField.Body> bodies, StarPlace place, Vec3 center) {
		Random r = new Random(49601L);

		// Plasma clumps scattered around the disk's rim band, close to the plane.
		for (int k = 0; k < 120; k++) {
			// Each clump keeps its own 3° slot, jittered up to 0.7 of a slot, so the ring stays
			// evenly spread.
			double a = Math.PI * 2 * (k + r.nextDouble() * 0.7) / 120;
			// The radius spans 232 to 322, which is exactly RIM_IN to RIM_OUT. The next line keeps
			// clumps within ±4.5 blocks of the plane.
			double rad = RIM_IN + r.nextDouble() * 90;
			double y = (r.nextDouble() - 0.5) * 9;
			rock(bodies, center.add(DISK_U.scale(Math.cos(a) * rad)).add(DISK_V.scale(Math.sin(a) * rad))
					.add(DISK_AXIS.scale(y)), 2.6 + r.nextDouble() * r.nextDouble() * 4, PLASMA_CLUMP, r);
		}

		// The mass-transfer stream: from the companion's side to the disk edge, arcing above the plane.
		int spans = 26;
		Vec3 a = stream(center, 0);
		for (int i = 1; i <= spans; i++) {
			// 26 spans chain the 27 bezier samples, with each span's end carried forward as the
			// next span's start.
			Vec3 b = stream(center, (double) i / spans);
			Vec3 mid = a.add(b).scale(0.5);

			double half = a.distanceTo(b) * 0.66 + 6;
			// The stream radius goes from about 10 at the giant end to 5 at the disk, plus up to
			// 3.
			double rr = 10 - 5 * ((double) i / spans) + r.nextDouble() * 3;  // thins toward the disk
			bodies.add(new StarField.Body(StarField.Kind.WISP, mid, half * 1.2, half,
					b.subtract(a), rr, rr * 0.8, STREAM_GAS, r.nextLong()));
			a = b;
		}
	}

	/** Stream point at t in [0,1]: a quadratic bezier from the giant's side (t=0) to the disk's outer edge, pushed above the plane. */
	public static Vec3 stream(Vec3 center, double t) {
		// The start is the giant's direction flattened to the horizontal, 1520 blocks out and
		// raised 120.
		Vec3 p0 = center.add(new Vec3(GIANT.x, 0, GIANT.z).normalize().scale(STREAM_START)).add(0, 120, 0);
		// The stream meets the disk edge about 1.1 radians behind the giant's bearing in the disk plane.
		double leadPhase = Math.atan2(GIANT.dot(DISK_V), GIANT.dot(DISK_U)) - 1.1;
		Vec3 p2 = center.add(DISK_U.scale(Math.cos(leadPhase) * DISK_OUT))
				.add(DISK_V.scale(Math.sin(leadPhase) * DISK_OUT));
		// The control point sits 40 along the disk normal. A quadratic bezier reaches half of
		// that, 20 blocks above the chord midpoint, at t = 0.5.
		Vec3 c = p0.add(p2).scale(0.5).add(DISK_AXIS.scale(40));  // overshoot above the plane, then fall in
		double u = 1 - t;
		return p0.scale(u * u).add(c.scale(2 * t * u)).add(p2.scale(t * t));
	}

	private static void rock(List<StarField.Body> bodies, Vec3 at, double size, int mat, Random r) {
		Vec3 seed = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
		bodies.add(new StarField.Body(StarField.Kind.ROCK, at, size * 1.25, size, seed,
				0.4 + r.nextDouble() * 0.45, 0.45 + r.nextDouble() * 0.45, mat, r.nextLong()));
	}

	private static Vec3 randomUnit(Random r) {
		return new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
	}

	// ===========================================================================================
	//  DENSITY (implicit surfaces) and per-voxel matter for the deep bodies.
	//  Positive is solid; -1 for empty.
	// ===========================================================================================

	/** Implicit density for a field body, in local (dx,dy,dz) - centre-relative coordinates. */
	static float density(StarField.Body b, double dx, double dy, double dz, double d2) {
		return switch (b.kind) {
			case KNOT -> {
				double r = b.size;
				double along = dx * b.ax + dy * b.ay + dz * b.az;
				double noise = (Hashing.noise(dx * 0.45 + b.sx, dy * 0.45 + b.sy, dz * 0.45 + b.sz) - 0.5) * 0.7;
				// The head is a noisy sphere. The floor of 0.05 keeps every head voxel clearly
				// positive, and so solid.
				if (1 - d2 / (r * r) + noise > 0) yield (float) Math.max(0.05, 1 - d2 / (r * r) + noise);
				// The tail exists only in front of the head, away from the dwarf, out to the tail
				// length.
				if (along <= 0 || along > b.second) yield -1f;
				double t = along / b.second;                               // flare at 0, taper to the tip
				// The tail radius runs from 0.95r + 1 at the base to 1 at the tip. With r = 6 it
				// is about 4.9 halfway out, and the t × 0.35 term thins it further.
				double rr = r * 0.95 * Math.pow(1 - t, 0.55) + 1;
				// This is the squared distance from the axis, which assumes the stored axis is
				// unit length.
				double perp = d2 - along * along;
				double n2 = (Hashing.noise(along * 0.09 + b.sx, dx * 0.2 + b.sy, dz * 0.2 + dy * 0.2 + b.sz) - 0.55) * 1.1;
				yield (float) (1 - perp / (rr * rr) + n2 - t * 0.35);
			}
			case DWARF -> {
				// The brown dwarf: a rounded body throwing spikes, so the silhouette is
				// star-edged, not a tame globe.
				double rDwarf = b.size;
				double core = 1 - d2 / (rDwarf * rDwarf);
				if (core > 0) yield (float) Math.max(0.05, core);
				// Outside the base sphere: only the spikes are solid.
				yield (float) spike(dx, dy, dz, rDwarf);
			}
			case PULSAR -> (float) (1 - d2 / (b.size * b.size));   // a plain hard sphere
			case TORUS -> {
				// A noisy gas ring round the body's axis, at radius size with tube radius second.
				double along = dx * b.ax + dy * b.ay + dz * b.az;
				// Clamping at zero guards against rounding making d2 slightly smaller than along².
				double cyl = Math.sqrt(Math.max(0, d2 - along * along));   // distance from the ring axis
				double ring = Math.sqrt((cyl - b.size) * (cyl - b.size) + along * along);
				if (ring > b.second * 1.6) yield -1f;
				double n = Hashing.noise(dx * 0.12 + b.sx, dy * 0.12 + b.sy, dz * 0.12 + b.sz);
				yield (float) (1 - ring * ring / (b.second * b.second) + (n - 0.55) * 1.4);
			}
			default -> -1f;
		};
	}

	/** Occupancy of the dwarf's spikes just outside its radius (at most 1, positive inside a spike). */
	private static double spike(double dx, double dy, double dz, double rDwarf) {
		double best = -1;
		for (Vec3 s : SPIKES) {
			Vec3 u = s.normalize();
			double along = dx * u.x + dy * u.y + dz * u.z;   // distance out along the spike
			// A spike runs from r - 2 to r + 6. Its width tapers from 2.6 to 0.29, so it never
			// reaches zero and the division stays finite.
			if (along < rDwarf - 2 || along > rDwarf + 6) continue;
			double perp = dx * dx + dy * dy + dz * dz - along * along;
			double width = 2.6 * (1 - (along - (rDwarf - 2)) / 9);
			best = Math.max(best, 1 - perp / (width * width));
		}
		return best;   // negative = not in any spike
	}

	/** Matter to paint a solid-voxel at local (dx,dy,dz) from this body (falls back to b.matter). */
	static int matter(StarField.Body b, double dx, double dy, double dz, double d2) {
		return switch (b.kind) {
			case KNOT -> {
				// The head is dust with a cusp at its back; the tail is veil, turning ember far out
				// or in noisy patches.
				double r = b.size;
				// This must match the head term in density(). Otherwise head voxels would be
				// painted as tail.
				double flare = 1 - d2 / (r * r) + (Hashing.noise(dx * 0.45 + b.sx, dy * 0.45 + b.sy, dz * 0.45 + b.sz) - 0.5) * 0.7;
				double along = dx * b.ax + dy * b.ay + dz * b.az;
				if (flare > 0)
					yield (along < -r * 0.3 && flare < 0.42) ? KNOT_CUSP : KNOT_DUST;
				yield (along > b.second * 0.45) || Hashing.noise(dx * 0.3 + b.sz, dy * 0.3 + b.sx, dz * 0.3 + b.sy) > 0.68
						? HELIX_EMBER : HELIX_VEIL;
			}
			case DWARF -> {
				// Crust with crystal in the spikes, in noisy patches near the surface, and at the core.
				double r = b.size;
				// Outside the base sphere only spike voxels are solid, so all of them are crystal.
				if (d2 > r * r) yield DWARF_CRYSTAL;
				double depth = Math.sqrt(d2);
				if (depth > r - 3 && Hashing.noise(dx * 0.42 + b.sx, dy * 0.42 + b.sy, dz * 0.42 + b.sz) > 0.57)
					yield DWARF_CRYSTAL;
				yield depth < 4.5 ? DWARF_CRYSTAL : DWARF_CRUST;
			}
			case PULSAR -> PULSAR_CRUST;
			default -> b.matter;                                  // other bodies keep their own matter
		};
	}

	// ===========================================================================================
	//  CRAB BEAM - the survey sites and the two-spoke beam sweeping the pulsar's plane.
	// ===========================================================================================

	/** World position of survey site i around the pulsar. */
	public static Vec3 survey(Vec3 center, int i) {
		double ang = Math.toRadians(SURVEY[i][0]);
		return center.add(PULSAR_U.scale(Math.cos(ang) * SURVEY[i][1]))
				.add(PULSAR_V.scale(Math.sin(ang) * SURVEY[i][1]));
	}

	public static int surveys() { return SURVEY.length; }

	/** Current beam direction (unit, in the pulsar rotation plane) at a fractional time. */
	public static Vec3 beam(double time) {
		// Splitting time into whole ticks and a fraction keeps the phase in [0, 2π) even for
		// negative time: at -1.5, floor is -2, floorMod gives 158, plus 0.5 is 158.5 of 160 ticks.
		double ph = Math.PI * 2 * (Math.floorMod((long) Math.floor(time), SPIN)
				+ (time - Math.floor(time))) / SPIN;
		return PULSAR_U.scale(Math.cos(ph)).add(PULSAR_V.scale(Math.sin(ph)));
	}

	/** Beam intensity on a point at a tick (0 = not lit); boost is the lit arc behind each spoke, in ticks. */
	public static float beamHit(Vec3 pulsar, Vec3 at, long tick, int boost) {
		Vec3 rel = at.subtract(pulsar);
		double dist = rel.length();
		if (dist < PULSAR + 1 || dist > BEAM_REACH) return 0;
		// The band widens up close so it always covers the pulsar's own size.
		double plane = Math.asin(Mth.clamp(rel.dot(PULSAR_AXIS) / dist, -1, 1));
		// The minimum band is the angle the pulsar subtends. At the nearest accepted distance of 4
		// this is about 45°. Beyond about 28 blocks it falls below BAND, and BAND takes over.
		double band = Math.max(BAND, Math.atan2(PULSAR + 1, dist));
		if (Math.abs(plane) > band) return 0;
		double bearing = Math.atan2(rel.dot(PULSAR_V), rel.dot(PULSAR_U));
		// Two-spoke lighthouse: a main spoke and its reverse.
		double ph = Math.PI * 2 * Math.floorMod(tick, SPIN) / SPIN;
		// The lit arc trailing each spoke. A boost of 8 ticks is 8/160 of a turn, or 18°.
		double oneSpoke = Math.PI * 2 * boost / SPIN;                 // lit arc trailing each spoke
		for (int arm = 0; arm < 2; arm++) {
			double off = Num.wrapRadians(ph + arm * Math.PI - bearing);
			// Intensity fades with distance and is clamped: 1.0 up to 200 blocks, then 0.5 at 700,
			// and never below 0.3.
			if (off >= 0 && off < oneSpoke) return (float) Mth.clamp(1.2 - dist / BEAM_REACH, 0.3, 1);
		}
		return 0;
	}

	/** Ticks until the next spoke sweeps over a point (-1 = out of the beam's reach or band). */
	public static int beamIn(Vec3 pulsar, Vec3 at, double time) {
		Vec3 rel = at.subtract(pulsar);
		double dist = rel.length();
		if (dist < PULSAR + 1 || dist > BEAM_REACH) return -1;
		double plane = Math.asin(Mth.clamp(rel.dot(PULSAR_AXIS) / dist, -1, 1));
		// This band is 1.6 times the lit band in beamHit, so a countdown is shown slightly before
		// and after the point is actually lit.
		if (Math.abs(plane) > Math.max(BAND, Math.atan2(PULSAR + 1, dist)) * 1.6) return -1;
		double bearing = Math.atan2(rel.dot(PULSAR_V), rel.dot(PULSAR_U));
		double ph = Math.PI * 2 * (time % SPIN) / SPIN;
		double age = Double.MAX_VALUE;
		for (int arm = 0; arm < 2; arm++) {
			double off = Num.wrapRadians(bearing - ph - arm * Math.PI);
			// A negative offset means this spoke has just passed, so adding a full turn gives the
			// angle it must still sweep before it returns.
			if (off < 0) off += Math.PI * 2;
			age = Math.min(age, off);
		}
		// Converts the smaller remaining angle to ticks. For example, π/2 left is 0.25 × 160 = 40
		// ticks. The two spokes are half a turn apart, so the wait never exceeds about 80 ticks.
		return (int) Math.round(age / (Math.PI * 2) * SPIN);     // 0 = passing right now
	}

	/** [height above disk plane, perpendicular radius] of a world point. */
	public static double[] disk(Vec3 hole, Vec3 at) {
		Vec3 rel = at.subtract(hole);
		double h = rel.dot(DISK_AXIS);
		double perp = Math.sqrt(Math.max(0, rel.lengthSqr() - h * h));
		return new double[]{h, perp};
	}

	/** 0..1 disk heat at a point (0 = off the disk). */
	public static float diskHeat(Vec3 hole, Vec3 point) {
		double[] hp = disk(hole, point);
		double h = Math.abs(hp[0]), r = hp[1];
		// The cutoff is at radius 362, which is 62 beyond DISK_OUT. Radial heat is 1 inside 142
		// and 0.28 at 300, with a floor of 0.18.
		if (h > DISK_HALF || r > DISK_OUT + 62) return 0;
		// Hotter further in; falls off with height above the plane.
		double radial = Mth.clamp((DISK_OUT + 62 - r) / 220, 0.18, 1.0);
		return (float) (radial * (1 - h / DISK_HALF));
	}

	/** The companion star's position. */
	public static Vec3 giant(Vec3 hole) { return hole.add(GIANT.scale(GIANT_DISTANCE)); }

	/** Negative = overlapping the photosphere. */
	public static double giantGap(Vec3 hole, Vec3 at) {
		return at.distanceTo(giant(hole)) - GIANT_RADIUS;
	}

	/** 0..1 heat toward the star's photosphere. */
	public static float giantHeat(Vec3 hole, Vec3 at) {
		// Heat is linear: 0 at 520 blocks from the photosphere and 1 at 140 or closer.
		return (float) Mth.clamp((GIANT_HEAT_FAR - giantGap(hole, at)) / (GIANT_HEAT_FAR - GIANT_HEAT_FULL), 0, 1);
	}

	/** Inside either axial jet, which widens slightly with height. */
	public static boolean inJet(Vec3 hole, Vec3 at) {
		double[] hp = disk(hole, at);
		double h = Math.abs(hp[0]);
		// The jet radius grows from 9.72 at height 36 to 35 at height 1300.
		return h > JET_FROM && h < JET_TO && hp[1] < JET_RADIUS + h * 0.02;
	}

	/** Well gain at a point in the shell around the hole, off the disk plane and out of the jets (0 = none). */
	public static double wellGain(Vec3 hole, Vec3 at) {
		double dist = at.distanceTo(hole);
		// The inner cutoff is 44, not WELL_IN. Between 44 and 55 the gain stays clamped at 60.
		if (dist < 44 || dist > WELL_OUT) return 0;
		if (Math.abs(disk(hole, at)[0]) < WELL_ABOVE || inJet(hole, at)) return 0;  // near the disk plane or in the jet
		// Closer in = more gain (15..60).
		return 15 + 45 * Mth.clamp((WELL_OUT - dist) / (WELL_OUT - WELL_IN), 0, 1);
	}

	/** Tidal severity at a point: 0 beyond TIDE, growing inward and climbing steeply inside 40 blocks. */
	public static double tide(Vec3 hole, Vec3 at) {
		double dist = at.distanceTo(hole);
		if (dist >= TIDE) return 0;
		double t = (TIDE - dist) / (TIDE - 40);
		// At 150 blocks the tide is about 0.33, and it reaches 1 at 40. Inside 40 the linear term
		// adds more, so at 20 the tide is 3.
		return t * t + (dist < 40 ? (40 - dist) / 10 : 0);
	}

	/** Per-place gravitational nudge on a ship toward the place's center: Helix and Cygnus pull,
	 *  fading out by 700 and 900 blocks; every other place gives none. */
	public static net.minecraft.world.phys.Vec3 pull(StarPlace place, net.minecraft.world.phys.Vec3 at) {
		net.minecraft.world.phys.Vec3 toHome = place.center().subtract(at);
		double home = toHome.length();
		// toHome / home is a unit vector, and the scalar is the strength. At 100 blocks the
		// strength is 0.0004. It fades linearly from 500 to 700, and inside 30 it is capped. Under
		// 1 block the pull is zero, which avoids dividing by a near-zero length.
		if (place == StarPlaces.HELIX) return home > 700 || home < 1 ? net.minecraft.world.phys.Vec3.ZERO
				: toHome.scale(0.0025 * Math.pow(40 / Math.max(home, 30), 2) * Mth.clamp((700 - home) / 200, 0, 1) / home);
		// The strength is capped inside 22 blocks at about 0.03, and fades linearly from 600 to
		// 900.
		if (place == StarPlaces.CYGNUS) return home > 900 || home < 1 ? net.minecraft.world.phys.Vec3.ZERO
				: toHome.scale(0.004 * Math.pow(60 / Math.max(home, 22), 2) * Mth.clamp((900 - home) / 300, 0, 1) / home);
		return net.minecraft.world.phys.Vec3.ZERO;
	}

	/** The dwarf's n-th spike direction (unit), wrapping around. */
	public static Vec3 spike(int n) { return SPIKES[Math.floorMod(n, SPIKES.length)].normalize(); }

	/** Nearest body of a matter kind to a point in a place's field (ore targets). */
	public static @Nullable Vec3 nearest(StarPlace place, int matter, Vec3 from) {
		// Returns null when no body in the field has this matter.
		Vec3 best = null;
		double bestD = Double.MAX_VALUE;
		for (StarField.Body b : StarField.of(place).bodies()) {
			double d = b.center().distanceTo(from);
			if (b.matter == matter && d < bestD) { best = b.center(); bestD = d; }
		}
		return best;
	}

	/** Scan source for the deep places: markers for each place's main bodies, sites and nearby ores. */
	private static void scan(ServerLevel level, ServerPlayer player, Vec3 at, double radius, Consumer<ScanMark> marks) {
		StarPlace place = StarPlaces.at(level, at);
		if (place != StarPlaces.HELIX && place != StarPlaces.CRAB && place != StarPlaces.CYGNUS) return;
		Vec3 hole = place.center();

		if (place == StarPlaces.HELIX) {
			marks.accept(new ScanMark(ScanMark.Kind.ORE,
					hole.x, hole.y + DWARF + 2, hole.z, KEY + "dwarf", KEY + "dwarf.detail", (float) DWARF));
			int shown = 0;
			for (StarField.Body b : StarField.of(place).bodies())
				if (b.kind == StarField.Kind.KNOT && b.size > 7 && shown < 12 && b.center().distanceTo(at) < radius) {
					marks.accept(new ScanMark(ScanMark.Kind.OTHER, b.x, b.y, b.z,
							KEY + "knot", KEY + "knot.detail", (float) b.size));
					shown++;
				}
			return;
		}
		if (place == StarPlaces.CRAB) {
			// The pulsar itself; then the survey sites as cache markers, each surveyed once the
			// player comes within SURVEY_REACH.
			marks.accept(new ScanMark(ScanMark.Kind.OTHER, hole.x, hole.y + 6, hole.z,
					KEY + "pulsar", KEY + "pulsar.detail", (float) (PULSAR * 3)));
			for (int i = 0; i < SURVEY.length; i++) {
				Vec3 site = survey(hole, i);
				// Progress flags are keyed by site index, so reordering SURVEY would reassign
				// completed surveys.
				String flag = place.visited() + "/survey/" + i;
				boolean done = ProgressManager.of(player).has(flag);
				marks.accept(new ScanMark(ScanMark.Kind.CACHE, site.x, site.y, site.z,
						KEY + (done ? "survey.done" : "survey"), KEY + "survey.detail", 6f));
				// Scanning within reach of an unsurveyed site completes the survey.
				if (!done && site.distanceTo(at) < SURVEY_REACH) StarHazards.survey(player, place, i);
			}
			int shown = 0;   // nearby neutron rocks
			for (StarField.Body b : StarField.of(place).bodies())
				if (b.kind == StarField.Kind.ROCK && b.matter == NEUTRON_KNOT && shown < 10
						&& b.center().distanceTo(at) < Math.min(radius, 400)) {
					marks.accept(new ScanMark(ScanMark.Kind.ORE, b.x, b.y, b.z,
							KEY + "neutron", KEY + "neutron.detail", (float) b.size));
					shown++;
				}
			return;
		}
		// The black hole: a marker at its heart, one on the giant's near surface, the well cache
		// above the disk, and the nearby plasma clumps.
		marks.accept(new ScanMark(ScanMark.Kind.OTHER, hole.x, hole.y, hole.z,
				KEY + "hole", KEY + "hole.detail", (float) SHADOW));
		Vec3 giant = giant(hole);
		// The marker sits on the giant's surface facing the hole.
		Vec3 beacon = giant.add(hole.subtract(giant).normalize().scale(GIANT_RADIUS));
		marks.accept(new ScanMark(ScanMark.Kind.OTHER, beacon.x, beacon.y, beacon.z,
				KEY + "giant", KEY + "giant.detail", 40f));

		// The cache sits 62 above the plane and 70 out, about 93.5 from the hole. That is inside
		// the 44 to 130 well shell, above WELL_ABOVE and outside the jet radius.
		Vec3 drift = hole.add(DISK_AXIS.scale(62)).add(DISK_U.scale(70));
		marks.accept(new ScanMark(ScanMark.Kind.CACHE, drift.x, drift.y, drift.z,
				KEY + "well", KEY + "well.detail", 8f));
		int shown = 0;
		for (StarField.Body b : StarField.of(place).bodies())
			if (b.kind == StarField.Kind.ROCK && b.matter == PLASMA_CLUMP && shown < 8
					&& b.center().distanceTo(at) < Math.min(radius, 360)) {
				marks.accept(new ScanMark(ScanMark.Kind.ORE, b.x, b.y, b.z,
						KEY + "plasma", KEY + "plasma.detail", (float) b.size));
				shown++;
			}
	}
}
