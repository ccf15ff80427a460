// Stand-in for the host type net.minecraft.core.particles.SimpleParticleType (skeleton; members come from the callers).
package net.minecraft.core.particles;

public interface SimpleParticleType {
}
