// Stand-in for the host type net.minecraft.core.particles.BlockParticleOption (skeleton; members come from the callers).
package net.minecraft.core.particles;

public class BlockParticleOption {
}
