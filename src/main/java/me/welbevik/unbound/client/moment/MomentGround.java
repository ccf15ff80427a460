package me.welbevik.unbound.client.moment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ground around a point, as the canvas paints on it: the surface height of every column within
 * reach and how high the neighbouring columns stand as walls beside it.
 *
 * <p>Scanning is spread over frames ({@link #grow}) and the result is shared by every moment at the
 * same spot, kept while it is in use and dropped by {@link #sweep} after.
 */
final class MomentGround {
    /** How far below the origin a column is searched for its surface. */
    private static final int DEPTH = 8;
    /** How far above the origin a ground pattern may climb, onto steps and ledges. */
    private static final int CLIMB = 4;

    private record Key(ClientLevel level, BlockPos origin, int reach, int climb) {
    }

    private static final Map<Key, MomentGround> CACHE = new HashMap<>();

    private final BlockPos origin;
    private final int climb;
    /** Columns from the origin in each direction. */
    final int reach;
    private final int side;
    /** The surface height of each column, in world Y; NaN while unscanned or where none was found. */
    final float[] top;
    /**
     * Four per column, in the order +X, +Z, -X, -Z: how many blocks the neighbour on that side stands
     * above the column's surface, 0 where it does not.
     */
    final byte[] wall;
    /** Block reads done so far, in row order; the scan is done when every column is read. */
    private int next;
    private long used;

    private MomentGround(BlockPos origin, int reach, int climb) {
        this.origin = origin.immutable();
        this.reach = reach;
        this.climb = climb;
        this.side = 2 * reach + 1;
        this.top = new float[side * side];
        this.wall = new byte[side * side * 4];
        Arrays.fill(top, Float.NaN);
    }

    /** The ground a pattern spreads over, climbing a few blocks above the origin. */
    static MomentGround of(ClientLevel level, BlockPos origin, float radius, long now) {
        return of(level, origin, radius, now, CLIMB);
    }

    /**
     * The ground within {@code radius} of the origin, with surfaces searched from {@code climb} blocks
     * above it down to {@link #DEPTH} below.
     */
    static MomentGround of(ClientLevel level, BlockPos origin, float radius, long now, int climb) {
        int reach = Math.max(0, (int) Math.ceil(radius));
        MomentGround ground = CACHE.computeIfAbsent(new Key(level, origin.immutable(), reach, climb),
            key -> new MomentGround(key.origin(), key.reach(), key.climb()));
        ground.used = now;
        return ground;
    }

    /** Drops the grounds nothing has asked for in the last {@code idle} ticks. */
    static void sweep(long now, int idle) {
        CACHE.values().removeIf(ground -> now - ground.used > idle);
    }

    int index(int dx, int dz) {
        return (dz + reach) * side + dx + reach;
    }

    boolean walled(int index) {
        for (int s = 0; s < 4; s++) {
            if (wall[index * 4 + s] > 0) return true;
        }
        return false;
    }

    boolean done() {
        return next >= top.length;
    }

    /** Scans further columns, reading at most about {@code budget} blocks; the walls follow the last column. */
    void grow(ClientLevel level, int budget) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int spent = 0;
        while (next < top.length && spent < budget) {
            int dx = next % side - reach, dz = next / side - reach;
            // Columns outside the circle are never drawn, so they stay NaN unread.
            if (dx * dx + dz * dz <= reach * reach) {
                spent += scan(level, at, next, origin.getX() + dx, origin.getZ() + dz);
            }
            next++;
        }
        if (done()) walls();
    }

    /** Finds the highest standing surface in one column; returns the blocks read. */
    private int scan(ClientLevel level, BlockPos.MutableBlockPos at, int index, int x, int z) {
        int reads = 0;
        boolean open = false;
        for (int y = origin.getY() + climb + 1; y >= origin.getY() - DEPTH; y--) {
            BlockState state = level.getBlockState(at.set(x, y, z));
            reads++;
            VoxelShape shape = state.getCollisionShape(level, at);
            // A surface is a colliding block with room above it.
            if (!shape.isEmpty() && open) {
                top[index] = (float) (y + shape.max(Direction.Axis.Y));
                return reads;
            }
            open = shape.isEmpty();
        }
        return reads;
    }

    private void walls() {
        for (int dz = -reach; dz <= reach; dz++) {
            for (int dx = -reach; dx <= reach; dx++) {
                int i = index(dx, dz);
                if (Float.isNaN(top[i])) continue;
                wall[i * 4] = rise(i, dx + 1, dz);
                wall[i * 4 + 1] = rise(i, dx, dz + 1);
                wall[i * 4 + 2] = rise(i, dx - 1, dz);
                wall[i * 4 + 3] = rise(i, dx, dz - 1);
            }
        }
    }

    /** How far the neighbour's surface stands above this column's, in whole blocks; 0 off the grid. */
    private byte rise(int index, int dx, int dz) {
        if (Math.abs(dx) > reach || Math.abs(dz) > reach) return 0;
        float other = top[index(dx, dz)];
        if (Float.isNaN(other)) return 0;
        return (byte) Math.max(0, Math.min(127, Math.round(other - top[index])));
    }
}
