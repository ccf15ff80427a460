// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityVolume: a grid of block positions to sample.
package net.minecraft.world.level.levelgen.densityfunction;

/** Cells are indexed with y varying fastest, then x, then z. */
public record DensityVolume(int minBlockX, int minBlockY, int minBlockZ, int sizeX, int sizeY, int sizeZ,
        int stepBlockX, int stepBlockY, int stepBlockZ) {
    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    public int blockX(int x) {
        return minBlockX + x * stepBlockX;
    }

    public int blockY(int y) {
        return minBlockY + y * stepBlockY;
    }

    public int blockZ(int z) {
        return minBlockZ + z * stepBlockZ;
    }

    public int maxBlockX() {
        return blockX(sizeX - 1);
    }

    public int maxBlockY() {
        return blockY(sizeY - 1);
    }

    public int maxBlockZ() {
        return blockZ(sizeZ - 1);
    }

    public int indexUnchecked(int x, int y, int z) {
        return (z * sizeX + x) * sizeY + y;
    }

    /** The index of the cell at a block position, or -1 when it is not on the grid. */
    public int indexOfBlock(int blockX, int blockY, int blockZ) {
        int dx = blockX - minBlockX, dy = blockY - minBlockY, dz = blockZ - minBlockZ;
        if (dx % stepBlockX != 0 || dy % stepBlockY != 0 || dz % stepBlockZ != 0) {
            return -1;
        }
        int x = dx / stepBlockX, y = dy / stepBlockY, z = dz / stepBlockZ;
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) {
            return -1;
        }
        return indexUnchecked(x, y, z);
    }
}
