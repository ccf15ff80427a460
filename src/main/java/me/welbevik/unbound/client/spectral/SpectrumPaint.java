package me.welbevik.unbound.client.spectral;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.spectral.Analysis;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** Paints a spectrum strip, referenced to nanometers, into a dynamic texture.
 *
 * Either an absorption spectrum (lines darken the band) or a tinted emission view (lines light up
 * in their wavelength's color via the shared {@link #color}). Visible-band columns the instrument
 * can't see are dimmed with a hatch. Re-rasterizes only when one of its inputs changes. */
public final class SpectrumPaint implements AutoCloseable {

    private final Identifier id;
    @Nullable private NativeImage image;
    @Nullable private DynamicTexture texture;
    private int width;
    private int height;
    /** Everything that makes the image differ from last time — noop re-rasters are skipped. */
    private long stamp = Long.MIN_VALUE;

    public SpectrumPaint(String key) {
        this.id = ModCommon.id("spectrum/" + key);
    }

    public void update(int w, int h, List<Analysis.Shown> shown, float min, float max,
                       float shift, boolean tinted, float satMul, long seed, Spectra.Instrument it) {
        // The stamp mixes every input, including each shown line's position, width and strength.
        long stamp = (((w * 4099L + h) * 31L + Float.floatToIntBits(min)) * 31L + Float.floatToIntBits(max))
                + seed * 131L + (tinted ? 7 : 0) + Float.floatToIntBits(satMul) * 17L
                + Quality.version() * 1009L + shown.size() + Float.floatToIntBits(shift) * 13L
                + (long) it.grade() * 7919L;
        for (Analysis.Shown l : shown) {
            stamp = stamp * 31L + Float.floatToIntBits(l.nm()) * 17L
                    + Float.floatToIntBits(l.line().width()) * 13L + l.line().strength();
        }
        // After close() the image is null, so the next update always re-rasterizes even if the
        // stamp matches.
        if (stamp == this.stamp && image != null) return;
        this.stamp = stamp;

        // A new image is built only on a size change or after close; otherwise pixels are
        // overwritten in place.
        if (image == null || this.width != w || this.height != h) {
            // Releases the old texture under this id before the same id is registered again.
            close();
            image = new NativeImage(w, h, false);
            texture = new DynamicTexture(id::toString, image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            width = w;
            height = h;
        }

        // Nanometers per column. For example, 380-780 nm over 400 columns gives 1 nm, and column 0
        // samples 380.5 nm.
        float step = (max - min) / w;
        // Line spread: at least a fraction of the instrument's resolution and about half a column.
        float sigma = Math.max(Math.max(0.28f, it.resolution() * 0.42f), step * 0.55f);
        boolean glow = Quality.glow();

        for (int x = 0; x < w; x++) {
            float nm = min + (x + 0.5f) * step;
            float rest = nm - shift;
            int rgb = color(rest);
            // Visible-band column the instrument can't see.
            boolean eclipsed = rest >= 372f && rest <= 908f && !it.sees(rest);
            float mask = 0f;
            float product = 1f;
            for (Analysis.Shown l : shown) {
                // Line positions are compared against the observed wavelength, while color and
                // visibility use the shifted rest value. Subtracting half the line width makes dx
                // zero or negative anywhere inside the line, so the whole line gets full weight.
                float dx = Math.abs(l.nm() - (min + (x + 0.5f) * step)) - l.line().width() / 2f;
                // Past 6 sigma the Gaussian is below exp(-18), so the line is skipped.
                if (dx > sigma * 6f) continue;
                float g = dx <= 0f ? 1f : (float) Math.exp(-(dx * dx) / (2f * sigma * sigma));
                // Any strength other than 2 or 3 counts as faint.
                float depth = switch (l.line().strength()) { case 2 -> 0.72f; case 3 -> 1f; default -> 0.3f; };
                // Transmission multiplies, so overlapping lines compound. A full-strength
                // zero-width line leaves 0.04 at its center, and a wide one leaves 0.2.
                product *= 1f - (l.line().width() > 0 ? 0.8f : 0.96f) * depth * g;
                // Emission takes the strongest line rather than a sum, so overlaps never exceed
                // depth 1.
                mask = Math.max(mask, depth * g);
                // With glow on, tinted lines get a faint, wide halo.
                if (glow && tinted && dx > 0f) {
                    // The halo's sigma is five times wider (25 in the variance).
                    float halo = (float) Math.exp(-(dx * dx) / (2f * sigma * sigma * 25f));
                    mask = Math.max(mask, 0.3f * depth * halo);
                }
            }
            for (int y = 0; y < h; y++) {
                // Mottling so no band reads as a grid or a gradient strip.
                float grain = satMul * (hash(seed, x, y) - 0.5f) * 2f;
                // Brightness fades toward the top and bottom; unseen columns get a dark hatch.
                float v = (y + 0.5f) / h;
                // Edge rows get 0.78 and the center row about 1. Unseen columns drop to 0.22 on
                // every fourth diagonal and to 0.1 elsewhere.
                float wash = (1f - 0.22f * Mth.square(v * 2f - 1f))
                        * (eclipsed ? ((x + y) % 4 == 0 ? 0.22f : 0.1f) : 1f);
                float light;
                float r;
                float gg;
                float b;
                if (tinted) {
                    light = Mth.clamp(mask + grain * 0.5f, 0f, 1f) * wash;
                    // Bright lines bleed toward white.
                    float bleed = Math.max(0f, light - 0.75f) * 2.2f;
                    // Faint bluish dark floor, lifted a little by the grain.
                    float floor = 0.035f + Math.max(0f, grain) * 0.08f;
                    float chroma = light + 0.085f * wash * (1f + grain);
                    r = floor * 0.6f + ((rgb >> 16) & 0xFF) / 255f * chroma + bleed;
                    gg = floor * 0.7f + ((rgb >> 8) & 0xFF) / 255f * chroma + bleed;
                    b = floor + (rgb & 0xFF) / 255f * chroma + bleed;
                } else {
                    light = Mth.clamp(product + grain, 0f, 1.15f) * wash;
                    float floor = 0.02f;
                    r = ((rgb >> 16) & 0xFF) / 255f * light + floor;
                    gg = ((rgb >> 8) & 0xFF) / 255f * light + floor;
                    b = (rgb & 0xFF) / 255f * light + 0.035f;
                }
                // Bleed and floors can push channels past 1, so the result is clamped to a byte.
                int rr = Mth.clamp(Math.round(r * 255), 0, 255);
                int gi = Mth.clamp(Math.round(gg * 255), 0, 255);
                int bi = Mth.clamp(Math.round(b * 255), 0, 255);
                // Pixels are packed ABGR.
                image.setPixelABGR(x, y, 0xFF000000 | (bi << 16) | (gi << 8) | rr);
            }
        }
        texture.upload();
    }

    public void draw(GuiGraphicsExtractor g, int x, int y, float alpha) {
        // Drawing before the first update, or after close, does nothing.
        if (texture == null) return;
        g.blit(
                RenderPipelines.GUI_TEXTURED,
                id,
                x,
                y,
                0.0f,
                0.0f,
                width,
                height,
                width,
                height,
                width,
                height,
                0x00FFFFFF | (Mth.clamp(Math.round(alpha * 255), 0, 255) << 24)
        );
    }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
            image = null;
        }
    }

    /**
     * Deterministic per seed, x and y, so grain stays fixed across re-rasters. It takes 24 bits
     * over 2^24, giving a value in [0, 1).
     */
    private static float hash(long seed, int x, int y) {
        long z = seed * -7046029254386353131L + x * -4417276706812531889L + y * 1609587929392839161L;
        z = (z ^ (z >>> 29)) * -4658895280553007687L;
        return (float) ((z ^ (z >>> 32)) & 0xFFFFFF) / 0x1000000;
    }

    /** Approximate display color for a wavelength in nanometers; black outside 372-908 nm, with
     *  faded edges and a dim violet-tinged tail past 750 nm. */
    public static int color(float nm) {
        float r = 0, gg = 0, b = 0;
        if (nm < 380) {
            r = 0.5f; gg = 0; b = 1;
        } else if (nm < 440) {
            r = (440 - nm) / 60 * 0.75f; gg = 0; b = 1;
        } else if (nm < 490) {
            r = 0; gg = (nm - 440) / 50; b = 1;
        } else if (nm < 510) {
            r = 0; gg = 1; b = (510 - nm) / 20;
        } else if (nm < 580) {
            r = (nm - 510) / 70; gg = 1; b = 0;
        } else if (nm < 645) {
            r = 1; gg = (645 - nm) / 65; b = 0;
        } else {
            r = 1; gg = 0; b = 0;
        }
        // The envelope fades over 8 nm at both ends. At 376 nm it is 0.285 * 0.5 = 0.14. It is 0.5
        // at 750 nm and falls to 0.28 by 900 nm.
        float a = nm < 372 || nm > 908 ? 0
                : nm < 420 ? Math.max(0.12f, 0.35f + 0.65f * (nm - 380) / 40)
                * Mth.clamp((nm - 372) / 8, 0, 1)
                : nm <= 690 ? 1
                : nm <= 750 ? 1 - 0.5f * (nm - 690) / 60
                : (0.5f - 0.22f * (nm - 750) / 150)
                        * Mth.clamp((908 - nm) / 8, 0, 1);
        // Past 750 nm the tail takes a faint violet cast.
        if (!(nm < 372 || nm > 908) && !(nm < 420) && !(nm <= 690) && !(nm <= 750)) {
            gg = 0.06f;
            b = 0.22f;
        }
        // Keeps some of every channel so pure hues aren't fully saturated.
        float floor = 0.12f;
        r = Mth.clamp((r * (1 - floor) + floor) * a, 0, 1);
        gg = Mth.clamp((gg * (1 - floor) + floor) * a, 0, 1);
        b = Mth.clamp((b * (1 - floor) + floor) * a, 0, 1);
        // Packed 0xRRGGBB with no alpha byte. Pure blue at full alpha gives r = 0.12, which rounds
        // to 31.
        return Math.round(r * 255) << 16 | Math.round(gg * 255) << 8 | Math.round(b * 255);
    }
}
