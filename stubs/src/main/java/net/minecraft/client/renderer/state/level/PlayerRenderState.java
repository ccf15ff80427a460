// Stand-in for the host type net.minecraft.client.renderer.state.level.PlayerRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
