package me.welbevik.unbound.space.far.weave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The weave's far places as a density field. Each place lays out its bodies
 * once; every body is a box, and a query finds them through a coarse uniform
 * grid, so a chunk only meets the bodies near it. Density is positive where
 * there is matter and negative where there is not.
 */
public final class WeaveField {
	/**
	 * Codes are compared by size wherever bodies overlap, so their order decides which matter
	 * shows.
	 */
	public static final int TANGLE = 1, SNARL = 2, FLOSS = 3, SKEIN = 4; // Sargasso kinds (0 = nothing)
	public static final int SCAR = 10, STITCH = 11, KNOT = 12, PUCKER = 13, FRAY = 14; // Scarfield member parts

	/** Sargasso ring radii. */
	public static final double[] RINGS = { 400.0, 580.0, 760.0, 940.0, 1120.0 };
	/**
	 * Tangles scatter up to this far inside or outside each ring.
	 */
	public static final double RING_BAND = 36.0;
	public static final double EYE = 240.0;

	/** The Sargasso's surface and its knot of tangles about the anchor. */
	public static final double SARGASSO_HEIGHT = 172.0;
	public static final double NEST = 70.0;

	private static final int CELL = 64;
	private static final Body[] NOTHING = {};
	private static final Map<String, WeaveField> FIELDS = new ConcurrentHashMap<>();

	private final FarPlace place;
	private final List<Body> bodies = new ArrayList<>();
	private final List<Scar> scars = new ArrayList<>();

	private final Body[][] grid;
	private final int cells;
	private final int originX, originZ;

	/**
	 * Layout fills bodies before the grid is built, and the grid is never rebuilt, so bodies added
	 * to bodies() afterwards are invisible to queries.
	 */
	private WeaveField(final FarPlace place) {
		this.place = place;
		final Vec3 c = place.center();

		// Places are matched by identity. Any other place gets a field with no bodies, which reads
		// -1 density and matter 0 everywhere.
		if (place == WeavePlaces.SARGASSO) this.sargasso(c);
		else if (place == WeavePlaces.SCARFIELD) this.scarfield(c);
		else if (place == WeavePlaces.SHEER) Sheer.layout(c, this.bodies);
		else if (place == WeavePlaces.SAMPLER) Sampler.layout(c, this.bodies);
		else if (place == WeavePlaces.FIRST_THREAD) FirstThread.layout(c, this.bodies);

		// The grid covers the place's radius plus 256 blocks in whole cells. A radius of 1200
		// gives ceil(1456 / 64) = 23, so there are 46 cells a side, starting 1472 blocks below the
		// center's x and z.
		final int r = (int) Math.ceil((place.radius() + 256.0) / CELL);
		this.cells = r * 2;
		this.originX = Mth.floor(c.x) - r * CELL;
		this.originZ = Mth.floor(c.z) - r * CELL;

		// bucket the boxes
		final List<List<Body>> buckets = new ArrayList<>(this.cells * this.cells);
		// Cells stay null until a body lands in them, and every empty cell ends up sharing
		// NOTHING.
		for (int i = 0; i < this.cells * this.cells; i++) buckets.add(null);
		for (final Body b : this.bodies) {
			// Boxes are clipped to the grid, and a body lying wholly outside it gets an empty
			// range and is never found.
			final int x0 = Math.max(0, Mth.floor((b.minX - this.originX) / (double) CELL));
			final int x1 = Math.min(this.cells - 1, Mth.floor((b.maxX - this.originX) / (double) CELL));
			final int z0 = Math.max(0, Mth.floor((b.minZ - this.originZ) / (double) CELL));
			final int z1 = Math.min(this.cells - 1, Mth.floor((b.maxZ - this.originZ) / (double) CELL));
			for (int cz = z0; cz <= z1; cz++) for (int cx = x0; cx <= x1; cx++) {
				List<Body> bucket = buckets.get(cz * this.cells + cx);
				if (bucket == null) buckets.set(cz * this.cells + cx, bucket = new ArrayList<>(4));
				bucket.add(b);
			}
		}
		this.grid = new Body[this.cells * this.cells][];
		for (int i = 0; i < this.grid.length; i++)
			this.grid[i] = buckets.get(i) == null ? NOTHING : buckets.get(i).toArray(NOTHING);
	}

	public static WeaveField of(final FarPlace place) {
		// There is one field per place id, built at most once. The layout runs inside
		// computeIfAbsent, so it must not call of() or at() itself.
		return FIELDS.computeIfAbsent(place.id(), id -> new WeaveField(place));
	}

	/** The field of the weave place at this column, if any. */
	public static @Nullable WeaveField at(double x, double z) {
		final FarPlace p = FarPlaces.at(FarRoads.WEAVE, x, z);
		return p == null ? null : of(p);
	}

	public FarPlace place() {
		return this.place;
	}

	public List<Body> bodies() {
		return this.bodies;
	}

	public List<Scar> scars() {
		return this.scars;
	}

	private Body[] cell(final double x, final double z) {
		final int cx = Mth.floor((x - this.originX) / (double) CELL);
		final int cz = Mth.floor((z - this.originZ) / (double) CELL);
		return cx < 0 || cz < 0 || cx >= this.cells || cz >= this.cells ? NOTHING : this.grid[cz * this.cells + cx];
	}

	/** The strongest signed field value among the bodies near this point (> 0 solid). */
	public float density(final double x, final double y, final double z) {
		// -1 means empty, and a point inside no box reads -1.
		float best = -1.0F;
		for (final Body b : this.cell(x, z))
			if (x >= b.minX && x <= b.maxX && y >= b.minY && y <= b.maxY && z >= b.minZ && z <= b.maxZ)
				best = Math.max(best, b.density(x, y, z));
		return best;
	}

	/** Density at a block, block-centered. */
	public static float densityAt(final int x, final int y, final int z) {
		final WeaveField f = at(x, z);
		return f == null ? -1.0F : f.density(x + 0.5, y + 0.5, z + 0.5);
	}

	/** The matter code at a block (0 none); the highest code among solid bodies wins. */
	public static int matterAt(final int x, final int y, final int z) {
		final WeaveField f = at(x, z);
		if (f == null) return 0;
		final double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
		int code = 0;
		for (final Body b : f.cell(px, pz))
			if (px >= b.minX && px <= b.maxX && py >= b.minY && py <= b.maxY && pz >= b.minZ && pz <= b.maxZ) {
				final float d = b.density(px, py, pz);
				// Matter is only asked where the body is solid. The numerically highest code wins,
				// not the densest body, so Scarfield codes outrank Sargasso ones and SKEIN
				// outranks the other Sargasso kinds.
				if (d > 0.0F) code = Math.max(code, b.matter(px, py, pz));
			}
		return code;
	}

	/**
	 * Stamps every body that touches the volume into the {@link DensityBuffer}:
	 * density values, or matter codes where {@code matter} is set.
	 */
	public static void fill(final DensityBuffer buf, final DensityVolume vol, final boolean matter) {
		// The baseline is 0 (no matter) for codes and -1 (empty) for density.
		buf.fill(matter ? 0.0F : -1.0F);
		// The place is looked up at the volume's minimum corner only, and the whole volume is
		// filled from that one field.
		final WeaveField f = at(vol.minBlockX(), vol.minBlockZ());
		if (f == null) return;

		final int x0 = vol.minBlockX(), y0 = vol.minBlockY(), z0 = vol.minBlockZ();
		final int sbx = vol.stepBlockX(), sby = vol.stepBlockY(), sbz = vol.stepBlockZ();
		final int mx = vol.maxBlockX(), mz = vol.maxBlockZ();

		final List<Body> near = new ArrayList<>();
		final int cz0 = Mth.floor((z0 - f.originZ) / (double) CELL);
		final int cz1 = Mth.floor((mz - f.originZ) / (double) CELL);
		final int cx0 = Mth.floor((x0 - f.originX) / (double) CELL);
		final int cx1 = Mth.floor((mx - f.originX) / (double) CELL);
		for (int cz = cz0; cz <= cz1; cz++) for (int cx = cx0; cx <= cx1; cx++) {
			if (cx < 0 || cz < 0 || cx >= f.cells || cz >= f.cells) continue;
			// A body spanning several cells is listed in each of them, so it is added only once
			// here.
			for (final Body b : f.grid[cz * f.cells + cx]) if (!near.contains(b)) near.add(b);
		}
		if (near.isEmpty()) return;

		for (final Body b : near) {
			// These ranges pick the samples whose block lies between floor(min) and ceil(max):
			// with min 10.3, max 20.7, x0 0 and step 4 they are indices 3 to 5, blocks 12 to 20.
			// No box test follows, unlike density() and matterAt(), so a body's density must stay
			// meaningful up to a block and a half outside its box.
			final int ix0 = Math.max(0, ceilDiv((int) Math.floor(b.minX) - x0, sbx));
			final int ix1 = Math.min(vol.sizeX() - 1, Math.floorDiv((int) Math.ceil(b.maxX) - x0, sbx));
			final int iy0 = Math.max(0, ceilDiv((int) Math.floor(b.minY) - y0, sby));
			final int iy1 = Math.min(vol.sizeY() - 1, Math.floorDiv((int) Math.ceil(b.maxY) - y0, sby));
			final int iz0 = Math.max(0, ceilDiv((int) Math.floor(b.minZ) - z0, sbz));
			final int iz1 = Math.min(vol.sizeZ() - 1, Math.floorDiv((int) Math.ceil(b.maxZ) - z0, sbz));
			for (int iz = iz0; iz <= iz1; iz++) {
				final double wz = z0 + iz * sbz + 0.5;
				for (int ix = ix0; ix <= ix1; ix++) {
					final double wx = x0 + ix * sbx + 0.5;
					// Adding iy to the index of (ix, 0, iz) relies on y varying fastest in the
					// buffer, so a column's samples sit side by side.
					final int base = vol.indexUnchecked(ix, 0, iz);
					for (int iy = iy0; iy <= iy1; iy++) {
						final double wy = y0 + iy * sby + 0.5;
						final float d = b.density(wx, wy, wz);
						if (matter) {
							if (d > 0.0F) {
								final int code = b.matter(wx, wy, wz);
								// Matter codes are stored as floats and the highest code wins, as
								// in matterAt().
								if (code > buf.get(base + iy)) buf.set(base + iy, code);
							}
						} else if (d > buf.get(base + iy)) {
							// Values are capped at 1 here, while density() and densityAt() return
							// them uncapped; the test above compares against the stored, capped
							// value.
							buf.set(base + iy, Math.min(1.0F, d));
						}
					}
				}
			}
		}
	}

	private static int ceilDiv(final int a, final int b) {
		// Ceiling division through floorDiv: ceilDiv(5, 4) = -floorDiv(-5, 4) = 2, and ceilDiv(-5,
		// 4) = -floorDiv(5, 4) = -1.
		return -Math.floorDiv(-a, b);
	}

	/** A solid region of the field; subclasses carry the real shapes. */
	public abstract static class Body {
		/**
		 * Bounds are inclusive and are tested before density() is asked everywhere except fill().
		 */
		public final double minX, minY, minZ, maxX, maxY, maxZ;

		Body(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
		}

		/** Scalar > 0 where matter stands. */
		abstract float density(double x, double y, double z);

		/** The matter code at a point inside the body (only asked where density > 0). */
		abstract int matter(double x, double y, double z);

		public Vec3 center() {
			return new Vec3((this.minX + this.maxX) * 0.5, (this.minY + this.maxY) * 0.5, (this.minZ + this.maxZ) * 0.5);
		}
	}

	// --- The Sargasso: curled flotsam --------------------------------------------

	/** One thing adrift: an anisotropically-scaled noisy shell plus a few loops and strands. */
	public static final class Tangle extends Body {
		public final double x, y, z, radius;
		public final boolean skeins;
		private final double[][] loops; // (ax, ay, az, majorRadius, tubeRadius) about the center
		private final double[][] strands; // capsule threads: (x0, y0, z0, x1, y1, z1)
		private final double shift;

		Tangle(final double x, final double y, final double z, final double radius, final boolean skeins, final Random r) {
			// The box reaches two radii from the center on every axis.
			super(x - radius * 2.0, y - radius * 2.0, z - radius * 2.0, x + radius * 2.0, y + radius * 2.0, z + radius * 2.0);
			this.x = x;
			this.y = y;
			this.z = z;
			this.radius = radius;
			this.skeins = skeins;
			// The shift offsets this tangle's noise so that tangles do not share one pattern.
			this.shift = r.nextDouble() * 400.0;

			final int nLoops = 2 + r.nextInt(2);
			this.loops = new double[nLoops][];
			for (int i = 0; i < nLoops; i++) {
				final Vec3 axis = randomAxis(r);
				// Each loop holds a unit axis, a major radius of 1.02 to 1.24 radii and a tube
				// radius of 0.9 to 1.4 blocks.
				this.loops[i] = new double[] { axis.x, axis.y, axis.z, radius * (1.02 + r.nextDouble() * 0.22), 0.9 + r.nextDouble() * 0.5 };
			}
			final int nStrands = 3 + r.nextInt(4);
			this.strands = new double[nStrands][];
			for (int i = 0; i < nStrands; i++) {
				final Vec3 from = randomAxis(r);
				// Scaled to 0.35, the second axis bends a strand at most about 20 degrees off its
				// start direction.
				final Vec3 to = randomAxis(r).scale(0.35);
				// A strand starts 0.8 radii out and runs a further 0.35 to 0.9 radii plus 3
				// blocks, so for radius 10 it ends 14.5 to 20 blocks from the center.
				final double len = radius * (0.35 + r.nextDouble() * 0.55) + 3.0;
				final Vec3 a = from.scale(radius * 0.8);
				final Vec3 b = from.add(to).normalize().scale(radius * 0.8 + len);
				this.strands[i] = new double[] { a.x, a.y, a.z, b.x, b.y, b.z };
			}
		}

		private double ball(final double dx, final double dy, final double dz, final double wx, final double wy, final double wz) {
			// Weighting dy by 1.39 flattens the ball, which reaches about 0.85 radii up and down
			// against 1 radius sideways.
			final double d = Math.sqrt(dx * dx + dy * dy * 1.39 + dz * dz);
			// Past 1.35 radii the noise is skipped and the ball reads empty.
			if (d > this.radius * 1.35) return -1.0;
			return 1.0 - d / this.radius
				+ 0.42 * (Hashing.noise(wx * 0.19 + this.shift, wy * 0.19, wz * 0.19) - 0.5)
				+ 0.16 * (Hashing.noise(wx * 0.55, wy * 0.55 + this.shift, wz * 0.55) - 0.5);
		}

		private double loop(final double[] p, final double dx, final double dy, final double dz) {
			final double along = dx * p[0] + dy * p[1] + dz * p[2];
			final double rx = dx - p[0] * along, ry = dy - p[1] * along, rz = dz - p[2] * along;
			final double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
			// On the loop's axis the direction to the ring is undefined, and such a point is at
			// least a major radius from the ring anyway.
			if (rl < 1.0E-6) return -1.0;
			final double ex = rx - rx / rl * p[3], ey = ry - ry / rl * p[3], ez = rz - rz / rl * p[3];
			return 1.0 - Math.sqrt(ex * ex + ey * ey + ez * ez + along * along) / p[4];
		}

		private double strand(final double[] p, final double dx, final double dy, final double dz) {
			return 1.0 - Num.segment(dx, dy, dz, p[0], p[1], p[2], p[3], p[4], p[5]) / 0.8;
		}

		@Override
		float density(final double x, final double y, final double z) {
			final double dx = x - this.x, dy = y - this.y, dz = z - this.z;
			double d = this.ball(dx, dy, dz, x, y, z);
			for (final double[] l : this.loops) d = Math.max(d, this.loop(l, dx, dy, dz));
			for (final double[] s : this.strands) d = Math.max(d, this.strand(s, dx, dy, dz));
			return (float) d;
		}

		@Override
		int matter(final double x, final double y, final double z) {
			final double dx = x - this.x, dy = y - this.y, dz = z - this.z;
			// The wool follows whichever part is thickest here.
			double d = this.ball(dx, dy, dz, x, y, z);
			int code = TANGLE;
			for (final double[] l : this.loops) {
				final double v = this.loop(l, dx, dy, dz);
				// Strict comparisons keep the earlier part on ties: the ball beats a loop, and a
				// loop beats a strand.
				if (v > d) {
					d = v;
					code = SNARL;
				}
			}
			for (final double[] s : this.strands) {
				final double v = this.strand(s, dx, dy, dz);
				if (v > d) {
					d = v;
					code = FLOSS;
				}
			}
			if (code != TANGLE) return code;

			// The ball itself: dense core snarl, woolly shell, occasional bright skein.
			final double r = Math.sqrt(dx * dx + dy * dy * 1.39 + dz * dz) / this.radius;
			// This uses the same flattened distance as ball(), in radii.
			if (r < 0.55) return SNARL;
			if (this.skeins && r > 0.62 && Hashing.cell(Mth.floor(x / 3.0), Mth.floor(y / 3.0), Mth.floor(z / 3.0)) < 0.075) return SKEIN;
			final double w = Math.sin((dx * 0.62 + dy * 0.31 - dz * 0.44) * 0.95 + Hashing.noise(x * 0.3, y * 0.3, z * 0.3 + this.shift) * 5.0);
			return w > 0.82 ? SNARL : TANGLE;
		}
	}

	// --- The Sargasso's nest ---------------------------------------------------------

	/** A lumpy, broken ring of floss around the Sargasso's anchor. */
	public static final class Nest extends Body {
		private final Vec3 c;
		private final double major;

		Nest(final Vec3 c, final double major) {
			// The box allows 6 blocks of radial wobble, the most the two sines below can add (4 +
			// 2), and 10 blocks up and down.
			super(c.x - major - 6.0, c.y - 10.0, c.z - major - 6.0, c.x + major + 6.0, c.y + 10.0, c.z + major + 6.0);
			this.c = c;
			this.major = major;
		}

		@Override
		float density(final double x, final double y, final double z) {
			final double rx = x - this.c.x, rz = z - this.c.z;
			final double rr = Math.sqrt(rx * rx + rz * rz);
			final double ang = Math.atan2(rz, rx);
			// The seam of the ring wanders with the angle, so the knot is lumpy, not round.
			final double dr = rr - this.major - (4.0 * Math.sin(ang * 5.0) + 2.0 * Math.sin(ang * 11.0 + 1.3));
			final double dy = y - this.c.y - 3.0 * Math.sin(ang * 3.0 + 0.7);
			final double d = Math.sqrt(dr * dr + dy * dy * 2.0);
			// Gaps: at some angles the ring breaks off entirely.
			final double debris = Hashing.noise(ang * 6.0 + 30.0, 0.5, 0.5);
			if (debris < 0.38) return -1.0F;
			return (float) (1.0 - d / (1.6 + 1.6 * debris));
		}

		@Override
		int matter(final double x, final double y, final double z) {
			return FLOSS;
		}
	}

	// --- The Scarfield: cut filaments ---------------------------------------------

	/** One piece of a long scar, boxed separately so the grid stays tight. */
	public static final class ScarPiece extends Body {
		public final Scar scar;

		ScarPiece(final Scar scar, final double t0, final double t1) {
			// The box spans the piece's endpoints, SKIRT to either side horizontally and the
			// radius plus 6 blocks vertically. Neighbouring pieces overlap, which leaves results
			// unchanged because every piece returns the same scar's values.
			super(
				Math.min(scar.at(t0).x, scar.at(t1).x) - Scar.SKIRT,
				Math.min(scar.at(t0).y, scar.at(t1).y) - scar.radius - 6.0,
				Math.min(scar.at(t0).z, scar.at(t1).z) - Scar.SKIRT,
				Math.max(scar.at(t0).x, scar.at(t1).x) + Scar.SKIRT,
				Math.max(scar.at(t0).y, scar.at(t1).y) + scar.radius + 6.0,
				Math.max(scar.at(t0).z, scar.at(t1).z) + Scar.SKIRT
			);
			this.scar = scar;
		}

		@Override
		float density(final double x, final double y, final double z) {
			return this.scar.density(x, y, z);
		}

		@Override
		int matter(final double x, final double y, final double z) {
			return this.scar.matter(x, y, z);
		}
	}

	/**
	 * One long scar: a cord with stitches across it, knots at the stitch ends,
	 * a puckered skirt to either side and frays where stitches are missing. A
	 * fistula on it opens periodically.
	 */
	public static final class Scar {
		/** Stitches are placed along whole multiples of this. */
		static final double STEP = 5.0;
		/** How far the shape may reach past the scar's axis. */
		static final double SKIRT = 34.0;

		public final int index;
		public final Vec3 from, to;
		public final double radius;
		public final boolean weak;
		public final boolean empty;
		public final int world;
		/** Where along the scar the fistula sits (0..1). */
		public final double fistula;

		/** How many worlds the fistulas lead to. */
		public static final int WORLDS = 4;
		/** Ticks of each period the fistula stays open for. */
		public static final int OPEN = 70;
		/** Ticks between openings. */
		public final int period;
		/** Per-scar offset so the fistulas do not open in unison. */
		public final int phase;

		final double length;
		// The scar's own frame: along it, to its side, and up.
		final Vec3 along, side, up;
		private final double shift;

		Scar(final int index, final Vec3 from, final Vec3 to, final double radius, final boolean weak, final boolean empty, final Random r) {
			this.index = index;
			this.from = from;
			this.to = to;
			this.radius = radius;
			this.weak = weak;
			this.empty = empty;
			// Scars cycle through the worlds by index, and an empty scar has world -1.
			this.world = empty ? -1 : index % WORLDS;
			this.fistula = 0.3 + r.nextDouble() * 0.4;
			// Periods run from 900 to 1419 ticks, and the phase falls within one period.
			this.period = 900 + r.nextInt(520);
			this.phase = r.nextInt(this.period);
			this.shift = r.nextDouble() * 500.0;

			final Vec3 d = to.subtract(from);
			this.length = d.length();
			// The scar needs distinct endpoints and must not run straight up: a zero length
			// divides by zero, and a vertical axis leaves no side direction.
			this.along = d.scale(1.0 / this.length);
			// The side vector is horizontal and up = side × along. For a scar running along +z,
			// side is -x and up is +y.
			this.side = this.along.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
			this.up = this.side.cross(this.along).normalize();
		}

		public Vec3 at(final double t) {
			return this.from.add(this.along.scale(t * this.length));
		}

		public double length() {
			return this.length;
		}

		/** Where the fistula opens, a little above the cord's axis. */
		public Vec3 fistulaPoint() {
			return this.at(this.fistula).add(this.up.scale(this.radius * 0.8));
		}

		public Vec3 axis() {
			return this.along;
		}

		public Vec3 side() {
			return this.side;
		}

		public Vec3 up() {
			return this.up;
		}

		/** How open the fistula is at a game tick, 0 shut .. 1 wide. */
		public float open(final long gameTick) {
			// floorMod keeps negative ticks in range. While t is below OPEN the opening follows
			// sin^0.45, which widens the plateau: it is already about 0.59 at t 7 of 70 and
			// reaches 1 at t 35.
			final long t = Math.floorMod(gameTick + this.phase, this.period);
			if (t >= OPEN) return 0.0F;
			return (float) Math.pow(Math.sin(Math.PI * (t / (float) OPEN)), 0.45);
		}

		/** Ticks until it next opens; 0 while it is open. */
		public int untilOpen(final long gameTick) {
			final long t = Math.floorMod(gameTick + this.phase, this.period);
			// With a period of 1000 and t at 400, this gives 600 ticks.
			return t < OPEN ? 0 : (int) (this.period - t);
		}

		/** Distance from a point to the scar's axis segment, and fills {@code outT} with the param. */
		public double distance(final Vec3 p, final double @Nullable [] outT) {
			final Vec3 w = p.subtract(this.from);
			final double t = Mth.clamp(w.dot(this.along), 0.0, this.length);
			// outT receives the clamped param as a fraction 0..1 of the length, and it may be
			// null.
			if (outT != null) outT[0] = t / this.length;
			return w.subtract(this.along.scale(t)).length();
		}

		/** The cord radius at a distance along the scar, tapering at both ends. */
		private double radiusAt(final double u, final double wx, final double wy, final double wz) {
			// The radius tapers over the last 14 blocks at each end: 3.5 blocks in, the taper is
			// 0.25 and the radius halves. At the very ends it is 0, and since the cord needs r
			// above 0.5 it vanishes there.
			final double taper = Math.min(1.0, Math.min(u, this.length - u) / 14.0);
			return this.radius * Math.sqrt(Math.max(0.0, taper))
				* (1.0 + 0.16 * (Hashing.noise(wx * 0.12 + this.shift, wy * 0.12, wz * 0.12) - 0.5));
		}

		/** Whether the stitch at this step is missing; only weak scars lose stitches. */
		boolean missing(final long gene) {
			// The choice is keyed by stitch number and scar index, so a missing stitch stays
			// missing on every call.
			return this.weak && Hashing.cell((int) gene, this.index, 77) < 0.4;
		}

		/** Per-thread scratch buffer for the part values. */
		private static final ThreadLocal<double[]> PARTS = ThreadLocal.withInitial(() -> new double[5]);

		/** Each part's signed field value at a point (positive matter, negative not); 0 cord, 1 stitch, 2 knot, 3 pucker, 4 fray. */
		private void parts(final double wx, final double wy, final double wz, final double[] out) {
			final double x = wx - this.from.x, y = wy - this.from.y, z = wz - this.from.z;
			final double ua = x * this.along.x + y * this.along.y + z * this.along.z;
			final double us = x * this.side.x + y * this.side.y + z * this.side.z;
			final double uu = x * this.up.x + y * this.up.y + z * this.up.z;

			double cord = -1.0, stitch = -1.0, knot = -1.0, pucker = -1.0, fray = -1.0;

			// Beyond SKIRT past either end, every part is empty.
			if (ua < -SKIRT || ua > this.length + SKIRT) {
				Arrays.fill(out, -1.0);
				return;
			}
			final double t = Mth.clamp(ua, 0.0, this.length);
			final double r = this.radiusAt(t, wx, wy, wz);
			final double da = ua - t; // how far past the end, if any
			// The cord: a capsule along the scar.
			final double tube = Math.sqrt(us * us + uu * uu * 1.9 + da * da * 4.0);
			if (r > 0.5) cord = 1.0 - tube / r;

			// The stitches across the cord, one every STEP along it.
			final long gene = Math.round(t / STEP);
			// gene is the nearest stitch's number, and ga is the offset from that stitch along the
			// axis, within ±2.5 blocks between the ends.
			final double ga = ua - gene * STEP;
			final double reach = r + 3.2;
			// Over the cord the stitch follows its top, since the cord is squashed vertically by
			// sqrt(1.9) ≈ 1.38, the divisor below. Past the cord's sides the stitch drops from 0.4
			// to 0 at the reach, 3.2 blocks out.
			if (r > 1.0 && Math.abs(us) <= reach + 1.6) {
				// The stitch rides over the top of the cord and drops down past its sides.
				final double drop = Math.abs(us) < r ? Math.sqrt(Math.max(0.0, r * r - us * us)) / 1.38 + 0.45 : 0.4 * (1.0 - (Math.abs(us) - r) / 3.2);
				final double s = Math.sqrt(ga * ga * 1.4 + (uu - drop) * (uu - drop));
				final boolean miss = this.missing(gene);
				if (Math.abs(us) <= reach) {
					if (!miss) stitch = 1.0 - s / 0.95;
					else if (Math.abs(us) > r * 0.5 && Hashing.cell((int) gene, (int) Math.floor(us), this.index) < 0.5)
						fray = 1.0 - Math.sqrt(ga * ga * 2.0 + Math.pow(Math.max(0.0, uu - drop - 1.0) * 0.35, 2.0) + Math.pow(Math.min(0.0, uu - drop), 2.0)) / 0.8;
				}
				// A knot at either end of the reach; where the stitch is missing it frays instead.
				final double tie = us - (us > 0.0 ? reach : -reach);
				// Knots sit at both ends of the reach, 0.3 above the axis plane. A missing stitch
				// leaves a smaller knot that reads as fray.
				final double k = Math.sqrt(ga * ga + tie * tie + (uu - 0.3) * (uu - 0.3));
				knot = 1.0 - k / (miss ? 1.1 : 1.65);
				if (miss) {
					fray = Math.max(fray, knot);
					knot = -1.0;
				}
			}

			// The pucker: a wavy skirt to either side, narrowing toward the ends.
			final double bulge = Math.abs(us) - r * 0.6;
			// The skirt spans 28 × (0.72 + 0.28 × noise) blocks past 0.6 radii, so a noise of 0.5
			// gives about 24 blocks. At an end it narrows to a fifth of that. With radii up to
			// 6.5, 0.6 × 6.5 + 28 = 31.9 stays inside SKIRT.
			final double bulgeRange = 28.0 * (0.72 + 0.28 * Hashing.noise(t * 0.05 + this.shift, 0.3, 0.7)) * Math.min(1.0, Math.min(t, this.length - t) / 24.0 + 0.2);
			if (bulge > 0.0 && bulge < bulgeRange && ua >= -2.0 && ua <= this.length + 2.0) {
				final double s = 1.0 - bulge / bulgeRange;
				// The sheet sits 0.35 radii below the axis and waves every 7 blocks along it. The
				// waves are 3 blocks high near the cord and 0.6 at the edge, where the sheet also
				// sinks 1.5 blocks.
				final double wob = -r * 0.35 + Math.sin(ua * Math.PI * 2.0 / 7.0 + us * 0.08) * (0.6 + 2.4 * s * s) - 1.5 * (1.0 - s);
				final double fade = Math.min(1.0, (bulgeRange - bulge) / 3.0);
				// Over the last 3 blocks the sheet fades and drops by a further 0.1, so its edge
				// turns empty before the fade reaches 0.
				pucker = (1.0 - Math.abs(uu - wob) / 0.95) * fade - (fade < 1.0 ? 0.1 : 0.0);
			}

			out[0] = cord;
			out[1] = stitch;
			out[2] = knot;
			out[3] = pucker;
			out[4] = fray;
		}

		float density(final double x, final double y, final double z) {
			// parts() overwrites all five entries on each call, so the values hold only until the
			// next call on the same thread.
			final double[] p = PARTS.get();
			this.parts(x, y, z, p);
			double best = p[0];
			for (int i = 1; i < p.length; i++) best = Math.max(best, p[i]);
			return (float) best;
		}

		int matter(final double x, final double y, final double z) {
			final double[] p = PARTS.get();
			this.parts(x, y, z, p);
			int best = 0;
			// The search starts at the cord with a strict comparison, so the cord wins ties.
			for (int i = 1; i < p.length; i++) if (p[i] > p[best]) best = i;
			return switch (best) {
				case 1 -> STITCH;
				case 2 -> KNOT;
				case 3 -> PUCKER;
				case 4 -> FRAY;
				default -> SCAR;
			};
		}
	}

	// --- Layout -------------------------------------------------------------------

	private void sargasso(final Vec3 c) {
		// The seed is fixed, so the layout is the same on every run. Adding, removing or
		// reordering any draw, including those inside Tangle, shifts every later tangle.
		final Random r = new Random(1512482128L);
		for (int ring = 0; ring < RINGS.length; ring++) {
			final double rad = RINGS[ring];
			final double spacing = 58.0;
			// Ring 400 holds round(2π × 400 / 58) = 43 slots, and floor(344 / 58) = 5 gives each
			// slot six layers. About 28% of the slots are skipped.
			final int count = (int) Math.round(Math.PI * 2.0 * rad / spacing);
			final int steps = (int) Math.floor(344.0 / spacing);
			for (int i = 0; i < count; i++) for (int k = 0; k <= steps; k++) {
				if (r.nextDouble() > 0.72) continue;
				final double a = Math.PI * 2.0 * (i + r.nextDouble() * 0.6) / count;
				final double n = rad + (r.nextDouble() * 2.0 - 1.0) * RING_BAND;
				// Stacked in layers from below the surface height up to it.
				final double lz = -SARGASSO_HEIGHT + k * spacing + r.nextDouble() * spacing * 0.7;
				if (Math.abs(lz) > 164.0) continue;
				// Sizes run from 5 to 20, weighted toward small by the 1.6 power.
				final double size = 5.0 + Math.pow(r.nextDouble(), 1.6) * 15.0;
				this.bodies.add(new Tangle(c.x + Math.sin(a) * n, lz, c.z + Math.cos(a) * n, size, r.nextDouble() < 0.45, r));
			}
		}
		// The nest around the anchor.
		this.bodies.add(new Nest(c, NEST));
	}

	private void scarfield(final Vec3 c) {
		// The seed is fixed, as in sargasso(). Scar's constructor draws four values from r, so the
		// acceptance order and those draws shape every later scar.
		final Random r = new Random(0x5CA2F1E1DL);
		final Vec3 home = c.add(WeavePlaces.SCARFIELD.arrival());
		int tries = 0;
		final List<Vec3> mids = new ArrayList<>();
		while (this.scars.size() < 13 && tries++ < 2000) {
			final double a = r.nextDouble() * Math.PI * 2.0;
			// The square root spreads midpoints evenly over the 1150-block disc.
			final double rr = Math.sqrt(r.nextDouble()) * 1150.0;
			final Vec3 mid = c.add(Math.sin(a) * rr, (r.nextDouble() * 2.0 - 1.0) * 55.0, Math.cos(a) * rr);
			final double len = 200.0 + r.nextDouble() * 300.0;
			// Half a turn is enough because a scar reads the same from either end.
			final double dir = r.nextDouble() * Math.PI; // a heading within half a turn
			final double pitch = (r.nextDouble() * 2.0 - 1.0) * 0.12;
			final Vec3 u = new Vec3(Math.sin(dir), pitch, Math.cos(dir)).normalize();
			final Vec3 a0 = mid.subtract(u.scale(len * 0.5)), b0 = mid.add(u.scale(len * 0.5));
			if (a0.subtract(c).horizontalDistance() > 1350.0 || b0.subtract(c).horizontalDistance() > 1350.0) continue;
			// keep the arrival point clear
			if (Num.segment(home.x, home.y, home.z, a0.x, a0.y, a0.z, b0.x, b0.y, b0.z) < 220.0) continue;
			boolean clear = true;
			for (final Scar other : this.scars) {
				// Only the new scar's ends and midpoint are held 110 blocks from each earlier
				// scar.
				if (Math.min(Math.min(
					Num.segment(a0.x, a0.y, a0.z, other.from.x, other.from.y, other.from.z, other.to.x, other.to.y, other.to.z),
					Num.segment(b0.x, b0.y, b0.z, other.from.x, other.from.y, other.from.z, other.to.x, other.to.y, other.to.z)),
					Num.segment(mid.x, mid.y, mid.z, other.from.x, other.from.y, other.from.z, other.to.x, other.to.y, other.to.z)) < 110.0) {
					clear = false;
					break;
				}
			}
			if (!clear) continue;
			mids.add(mid);
			// a few scars are weak, and scar 7 leads to no world
			final int i = this.scars.size();
			final boolean weak = (i == 1 || i == 4 || i == 6 || i == 9 || i == 11);
			this.scars.add(new Scar(i, a0, b0, 4.0 + r.nextDouble() * 2.5, weak, i == 7, r));
		}
		// Cut each scar into pieces for the grid.
		for (final Scar s : this.scars) {
			// Pieces are at most 56 blocks long, so a 500-block scar gives 9 pieces of about 55.6.
			final int pieces = (int) Math.ceil(s.length / 56.0);
			for (int p = 0; p < pieces; p++) this.bodies.add(new ScarPiece(s, p / (double) pieces, (p + 1) / (double) pieces));
		}
	}

	private static Vec3 randomAxis(final Random r) {
		final double z = r.nextDouble() * 2.0 - 1.0;
		final double a = r.nextDouble() * Math.PI * 2.0;
		// A uniform z with a uniform angle spreads axes evenly over the unit sphere.
		final double k = Math.sqrt(1.0 - z * z);
		return new Vec3(Math.cos(a) * k, z, Math.sin(a) * k);
	}
}
