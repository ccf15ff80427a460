// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: read access to block states and block entities.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gives fluid state and light emission from the block state, and clips a ray by walking the grid
 * cells it crosses.
 */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /** The first block (or fluid, as the context asks) the ray meets, or a miss at its end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 back = from.subtract(to);
        return traverseBlocks(from, to, context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            BlockHitResult hit = clipShape(from, to, pos, ctx.getBlockShape(state, this, pos));
            BlockHitResult fluidHit = clipShape(from, to, pos, ctx.getFluidShape(state.getFluidState(), this, pos));
            if (hit == null) {
                return fluidHit;
            }
            if (fluidHit == null) {
                return hit;
            }
            return from.distanceToSqr(hit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? hit : fluidHit;
        }, ctx -> BlockHitResult.miss(to, Direction.getApproximateNearest(back.x, back.y, back.z), BlockPos.containing(to)));
    }

    private static BlockHitResult clipShape(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape) {
        if (shape.isEmpty()) {
            return null;
        }
        Vec3 nearest = null;
        for (AABB box : shape.toAabbs()) {
            Vec3 point = box.move(pos).clip(from, to).orElse(null);
            if (point != null && (nearest == null || from.distanceToSqr(point) < from.distanceToSqr(nearest))) {
                nearest = point;
            }
        }
        if (nearest == null) {
            return null;
        }
        Vec3 back = from.subtract(to);
        // The face given is the one nearest the reversed ray, and inside is always false, unlike
        // Minecraft's shape clip, which names the box face the ray struck and marks a start inside
        // the shape; a ray heading east that lands on a top face still reports west here.
        return new BlockHitResult(nearest, Direction.getApproximateNearest(back.x, back.y, back.z), pos.immutable(), false);
    }

    /**
     * Walks the block cells a segment passes through, in order, asking visit for each; the first
     * non-null answer is returned, or onMiss's answer when none is given.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visit, Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        double x0 = from.x, y0 = from.y, z0 = from.z;
        double dx = to.x - x0, dy = to.y - y0, dz = to.z - z0;
        int x = Mth.floor(x0), y = Mth.floor(y0), z = Mth.floor(z0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        T first = visit.apply(context, cursor);
        if (first != null) {
            return first;
        }
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = deltaX * (stepX > 0 ? 1.0 - (x0 - Math.floor(x0)) : x0 - Math.floor(x0));
        double tY = deltaY * (stepY > 0 ? 1.0 - (y0 - Math.floor(y0)) : y0 - Math.floor(y0));
        double tZ = deltaZ * (stepZ > 0 ? 1.0 - (z0 - Math.floor(z0)) : z0 - Math.floor(z0));
        while (tX <= 1.0 || tY <= 1.0 || tZ <= 1.0) {
            if (tX < tY && tX < tZ) {
                x += stepX;
                tX += deltaX;
            } else if (tY < tZ) {
                y += stepY;
                tY += deltaY;
            } else {
                z += stepZ;
                tZ += deltaZ;
            }
            T result = visit.apply(context, cursor.set(x, y, z));
            if (result != null) {
                return result;
            }
        }
        return onMiss.apply(context);
    }
}
