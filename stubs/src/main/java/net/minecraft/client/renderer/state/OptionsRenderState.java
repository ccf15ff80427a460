// Stand-in for Minecraft's OptionsRenderState: the video options a frame is drawn with.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
}
