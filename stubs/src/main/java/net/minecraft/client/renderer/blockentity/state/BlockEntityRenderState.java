// Stand-in for the host type net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
