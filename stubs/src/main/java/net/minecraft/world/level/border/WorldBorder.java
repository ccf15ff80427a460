// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: the square edge of a level.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Center stays at 0, 0 and size stays at its default; nothing here sets them.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7;

    public double getMinX() {
        return centerX - size / 2.0;
    }

    public double getMaxX() {
        return centerX + size / 2.0;
    }

    public double getMinZ() {
        return centerZ - size / 2.0;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }
}
