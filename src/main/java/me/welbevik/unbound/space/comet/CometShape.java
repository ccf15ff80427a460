package me.welbevik.unbound.space.comet;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComets;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * A comet nucleus as voxels in its 24 x 16 x 20 grid: a lumpy ball of dirty ice under a dark
 * crust, with vents on the surface and one heart cell at the middle. Like the comet itself, it
 * is a pure function of its seed, so server and client build the same body.
 *
 * <p>Cell kinds: 0 empty, 1 crust, 2 ice, 3 tholin, 4 nitrogen ice, 5 vent, 6 heart.
 */
public final class CometShape {

	/** The grid, as the nucleus entity's voxel body has it. */
	private static final int SIZE_X = 24, SIZE_Y = 16, SIZE_Z = 20;

	/** How many bumps and dents roughen the ellipsoid. */
	private static final int LUMPS = 9;
	/** Vents on the surface: at least the first number, up to the sum. */
	private static final int VENTS = 4, MORE_VENTS = 3;

	/**
	 * The last shape built. Every comet in play shares one seed at a time, so one slot saves the
	 * rebuild on each call; a volatile swap keeps it safe between the server and render threads.
	 */
	private static volatile @Nullable CometShape last;

	private final long seed;
	private final byte[] cells = new byte[SIZE_X * SIZE_Y * SIZE_Z];
	private final int[] vents;
	private final Vector3d[] normals;
	private final int heart;
	private final int solid;

	private CometShape(long seed) {
		this.seed = seed;
		SplittableRandom random = new SplittableRandom(seed);
		// Bump directions and strengths, positive for bumps and negative for dents.
		double[][] lumps = new double[LUMPS][4];
		for (double[] lump : lumps) {
			Vector3d dir = new Vector3d(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).normalize();
			lump[0] = dir.x;
			lump[1] = dir.y;
			lump[2] = dir.z;
			lump[3] = (random.nextDouble() - 0.4) * 0.45;
		}
		int count = 0;
		for (int z = 0; z < SIZE_Z; z++) {
			for (int y = 0; y < SIZE_Y; y++) {
				for (int x = 0; x < SIZE_X; x++) {
					Vector3d p = local(x, y, z);
					double reach = reach(p, lumps);
					if (reach > 1.0) continue;
					byte kind;
					if (reach > 0.84) {
						// The crust; tholin stains it in patches.
						kind = noise(x, y, z, seed) > 0.72 ? (byte) 3 : (byte) 1;
					} else {
						// Frozen nitrogen in pockets through the ice.
						kind = noise(x >> 1, y >> 1, z >> 1, seed ^ 0x5DEECE66DL) > 0.86 ? (byte) 4 : (byte) 2;
					}
					cells[index(x, y, z)] = kind;
					count++;
				}
			}
		}
		// The heart is the cell at the middle, and it is always solid.
		this.heart = index(SIZE_X / 2, SIZE_Y / 2, SIZE_Z / 2);
		if (cells[heart] == 0) count++;
		cells[heart] = 6;
		// Vents sit on surface cells picked at random; a cell with no empty neighbour is no vent.
		List<Integer> found = new ArrayList<>();
		List<Vector3d> outward = new ArrayList<>();
		int wanted = VENTS + random.nextInt(MORE_VENTS + 1);
		for (int tries = 0; tries < 400 && found.size() < wanted; tries++) {
			int i = random.nextInt(cells.length);
			if (cells[i] == 0 || cells[i] == 5 || i == heart) continue;
			Vector3d normal = exposure(i);
			if (normal == null) continue;
			cells[i] = 5;
			found.add(i);
			outward.add(normal);
		}
		this.vents = found.stream().mapToInt(Integer::intValue).toArray();
		this.normals = outward.toArray(new Vector3d[0]);
		this.solid = count;
	}

	/** The shape for a seed, built once and kept while the seed stays the same. */
	public static CometShape of(long seed) {
		CometShape shape = last;
		if (shape == null || shape.seed != seed) {
			shape = new CometShape(seed);
			last = shape;
		}
		return shape;
	}

	public static boolean inside(int x, int y, int z) {
		return x >= 0 && x < SIZE_X && y >= 0 && y < SIZE_Y && z >= 0 && z < SIZE_Z;
	}

	/** The cell's index, x fastest, then y, then z. */
	public static int index(int x, int y, int z) {
		return x + SIZE_X * (y + SIZE_Y * z);
	}

	/** A new vector from the nucleus centre to the middle of the cell at an index. */
	public static Vector3d local(int index) {
		return local(index % SIZE_X, index / SIZE_X % SIZE_Y, index / (SIZE_X * SIZE_Y));
	}

	private static Vector3d local(int x, int y, int z) {
		// As in VoxelBody: with 24 cells, cell x = 0 sits at 0.5 - 12 = -11.5.
		return new Vector3d(x + 0.5 - SIZE_X / 2.0, y + 0.5 - SIZE_Y / 2.0, z + 0.5 - SIZE_Z / 2.0);
	}

	/** The block a cell kind looks like and breaks like; air for an empty or unknown kind. */
	public static BlockState state(byte kind) {
		return switch (kind) {
			case 1 -> ModComets.COMET_CRUST.get().defaultBlockState();
			case 2 -> ModBlocks.COMET_ICE.get().defaultBlockState();
			case 3 -> ModBlocks.THOLIN_CRUST.get().defaultBlockState();
			case 4 -> ModBlocks.NITROGEN_ICE.get().defaultBlockState();
			case 5 -> ModComets.COMET_VENT.get().defaultBlockState();
			case 6 -> ModComets.COMET_HEART.get().defaultBlockState();
			default -> Blocks.AIR.defaultBlockState();
		};
	}

	public byte cell(int index) {
		return index >= 0 && index < cells.length ? cells[index] : 0;
	}

	/** The kind at a cell; outside the grid reads as empty, so neighbours of edge cells can be asked. */
	public byte cell(int x, int y, int z) {
		return inside(x, y, z) ? cells[index(x, y, z)] : 0;
	}

	/** The vent cells' indices. */
	public int[] vents() {
		return vents;
	}

	/** A new unit vector out of the surface at vent v, in the nucleus's own frame. */
	public Vector3d ventNormal(int v) {
		return new Vector3d(normals[v]);
	}

	/** The heart cell's index. */
	public int heart() {
		return heart;
	}

	/** How many cells are solid before any is mined. */
	public int solid() {
		return solid;
	}

	/** How far out a point lies, 1 on the lumpy surface. */
	private static double reach(Vector3d p, double[][] lumps) {
		double ex = p.x / (SIZE_X / 2.0), ey = p.y / (SIZE_Y / 2.0), ez = p.z / (SIZE_Z / 2.0);
		double length = Math.sqrt(ex * ex + ey * ey + ez * ez);
		if (length < 1.0E-6) return 0;
		double radius = 0.92;
		for (double[] lump : lumps) {
			double facing = (ex * lump[0] + ey * lump[1] + ez * lump[2]) / length;
			// Cubed, so each lump swells one side only and fades toward its rim.
			if (facing > 0) radius += lump[3] * facing * facing * facing;
		}
		return length / Math.max(0.35, Math.min(1.0, radius));
	}

	private static double noise(int x, int y, int z, long seed) {
		long h = seed;
		h = h * 0x9E3779B97F4A7C15L + x;
		h = h * 0x9E3779B97F4A7C15L + y;
		h = h * 0x9E3779B97F4A7C15L + z;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		return (h >>> 11) * 0x1.0p-53;
	}

	/** The outward direction of a cell's open faces, or null when it has none. */
	private @Nullable Vector3d exposure(int index) {
		int x = index % SIZE_X, y = index / SIZE_X % SIZE_Y, z = index / (SIZE_X * SIZE_Y);
		Vector3d out = new Vector3d();
		if (cell(x + 1, y, z) == 0) out.x += 1;
		if (cell(x - 1, y, z) == 0) out.x -= 1;
		if (cell(x, y + 1, z) == 0) out.y += 1;
		if (cell(x, y - 1, z) == 0) out.y -= 1;
		if (cell(x, y, z + 1) == 0) out.z += 1;
		if (cell(x, y, z - 1) == 0) out.z -= 1;
		// Open faces that cancel out give no direction to vent along.
		return out.lengthSquared() < 0.25 ? null : out.normalize();
	}
}
