// Stand-in for the host type net.minecraft.client.renderer.ItemBlockRenderTypes (skeleton; members come from the callers).
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
