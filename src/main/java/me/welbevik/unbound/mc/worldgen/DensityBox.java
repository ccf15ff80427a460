package me.welbevik.unbound.mc.worldgen;

/**
 * The box a field is evaluated over: {@code size} points of {@code step} blocks starting at
 * {@code min}, laid out z-major / x-middle / y-inner as {@link #indexUnchecked} computes.
 */
public record DensityBox(
        int sizeX,
        int sizeY,
        int sizeZ,
        int minBlockX,
        int minBlockY,
        int minBlockZ,
        int stepBlockX,
        int stepBlockY,
        int stepBlockZ) {
    /** {@link #indexOfBlock} for a point off the grid. */
    public static final int NO_BLOCK = -1;

    public int indexUnchecked(int x, int y, int z) {
        // Y varies fastest, then X, then Z. For example, with sizeX 4 and sizeY 8, point (1, 2, 3)
        // gives 2 + (1 + 3*4)*8 = 106.
        return y + (x + z * this.sizeX) * this.sizeY;
    }

    public int blockX(int x) {
        return this.minBlockX + x * this.stepBlockX;
    }

    public int blockY(int y) {
        return this.minBlockY + y * this.stepBlockY;
    }

    public int blockZ(int z) {
        return this.minBlockZ + z * this.stepBlockZ;
    }

    public int maxBlockX() {
        // This is the inclusive last block, counting the gap after the final sample. For example,
        // min 0, size 4 and step 4 give 15.
        return this.minBlockX + this.sizeX * this.stepBlockX - 1;
    }

    public int maxBlockY() {
        return this.minBlockY + this.sizeY * this.stepBlockY - 1;
    }

    public int maxBlockZ() {
        return this.minBlockZ + this.sizeZ * this.stepBlockZ - 1;
    }

    public int size() {
        return this.sizeX * this.sizeY * this.sizeZ;
    }

    public int indexOfBlock(int blockX, int blockY, int blockZ) {
        // Unit stride only needs a bounds check. A scaled grid also requires each offset to land
        // exactly on a grid point.
        int relativeX = blockX - this.minBlockX;
        int relativeY = blockY - this.minBlockY;
        int relativeZ = blockZ - this.minBlockZ;
        // With unit steps, a relative offset is already a grid index.
        if (this.stepBlockX == 1 && this.stepBlockY == 1 && this.stepBlockZ == 1) {
            if (relativeX >= 0
                    && relativeY >= 0
                    && relativeZ >= 0
                    && relativeX < this.sizeX
                    && relativeY < this.sizeY
                    && relativeZ < this.sizeZ) {
                return this.indexUnchecked(relativeX, relativeY, relativeZ);
            }
        } else if (relativeX >= 0
                && relativeY >= 0
                && relativeZ >= 0
                && relativeX < this.sizeX * this.stepBlockX
                && relativeY < this.sizeY * this.stepBlockY
                && relativeZ < this.sizeZ * this.stepBlockZ
                && Math.floorMod(relativeX, this.stepBlockX) == 0
                && Math.floorMod(relativeY, this.stepBlockY) == 0
                && Math.floorMod(relativeZ, this.stepBlockZ) == 0) {
            return this.indexUnchecked(
                    Math.floorDiv(relativeX, this.stepBlockX),
                    Math.floorDiv(relativeY, this.stepBlockY),
                    Math.floorDiv(relativeZ, this.stepBlockZ));
        }
        // A position outside the box and one between grid points both yield NO_BLOCK.
        return NO_BLOCK;
    }
}
