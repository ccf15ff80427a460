package me.welbevik.unbound.client.space.stellar.tabby;

import com.mojang.blaze3d.platform.NativeImage;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Paints the interferometer shadow image into a NativeImage-backed dynamic texture.
 * All pixel values are computed from analytic formulas (ring profile, plane-wave noise,
 * per-pixel hash noise and a bright contour); the seed varies the noise.
 */
final class ShadowPaint implements AutoCloseable {
    static final int SIZE = 160;
    private static final Identifier ID = ModCommon.id("tabby/shadow");
    private static final int LEVELS = 14;
    private @Nullable NativeImage image;
    private @Nullable DynamicTexture texture;

    void paint(float gather, float develop, float time, long seed) {
        if (image == null) {
            image = new NativeImage(SIZE, SIZE, false);
            texture = new DynamicTexture(ID::toString, image);
            Minecraft.getInstance().getTextureManager().register(ID, texture);
        }
        float half = SIZE / 2.0F;
        double[] phi = {0.35, 1.3971975511965975, 2.4443951023931954};

        // Render row by row.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Pixel centre in [-1, 1] × [-1, 1]
                double nx = (x + 0.5 - half) / half;
                double ny = (y + 0.5 - half) / half;
                double r = Math.sqrt(nx * nx + ny * ny);
                double ang = Math.atan2(ny, nx);

                // Ring profile
                double ringProfile = ring(r, ang);
                // Per-pixel noise (deterministic from seed)
                double swirl = (hash(x, y, seed) - 0.5) * 0.08;
                // 3 plane-wave basis fields in fixed directions
                double plane = 0.0;
                for (int k = 0; k < 3; k++) {
                    double t2 = nx * Math.cos(phi[k]) + ny * Math.sin(phi[k]);
                    plane += 0.5 + 0.5 * Math.cos(t2 * (9 + 3 * k) + time * (0.8 + 0.3 * k) + k);
                }
                plane /= 3.0;
                double limb = Math.exp(-r * r * 1.2);
                // 'gather' transitions noise → shadow; 'develop' reveals gold contours
                double intensity = gather * ringProfile
                        + (1 - gather) * (plane * limb * 0.55)
                        + swirl * (0.4 + 0.6 * (1 - gather));

                // Bright wavy contour at r ≈ 0.255
                double contour = Math.exp(-Math.pow((r - 0.255 - 0.004 * Math.sin(ang * 12 + time * 2)) / 0.016, 2))
                        * develop;

                int c = hot(Mth.clamp(intensity, 0.0, 1.0));
                if (contour > 0.08) {
                    int gold = contour > 0.6 ? 0xffffff : 0xfff2d0;
                    c = Rgb.lerp(c, gold, (float) Math.min(1.0, contour * 1.4));
                }
                // 0xRRGGBB → opaque ABGR
                image.setPixelABGR(x, y, 0xff000000 | ((c & 0xff) << 16)
                        | ((c >> 8 & 0xff) << 8) | (c >> 16 & 0xff));
            }
        }
        if (texture != null) {
            texture.upload();
        }
    }

    /**
     * Ring profile: Gaussian ring at r≈0.46, with three azimuthal lobes
     * and a soft outer halo, dimmed inside r < 0.3.
     */
    private static double ring(double r, double a) {
        double g = Math.exp(-Math.pow((r - 0.46) / 0.11, 2));
        double az = 0.55 + 0.45 * Math.cos(a - 2.2); // brightest toward lower-left
        double lobes = 0.0;
        for (double lobe : new double[] {1.7, 2.75, 0.4}) {
            double d = Math.atan2(Math.sin(a - lobe), Math.cos(a - lobe));
            lobes += 0.28 * Math.exp(-d * d / 0.08);
        }
        double halo = 0.12 * Math.exp(-Math.pow((r - 0.55) / 0.3, 2));
        double field = g * (az + lobes) + halo;
        return Mth.clamp(field * (r < 0.3 ? 0.3 + 0.7 * (r / 0.3) * (r / 0.3) : 1.0), 0.0, 1.0);
    }

    /** Quantised 14-step black→red→yellow→white palette, 0xRRGGBB. */
    private static int hot(double t) {
        double q = Math.floor(t * LEVELS) / LEVELS;
        int r = (int) Math.round(Mth.clamp(q * 2.0, 0.0, 1.0) * 255);
        int g = (int) Math.round(Mth.clamp(q * 2.0 - 0.55, 0.0, 1.0) * 235);
        int b = (int) Math.round(Mth.clamp(q * 2.2 - 1.3, 0.0, 1.0) * 220);
        return (Math.max(r, 6) << 16) | (Math.max(g, 4) << 8) | Math.max(b, 12);
    }

    /** Integer hash of pixel and seed to [0, 1) with 24-bit resolution. */
    private static double hash(int x, int y, long seed) {
        long h = x * 0x9e3779b97f4a7c15L ^ y * 0xc2b2ae3d27d4eb4fL ^ seed * 0x165667b19e3779f9L;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        return ((h ^ (h >>> 33)) >>> 40) * 0x1.0p-24;
    }

    /**
     * Blits the texture into the given screen rect with a global opacity multiplier.
     * Silent no-op before the first paint() call.
     */
    void draw(GuiGraphicsExtractor extractor, int x, int y, int size, float alpha) {
        if (texture != null) {
            extractor.blit(RenderPipelines.GUI_TEXTURED, ID, x, y, 0.0F, 0.0F, size, size, SIZE, SIZE, SIZE, SIZE,
                    0xFFFFFF | (Mth.clamp(Math.round(alpha * 255.0F), 0, 255) << 24));
        }
    }

    /** Releases the GPU texture. Must be called when the owning screen is removed. */
    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(ID);
            texture = null;
            image = null;
        }
    }
}
