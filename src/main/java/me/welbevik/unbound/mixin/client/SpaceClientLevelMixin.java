/*
 * Adjusts two ClientLevel behaviours: it drops underwater ambient particles in levels SmallWorlds
 * recognises, and replaces per-face shading with SpaceLight's CardinalLighting when the level has
 * one. Both hooks run at HEAD and cancel only when their condition holds; otherwise vanilla runs
 * as usual.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.space.SpaceLight;
import me.welbevik.unbound.space.small.SmallWorlds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class SpaceClientLevelMixin {
    /**
     * The full descriptor selects the overload taking six doubles among the addParticle methods.
     */
    @Inject(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            at = @At("HEAD"), cancellable = true)
    private void unbound$quietDeepWater(final ParticleOptions particle,
                                        final double x, final double y, final double z,
                                        final double xSpeed, final double ySpeed, final double zSpeed, final CallbackInfo info) {
        // Only the UNDERWATER type is suppressed, and only in small worlds; all other particles
        // pass through.
        if (particle.getType() == ParticleTypes.UNDERWATER && SmallWorlds.is((Level) (Object) this)) {
            info.cancel();
        }
    }

    @Inject(method = "getShade", at = @At("HEAD"), cancellable = true)
    private void unbound$spaceLighting(final Direction direction, final boolean shade,
                                       final CallbackInfoReturnable<Float> info) {
        final CardinalLighting lighting = SpaceLight.of((ClientLevel) (Object) this);
        // Unshaded queries, or a null lighting from SpaceLight, fall through to vanilla getShade.
        if (shade && lighting != null) {
            info.setReturnValue(lighting.byFace(direction));
        }
    }
}
