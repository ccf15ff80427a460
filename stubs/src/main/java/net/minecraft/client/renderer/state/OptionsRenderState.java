// Stand-in for the host type net.minecraft.client.renderer.state.OptionsRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
}
