// Stand-in for the host type net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
