// Stand-in for the host type net.minecraft.client.renderer.block.dispatch.BlockStateModel (skeleton; members come from the callers).
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
