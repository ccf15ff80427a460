// Stand-in for Minecraft's QuadParticleRenderState: the particle quads extracted for one frame.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
