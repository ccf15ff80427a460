// Stand-in for the host type net.minecraft.client.particle.ParticleProvider (skeleton; members come from the callers).
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
