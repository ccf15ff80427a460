/*
 * Adds a SoftParticles render type to ParticleEngine's static render order, right after the
 * translucent sheet, and exposes that type's particle queue through the SoftParticles.Engine
 * interface.
 */
package me.welbevik.unbound.mixin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import me.welbevik.unbound.mc.render.particle.SoftParticles;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class SoftParticleOrderMixin implements SoftParticles.Engine {
    @Shadow @Final @Mutable private static List<ParticleRenderType> RENDER_ORDER;
    @Shadow @Final private Map<ParticleRenderType, Queue<Particle>> particles;

    @Override
    public Queue<Particle> unbound$softQueue() {
        // Map.get returns null while no queue exists for the soft type.
        return particles.get(SoftParticles.TRANSLUCENT);
    }

    /**
     * Runs at the end of the static initializer, once vanilla has built RENDER_ORDER.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void unbound$softParticles(final CallbackInfo info) {
        final var values = new ArrayList<>(RENDER_ORDER);
        // Inserts at index+1, so with order [opaque, translucent, custom] soft particles land at
        // index 2; if the translucent sheet were absent, indexOf gives -1 and the type goes first.
        values.add(values.indexOf(ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT) + 1, SoftParticles.TRANSLUCENT);
        // List.copyOf stores an unmodifiable list.
        RENDER_ORDER = List.copyOf(values);
    }
}
