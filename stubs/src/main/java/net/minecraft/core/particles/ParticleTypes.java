// Stand-in for the host type net.minecraft.core.particles.ParticleTypes (skeleton; members come from the callers).
package net.minecraft.core.particles;

public class ParticleTypes {
}
