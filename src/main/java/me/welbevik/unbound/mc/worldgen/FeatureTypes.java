package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.mc.worldgen.twin.VanillaTwins;
import me.welbevik.unbound.registry.Registrar;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Registers a mod's worldgen features as vanilla {@link Feature}s, each wrapped in a
 * {@link WorldFeature.Type}.
 */
public final class FeatureTypes {
    private final Registrar<Feature<?>> registrar = new Registrar<>(Registries.FEATURE);

    public FeatureTypes() {
        // The vanilla twin features are registered with every instance.
        VanillaTwins.features(this);
    }

    public <F extends WorldFeature> void register(String name, MapCodec<F> codec) {
        // Each call wraps the codec in a new WorldFeature.Type, which is the Feature registered
        // under name.
        registrar.register(name, id -> new WorldFeature.Type<>(codec));
    }

    public Registrar<?> registrar() {
        return registrar;
    }
}
