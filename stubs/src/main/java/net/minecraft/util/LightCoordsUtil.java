// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: packed block/sky light values; the stand-in world is fully lit.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int coords) {
        return coords >>> 4 & 0xF;
    }

    public static int sky(int coords) {
        return coords >>> 20 & 0xF;
    }

    public static int withBlock(int coords, int block) {
        return pack(block, sky(coords));
    }

    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }

    /**
     * Ignores level and pos and always gives full brightness, where Minecraft reads the light at
     * pos.
     */
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
