// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: the first-person hands and held items of a frame.
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {
}
