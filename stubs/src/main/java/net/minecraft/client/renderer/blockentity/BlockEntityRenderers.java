// Stand-in for the host type net.minecraft.client.renderer.blockentity.BlockEntityRenderers (skeleton; members come from the callers).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderers {
}
