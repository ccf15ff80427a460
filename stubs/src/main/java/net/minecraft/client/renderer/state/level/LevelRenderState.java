// Stand-in for the host type net.minecraft.client.renderer.state.level.LevelRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
