// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: one particle to show, with its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
