// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: block access with light and sky queries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /** Sky light is full where the sky is open, block light is what the block there gives off. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (canSeeSky(pos) ? 15 : 0) : getLightEmission(pos);
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    /** Open sky: nothing but air at the position and above it up to the top of the level. */
    default boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(pos.getX(), pos.getY(), pos.getZ());
        for (int y = pos.getY(); y <= getMaxY(); y++) {
            if (!getBlockState(cursor.set(pos.getX(), y, pos.getZ())).isAir()) {
                return false;
            }
        }
        return true;
    }
}
