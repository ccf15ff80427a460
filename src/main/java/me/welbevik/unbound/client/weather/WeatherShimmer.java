package me.welbevik.unbound.client.weather;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A faint bright band along the horizon in gusty weather, its strength following
 * {@link ClientWeather#shimmer()}. With post effects on, the {@code weather_shimmer}
 * post effect draws it from a 4x1 parameter texture; otherwise {@link #draw} paints a
 * gradient strip in the GUI.
 *
 * <p>Parameter texture pixels:</p>
 *
 * <ul>
 *   <li>{@code (0,0)}: shimmer strength in red; horizon position, mapped from -0.5..1.5
 *       to a 16-bit value, with the high byte in green and the low byte in blue;</li>
 *   <li>{@code (1,0)}: the band's tint colour;</li>
 *   <li>{@code (2,0)}: red 255 when the post scale is at least 0.75, otherwise 0;</li>
 *   <li>{@code (3,0)}: cleared.</li>
 * </ul>
 */
public final class WeatherShimmer {

    private static final Identifier PARAMS =
            ModCommon.id("textures/effect/weather_shimmer.png");
    private static final Identifier EFFECT =
            ModCommon.id("weather_shimmer");

    private static @Nullable NativeImage image;
    private static @Nullable DynamicTexture texture;

    /** Whether the shimmer is drawn. */
    public static boolean enabled = true;

    private WeatherShimmer() {
    }

    /**
     * Fills the parameter texture and requests the shimmer post effect when post effects
     * are active and the shimmer is strong enough to show.
     */
    public static void requestPostEffects(List<Identifier> effects) {
        Minecraft minecraft = Minecraft.getInstance();
        float strength = ClientWeather.shimmer();
        // This runs only when post effects are on, and draw only when they are off, so the band is
        // never drawn twice.
        if (!enabled || strength <= 0.004F || minecraft.level == null || !Quality.post()) {
            return;
        }
        // The texture is created and registered once, on first use, and reused after that. If
        // either field is null, both are rebuilt.
        if (texture == null || image == null) {
            image = new NativeImage(4, 1, false);
            texture = new DynamicTexture(() -> "weather shimmer", image);
            minecraft.getTextureManager().register(PARAMS, texture);
        }

        float horizon = horizon(minecraft);
        // Maps the horizon from -0.5..1.5 onto 0..65535, clamping anything outside. For example,
        // horizon 0.5 gives 0.5 * 65535, which rounds to 32768 (green 128, blue 0).
        int horizonCode = Math.round(Mth.clamp((horizon + 0.5F) / 2.0F, 0.0F, 1.0F) * 65535.0F);
        int gustCode = Math.round(Mth.clamp(strength, 0.0F, 1.0F) * 255.0F);
        // setPixelABGR takes ABGR, so red is the low byte: strength goes there, the high horizon
        // byte goes to green and the low byte to blue.
        image.setPixelABGR(0, 0, 0xFF000000 | (horizonCode & 0xFF) << 16 | (horizonCode >> 8) << 8
                | gustCode);
        int tint = tint(minecraft);
        // The tint is 0xRRGGBB, so red and blue swap places to fit the ABGR layout. Green stays in
        // the middle byte.
        image.setPixelABGR(1, 0, 0xFF000000 | (tint & 0xFF) << 16 | (tint & 0xFF00)
                | (tint >> 16 & 0xFF));
        image.setPixelABGR(2, 0, Quality.postScale() >= 0.75F ? 0xFF0000FF : 0xFF000000);
        image.setPixelABGR(3, 0, 0);
        // Uploads all four pixels before the effect is requested, so the shader reads this frame's
        // values.
        texture.upload();
        effects.add(EFFECT);
    }

    /**
     * Vertical position of the horizon on screen, 0 at the bottom edge and 1 at the top:
     * 0.5 + 0.5 * tan(pitch) / tan(fov / 2), with the pitch clamped to +-89 degrees and the
     * result to -2..3.
     */
    private static float horizon(Minecraft minecraft) {
        Camera camera = minecraft.gameRenderer.mainCamera();
        // The fov is floored at 1 degree so the divisor tan(fov / 2) never reaches zero.
        float fovRad = Math.max(1.0F, camera.getFov()) * Mth.DEG_TO_RAD;
        float focal = (float) Math.tan(fovRad * 0.5F);
        // tan grows without bound at 90 degrees, hence the clamp. When the pitch equals half the
        // fov (35 of 70), the result is 0.5 + 0.5 * 1 = 1, the top edge.
        float pitch = Mth.clamp(camera.xRot(), -89.0F, 89.0F);
        return Mth.clamp(0.5F + 0.5F * (float) Math.tan(pitch * Mth.DEG_TO_RAD) / focal,
                -2.0F, 3.0F);
    }

    /**
     * The band's colour as 0xRRGGBB: the camera's fog colour, lifted toward white by a
     * different amount per channel.
     */
    private static int tint(Minecraft minecraft) {
        Vector3fc fog = minecraft.gameRenderer.mainCamera().attributeProbe()
                .getValue(EnvironmentAttributes.FOG_COLOR, 1.0F);
        // This is fog + weight * (1 - fog). With black fog the channels come out 115, 107 and 82,
        // so red is lifted most and blue least.
        int r = Math.round(Mth.clamp(Mth.lerp(0.45F, fog.x(), 1.0F), 0.0F, 1.0F) * 255.0F);
        int g = Math.round(Mth.clamp(Mth.lerp(0.42F, fog.y(), 1.0F), 0.0F, 1.0F) * 255.0F);
        int b = Math.round(Mth.clamp(Mth.lerp(0.32F, fog.z(), 1.0F), 0.0F, 1.0F) * 255.0F);
        return r << 16 | g << 8 | b;
    }

    /**
     * The shader-free shimmer for when post effects are off: a pulsing two-part gradient
     * strip above and below the horizon line.
     *
     * @return whether anything was drawn, including the weather veil
     */
    public static boolean draw(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // The veil is drawn regardless of whether the shimmer shows.
        boolean veiled = WeatherScene.veil(graphics);
        float strength = ClientWeather.shimmer();
        if (!enabled || strength <= 0.004F || minecraft.level == null || Quality.post()) {
            // A veil drawn above is still reported even when the shimmer itself is skipped.
            return veiled;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // GUI y grows downward, so the 0-at-bottom horizon is flipped before scaling to pixels.
        float horizon = (1.0F - horizon(minecraft)) * height;
        // The band spans 20% of the height above the line and 10% below it. Past these margins it
        // lies wholly off screen.
        if (horizon < -height * 0.3F || horizon > height * 1.3F) return veiled;
        int tint = 0xFF000000 | tint(minecraft);
        int y = Math.round(horizon);
        int span = Math.round(height * 0.2F);
        int below = Math.round(height * 0.1F);
        // Pulses between 0.19 and 0.29, with one cycle about every 4.4 seconds (2 * pi * 700 ms).
        float power = 0.24F + 0.05F * Mth.sin(Util.getMillis() / 700.0F);
        // The upper strip fades from clear at its top to full strength at the horizon. The lower
        // strip fades back to clear.
        graphics.fillGradient(0, y - span, width, y, Ui.alpha(tint, 0.0F),
                Ui.alpha(tint, power * strength));
        graphics.fillGradient(0, y, width, y + below, Ui.alpha(tint, power * strength),
                Ui.alpha(tint, 0.0F));
        return true;
    }
}
