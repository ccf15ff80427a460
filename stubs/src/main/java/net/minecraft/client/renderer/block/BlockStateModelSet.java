// Stand-in for the host type net.minecraft.client.renderer.block.BlockStateModelSet (skeleton; members come from the callers).
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
}
