/*
 * Adapts the vanilla particle provider so an implementation also receives a random source: the
 * default createParticle forwards every argument unchanged to make and adds the level's own
 * random, so a lambda only has to implement make.
 */
package me.welbevik.unbound.mc.render.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Particle provider that also receives the level's random source. */
@FunctionalInterface
public interface ParticleMaker<T extends ParticleOptions> extends ParticleProvider<T> {
	@Nullable Particle make(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource random);

	@Override
	default @Nullable Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		// level.random belongs to the client level, so draws made here advance the same generator
		// as the level's other users.
		return make(options, level, x, y, z, xSpeed, ySpeed, zSpeed, level.random);
	}
}
