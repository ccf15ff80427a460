// Stand-in for the host type net.minecraft.client.particle.ParticleResources (skeleton; members come from the callers).
package net.minecraft.client.particle;

public class ParticleResources {
}
