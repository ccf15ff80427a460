package me.welbevik.unbound.mc.worldgen;

/**
 * A {@link CustomDensity} bound to its seeds: the value at a block position.
 *
 * <p>{@link #fill} evaluates a whole {@link DensityBox}; fields may override it with a faster
 * batch path.
 */
public interface DensityField {
    float at(int x, int y, int z);

    /**
     * An override must write the same index layout and cover every point, as fillPointwise does.
     */
    default void fill(DensityBox box, DensityValues out) {
        fillPointwise(this, box, out);
    }

    /** Fill {@code box} one point at a time, in the box's index order. */
    static void fillPointwise(DensityField field, DensityBox box, DensityValues out) {
        // i advances in step with indexUnchecked because Z is outermost and Y innermost.
        int i = 0;
        for (int bz = 0; bz < box.sizeZ(); bz++) {
            int z = box.blockZ(bz);
            for (int bx = 0; bx < box.sizeX(); bx++) {
                int x = box.blockX(bx);
                for (int by = 0; by < box.sizeY(); by++) {
                    out.set(i++, field.at(x, box.blockY(by), z));
                }
            }
        }
    }
}
