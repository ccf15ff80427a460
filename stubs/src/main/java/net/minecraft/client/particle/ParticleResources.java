// Stand-in for Minecraft's net.minecraft.client.particle.ParticleResources: the particle provider registered for each particle type.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleResources {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    protected <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }
}
