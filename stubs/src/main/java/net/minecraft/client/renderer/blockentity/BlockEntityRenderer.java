// Stand-in for the host type net.minecraft.client.renderer.blockentity.BlockEntityRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T, U> {
}
