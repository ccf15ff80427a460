// Stand-in for the host type net.minecraft.client.renderer.state.level.SkyRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
}
