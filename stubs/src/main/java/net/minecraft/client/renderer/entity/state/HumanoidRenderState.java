// Stand-in for the host type net.minecraft.client.renderer.entity.state.HumanoidRenderState (skeleton; members come from the callers).
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState {
}
