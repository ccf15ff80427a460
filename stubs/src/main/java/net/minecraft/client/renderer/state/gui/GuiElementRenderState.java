// Stand-in for the host type net.minecraft.client.renderer.state.gui.GuiElementRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.state.gui;

public interface GuiElementRenderState {
}
