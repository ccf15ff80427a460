// Stand-in for the host type net.minecraft.client.renderer.block.dispatch.BlockStateModelPart (skeleton; members come from the callers).
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
