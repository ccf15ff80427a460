package me.welbevik.unbound.natives;

import me.welbevik.unbound.block.CloudBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Picks wander goals hovering just above ground, fluid or cloud, and keeps idle hovering
 * creatures from sinking into what is below them.
 */
final class AirStroll {
    /** Farthest a goal is placed from the creature. */
    private static final double REACH = 7.0;
    /** Nearest a goal is placed from the creature. */
    private static final double SHORTEST = 2.0;

    /** Range of blocks above the surface a goal hovers at. */
    private static final int LOW = 1;
    private static final int HIGH = 2;
    /** Extra headroom required above the body at a goal. */
    private static final double CROWN = 0.8;

    /** How far above and below the creature's feet to look for a surface. */
    private static final int ABOVE = 1;
    private static final int BELOW = 4;

    /** Tries before giving up on finding a goal. */
    private static final int ATTEMPTS = 16;

    /** Clearance over the surface below which an idle creature is lifted. */
    private static final double ALOFT = 0.9;
    /** Upward speed given when lifting. */
    private static final double RISE = 0.04;

    private AirStroll() {
    }

    /**
     * Somewhere to go, or null if no attempt found a place that qualifies. With a home, the
     * goal must lie within it.
     */
    @Nullable
    static Vec3 pick(NativeCreature creature) {
        RandomSource random = creature.getRandom();
        BlockPos home = creature.hasHome() ? creature.getHomePosition() : null;
        double radius = creature.hasHome() ? creature.getHomeRadius() : 12.0;

        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            double bearing = random.nextDouble() * Math.PI * 2.0;
            // The distance is uniform in [2, 7) blocks from the creature.
            double reach = SHORTEST + random.nextDouble() * (REACH - SHORTEST);

            double x = creature.getX() + Math.cos(bearing) * reach;
            double z = creature.getZ() + Math.sin(bearing) * reach;

            /*
             * A point too close to the home's edge is replaced by one on the same bearing
             * from the home's centre, within half its radius.
             */
            if (home != null && flat(x - home.getX() - 0.5, z - home.getZ() - 0.5) > radius - 1.5) {
                double pull = random.nextDouble() * radius * 0.5;
                x = home.getX() + 0.5 + Math.cos(bearing) * pull;
                z = home.getZ() + 0.5 + Math.sin(bearing) * pull;
            }

            Vec3 goal = above(creature, x, z, random);
            // Home is checked again on the final goal, since snapping to the column centre and the
            // chosen altitude can still move it.
            if (goal != null && (home == null || creature.isWithinHome(goal))) {
                return goal;
            }
        }
        return null;
    }

    /**
     * A destination over a column: the first surface found scanning down from just above the
     * creature's feet, hovered over, if there is room there and a clear line to it.
     */
    @Nullable
    private static Vec3 above(NativeCreature creature, double x, double z, RandomSource random) {
        Level level = creature.level();
        // floor rather than a cast, so a negative Y rounds down.
        int start = (int) Math.floor(creature.getY());

        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Scans six blocks, from one above the feet to four below, topmost first. A surface above
        // the feet wins over one below.
        for (int y = start + ABOVE; y >= start - BELOW; y--) {
            probe.set(Math.floor(x), y, Math.floor(z));
            BlockState state = level.getBlockState(probe);
            if (!supports(level, probe, state)) {
                continue;
            }

            /* Cloud and fluid count as a full block; anything else uses its collision top. */
            double top;
            if (state.getBlock() instanceof CloudBlock || !state.getFluidState().isEmpty()) {
                top = y + 1.0;
            } else {
                // For example, a bottom slab at y 64 gives a top of 64.5.
                top = y + state.getCollisionShape(level, probe).max(Direction.Axis.Y);
            }

            // The epsilon keeps a top a hair over a whole number from rounding up a full block.
            // Top 64.5 gives 65 plus 1 or 2, so 66 or 67. Top 64.0 gives 65 or 66.
            double altitude = Math.ceil(top - 0.0001) + LOW + random.nextInt(HIGH - LOW + 1);
            Vec3 goal = new Vec3(Math.floor(x) + 0.5, altitude, Math.floor(z) + 0.5);
            // Only the first surface found is tried. If the goal does not fit or cannot be seen,
            // this column gives no goal rather than scanning lower.
            return fits(creature, goal) && seen(creature, goal) ? goal : null;
        }
        return null;
    }

    /**
     * What may be hovered over: cloud, fluid, or a block with a collision shape.
     */
    private static boolean supports(Level level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (state.getBlock() instanceof CloudBlock) {
            return true;
        }
        return !state.getFluidState().isEmpty() || !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Room for the body and crown at this point: no collision, and no cloud or fluid inside
     * the box.
     */
    private static boolean fits(NativeCreature creature, Vec3 goal) {
        // Adds 0.05 of margin on each side of the body.
        double half = creature.getBbWidth() / 2.0 + 0.05;
        AABB bounds = new AABB(
                goal.x - half, goal.y, goal.z - half,
                goal.x + half, goal.y + creature.getBbHeight() + CROWN, goal.z + half
        );

        Level level = creature.level();
        // Catches solid collision first. Cloud and fluid are handled by the loop below.
        if (!level.noCollision(creature, bounds)) {
            return false;
        }

        /* Cloud and fluid do not collide, so they are checked block by block. */
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof CloudBlock || !state.getFluidState().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keep an idle hovering creature from sinking into what it is over: every other tick, when
     * it is not navigating or riding and is too close to the surface below, give it a gentle
     * upward speed.
     */
    static void keepAloft(NativeCreature creature) {
        // Acting on even ticks only, so RISE is applied at most every second tick.
        if (creature.tickCount % 2 != 0) {
            return;
        }
        // While a path is running or the creature rides something, movement is left to those.
        if (!creature.getNavigation().isDone() || creature.isPassenger()) {
            return;
        }
        /* Only lift when the surface below is closer than ALOFT. */
        if (clearance(creature) >= ALOFT) {
            return;
        }
        /* Only lift when the space just above is free. */
        if (!creature.level().noCollision(creature, creature.getBoundingBox().move(0.0, 0.16, 0.0).expandTowards(0.0, 0.8, 0.0))) {
            return;
        }
        Vec3 momentum = creature.getDeltaMovement();
        // max never slows an existing rise. Downward or smaller upward speed becomes 0.04.
        creature.setDeltaMovement(momentum.x, Math.max(momentum.y, RISE), momentum.z);
    }

    /**
     * The height above the first supporting block within three blocks below, or
     * {@link Double#MAX_VALUE} if there is none.
     */
    private static double clearance(NativeCreature creature) {
        Level level = creature.level();
        // Probes the block holding the feet, then the two below it.
        BlockPos.MutableBlockPos probe = BlockPos.containing(creature.getX(), creature.getY(), creature.getZ()).mutable();
        for (int i = 0; i < 3; i++) {
            BlockState state = level.getBlockState(probe);
            if (supports(level, probe, state)) {
                double top;
                if (state.getBlock() instanceof CloudBlock || !state.getFluidState().isEmpty()) {
                    top = probe.getY() + 1.0;
                } else {
                    top = probe.getY() + state.getCollisionShape(level, probe).max(Direction.Axis.Y);
                }
                // Negative when the feet are inside the surface's top, which is below ALOFT and so
                // still lifts.
                return creature.getY() - top;
            }
            probe.move(Direction.DOWN);
        }
        // With nothing within three blocks there is no lift at all.
        return Double.MAX_VALUE;
    }

    /** Whether the straight line from here to the goal, at mid-body height, is unobstructed. */
    private static boolean seen(NativeCreature creature, Vec3 goal) {
        // Mid-body height, half the bounding box.
        double eye = creature.getBbHeight() * 0.5;
        Vec3 from = creature.position().add(0.0, eye, 0.0);
        Vec3 to = goal.add(0.0, eye, 0.0);
        // Only collision shapes block the line. Fluids and non-colliding blocks such as cloud do
        // not.
        HitResult hit = creature.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, creature));
        return hit.getType() == HitResult.Type.MISS;
    }

    private static double flat(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }
}
