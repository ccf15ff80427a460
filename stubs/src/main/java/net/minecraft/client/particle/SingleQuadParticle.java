// Stand-in for the host type net.minecraft.client.particle.SingleQuadParticle (skeleton; members come from the callers).
package net.minecraft.client.particle;

public class SingleQuadParticle {
}
