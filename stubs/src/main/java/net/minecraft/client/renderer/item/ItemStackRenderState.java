// Stand-in for the host type net.minecraft.client.renderer.item.ItemStackRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
