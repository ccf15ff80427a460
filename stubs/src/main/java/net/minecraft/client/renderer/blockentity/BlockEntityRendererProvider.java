// Stand-in for the host type net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (skeleton; members come from the callers).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider<T, U> {
}
