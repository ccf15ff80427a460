// Stand-in for the host type net.minecraft.client.renderer.block.FluidRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.block;

public class FluidRenderer {
}
