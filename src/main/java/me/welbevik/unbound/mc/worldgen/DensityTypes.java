package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.mc.worldgen.twin.VanillaTwins;
import me.welbevik.unbound.registry.Registrar;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Registers a mod's densities as vanilla {@link DensityFunction} types.
 */
public final class DensityTypes {
    private final Registrar<MapCodec<? extends DensityFunction>> registrar =
            new Registrar<>(Registries.DENSITY_FUNCTION_TYPE);

    public DensityTypes() {
        // The vanilla twin densities are registered with every instance.
        VanillaTwins.densities(this);
    }

    /**
     * Only CustomDensity codecs are accepted, so every type registered here decodes to something
     * with compile and bounds.
     */
    public void register(String name, MapCodec<? extends CustomDensity> codec) {
        registrar.register(name, holder -> codec);
    }

    public Registrar<?> registrar() {
        return registrar;
    }
}
