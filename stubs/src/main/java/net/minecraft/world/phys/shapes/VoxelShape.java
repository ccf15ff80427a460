// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape optimize() {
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

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }
}
