/*
 * Drives the lightning flash the player sees. strike picks a brightness curve, hands the bolt to
 * SkyGlow and BoltFx, and records the flash start tick, curve, power, colour and horizontal
 * direction in static fields. flash reads that shared state, giving the curve entry for the ticks
 * elapsed times the power. The light, fog, sky, clouds and veil hooks blend toward the flash
 * colour by that amount. A new strike overwrites the previous flash, while glimmer only feeds
 * SkyGlow and leaves the flash state as it is.
 */
package me.welbevik.unbound.client.weather;

import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.util.Since;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class WeatherScene {
    /**
     * Per-tick brightness curves lasting 7, 9 and 10 ticks; the second and third dip and then rise
     * again.
     */
    private static final float[][] SHAPES = {
        {1.0F, 0.82F, 0.5F, 0.3F, 0.18F, 0.1F, 0.05F},
        {1.0F, 0.62F, 0.16F, 0.88F, 0.62F, 0.38F, 0.22F, 0.12F, 0.06F},
        {0.8F, 0.3F, 1.0F, 0.52F, 0.14F, 0.72F, 0.46F, 0.27F, 0.15F, 0.07F},
    };
    private static final float[] FAINT = {0.7F, 1.0F, 0.6F, 0.3F, 0.12F};

    private static long flashAt = Long.MIN_VALUE;
    private static float[] flashShape = SHAPES[0];
    private static float flashPower;
    private static int flashColor = 0xFFFFFF;
    private static float flashX;
    private static float flashZ;

    private WeatherScene() {}

    public static void strike(ClientLevel level, Vec3 top, @Nullable Vec3 bottom, int color, float brightness, RandomSource rng) {
        float roll = rng.nextFloat();
        // The first curve is picked 30% of the time, the second 50% and the third 20%.
        float[] shape = SHAPES[roll < 0.3F ? 0 : roll < 0.8F ? 1 : 2];

        SkyGlow.bolt(level, top, color, brightness, shape, true, bottom == null);

        BoltFx.strike(level, top, bottom, color, brightness, shape, rng);

        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double toX = top.x - eye.x;
        double toZ = top.z - eye.z;
        // dist is floored at 0.001, so a bolt straight above the camera does not divide by zero.
        // flashX and flashZ then form a unit horizontal direction toward the bolt.
        double dist = Math.max(0.001, Math.sqrt(toX * toX + toZ * toZ));

        flashAt = level.getGameTime();
        flashShape = shape;
        flashPower = brightness;
        flashColor = color;
        flashX = (float) (toX / dist);
        flashZ = (float) (toZ / dist);
    }

    public static void glimmer(ClientLevel level, Vec3 top, int color, float brightness) {
        SkyGlow.bolt(level, top, color, brightness, FAINT, false, false);
    }

    private static float flash() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.options.hideLightningFlash().get()) return 0;
        long age = Since.elapsed(mc.level.getGameTime(), flashAt);
        // Each curve entry lasts one game tick; before the start or past the last entry the flash
        // is 0.
        return age < 0 || age >= flashShape.length ? 0 : flashShape[(int) age] * flashPower;
    }

    static boolean veil(GuiGraphicsExtractor g) {
        float power = flash();
        // The screen overlay is drawn only with a shader pack. Its alpha is capped at 0.2; power 1
        // gives round(0.17 × 255) = 43.
        if (power <= 0.02F || !RenderCompat.shaderPack()) return false;
        g.fill(0, 0, g.guiWidth(), g.guiHeight(),
            ARGB.color(Math.round(Math.min(0.2F, 0.17F * power) * 255), flashColor));
        return true;
    }

    private static float red() { return (flashColor >> 16 & 0xFF) / 255F; }
    private static float green() { return (flashColor >> 8 & 0xFF) / 255F; }
    private static float blue() { return (flashColor & 0xFF) / 255F; }

    public static void light(LightmapRenderState state) {
        // Nothing changes unless the lightmap is being rebuilt.
        if (!state.needsUpdate) return;

        float eve = SkyGlow.horizon();
        if (eve > 0.01F) {
            Vector3f swap = new Vector3f(state.skyLightColor);
            float warmth = 0.45F * eve;
            swap.set(
                Mth.lerp(warmth, swap.x, 0.86F),
                Mth.lerp(warmth, swap.y, 0.9F),
                Mth.lerp(warmth, swap.z, 1.0F));
            state.skyLightColor = swap;
            state.skyFactor += 0.09F * eve;
        }

        float power = flash();
        if (power <= 0.01F) return;

        // openness maps skyFactor 0.24..1 onto 0..1, after the horizon boost above. The flash then
        // adds power × 0.85 under a dark sky but only power × 0.28 under a fully open one.
        float openness = Mth.clamp((state.skyFactor - 0.24F) / 0.76F, 0, 1);
        Vector3f swap = new Vector3f(state.skyLightColor);
        float hue = Math.min(0.85F, 0.8F * power);
        swap.set(
            Mth.lerp(hue, swap.x, red()),
            Mth.lerp(hue, swap.y, green()),
            Mth.lerp(hue, swap.z, blue()));
        state.skyLightColor = swap;
        state.skyFactor += power * Mth.lerp(openness, 0.85F, 0.28F);
    }

    public static void fog(ClientLevel level, Camera camera, FogData data) {
        float eve = SkyGlow.horizon();
        if (eve > 0.01F) {
            // The horizon fog tint grows with the square of how far the camera faces along x
            // toward SkyGlow.horizonSide, and is 0 when facing away.
            float toward = Mth.clamp(camera.forwardVector().x() * SkyGlow.horizonSide(), 0, 1);
            float warmth = 0.5F * eve * toward * toward;
            data.color.set(
                Mth.lerp(warmth, data.color.x(), 0.13F),
                Mth.lerp(warmth, data.color.y(), 0.15F),
                Mth.lerp(warmth, data.color.z(), 0.24F), data.color.w());
        }

        float power = flash();
        if (power <= 0.01F) return;

        Vector3fc look = camera.forwardVector();
        // toward is the cosine between the view and the flash direction, clamped at 0. Facing the
        // bolt raises the tint from 0.55 to 1 times 0.6 × power, with a cap of 0.7.
        float toward = Mth.clamp(look.x() * flashX + look.z() * flashZ, 0, 1);
        float hue = Math.min(0.7F, 0.6F * power * (0.55F + 0.45F * toward));
        data.color.set(
            Mth.lerp(hue, data.color.x(), red() * 0.9F),
            Mth.lerp(hue, data.color.y(), green() * 0.9F),
            Mth.lerp(hue, data.color.z(), blue() * 0.9F), data.color.w());
    }

    public static void sky(ClientLevel level, Camera camera, SkyRenderState state) {
        // Tint the sky toward the current flash colour.
        float power = flash();
        if (power <= 0.01F || state.skyColor == null) return;
        // The blend is capped at 0.6, which is reached from power 1.2 upward.
        float amount = Math.min(0.6F, 0.5F * power);
        Vector3f swap = new Vector3f(state.skyColor);
        swap.set(
            Mth.lerp(amount, swap.x, red()),
            Mth.lerp(amount, swap.y, green()),
            Mth.lerp(amount, swap.z, blue()));
        state.skyColor = swap;
    }

    public static int clouds(int argb) {
        // Clouds darken toward the storm tint while flash events act, then
        // brighten with the current flash.
        if (ARGB.alpha(argb) == 0) return argb;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            float gloom = 0;
            for (Weathers.Acting acting : Weathers.acting(mc.level, WorldEvent.Flash.class)) {
                // The strongest acting Flash effect sets the gloom, which blends up to 62% toward
                // a fixed dark colour.
                gloom = Math.max(gloom, acting.strength());
            }
            if (gloom > 0.01F) {
                argb = ARGB.color(ARGB.alpha(argb),
                    ARGB.srgbLerp(0.62F * gloom, argb, 0xFF2E2434));
            }
        }
        float power = flash();
        if (power <= 0.01F) return argb;
        float amount = Math.min(0.7F, 0.65F * power);
        // The lit colour is halfway between the flash colour and white, and is blended in by at
        // most 0.7.
        int lit = ARGB.colorFromFloat(1,
            Mth.lerp(0.5F, red(), 1F),
            Mth.lerp(0.5F, green(), 1F),
            Mth.lerp(0.5F, blue(), 1F));
        return ARGB.color(ARGB.alpha(argb), ARGB.srgbLerp(amount, argb, lit));
    }
}
