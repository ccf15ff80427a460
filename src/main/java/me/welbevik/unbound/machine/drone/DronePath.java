package me.welbevik.unbound.machine.drone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * Flight-path planning — clear air, nothing more.
 *
 * <p>A leg is flown straight when a ray cast against block collision shapes finds nothing in the way,
 * and otherwise over a single arc above both ends, trying a few heights in turn.
 */
public final class DronePath {
    private DronePath() {}

    /**
     * Heights above the higher end, tried in order; the lowest clear arc wins.
     */
    private static final double[] ARCS = { 1.5, 3.0, 5.0, 8.0, 12.0 };

    /** Where the disc hovers to work on a port: above it if the block over is free, else beside it. */
    public static @Nullable Vec3 hover(ServerLevel level, BlockPos port) {
        // The hover point sits 0.55 into the free block above. A side spot sits 0.4 into the side
        // block.
        if (free(level, port.above()))
            return new Vec3(port.getX() + .5, port.getY() + 1.55, port.getZ() + .5);
        // The fixed order makes the same side win every time.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = port.relative(d);
            if (free(level, side))
                return new Vec3(side.getX() + .5, side.getY() + .4, side.getZ() + .5);
        }
        return null;   // sealed in
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        // Only collision counts, so fluids and blocks without collision count as free.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static boolean clear(ServerLevel level, Vec3 a, Vec3 b) {
        // Ends closer than 0.01 blocks count as clear without a ray cast.
        if (a.distanceToSqr(b) < 1e-4) return true;
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    /** The points to visit between {@code a} and {@code b} (exclusive of {@code a}), or {@code null}
     *  when the air between is unflyable. */
    public static @Nullable List<Vec3> leg(ServerLevel level, Vec3 a, Vec3 b) {
        List<Vec3> pts = new ArrayList<>();
        if (clear(level, a, b)) { pts.add(b); return pts; }
        double top = Math.max(a.y, b.y);
        for (double lift : ARCS) {
            // An arc rises straight above a, crosses level and drops onto b. With ends at y 64 and
            // 70, the first try flies at 71.5.
            Vec3 up = new Vec3(a.x, top + lift, a.z), over = new Vec3(b.x, top + lift, b.z);
            if (clear(level, a, up) && clear(level, up, over) && clear(level, over, b)) {
                pts.add(up); pts.add(over); pts.add(b); return pts;
            }
        }
        // No height up to 12 above the higher end was clear.
        return null;
    }

    /** Total length of a leg starting at {@code a} through {@code pts}. */
    public static double length(Vec3 a, List<Vec3> pts) {
        double sum = 0;
        Vec3 prev = a;
        for (Vec3 p : pts) { sum += prev.distanceTo(p); prev = p; }
        return sum;
    }
}
