package me.welbevik.unbound.space.far.deep;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDeepLands;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The Core Quarry: a bowl of hex-celled worked ground with three stepped,
 * hexagonal pits, a shaft down to a sealed bottom at its centre, and a wall
 * that opens and shuts on a fixed cycle.
 */
public final class CoreQuarry extends DeepLand {

	// Block palette ids returned by rock()
	public static final int CRYSTAL = 40;  // The ore
	public static final int FACET = 41;  // Cell edges on the surface and the shaft ring
	public static final int CUT = 42;  // Exposed step faces and the rock under treads
	public static final int INGOTS = 43;  // The stacked metal on the steps
	public static final int INNER = 44;  // The shaft and its columns
	public static final int SEAL = 45;  // The seal at the shaft's bottom

	public static final String IRON = "underdeep/core_quarry/iron";
	public static final String SHAFT = "underdeep/core_quarry/shaft";

	// The main pit: hex apothem, step height and width, step count, rim height
	public static final double PIT = 90.0; // Hex apothem
	public static final double STEP = 12.0;
	public static final double TREAD = 12.0;
	public static final int STEPS = 5;
	public static final double RIM = 75.0;
	/**
	 * Height of the main pit's lowest tread: RIM − STEPS·STEP = 75 − 5·12 = 15.
	 */
	public static final double FLOOR = 15.0;

	public static final double TOP = 80.0;
	public static final double BALL = 800.0; // Curvature of the bowl: the ground falls by d²/(2·BALL)
	/**
	 * The place ends at CAP + 60 = 680 from the shaft axis, and terrain() returns -1 beyond that.
	 */
	public static final double CAP = 620.0; // Beyond this radius the ground rolls down

	public static final double SHAFT_R = 15.0; // Shaft radius
	public static final double SHAFT_BOTTOM = -140.0;
	private static final double SEAL_R = 9.0; // Radius of the seal at the shaft's bottom

	// The wall's cycle: period in ticks, the cage's swing and tilt in degrees
	public static final int PERIOD = 4000;
	public static final double SWING = 140.0;
	public static final double TILT = 50.0;

	/**
	 * The wall is open for 2·0.08·4000 = 640 ticks per cycle: 320 before each cycle start and 320
	 * after.
	 */
	public static final double OPEN = 0.08; // Fraction of the cycle on either side of its start during which the wall is open
	public static final double ALONG = 0.866; // Look z component that counts as facing along the cut (cos 30°)

	private static final double CELL = 30.0; // Size of the hex cells of the worked ground
	/**
	 * These are unit vectors at 30°, 90° and 150°. With their opposites they give the six side
	 * directions, which lay() also uses for placing stacks.
	 */
	private static final double[][] NORMALS = { // The three flat normals of the pit hexagon
			{ Math.cos(Math.PI / 6), 0.5 },
			{ 0.0, 1.0 },
			{ -Math.cos(Math.PI / 6), 0.5 },
	};

	/**
	 * The main pit must stay first, because lay() tests pits.getFirst() to pick its lower skip
	 * chance.
	 */
	private final List<Pit> pits = new ArrayList<>();

	// Tops of the ingot stacks laid on the steps

	private final List<net.minecraft.world.phys.Vec3> stacks = new ArrayList<>();

	CoreQuarry(FarPlace place) {
		super(place);
		// The main pit bottoms out at 75 − 60 = 15 = FLOOR. The side pits bottom out at 39.75 − 60
		// = −20.25 and 25.9375 − 48 = −22.0625.
		pits.add(new Pit(cx, 0.0, PIT, 5, RIM)); // the big one, around the shaft
		pits.add(new Pit(cx + Math.cos(Math.toRadians(215.0)) * 300.0,
				Math.sin(Math.toRadians(215.0)) * 300.0, 72.0, 5, 39.75));
		pits.add(new Pit(cx + Math.cos(Math.toRadians(335.0)) * 330.0,
				Math.sin(Math.toRadians(335.0)) * 330.0, 66.0, 4, 25.9375));
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public List<Pit> pits() {
		return pits;
	}

	/** The bottom of the shaft. */
	public net.minecraft.world.phys.Vec3 shaft() {
		return new net.minecraft.world.phys.Vec3(cx, SHAFT_BOTTOM, 0.0);
	}

	/** A stepped hex pit: centre, apothem, step count and rim height. */
	public record Pit(double x, double z, double apothem, int steps, double rim) {
	}

	@Override
	public String describe() {
		return place.id() + ": pits " + pits.size() + ", stacks " + stacks.size();
	}

	// The wall's cycle, shared by everything that follows it

	/** 0..1 through the cycle */
	public static double phase(double time) {
		// Java's % keeps the dividend's sign, so a negative time gives p in (−1, 0]. For example,
		// time −1000 gives −0.25, which is shifted to 0.75.
		double p = (time % PERIOD) / PERIOD;

		return p < 0 ? p + 1 : p;
	}

	/** The cage's swing in degrees: 0 at the start of the cycle. */
	public static double turn(double time) {
		// Goes from 0 at phase 0 down to −2·SWING = −280 at phase 0.5, then back to 0.
		return SWING * (Math.cos(phase(time) * Math.PI * 2) - 1);
	}

	/** The cage's motion, −1..1. */
	public static double drift(double time) {
		// Proportional to the rate of change of turn(). It is zero at phases 0 and 0.5, −1 at 0.25
		// and 1 at 0.75.
		return -Math.sin(phase(time) * Math.PI * 2);
	}

	/** Whether the wall is open: near the start and end of the cycle. */
	public static boolean open(double time) {
		double phase = phase(time);

		return phase < OPEN || phase > 1 - OPEN;
	}

	/** Ticks until the wall opens; 0 while open. */
	public static int untilOpen(double time) {
		// For example, at phase 0.5: (1 − 0.08 − 0.5)·4000 = 1680 ticks. ceil keeps the result at
		// 1 or more while the wall is shut.
		return open(time) ? 0 : (int) Math.ceil((1 - OPEN - phase(time)) * PERIOD);
	}

	/** Ticks the wall stays open; 0 while shut. */
	public static int openLeft(double time) {
		double phase = phase(time);

		// Truncated, so the last fraction of a tick reads 0 while the wall is still open.
		if (phase < OPEN)
			return (int) ((OPEN - phase) * PERIOD);
		// Here the open window wraps across the cycle start: phase 0.95 leaves (1 − 0.95 +
		// 0.08)·4000 = 520 ticks.
		if (phase > 1 - OPEN)
			return (int) ((1 - phase + OPEN) * PERIOD);

		return 0;
	}

	/** The window's normal: tilted about +x by TILT and swung by the cage. */
	public static net.minecraft.world.phys.Vec3 window(double t) {
		// At phase 0 the yaw is zero and the normal is straight up, (0, 1, 0).
		double yaw = Math.toRadians(turn(t));
		double tilt = Math.toRadians(TILT);
		double x = Math.sin(tilt) * Math.sin(yaw);
		double normalY = Math.cos(tilt) * Math.cos(tilt) + Math.sin(tilt) * Math.cos(yaw) * Math.sin(tilt);
		double normalZ = -Math.cos(tilt) * Math.sin(tilt) + Math.sin(tilt) * Math.cos(yaw) * Math.cos(tilt);
		return new net.minecraft.world.phys.Vec3(x, normalY, normalZ);
	}

	/**
	 * Sideways lean of the ground per block of height at y, following the
	 * cage's motion: only while the cage moves faster than half speed, full
	 * below y=25, easing to a quarter by y=60 and fading out above.
	 */
	public static double shear(double y, double t) {
		double drift = drift(t);
		// Load is 0 while |drift| ≤ 0.5 and rises linearly to 1 at |drift| = 1. For example, drift
		// 0.75 gives load 0.5.
		double load = Math.max(0.0, Math.abs(drift) - 0.5) * 2.0;
		double reach = y < 25.0 ? 1.5
				: y < 60.0 ? Mth.lerp((y - 25.0) / 35.0, 1.5, 0.25)
					: 0.25 * smooth(130.0, 60.0, y);

		// For example, drift 0.75 at y = 42.5 gives reach lerp(0.5, 1.5, 0.25) = 0.875, so shear =
		// 0.4375.
		return Math.signum(drift) * load * reach;
	}

	/** Hex distance: the largest projection onto the three flat normals. */
	private static double hex(double x, double z) {
		// A value below an apothem means the point lies inside that hexagon. The result starts
		// from 0 and is never negative.
		double best = 0.0;

		for (double[] n : NORMALS)
			best = Math.max(best, Math.abs(x * n[0] + z * n[1]));

		return best;
	}

	/**
	 * Fills out[0..5] with: surface height; distance from (cx, 0); tag (0 ground, 1 cut tread, 2
	 * shaft ring, 3 shaft); distance inside the cell border; bottom of the solid; and the
	 * step-face distance. out needs at least six slots.
	 */
	@Override
	void column(double x, double z, double[] out) {
		double dx = x - cx;
		double dist = Math.sqrt(dx * dx + z * z);

		// Cell id: hex axial rounding
		double qa = (dx * Math.sqrt(3) / 3 - z / 3) / CELL;
		double qb = z * 2 / 3 / CELL;
		double qc = -qa - qb;
		long a = Math.round(qa), b = Math.round(qb), c = Math.round(qc);
		double ea = Math.abs(a - qa), eb = Math.abs(b - qb), ec = Math.abs(c - qc);
		// Cube coordinates satisfy a + b + c = 0. The coordinate with the largest rounding error
		// is rebuilt from the other two so the sum still holds. c is left uncorrected because it
		// is not read afterwards.
		if (ea > eb && ea > ec)
			a = -b - c;
		else if (eb > ec)
			b = -a - c;

		// Cell centre for pointy-topped hexes of size CELL. px, pz is the offset from that centre.
		double hx = CELL * Math.sqrt(3) * (a + b / 2.0), hz = CELL * 1.5 * b;
		double px = dx - hx, pz = z - hz;
		// Distance to the nearest cell side: CELL·√3/2 ≈ 25.98 at the centre, 0 on the border.
		double edge = CELL * Math.sqrt(3) / 2
				- Math.max(Math.abs(px), Math.max(Math.abs(0.5 * px + 0.866 * pz), Math.abs(0.5 * px - 0.866 * pz)));

		// The worked ground: a rolling bowl plus per-cell relief.
		long key = a * 73856093L ^ b * 19349663L;
		// Each cell is the bowl's tangent plane at its centre. Tangent planes of this paraboloid
		// at two centres agree on their perpendicular bisector, which is the shared border, so
		// only the per-cell relief (−4 to 4) leaves a step. For example, a centre 400 out sits at
		// 80 − 160000/1600 = −20.
		double h = TOP - (hx * hx + hz * hz) / (2 * BALL)
				- (hx * px + hz * pz) / BALL
				+ (Math.floorMod(key ^ key >>> 13, 5) - 2) * 2.0;
		if (dist > CAP)
			h -= smooth(CAP, CAP + 44, dist) * 70; // the rim rolls down outside
		int tag = 0;
		double deep = 99.0; // distance past the nearest step face
		// The ground before any pit cuts. A step face only counts where the next tread down lies
		// below this.
		double basin = h;

		for (Pit pit : pits) {
			double d2 = hex(x - pit.x, z - pit.z);

			// A 2.5-block margin outside each pit gets step 0: no cut, but deep is still set, so
			// the rim edge is faced.
			if (d2 >= pit.apothem + 2.5)
				continue;

			// Step index from the rim inward
			int step = d2 >= pit.apothem ? 0 : Math.min(pit.steps, 1 + (int) ((pit.apothem - d2) / STEP));
			// For example, in the main pit d2 = 85 gives step 1 and tread 63, while d2 = 20 gives
			// 6, capped to 5, with tread 15.
			double c3 = pit.rim - step * STEP;

			// Pits only ever lower the ground, so where pits overlap the lower tread wins.
			if (step > 0 && c3 < h) {
				h = c3;
				tag = 1;
			}
			// In the tread of step s, this is the distance out from its inner face, from 0 to
			// STEP. It stays 99 where no face is near.
			if (step < pit.steps && pit.rim - (step + 1) * STEP < basin)
				deep = Math.min(deep, d2 - (pit.apothem - step * STEP));
		}
		double terrace = h;

		double floor;
		// The shaft overrides any pit tag, and its solid runs from −170 up to −140.
		if (dist < SHAFT_R) { // The shaft: the ground drops to its bottom
			h = SHAFT_BOTTOM;
			terrace = h;
			floor = h - 30;
			tag = 3;
		} else if (dist < SHAFT_R * 1.6) { // The ring around the mouth
			floor = SHAFT_BOTTOM - 12;
			tag = 2;
		} else
			floor = terrace - 30;

		out[0] = h;
		out[1] = dist;
		out[2] = tag;
		out[3] = edge;
		out[4] = floor;
		out[5] = deep;
	}

	public double height(double x, double z) {
		double[] c = new double[8];
		column(x, z, c);

		return c[0];
	}

	@Override
	double terrain(double x, double y, double z, double[] c) {
		// CAP + 60 = 680.
		if (c[1] > CAP + 60)
			return -1; // outside the place

		// Positive only between the floor and the surface.
		return Math.min(c[0] - y, y - c[4]);
	}

	@Override
	int rock(double x, double y, double z, double q, double[] c, int blockX, int blockY, int blockZ) {
		int tag = (int) c[2];
		double depth = c[0] - y;

		// Only the top block within SEAL_R of the axis is seal; everything else in the shaft is
		// inner.
		if (tag == 3)
			return c[1] < SEAL_R && depth < 1 ? SEAL : INNER;

		// Below −100 the ring is inner. Above that, the top two blocks are cut, blocks 17 or more
		// out are crystal, and nearer the mouth blocks are facet where blockY is a multiple of 16 and
		// cut otherwise.
		if (tag == 2)
			return y < -100 ? INNER
					: depth < 2 ? CUT
					: c[1] >= SHAFT_R + 2 ? CRYSTAL
					: (Math.floorMod(blockY, 16) == 0 ? FACET : CUT);

		// && binds tighter than ||. This matches either the top two blocks of a cut tread, or 14
		// blocks down under the 2-block strip of tread beside a step face.
		if (tag == 1 && depth < 2 || c[5] < 2 && c[5] > -1 && depth < 14) // exposed face or under the tread
			return CUT;

		// edge < 0.9 means within 0.9 of a cell border.
		if (depth < 1 && c[3] < 0.9)
			return FACET; // cell edges at the surface
		return CRYSTAL;
	}

	@Override
	void span(double[] c, double[] span) { // From below the floor to above the surface
		// Covers every y where terrain() can be positive.
		span[0] = c[4] - 2;
		span[1] = c[0] + 3;
	}

	@Override
	void lay(Random rand, List<DeepField.Feature> out, List<DeepField.Feature> localOut) {
		for (Pit pit : pits)
			for (int step = 1; step <= pit.steps; step++) {
				// Centre line of the tread, half a step in from its outer edge.
				double mid = pit.apothem - (step - 0.5) * STEP;
				double rimY = pit.rim - step * STEP;

				for (int k = 0; k < 6; k++) { // ingot stacks around each step
					// 30% skip chance on the main pit and 55% on the others.
					if (rand.nextDouble() < (pit == pits.getFirst() ? 0.3 : 0.55))
						continue;

					// The angles 30° + k·60° point to the centres of the hexagon's sides. at
					// slides the stack along that side by up to ±0.45·mid.
					double a = Math.toRadians(30 + k * 60), at = (rand.nextDouble() - 0.5) * mid * 0.9;
					double px = pit.x + Math.cos(a) * mid - Math.sin(a) * at;
					double pz = pit.z + Math.sin(a) * mid + Math.cos(a) * at;

					// This also rejects spots where the bowl or another pit lies lower than this
					// tread.
					if (height(px, pz) > rimY + 0.5 || height(px, pz) < rimY - 0.5)
						continue; // standing only on the tread of this step

					stack(out, px, rimY, pz, 3.4 + rand.nextDouble() * 1.2);
				}
			}

		// Columns around the shaft's bottom
		net.minecraft.world.phys.Vec3 shaft = shaft();

		for (int i = 0; i < 7; i++) {
			// Seven columns evenly spaced with a 0.3 rad offset, 11.5 to 13.5 from the axis (just
			// outside the seal) and 2 below the shaft bottom.
			double ang = Math.PI * 2 * i / 7 + 0.3;
			double rr = SEAL_R + 2.5 + rand.nextDouble() * 2;
			net.minecraft.world.phys.Vec3 p = shaft.add(Math.cos(ang) * rr, -2, Math.sin(ang) * rr);
			double size = 7.0 + rand.nextDouble() * 12;

			out.add(new DeepField.Prism(p, p.add(size * 0.3, size, size * 0.15), 1.6 + rand.nextDouble() * 1.0, 3.0,
					INNER, true, false));
		}
	}

	// A stack of ingot slabs, tapering upward

	private void stack(List<DeepField.Feature> out, double x, double y, double z, double r) {
		for (int i = 0; i < 3; i++) { // Tapering cylinders
			// Each layer is 1.1 narrower and 2 higher than the one below. Layers under radius 1.2
			// are dropped.
			double radius = r - i * 1.1;

			if (radius < 1.2)
				break;

			out.add(new DeepField.Prism(new net.minecraft.world.phys.Vec3(x, y - 0.5 + i * 2.0, z),
					new net.minecraft.world.phys.Vec3(x, y + 1.5 + i * 2.0, z), radius, 0.0, INGOTS, false, false));
		}

		// spot("stack") reads this list, so it returns null until lay() has placed a stack.
		stacks.add(new net.minecraft.world.phys.Vec3(x, y + 1, z));
	}

	/** Named points of the place; ground points follow the height field. */
	@Override
	public net.minecraft.world.phys.@org.jspecify.annotations.Nullable Vec3 spot(String spot, int index) {
		return switch (spot) {
			// On the axis at the main pit's lowest tread, not at the shaft bottom.
			case "shaft" -> new net.minecraft.world.phys.Vec3(cx, FLOOR, 0);
			case "bottom" -> shaft();
			case "top" -> new net.minecraft.world.phys.Vec3(cx, RIM, 0);
			case "pit" -> {
				// floorMod keeps any index in range, including negative ones.
				Pit pit = pits.get(Math.floorMod(index, pits.size()));

				yield new net.minecraft.world.phys.Vec3(pit.x, pit.rim, pit.z); // On the pit's rim
			}
			case "stack" -> stacks.isEmpty() ? null : stacks.get(Math.floorMod(index, stacks.size()));
			case "flank" -> {
				double fx = cx + 150, fz = 150;

				yield new net.minecraft.world.phys.Vec3(fx, height(fx, fz), fz);
			}
			case "edge" -> {
				// 590 is inside CAP, so this point lies before the roll-off.
				double fx = cx, fz = 590;

				yield new net.minecraft.world.phys.Vec3(fx, height(fx, fz), fz);
			}
			case "north" -> {
				double fx = cx, fz = 150;
				yield new net.minecraft.world.phys.Vec3(fx, height(fx, fz), fz);
			}
			default -> null;
		};
	}

	@Override
	void tick(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship) {
		// The ship's position takes precedence when there is one.
		net.minecraft.world.phys.Vec3 at = ship != null ? ship.position() : player.position();

		// Only within 18 blocks horizontally of the shaft axis, slightly wider than the 15-block
		// shaft, and at or below y 12.
		if (Math.hypot(at.x - cx, at.z) > 18.0 || at.y > 12.0)
			return;

		long now = level.getGameTime();

		// First descent down the shaft
		if (at.y < SHAFT_BOTTOM + 24 && ProgressManager.grant(player, SHAFT)) {
			// Below −116. grant() is called only there, and the effects play only when it returns
			// true.
			Notice.send(player, Notice.Kind.DONE, FarRoads.DEEP.text("place.quarry.shaft"));

			net.minecraft.world.phys.Vec3 mouth = shaft().add(0, 1.5, 0);
			far(level, BossParticle.Kind.RING, 0xFFE8B0, 9.0F, true, mouth, 1, 0, 0);
			far(level, BossParticle.Kind.RING, 0x70D8FF, 14.0F, true, mouth.add(0, 2, 0), 1, 0, 0);
			far(level, BossParticle.Kind.GLEAM, 0xFFF4D0, 3.0F, false, mouth, 60, 5.0, 0.2);
			far(level, BossParticle.Kind.MOTE, 0x9CE8FF, 2.4F, false, mouth, 40, 6.0, 0.3);
			level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.deep.quarry.seal"), SoundSource.AMBIENT, 2.0F, 0.5F);
			level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE), SoundSource.AMBIENT, 1.6F, 0.4F);
			level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.AMBIENT, 2.0F, 0.5F);
		}

		// Piloting here while the wall is shut damages the ship; the warning repeats at most every 60 ticks
		if (ship != null && ship.pilot() == player && !open(now)) {
			// Players with infinite materials still get the sparks and warnings, but their ship
			// takes no damage.
			if (!player.hasInfiniteMaterials())
				ShipUpkeep.damage(level, ship, 3.0F);

			far(level, BossParticle.Kind.SPARK, 0xFFE0A0, 2.6F, false, at, 18, 3.0, 0.5);

			// Kept per ship. −1000 makes the first warning fire at once. Weak keys are compared by
			// identity and dropped once the ship is collected.
			long[] told = TOLD.computeIfAbsent(ship, k -> new long[] { -1000 });
			// Strictly more than 60, so warnings come at least 61 ticks apart.
			if (now - told[0] > 60) {
				told[0] = now;
				Notice.send(player, Notice.Kind.WARN, FarRoads.DEEP.text("place.quarry.shut", 3));

				level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.deep.quarry.shear"),
						SoundSource.BLOCKS, 1.2F, 0.4F);
				level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.NETHERITE_BLOCK_BREAK),
						SoundSource.BLOCKS, 2.0F, 0.4F);
			}
		}
	}

	/**
	 * Static, so shared by every quarry.
	 */
	private static final java.util.Map<ShipEntity, long[]> TOLD = new com.google.common.collect.MapMaker().weakKeys()
			.makeMap();

	/**
	 * Mining core iron crystal: cut from a ship facing along the z axis, it
	 * gives two extra core iron; the first break also grants the iron progress.
	 */
	@Override
	void broken(ServerLevel level, @Nullable ServerPlayer player, @Nullable ShipEntity ship, BlockPos pos,
			BlockState was) {
		if (!was.is(ModDeepLands.CORE_IRON_CRYSTAL.get()) || player == null)
			return;

		net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(pos);

		// The ship's look decides the bonus, not the player's: |z| ≥ 0.866 is within 30° of ±z.
		// There is no bonus without a ship.
		if (ship != null && Math.abs(ship.getLookAngle().z) >= ALONG) {
			give(level, player, ship, pos, new ItemStack(ModDeepLands.CORE_IRON.get(), 2));

			far(level, BossParticle.Kind.GLEAM, 0xE8F4FF, 2.6F, false, at, 14, 1.2, 0.2);
			level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.deep.quarry.cleave"),
					SoundSource.BLOCKS, 1.4F, 0.6F);
		}

		// Granted whether or not the bonus applied.
		if (ProgressManager.grant(player, IRON)) {
			Notice.send(player, Notice.Kind.DONE, FarRoads.DEEP.text("place.quarry.iron"));

			level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.NETHERITE_BLOCK_BREAK),
					SoundSource.BLOCKS, 1.6F, 0.7F);
		}
	}
}
