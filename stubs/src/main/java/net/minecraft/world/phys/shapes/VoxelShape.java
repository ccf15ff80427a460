// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.jspecify.annotations.Nullable;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape optimize() {
        // This returns the same shape, where Minecraft's optimize rebuilds it into a simpler equal
        // shape.
        return this;
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        AABB all = boxes.getFirst();
        for (AABB box : boxes) {
            all = all.minmax(box);
        }
        return all;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : axis.choose(bounds().minX, bounds().minY, bounds().minZ);
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : axis.choose(bounds().maxX, bounds().maxY, bounds().maxZ);
    }

    /// The nearest hit of the segment on the boxes, placed at `pos`.
    public @Nullable BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : boxes) {
            Optional<Vec3> hit = box.move(pos).clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDistance) {
                bestDistance = hit.get().distanceToSqr(from);
                Vec3 d = hit.get().subtract(from);
                // The face is the one nearest the travel direction, not the face struck as in
                // Minecraft, and inside is always false.
                best = new BlockHitResult(hit.get(), Direction.getApproximateNearest(-d.x, -d.y, -d.z), pos, false);
            }
        }
        return best;
    }

    public VoxelShape move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }
}
