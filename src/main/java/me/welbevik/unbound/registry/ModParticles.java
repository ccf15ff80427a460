/*
 * Registers the particle types with the PARTICLES registrar as the class's static fields
 * initialise, in source order. Three plain types share a private SimpleParticleType subclass, and
 * BOSS uses BossParticle's own type.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

public final class ModParticles {

    /**
     * This field must stay above the fields below, because static fields initialise in source
     * order.
     */
    public static final Registrar<ParticleType<?>> PARTICLES = new Registrar<>(Registries.PARTICLE_TYPE);
    public static final Supplier<SimpleParticleType> DUST = simple("dust");
    public static final Supplier<SimpleParticleType> DIAMOND_SHARD = simple("diamond_shard");
    public static final Supplier<SimpleParticleType> SPECTRAL_LINE = simple("spectral_line");

    public static final Supplier<ParticleType<BossParticle>> BOSS = PARTICLES.register("boss", key -> new BossParticle.Type());

    private ModParticles() {
    }

    /** Registers a plain particle type without the distance override. */
    private static Supplier<SimpleParticleType> simple(String id) {
        return PARTICLES.register(id, key -> new Type());
    }

    private static final class Type extends SimpleParticleType {
        private Type() {
            // The false flag turns off the limiter override, so these particles obey the usual
            // particle limits.
            super(false);
        }
    }
}
