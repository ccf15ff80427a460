// Stand-in for the host type net.minecraft.client.color.block.BlockTintSources (skeleton; members come from the callers).
package net.minecraft.client.color.block;

public class BlockTintSources {
}
