package me.welbevik.unbound.creature.boss;

import me.welbevik.unbound.block.CloudBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Keeps entities from being carried off an edge by cutting their horizontal velocity before the
 * drop.
 */
public final class Ledge {

    /** How many blocks down the floor is probed. */
    private static final int    DEPTH  = 4;

    /** Distance past which the horizontal speed starts being cut before a drop. */
    private static final double MARGIN = 1.5;
    /** Step along the predicted path. */
    private static final double STEP   = 0.5;

    private Ledge() {}

    /**
     * Predicts how far the entity's current horizontal motion will carry it, including air
     * friction, gravity and levitation, and walks that path. If the path runs off an edge with
     * no floor below before any wall stops it, horizontal speed is scaled down so the entity
     * stops near the edge. Only the velocity is changed, never the position.
     */
    public static void hold(LivingEntity entity) {
        Vec3 vel = entity.getDeltaMovement();
        double run = Math.hypot(vel.x, vel.z);
        if (run < 0.02 || entity.isNoGravity()) return;

        // Floored at 0.002 so even very low gravity brings the entity back down.
        double gravity   = Math.max(0.002, entity.getGravity());
        // Height above the floor, and the highest it gets during the flight.
        double lift      = entity.onGround() ? 0.0 : above(entity);
        double peak   = 0.0;
        // Horizontal distance travelled.
        double drop     = 0;
        // On the ground, downward velocity is ignored.
        double rise = entity.onGround() ? Math.max(vel.y, 0.0) : vel.y;

        int levitation = 0;
        double levitationLift = 0;
        MobEffectInstance drift = entity.getEffect(MobEffects.LEVITATION);
        if (drift != null) {
            // Infinite levitation counts as 200 ticks, the whole simulated flight.
            levitation = drift.isInfiniteDuration() ? 200 : drift.getDuration();
            levitationLift  = 0.05 * (drift.getAmplifier() + 1);
        }

        for (int i = 0; i < 200; i++) {
            drop += run;
            lift      += rise;
            peak = Math.max(peak, lift);
            // Levitation eases toward its target speed by 20% a tick, otherwise gravity applies;
            // both then take 2% air drag.
            rise = i < levitation
                    ? (rise + (levitationLift - rise) * 0.2) * 0.98
                    : (rise - gravity) * 0.98;
            // Landed once back at floor height; on the first step an entity still rising is not
            // yet counted as landed.
            if (lift <= 0 && (i > 0 || rise <= 0)) {
                // Sliding distance after landing, with ground friction.
                drop += run * 0.546 / (1.0 - 0.546);
                break;
            }
            // Air friction per airborne tick.
            run *= 0.91;
        }

        Level level  = entity.level();

        double ax = vel.x / Math.hypot(vel.x, vel.z);
        double az = vel.z / Math.hypot(vel.x, vel.z);

        // Walk the predicted path; a wall ahead ends the check without cutting anything.
        for (double t = STEP; t <= drop + MARGIN; t += STEP) {
            double mx = entity.getX() + ax * t;
            double mz = entity.getZ() + az * t;
            if (wall(level, BlockPos.containing(mx, entity.getY() + 0.3, mz), peak)) return;
            BlockPos under = BlockPos.containing(mx, entity.getY() - 0.5, mz);
            if (!floor(level, under)) {
                // Speed is kept in proportion to how far past MARGIN the gap lies; e.g. drop 4 and
                // a gap at 3.5 halve it, a gap within 1.5 stops it.
                double scale = Math.max(0.0, t - MARGIN) / drop;
                if (scale < 1.0) {
                    entity.setDeltaMovement(vel.x * scale, vel.y, vel.z * scale);
                    // Velocity set by the server has to be synced explicitly to reach the client.
                    entity.needsSync  = true;
                    entity.syncVelocity = true;
                }
                return;
            }
        }
    }

    /** Height of the entity above the first collision surface within a few blocks below it. */
    private static double above(LivingEntity entity) {
        Level level = entity.level();
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getY() + 0.01, entity.getZ());
        for (int i = 0; i <= DEPTH; i++) {
            BlockPos below = pos.below(i);
            VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
            if (!shape.isEmpty()) {
                return Math.max(0.0, entity.getY() - (below.getY() + shape.max(Direction.Axis.Y)));
            }
        }
        return 0.0;
    }

    /** Whether there is floor at {@code pos} or within a few blocks below it. */
    private static boolean floor(Level level, BlockPos pos) {
        // The cell under the feet and three more below; a drop within that depth still counts as
        // floor.
        for (int i = 0; i < DEPTH; i++) {
            if (floorAt(level, pos.below(i))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the block at {@code pos} counts as floor: a cloud block or anything with collision. */
    public static boolean floorAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof CloudBlock || !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * The top of the first floor block with open, non-cloud space above it, walking down from
     * three blocks above {@code near} for up to {@code depth} blocks. A floor block without a
     * collision shape counts as a full block. Returns {@code null} if none is found.
     */
    public static @Nullable Vec3 surface(Level level, double x, double near, double z, int depth) {
        BlockPos.MutableBlockPos probe = BlockPos.containing(x, near + 3.0, z).mutable();
        for (int i = 0; i < depth; i++) {
            BlockPos below = probe.below();
            BlockState under = level.getBlockState(below);
            BlockState here = level.getBlockState(probe);
            if (!here.getCollisionShape(level, probe).isEmpty() || here.getBlock() instanceof CloudBlock || !floorAt(level, below)) {
                probe.move(0, -1, 0);
                continue;
            }
            VoxelShape collision = under.getCollisionShape(level, below);
            double top = collision.isEmpty() ? 1.0 : collision.max(Direction.Axis.Y); return new Vec3(x, below.getY() + top, z);
        }
        return null;
    }

    /**
     * Whether a wall blocks the path at {@code at}, up to the height the entity will rise. A low
     * block (under 0.6 high) at the bottom does not count as a wall.
     */
    private static boolean wall(Level level, BlockPos at, double rise) {
        // Checks floor(peak) + 1 blocks upward, e.g. 2 blocks for a peak of 1.3.
        int reaches = (int)Math.floor(rise) + 1;
        for (int i = 0; i < reaches; i++) {
            BlockPos pos = at.above(i);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            // Any open cell in the column lets the entity pass; a low first block such as a slab
            // is stepped over.
            if (shape.isEmpty() || i == 0 && shape.max(Direction.Axis.Y) < 0.6) return false;
        }
        return true;
    }
}
