// Stand-in for Minecraft's net.minecraft.core.QuartPos: quarter-chunk (4-block) coordinates used by biomes.
package net.minecraft.core;

public final class QuartPos {
    public static int fromBlock(int block) {
        return block >> 2;
    }
}
