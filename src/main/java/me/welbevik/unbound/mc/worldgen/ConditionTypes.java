/*
 * Registers surface-condition codecs in the vanilla material-condition registry, passing each
 * codec through CustomCondition.sources so vanilla sees proxy condition sources.
 */
package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.MapCodec;

import me.welbevik.unbound.registry.Registrar;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Registers a mod's surface conditions as vanilla {@link SurfaceRules.ConditionSource} types.
 */
public final class ConditionTypes {
    private final Registrar<MapCodec<? extends SurfaceRules.ConditionSource>> registrar =
            new Registrar<>(Registries.MATERIAL_CONDITION);

    public void register(String name, MapCodec<? extends CustomCondition> codec) {
        // The holder argument is unused; each call of this supplier builds a new bridging codec
        // with its own dispatch codec.
        registrar.register(name, holder -> CustomCondition.sources(codec));
    }

    public Registrar<?> registrar() {
        return registrar;
    }
}
