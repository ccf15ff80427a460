// Stand-in for the host type net.minecraft.core.particles.ParticleType (skeleton; members come from the callers).
package net.minecraft.core.particles;

public class ParticleType<T> {
}
