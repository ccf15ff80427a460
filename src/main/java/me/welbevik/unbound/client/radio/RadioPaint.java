package me.welbevik.unbound.client.radio;

import com.mojang.blaze3d.platform.NativeImage;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.radio.RadioSky;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The radio screen's raster sheets: the false-colour {@link #map}, the coverage {@link #shade},
 * the {@link #fall} plot and the {@link #trace}.
 *
 * <p>Every sheet is a {@link DynamicTexture}: pixels land in a {@link NativeImage} and
 * {@link Sheet#upload} pushes them to the GPU.
 */
public final class RadioPaint implements AutoCloseable {
    /** One dynamic-texture sheet: draw it, or print pixels into it and re-upload. */
    public static final class Sheet implements AutoCloseable {
        private final Identifier id;
        private @Nullable NativeImage image;
        private @Nullable DynamicTexture texture;
        private int width;
        private int height;

        Sheet(String name) {this.id = ModCommon.id("radio/" + name);}

        /** (re)allocate the backing image; resizing recreates the texture. Returns whether it did. */
        boolean size(int width, int height) {
            // The same size with a live image keeps the existing texture and its pixels. Callers
            // repaint a sheet only when this returns true or their own stamp has changed.
            if (image != null && this.width == width && this.height == height) return false;
            // The old texture is released under the same id before the new one is registered, so
            // the id always points at the current image.
            close();
            image = new NativeImage(width, height, false);
            texture = new DynamicTexture(id::toString, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            this.width = width;
            this.height = height;
            return true;
        }

        /** Print one pixel; {@code rgb} is 0xRRGGBB, stored as ABGR. */
        void pixel(int x, int y, int alpha, int rgb) {
            // Red and blue swap places, and alpha fills the top byte. For example, rgb 0x112233 at
            // alpha 255 is stored as 0xFF332211.
            if (image != null) image.setPixelABGR(x, y, alpha << 24
                    | (rgb & 0xff) << 16 | ((rgb >> 8) & 0xff) << 8 | ((rgb >> 16) & 0xff));
        }

        /** Push the printed pixels to the GPU. */
        void upload() {
            if (texture != null) texture.upload();
        }

        public void draw(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float alpha) {
            // The whole texture is stretched into w × h. An alpha of 0.5 becomes round(127.5) =
            // 128 in the top byte, and values outside 0 to 1 are clamped.
            if (texture != null) graphics.blit(RenderPipelines.GUI_TEXTURED, id,
                    x, y, 0, 0, w, h, width, height, width, height,
                    0xffffff | (Mth.clamp(Math.round(alpha * 255), 0, 255) << 24));
        }

        @Override
        public void close() {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(id);
                texture = null;
                image = null;
            }
        }
    }

    /** The false-colour map sheet (see {@link #map}). */
    public final Sheet map = new Sheet("map");
    /** The coverage shade sheet (see {@link #shade}). */
    public final Sheet shade = new Sheet("shade");
    /** The fall plot sheet. */
    public final Sheet fall = new Sheet("fall");
    /** The trace sheet (see {@link #trace}). */
    public final Sheet trace = new Sheet("trace");

    private long mapStamp = Long.MIN_VALUE, shadeStamp = Long.MIN_VALUE;
    /** Per-pixel base value, cached per size: -1 off the chart, +2 on a grid line. */
    private float @Nullable [] mapBase;

    /**
     * Paint the false-colour map at {@code w × h} with the given colour map and per-pixel noise.
     * The base values are rebuilt only on (re)size; the repaint is skipped when nothing changed.
     */
    public void map(int w, int h, int colormap, float noise, long time) {
        boolean resized = map.size(w, h) || mapBase == null || mapBase.length != w * h;
        if (resized) {
            mapBase = new float[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // Pixel centres are mapped into [-1, 1]. A null from unproject means the pixel is
                // off the chart, which is stored as -1 and painted transparent.
                var ll = RadioChart.unproject((x + 0.5) / w * 2 - 1, (y + 0.5) / h * 2 - 1);
                if (ll == null) {
                    mapBase[y * w + x] = -1;
                    continue;
                }
                float v = RadioChart.brightness(ll[0], ll[1]) + RadioChart.speck(ll[0], ll[1]);
                // Latitude lines fall every 30° and longitude lines every 60°. The meridian
                // tolerance widens by 1/cos(lat) toward the poles, capped at 5× by the 0.2 floor,
                // so meridians keep a similar pixel width. For example, w = 360 at the equator
                // gives 0.55°.
                boolean lat = Math.abs(ll[1] - Math.round(ll[1] / 30) * 30) < 90.0 / h;
                double m = 360.0 / w / Math.max(0.2, Math.cos(Math.toRadians(ll[1])));
                boolean lon = Math.abs(ll[0] - Math.round(ll[0] / 60) * 60) < m * 0.55;
                // Brightness is capped at 1 so the +2 grid flag stays separable. Values of 2 or
                // more are lines, 0 to 1 are plain chart, and -1 is off the chart.
                mapBase[y * w + x] = Math.min(1, v) + (lat || lon ? 2 : 0);
            }
        }
        // Time, colour map and noise bits are folded into one stamp. An unchanged stamp with no
        // resize skips the whole repaint and upload.
        long stamp = time * 131 + colormap + Float.floatToIntBits(noise) * 7L;
        if (!resized && stamp == mapStamp) return;
        mapStamp = stamp;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            float v = mapBase[y * w + x];
            if (v < 0) {
                map.pixel(x, y, 0, 0);
                continue;
            }
            boolean lines = v >= 2;
            if (lines) v -= 2;
            // This hash is per pixel and per time step, so the noise flickers as time advances but
            // repeats exactly for the same time. Its low 16 bits give a tick in ±0.5 × noise ×
            // (0.4 + v), so brighter pixels get more noise.
            long h2 = time * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL
                    + y * 0x165667B19E3779B9L;
            h2 = (h2 ^ (h2 >>> 29)) * 0xBF58476D1CE4E5B9L;
            h2 ^= (h2 >>> 32) & 0xFFFF;
            float tick = ((h2 & 0xFFFF) / 65535f - 0.5f) * noise * (0.4f + v);
            int rgb = RadioChart.falseColor(v + tick, colormap);
            // gridlines drawn into the atlas, not on top of it — lifted against any backdrop.
            if (lines) rgb = Math.min(255, ((rgb >> 16) & 0xff) + 18) << 16
                    | Math.min(255, ((rgb >> 8) & 0xff) + 22) << 8
                    | Math.min(255, (rgb & 0xff) + 30);
            map.pixel(x, y, 255, rgb);
        }
        map.upload();
    }

    /** Repaint the coverage shade on resize or when the 40-tick time window changes (never for a
     *  whole-sky site, which stays clear). Bands by sky altitude. Returns whether it repainted. */
    public boolean shade(int w, int h, RadioSky.Site site, long time) {
        // A whole-sky site uses -1 in place of the 40-tick window, so time never changes its
        // stamp. For example, times 80 to 119 all share window 2.
        long stamp = (site.wholeSky() ? -1L : time / 40L) * 131 + site.ordinal() + w * 4099L;
        // size() always runs first, so a resize repaints even when the stamp matches.
        if (!shade.size(w, h) && stamp == shadeStamp) return false;
        shadeStamp = stamp;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            var ll = RadioChart.unproject((x + 0.5) / w * 2 - 1, (y + 0.5) / h * 2 - 1);
            if (ll == null || site.wholeSky()) {
                shade.pixel(x, y, 0, 0);
                continue;
            }
            // At 13.5° or above the pixel is clear. From 12° to 13.5° it gets a cyan rim, from 0°
            // to 12° a dark checkerboard, and below the horizon a solid dark fill.
            double alt = RadioSky.altitude(site, ll[0], ll[1], time);
            if (alt >= 13.5) shade.pixel(x, y, 0, 0);
            else if (alt >= 12) shade.pixel(x, y, 150, 0x5CE0E8);
            else if (alt >= 0) shade.pixel(x, y, (x + y) % 2 == 0 ? 150 : 96, 0x04060F);
            else shade.pixel(x, y, 188, 0x04060F);
        }
        shade.upload();
        return true;
    }

    /** Colour stops of the heat ramp, from cold to hot. */
    private static final int[] HEAT = {0x04050D, 0x081238, 0x0C2C6C, 0x10588C, 0x189AA0, 0x52D29A,
            0xD8DC5C, 0xF8A838, 0xF0582C, 0xFFF2DC};

    /** Heat colour for a value in [0,1], quantised to 28 steps. */
    public static int heat(float k) {
        // Example: k = 0.5 gives q = 4.5, so i = 4 and t = 0.5, halfway between stops 4 and 5. The
        // min keeps k = 1 at i = 8 with t = 1, which is the last stop.
        float q = Math.round(Mth.clamp(k, 0, 1) * 28) / 28f * (HEAT.length - 1);
        int i = Math.min(HEAT.length - 2, (int) q);
        float t = q - i;
        int a = HEAT[i], b = HEAT[i + 1];
        return (Math.round(Mth.lerp(t, (a >> 16) & 0xff, (b >> 16) & 0xff)) << 16)
                | (Math.round(Mth.lerp(t, (a >> 8) & 0xff, (b >> 8) & 0xff)) << 8)
                | Math.round(Mth.lerp(t, a & 0xff, b & 0xff));
    }

    // the fall plot

    public void fallSize(int w, int h) { fall.size(w, h); }

    /**
     * Fall pixels are always opaque.
     */
    public void fallPixel(int x, int y, float v) { fall.pixel(x, y, 255, heat(v)); }

    public void fallUpload() { fall.upload(); }

    // the trace -----------------------------------------------------------------

    /**
     * Draw {@code count} samples as a 1-px line over a faint fill, autoranged to the samples'
     * own span, in {@code color}.
     */
    public void trace(float[] samples, int count, int h, int color) {
        // There is one column per sample, so the texture is rebuilt only when count or h changes.
        trace.size(count, h);
        float lo = Float.MAX_VALUE, hi = 0;
        for (int i = 0; i < count; i++) {
            lo = Math.min(lo, samples[i]);
            hi = Math.max(hi, samples[i]);
        }
        // The span is floored at 0.12, so a flat signal neither divides by zero nor has its noise
        // blown up to full height.
        float range = Math.max(0.12f, hi - lo);
        for (int i = 0; i < count; i++) {
            // lo maps to row h-1 and lo+range to row 2. With h = 40 that is rows 39 and 2. Rows
            // above the line are clear, the line row is opaque, and rows below are a faint fill at
            // alpha 44.
            int row = h - 1 - Math.round((samples[i] - lo) / range * (h - 3));
            for (int y = 0; y < h; y++) {
                trace.pixel(i, y, y < row ? 0 : y == row ? 255 : 44, color);
            }
        }
        trace.upload();
    }

    @Override
    public void close() {
        map.close();
        shade.close();
        fall.close();
        trace.close();
    }
}
