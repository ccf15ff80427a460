package me.welbevik.unbound.space.aboard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Finds a safe standing spot beside a ship's hull, behind it relative to its heading.
 */
public final class Disembark {

	/** Blocks kept clear above the world's bottom. */
	private static final int FLOOR = 1;

	private static final int REACH = 8;

	/** Degrees per step of the fan of columns probed behind the hull. */
	private static final int TURN = 30;

	private Disembark() {
	}

	/**
	 * A standing spot in the fan of columns behind the hull, near the hull's floor level,
	 * or null when none fits.
	 */
	public static @Nullable Vec3 floor(ServerLevel level, Vec3 feet, float yaw, float width, float height) {
		// This loads every chunk within half the width plus four blocks, so block and heightmap
		// reads see real terrain. For example, width 3 gives a reach of 6, beyond the farthest
		// probe at 1.5 + 3.4.
		int centerX = Mth.floor(feet.x);
		int centerZ = Mth.floor(feet.z);
		int reach = Mth.ceil(width * 0.5F + 4.0F);
		for (int cx = SectionPos.blockToSectionCoord(centerX - reach); cx <= SectionPos.blockToSectionCoord(centerX + reach); cx++) {
			for (int cz = SectionPos.blockToSectionCoord(centerZ - reach); cz <= SectionPos.blockToSectionCoord(centerZ + reach); cz++) {
				level.getChunk(cx, cz);
			}
		}

		double half = width * 0.5;
		AABB hull = new AABB(feet.x - half, feet.y, feet.z - half, feet.x + half, feet.y + height, feet.z + half);

		// directionFromRotation gives the heading; negating it points behind the hull.
		Vec3 lee = Vec3.directionFromRotation(0.0F, yaw).scale(-1.0);
		// Feet height is rounded to the nearest block: 63.9 becomes 64.
		int deck = Mth.floor(feet.y + 0.5);
		for (double reaching : new double[] {half + 1.2, half + 2.2, half + 3.4}) {
			for (int step = 0; step < 12; step++) {
				Vec3 found = near(level, column(feet, lee, reaching, step), deck, hull, false);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A standing spot near the hull, or {@code null} when nothing nearby is safe. Tries the
	 * columns behind the hull near its floor level, then the surface of those columns, then
	 * straight up from the hull.
	 */
	public static @Nullable Vec3 spot(ServerLevel level, Vec3 feet, float yaw, float width, float height) {
		int centerX = Mth.floor(feet.x);
		int centerZ = Mth.floor(feet.z);
		int reach = Mth.ceil(width * 0.5F + 4.0F);
		for (int cx = SectionPos.blockToSectionCoord(centerX - reach); cx <= SectionPos.blockToSectionCoord(centerX + reach); cx++) {
			for (int cz = SectionPos.blockToSectionCoord(centerZ - reach); cz <= SectionPos.blockToSectionCoord(centerZ + reach); cz++) {
				level.getChunk(cx, cz);
			}
		}

		double half = width * 0.5;
		AABB hull = new AABB(feet.x - half, feet.y, feet.z - half, feet.x + half, feet.y + height, feet.z + half);

		// Behind the hull, opposite its heading. When the hull stands under open sky, spots
		// under open sky are preferred first.
		Vec3 lee = Vec3.directionFromRotation(0.0F, yaw).scale(-1.0);
		int deck = Mth.floor(feet.y + 0.5);
		double[] reaches = {half + 1.2, half + 2.2, half + 3.4};
		// The open-sky pass runs first only when the hull itself stands under open sky.
		for (boolean skyOnly : open(level, BlockPos.containing(feet.x, feet.y + 0.5, feet.z)) ? new boolean[] {true, false} : new boolean[] {false}) {
			for (double reaching : reaches) {
				for (int step = 0; step < 12; step++) {
					Vec3 found = near(level, column(feet, lee, reaching, step), deck, hull, skyOnly);
					if (found != null) {
						return found;
					}
				}
			}
		}

		// The surface of the same columns, if not too far from the hull's floor.
		for (double reaching : reaches) {
			for (int step = 0; step < 12; step++) {
				BlockPos base = column(feet, lee, reaching, step);
				int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
				BlockPos foot = new BlockPos(base.getX(), surface, base.getZ());
				// Surfaces more than 24 blocks from the hull's floor are skipped.
				if (Math.abs(surface - deck) <= 24 && fits(level, foot) && !touches(foot, hull)) {
					return standing(foot);
				}
			}
		}

		// Straight up from above the hull, the first two free blocks.
		int head = Mth.floor(feet.y + height) + 1;
		// At most 24 blocks are searched, stopping below the world's top.
		for (int y = head; y < Math.min(level.getMaxY() - 1, head + 24); y++) {
			BlockPos foot = new BlockPos(centerX, y, centerZ);
			if (y > level.getMinY() + 1 && free(level, foot) && free(level, foot.above())) {
				return new Vec3(feet.x, y, feet.z);
			}
		}
		return null;
	}

	/** The column at distance {@code out} behind the hull, turned alternately to either side
	 * by {@link #TURN} degrees more every second step. */
	private static BlockPos column(Vec3 feet, Vec3 lee, double out, int step) {
		// Step 0 is straight behind; steps 1 and 2 are +30° and -30°, and so on up to step 11 at
		// 180°. The 12 steps cover the full circle.
		int level = (step + 1) / 2;
		int degrees = step % 2 == 1 ? level * TURN : -level * TURN;
		double angle = Math.toRadians(degrees);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		Vec3 direction = new Vec3(lee.x * cos - lee.z * sin, 0.0, lee.x * sin + lee.z * cos);
		return BlockPos.containing(feet.x + direction.x * out, feet.y, feet.z + direction.z * out);
	}

	/**
	 * Scans one column around the hull's floor level, alternating up and down, for the first
	 * standable spot clear of the hull (and under open sky when {@code skyOnly}).
	 */
	private static @Nullable Vec3 near(ServerLevel level, BlockPos base, int deck, AABB hull, boolean skyOnly) {
		for (int k = 0; k <= 16; k++) {
			// k from 0 to 16 gives offsets 0, +1, -1, … +8, -8 around the hull's floor.
			int y = k % 2 == 1 ? (k + 1) / 2 : -(k / 2);
			BlockPos foot = new BlockPos(base.getX(), deck + y, base.getZ());
			if (fits(level, foot) && !touches(foot, hull) && (!skyOnly || open(level, foot))) {
				return standing(foot);
			}
		}
		return null;
	}

	private static boolean fits(ServerLevel level, BlockPos foot) {
		// There must be room for feet and head within the world's height and inside the border.
		if (foot.getY() <= level.getMinY() + FLOOR || foot.getY() + 1 >= level.getMaxY() || !level.getWorldBorder().isWithinBounds(foot)) {
			return false;
		}

		BlockPos below = foot.below();
		BlockState ground = level.getBlockState(below);
		return free(level, foot) && free(level, foot.above()) && ground.getFluidState().isEmpty() && ground.isFaceSturdy(level, below, Direction.UP) && !ground.is(Blocks.MAGMA_BLOCK) && !ground.is(BlockTags.CAMPFIRES);
	}

	/** Whether a body can stand in the block unharmed: no collision, no fluid and no
	 * harmful or trapping block. */
	private static boolean free(ServerLevel level, BlockPos foot) {
		BlockState state = level.getBlockState(foot);
		return state.getCollisionShape(level, foot).isEmpty()
				&& state.getFluidState().isEmpty()
				&& !state.is(BlockTags.FIRE)
				&& !state.is(Blocks.COBWEB)
				&& !state.is(Blocks.SWEET_BERRY_BUSH)
				&& !state.is(Blocks.POWDER_SNOW)
				&& !state.is(Blocks.WITHER_ROSE)
				&& !state.is(Blocks.NETHER_PORTAL)
				&& !state.is(Blocks.END_PORTAL)
				&& !state.is(Blocks.END_GATEWAY);
	}

	/** Whether the block is at or above the surface, leaves not counted. */
	private static boolean open(ServerLevel level, BlockPos foot) {
		return foot.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, foot.getX(), foot.getZ());
	}

	private static boolean touches(BlockPos foot, AABB hull) {
		// A body box 0.6 wide and 1.8 tall, centered in the block, must stay clear of the hull.
		return new AABB(foot.getX() + 0.2, foot.getY(), foot.getZ() + 0.2, foot.getX() + 0.8, foot.getY() + 1.8, foot.getZ() + 0.8).intersects(hull);
	}

	private static Vec3 standing(BlockPos foot) {
		// The spot is centered in the block and lifted 0.02 above its floor.
		return new Vec3(foot.getX() + 0.5, foot.getY() + 0.02, foot.getZ() + 0.5);
	}
}
