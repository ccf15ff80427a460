package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.observe.Observation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpellParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While observing, spell particles close to the eye are treated like those near a scoping player,
// and start hidden.
@Mixin(SpellParticle.class)
public abstract class SpellParticleMixin extends SingleQuadParticle {

    // Squared distance from the eye within which a particle counts as at the eyepiece.
    @Unique private static final double NEAR = 9.0D;

    /**
     * Needed only so the class compiles against the superclass constructor.
     */
    private SpellParticleMixin(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
    }

    // True while observing in first person with this particle close to the eye.
    @Unique
    private boolean unbound$atEyepiece() {
        Observation eye = Observation.current();
        // A presence of zero or less counts as not observing.
        if (eye == null || eye.presence() <= 0) return false;

        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // NEAR is squared, so the reach is 3 blocks. For example, a particle 2.5 blocks away gives
        // 6.25, which is within 9.
        return player != null
            && client.options.getCameraType().isFirstPerson()
            && player.getEyePosition().distanceToSqr(x, y, z) <= NEAR;
    }

    // Counts the eyepiece as a scope.
    @Inject(method = "isCloseToScopingPlayer", at = @At("RETURN"), cancellable = true)
    private void unbound$instrumentIsScope(CallbackInfoReturnable<Boolean> info) {
        // This only turns a false result into true. A player who is already scoping keeps the
        // stock result.
        if (!info.getReturnValueZ() && unbound$atEyepiece()) info.setReturnValue(true);
    }

    // Particles at the eyepiece start fully transparent.
    @Inject(method = "setAlpha", at = @At("TAIL"))
    private void unbound$bornHidden(float alpha, CallbackInfo info) {
        // Runs after every setAlpha call, so at the eyepiece this overrides whatever alpha was
        // just set.
        if (unbound$atEyepiece()) this.alpha = 0F;
    }
}
