// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintSources: ready-made block tint sources.
package net.minecraft.client.color.block;

public final class BlockTintSources {
    /** The same RGB colour for every block state. */
    public static BlockTintSource constant(int rgb) {
        return state -> rgb;
    }
}
