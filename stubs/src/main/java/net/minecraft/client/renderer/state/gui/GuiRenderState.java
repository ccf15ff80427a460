// Stand-in for the host type net.minecraft.client.renderer.state.gui.GuiRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
