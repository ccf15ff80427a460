/*
 * Overrides and post-processes the sky queries of ClientLevel. For levels that Env owns, HEAD
 * hooks on getSkyColor, getStarBrightness and getSkyDarken cancel vanilla and return values built
 * from Env settings, with rain, thunder and lightning flashes applied here. RETURN hooks then pass
 * results through EventLayers: sky colour for every level, but stars and sky light only for levels
 * Env does not own. The constructor hook swaps in EnvSkyEffects for dimensions in the unbound
 * namespace.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.event.EventLayers;
import me.welbevik.unbound.mc.env.Env;
import me.welbevik.unbound.mc.env.client.EnvSkyEffects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class EnvClientLevelMixin {
    @Shadow @Final @Mutable private DimensionSpecialEffects effects;

    @Shadow public abstract int getSkyFlashTime();

    @Inject(method = "<init>", at = @At("TAIL"))
    private void unbound$ownSky(final CallbackInfo info) {
        final var level = (ClientLevel) (Object) this;
        // Matches on the dimension namespace only, so every unbound dimension gets EnvSkyEffects,
        // whatever Env.owns says.
        if (level.dimension().location().getNamespace().equals("unbound")) {
            effects = new EnvSkyEffects();
        }
    }

    @Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true)
    private void unbound$skyColor(final Vec3 position, final float partialTick, final CallbackInfoReturnable<Vec3> info) {
        final var level = (ClientLevel) (Object) this;
        if (!Env.owns(level)) return;

        final Vector3fc base = Env.get(level, Env.SKY_COLOR, position);
        float r = base.x(), g = base.y(), b = base.z();
        final float rain = level.getRainLevel(partialTick);

        // Full rain halves red and green and keeps 0.6 of blue, tinting the sky slightly bluer;
        // e.g. r 0.8 becomes 0.4.
        if (rain > 0) {
            r *= 1 - rain * 0.50F;
            g *= 1 - rain * 0.50F;
            b *= 1 - rain * 0.40F;
        }

        final float thunder = level.getThunderLevel(partialTick);
        // Thunder stacks on rain: full rain plus full thunder leaves red at 0.25 of its base.
        if (thunder > 0) {
            r *= 1 - thunder * 0.5F;
            g *= 1 - thunder * 0.5F;
            b *= 1 - thunder * 0.5F;
        }

        final int flash = getSkyFlashTime();
        if (flash > 0) {
            // The flash time minus partialTick is capped at 1, so strength peaks at 0.45; e.g.
            // flash 2 and partialTick 0.5 give 0.45, making r = r*0.55 + 0.36 and b = b*0.55 +
            // 0.45.
            final float strength = Math.min(1.0F, flash - partialTick) * 0.45F;
            r = r * (1 - strength) + 0.8F * strength;
            g = g * (1 - strength) + 0.8F * strength;
            b = b * (1 - strength) + strength;
        }

        info.setReturnValue(new Vec3(r, g, b));
    }

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void unbound$eventSky(final Vec3 position, final float partialTick, final CallbackInfoReturnable<Vec3> info) {
        final var level = (ClientLevel) (Object) this;

        final var color = info.getReturnValue();
        final var original = new Vector3f(
                (float) color.x,
                (float) color.y,
                (float) color.z
        );
        final Vector3fc next = EventLayers.apply(level, Env.SKY_COLOR, original);
        // Reference comparison: the value is replaced only when apply returns a different object
        // from the one passed in.
        if (next != original) {
            info.setReturnValue(new Vec3(next.x(), next.y(), next.z()));
        }
    }

    @Inject(method = "getStarBrightness", at = @At("RETURN"), cancellable = true)
    private void unbound$eventStars(final float partialTick, final CallbackInfoReturnable<Float> info) {
        final var level = (ClientLevel) (Object) this;
        // Owned levels skip event layers here, so these hooks only adjust vanilla-computed
        // brightness.
        if (Env.owns(level)) return;

        final Float original = info.getReturnValue();
        final Float next = EventLayers.apply(level, Env.STAR_BRIGHTNESS, original);
        // Compares unboxed values, since apply may return a new but equal Float.
        if (next.floatValue() != original.floatValue()) {
            info.setReturnValue(next);
        }
    }

    @Inject(method = "getSkyDarken(F)F", at = @At("RETURN"), cancellable = true)
    private void unbound$eventSkyLight(final float partialTick, final CallbackInfoReturnable<Float> info) {
        final var level = (ClientLevel) (Object) this;
        if (Env.owns(level)) return;

        // Maps vanilla's 0.2..1.0 range onto a 0..1 factor, e.g. 0.6 becomes 0.5. The setReturnValue
        // below reverses this mapping.
        final float original = Math.max(0.0F, (info.getReturnValueF() - 0.2F) / 0.8F);
        final float next = EventLayers.apply(level, Env.SKY_LIGHT_FACTOR, original).floatValue();
        if (next != original) {
            info.setReturnValue(Mth.clamp(next, 0.0F, 1.0F) * 0.8F + 0.2F);
        }
    }

    @Inject(method = "getStarBrightness", at = @At("HEAD"), cancellable = true)
    private void unbound$stars(final float partialTick, final CallbackInfoReturnable<Float> info) {
        final var level = (ClientLevel) (Object) this;
        if (Env.owns(level)) {
            info.setReturnValue((Float) Env.get(level, Env.STAR_BRIGHTNESS));
        }
    }

    @Inject(method = "getSkyDarken(F)F", at = @At("HEAD"), cancellable = true)
    private void unbound$skyLight(final float partialTick, final CallbackInfoReturnable<Float> info) {
        final var level = (ClientLevel) (Object) this;
        if (!Env.owns(level)) return;

        // The Env factor is clamped to 0..1 before weather reduces it.
        float darken = Mth.clamp(Env.get(level, Env.SKY_LIGHT_FACTOR).floatValue(), 0.0F, 1.0F);
        // Each full weather level multiplies by 11/16; e.g. factor 1 with full rain and thunder
        // gives 0.6875 * 0.6875 ≈ 0.473, returned as about 0.578.
        darken *= 1 - level.getRainLevel(partialTick) * 5 / 16;
        darken *= 1 - level.getThunderLevel(partialTick) * 5 / 16;
        info.setReturnValue(darken * 0.8F + 0.2F);
    }
}
