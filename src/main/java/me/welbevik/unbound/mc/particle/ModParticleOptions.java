package me.welbevik.unbound.mc.particle;

import net.minecraft.core.particles.ParticleOptions;

/**
 * Marker for the mod's own particle options.
 */
public interface ModParticleOptions extends ParticleOptions {
}
