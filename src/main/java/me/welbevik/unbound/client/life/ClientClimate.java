/*
 * Client-side screen effects driven by climate values that arrive through set: exposure, where
 * positive is hot and negative is cold, and acid. Each frame requestPostEffects first calls follow
 * to ease the displayed values toward their targets. It then writes blur and haze strengths into a
 * 1x1 texture and picks a post shader variant. draw paints GUI overlays: darkening from choking,
 * sweat drops, frost flakes and acid spray, plus veil and heat fallbacks when post effects are
 * off. Since follow runs only in requestPostEffects, draw uses whatever smoothed values the last
 * call left.
 */
package me.welbevik.unbound.client.life;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.life.Air;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public final class ClientClimate {

    private ClientClimate() {}

    /**
     * Target values from set; shown and shownAcid trail them, and last holds the previous follow
     * timestamp, with 0 meaning follow has never run.
     */
    private static float exposure;
    private static float shown;
    private static float acid;
    private static float shownAcid;
    private static long last;

    public static void set(float exposure, float acid) {
        ClientClimate.exposure = exposure;
        ClientClimate.acid = acid;
    }

    public static float exposure() {
        return exposure;
    }

    private static void follow() {
        long now = Util.getMillis();
        // On the first call dt is 1, so the lerp factor min(1, 2.5) snaps shown straight to its
        // target. Later dt is capped at 0.1 s, so one step closes at most 25% of the gap; a 50 ms
        // frame gives factor 0.125.
        float dt = last == 0L ? 1.0F : Math.min(0.1F, (now - last) / 1000.0F);
        last = now;

        shown = Mth.lerp(Math.min(1.0F, dt * 2.5F), shown, exposure);
        shownAcid = Mth.lerp(Math.min(1.0F, dt * 2.5F), shownAcid, acid);
    }

    /**
     * Returns 0 unless the camera is a damageable player in an airless level with eyes out of
     * water. Otherwise it returns the fraction of air used: 75 of 300 air gives 1 - 0.25 = 0.75.
     */
    public static float choking() {
        Minecraft client = Minecraft.getInstance();
        if (!(client.getCameraEntity() instanceof Player player)) return 0.0F;
        if (client.gameMode == null || !client.gameMode.canHurtPlayer()) return 0.0F;
        if (!Air.airless(player.level()) || player.isEyeInFluid(FluidTags.WATER)) return 0.0F;
        return 1.0F - Mth.clamp((float) player.getAirSupply() / player.getMaxAirSupply(), 0.0F, 1.0F);
    }

    private static final Identifier STRENGTH = ModCommon.id("textures/effect/climate.png");
    private static final Identifier EFFECT = ModCommon.id("climate");
    private static final Identifier BLUR_ONLY = ModCommon.id("climate_blur");
    private static final Identifier HAZE_ONLY = ModCommon.id("climate_haze");

    private static @Nullable NativeImage strengthImage;
    private static @Nullable DynamicTexture strengthTexture;

    public static void requestPostEffects(List<Identifier> effects) {
        // Smoothing and the timestamp advance before the null check, so they keep moving even with
        // no level loaded.
        follow();

        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return;

        float blur = blur(choking());
        float haze = haze();

        strength(blur, haze);

        if (Quality.post() && (blur > 0.002F || haze > 0.002F)) {
            // Haze alone picks HAZE_ONLY, blur alone picks BLUR_ONLY, and both together pick
            // EFFECT.
            effects.add(blur <= 0.002F ? HAZE_ONLY : haze <= 0.002F ? BLUR_ONLY : EFFECT);
        }
    }

    /**
     * Choking up to 0.10 gives 0, and the range 0.10..1.0 is remapped to 0..1 and then
     * smoothstepped. Choking 0.55 maps to 0.5 and stays 0.5; choking 0.325 maps to 0.25 and
     * becomes 0.15625.
     */
    private static float blur(float choking) {
        float blur = Mth.clamp((choking - 0.10F) / 0.90F, 0.0F, 1.0F);
        return blur * blur * (3.0F - 2.0F * blur);
    }

    /**
     * Uses the smoothed exposure: 0 up to 0.55, rising linearly to 1 at 1.0, so 0.775 gives 0.5.
     * Cold (negative) exposure always gives 0.
     */
    private static float haze() {
        return Mth.clamp((shown - 0.55F) / (1.0F - 0.55F), 0.0F, 1.0F);
    }

    private static void strength(float blur, float haze) {
        // The image and texture are created and registered under STRENGTH on first use, then
        // reused and re-uploaded on every call.
        if (strengthTexture == null || strengthImage == null) {
            strengthImage = new NativeImage(1, 1, false);
            strengthTexture = new DynamicTexture(() -> "climate strength", strengthImage);
            Minecraft.getInstance().getTextureManager().register(STRENGTH, strengthTexture);
        }

        // Packs blur, haze and post scale into one pixel for the post shader to read
        int blurByte = Math.round(blur * 255.0F);
        int hazeByte = Math.round(haze * 255.0F);
        int scaleByte = Math.round(Mth.clamp(Quality.postScale(), 0.0F, 1.0F) * 255.0F);
        // In ABGR order the low byte is red, so red holds blur, green holds haze and blue holds
        // the scale, with alpha opaque. A blur of 0.5 stores 128.
        strengthImage.setPixelABGR(0, 0, 0xFF000000 | (scaleByte << 16) | (hazeByte << 8) | blurByte);
        strengthTexture.upload();
    }

    public static boolean draw(GuiGraphicsExtractor extractor) {
        int width = extractor.guiWidth();
        int height = extractor.guiHeight();
        boolean drawn = false;

        // Choking is recomputed here, but the shown values are the ones the last follow produced.
        float choking = choking();
        if (choking > 0.60F) {
            // Darkening starts at choking 0.60 and is remapped to 0..1, so 0.80 gives 0.5.
            drawDark(extractor, width, height, (choking - 0.60F) / (1.0F - 0.60F));
            drawn = true;
        }
        if (shown > 0.20F) {
            drawSweat(extractor, width, height, (shown - 0.20F) / (1.0F - 0.20F));
            drawn = true;
        }
        // Frost mirrors sweat for cold: shown -0.60 gives strength 0.5.
        if (shown < -0.20F) {
            drawFrost(extractor, width, height, (-shown - 0.20F) / (1.0F - 0.20F));
            drawn = true;
        }
        if (shownAcid > 0.02F) {
            drawAcid(extractor, width, height, shownAcid);
            drawn = true;
        }

        // Without post processing, GUI fills stand in for the shader, using the same blur and haze
        // strengths and the same 0.002 cutoff.
        if (!Quality.post()) {
            float blur = blur(choking);
            if (blur > 0.002F) {
                drawVeil(extractor, width, height, blur);
                drawn = true;
            }

            float haze = haze();
            if (haze > 0.002F) {
                drawHeat(extractor, width, height, haze);
                drawn = true;
            }
        }
        return drawn;
    }

    private static void drawVeil(GuiGraphicsExtractor extractor, int width, int height, float strength) {
        extractor.fill(0, 0, width, height, Ui.alpha(0xFF1A2030, 0.50F * strength));
        // The vignette depth grows from 25% to 60% of the shorter screen side as strength rises.
        vignette(extractor, width, height, Math.round(Math.min(width, height) * (0.25F + 0.35F * strength)), 0xFF05070C, 0.75F * strength);
    }

    private static void drawHeat(GuiGraphicsExtractor extractor, int width, int height, float strength) {
        // The pulse swings between 0.70 and 1.00.
        float pulse = 0.85F + 0.15F * Mth.sin(Util.getMillis() / 380.0);
        // The gradient runs from transparent at its top to tinted at the bottom edge, and its top
        // climbs from 45% to 30% of the height as strength grows.
        extractor.fillGradient(0, Math.round(height * (0.45F - 0.15F * strength)), width, height, 0x00FFB060, Ui.alpha(0xFFFFB060, 0.32F * strength * pulse));
    }

    private static void drawDark(GuiGraphicsExtractor extractor, int width, int height, float strength) {
        float pulse = 0.85F + 0.15F * Mth.sin(Util.getMillis() / 220.0);
        // dim reaches its cap of 1 (times pulse) once strength passes about 0.77.
        float dim = Math.min(1.0F, strength * 1.3F) * pulse;

        vignette(extractor, width, height, Math.round(Math.min(width, height) * (0.30F + 0.50F * strength)), 0xFF000000, dim);
        if (strength > 0.70F) {
            // Above strength 0.70 a full-screen black fill ramps in, reaching 0.75 alpha times
            // pulse at strength 1.
            extractor.fill(0, 0, width, height, Ui.alpha(0xFF000000, 0.75F * (strength - 0.70F) / 0.30F * pulse));
        }
    }

    private static final String[] FLAKES = {"climate/flake_a", "climate/flake_b", "climate/flake_c", "climate/flake_d", "climate/flake_e"};
    private static final int[] FLAKE_SIZES = {15, 11, 7, 5, 3};
    private static final String[] DROPS = {"climate/drop_small", "climate/drop_medium", "climate/drop_large"};
    private static final int[][] DROP_SIZES = {{3, 4}, {5, 8}, {7, 11}};

    private static final int FLAKES_MOST = 240;

    private static void drawSweat(GuiGraphicsExtractor extractor, int width, int height, float strength) {
        drawDrops(extractor, width, height, strength, 7L, 0xFFFFFFFF, 0x38E8F4FF, 1.0F);
    }

    private static void drawAcid(GuiGraphicsExtractor extractor, int width, int height, float strength) {
        vignette(extractor, width, height, Math.round(Math.min(width, height) * (0.10F + 0.30F * strength)), 0xFFB8E040, 0.35F * strength);

        // The fixed seed keeps every dab in place from frame to frame. Each dab takes the same
        // number of draws, so raising strength only appends dabs and never moves the existing
        // ones.
        RandomSource spray = RandomSource.create(23L);
        int sprayCount = Math.round(50.0F * strength);
        for (int index = 0; index < sprayCount; index++) {
            int x = spray.nextInt(width);
            int y = spray.nextInt(height);
            int size = 4 + spray.nextInt(8);
            Ui.sprite(extractor, "console/dab", x - size / 2, y - size / 2, size, size, Ui.alpha(0xFFD8F080, 0.12F + 0.10F * spray.nextFloat()));
        }

        // A different seed and a faster fall keep acid drops apart from the sweat pattern.
        drawDrops(extractor, width, height, strength, 19L, 0xFFE0FF80, 0x40C8F040, 1.6F);
    }

    /**
     * Two passes share one fixed-seed generator: static beads, then running drops with trails.
     * Positions stay stable because the sequence restarts every frame.
     */
    private static void drawDrops(GuiGraphicsExtractor extractor, int width, int height, float strength, long seed, int tint, int glint, float fall) {
        double time = Util.getMillis() / 1000.0;
        RandomSource droplets;

        droplets = RandomSource.create(seed);
        int droplet = 60;
        for (int index = 0; index < droplet; index++) {
            float x = droplets.nextFloat() * width;
            float bias = droplets.nextFloat();
            // Squaring the bias packs beads toward the upper part of the 25%..100% height band.
            float y = height * (0.25F + 0.75F * bias * bias);
            float threshold = droplets.nextFloat() * 0.90F;
            int kind = droplets.nextInt(3) == 0 ? 1 : 0;
            float alpha = 0.50F + 0.40F * droplets.nextFloat();
            // The skip comes after every random draw for this bead, so each pass consumes a fixed
            // count. Without that, the later beads and the running drops would jump as strength
            // changes. Each bead fades in over 0.08 of strength above its threshold.
            if (strength < threshold) continue;

            // One bead in three is drawn at double size, 6x8 instead of 3x4.
            int s = kind != 0 ? 2 : 1;
            int w = DROP_SIZES[0][0] * s;
            int h = DROP_SIZES[0][1] * s;
            Ui.sprite(extractor, DROPS[0], Math.round(x) - w / 2, Math.round(y) - h / 2, w, h, Ui.alpha(tint, alpha * Math.min(1.0F, (strength - threshold) / 0.08F)));
        }

        // Strength 0.5 gives round(5.5) = 6 running drops.
        droplet = Math.round(2.0F + 7.0F * strength);
        for (int index = 0; index < droplet; index++) {
            float x = droplets.nextFloat() * width;
            float speed = (8.0F + droplets.nextFloat() * 14.0F) * fall;
            float start = droplets.nextFloat() * (height + 80);
            // Three in five drops use the medium sprite and the rest use the large one.
            int kind = droplets.nextInt(5) < 3 ? 1 : 2;
            int trail = 30 + droplets.nextInt(40);

            // The position wraps over height + 80 and is shifted up by 40, so drops enter and
            // leave 40 px off-screen. Speed is in pixels per second, and fall scales it.
            float y = (float) ((time * speed + 6.0F * Mth.sin(time * 0.9 + index) + start) % (height + 80)) - 40.0F;
            int w = DROP_SIZES[kind][0] * 2;
            int h = DROP_SIZES[kind][1] * 2;
            int cx = Math.round(x);
            int cy = Math.round(y);

            int trailWidth = Math.max(2, w / 2);
            // The trail fades from transparent glint colour at its top to full glint just above
            // the drop, with small beads every 13 px along it.
            extractor.fillGradient(cx - trailWidth / 2, cy - h - trail, cx - trailWidth / 2 + trailWidth, cy - h / 2, glint & 0x00FFFFFF, glint);
            for (int drop = cy - h - trail + 6; drop < cy - h; drop += 13) {
                Ui.sprite(extractor, DROPS[0], cx - 2, drop, 3, 4, Ui.alpha(tint, 0.5F));
            }

            Ui.sprite(extractor, DROPS[kind], cx - w / 2, cy - h, w, h, tint);
        }
    }

    private static void drawFrost(GuiGraphicsExtractor extractor, int width, int height, float strength) {
        int min = Math.min(width, height);
        vignette(extractor, width, height, Math.round(min * (0.15F + 0.35F * strength)), 0xFFB8E4FF, 0.30F * strength);

        double time = Util.getMillis() / 1000.0;
        RandomSource frost;

        frost = RandomSource.create(11L);
        int flake = 0;

        // There are 240 candidate flakes from a fixed seed, and all values are drawn before the
        // threshold skip for the same stability as the drops.
        for (; flake < FLAKES_MOST; flake++) {
            int edge = frost.nextInt(4);
            float at = frost.nextFloat();
            float close = frost.nextFloat();
            // Squaring closeness biases flakes toward the screen edge; reach is at most 55% of the
            // shorter side.
            close = close * close;

            int roll = frost.nextInt(100);
            // Roll bands give sizes 0..4 with 12, 25, 30, 20 and 13 percent odds.
            int size = roll < 12 ? 0 : roll < 37 ? 1 : roll < 67 ? 2 : roll < 87 ? 3 : 4;
            boolean blue = frost.nextInt(3) > 0;
            float spin = frost.nextFloat() * (float) (Math.PI * 2);
            float alpha = 0.55F + 0.40F * frost.nextFloat();
            // Because the threshold follows closeness, edge flakes appear first and frost creeps
            // inward as strength rises. Each flake fades in over 0.05.
            float threshold = close * 0.85F + frost.nextFloat() * 0.12F;
            if (strength < threshold) continue;

            float reach = close * min * 0.55F;
            // Edge 0 is the top, 1 the bottom, 2 the left and 3 the right; "at" places the flake
            // along that edge.
            int x = Math.round(edge == 2 ? reach : edge == 3 ? width - reach : at * width);
            int y = Math.round(edge == 0 ? reach : edge == 1 ? height - reach : at * height);

            int s = FLAKE_SIZES[size] * 2;
            float appearing = Math.min(1.0F, (strength - threshold) / 0.05F);
            float shimmer = 0.85F + 0.15F * Mth.sin(time * 1.5 + spin);
            Ui.sprite(extractor, blue ? FLAKES[size] : FLAKES[size] + "_white", x - s / 2, y - s / 2, s, s, Ui.alpha(0xFFFFFFFF, alpha * (appearing * shimmer)));
        }

        if (strength > 0.75F) {
            // Above 0.75 a pale blue wash ramps to 0.30 alpha at full strength.
            extractor.fill(0, 0, width, height, Ui.alpha(0xFF98C8F0, 0.30F * (strength - 0.75F) / 0.25F));
        }
    }

    /**
     * Draws four strips of depth inset, each strongest at the screen edge and transparent inward.
     * The side strips reuse the horizontal gradient by rotating the pose: -90 degrees about the
     * bottom-left corner places it on the left edge, and +90 degrees about the top-right corner
     * places it on the right edge.
     */
    private static void vignette(GuiGraphicsExtractor extractor, int width, int height, int inset, int color, float strength) {
        int alpha = Ui.alpha(color, strength);
        int rgb = color & 0x00FFFFFF;

        extractor.fillGradient(0, 0, width, inset, alpha, rgb);
        extractor.fillGradient(0, height - inset, width, height, rgb, alpha);

        extractor.pose().pushMatrix();
        extractor.pose().translate(0.0F, height);
        extractor.pose().rotate(-(float) (Math.PI / 2.0));
        extractor.fillGradient(0, 0, height, inset, alpha, rgb);
        extractor.pose().popMatrix();

        extractor.pose().pushMatrix();
        extractor.pose().translate(width, 0.0F);
        extractor.pose().rotate((float) (Math.PI / 2.0));
        extractor.fillGradient(0, 0, height, inset, alpha, rgb);
        extractor.pose().popMatrix();
    }
}
