package me.welbevik.unbound.client.space.stellar.tabby;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Small animated portrait of the star: a glowing disc, three hexagonal
 * bodies drifting across it, and a light-curve trace with a moving
 * marker below.
 */
public final class TabbyArt {

    private TabbyArt() {
    }

    /**
     * Draw the portrait around {@code (x, y)} at the given size and opacity;
     * {@code t} drives the animation.
     *
     * @param layer layer passed to the disc calls; also scales line widths
     */
    public static void picture(GuiGraphicsExtractor g, float x, float y, float size, float alpha, float t, int layer) {
        float cx = x;
        float cy = y - size * 0.18F;

        // ── The star: halo, body, core ──
        Ui.disc(g, cx, cy, size * 0.62F, Ui.alpha(0xFFFFE6A8, 0.12F * alpha), layer);
        Ui.disc(g, cx, cy, size * 0.36F, Ui.alpha(0xFFFFD890, 0.85F * alpha), layer);
        Ui.disc(g, cx, cy, size * 0.22F, Ui.alpha(0xFFFFF6E0, 1.0F * alpha), layer);

        // ── Three hexagonal bodies crossing in front ──
        for (int i = 0; i < 3; i++) {
            float prog = (t * 0.12F + i / 3.0F) % 1.0F;
            float fx = cx - size * 0.8F + prog * size * 1.6F;
            float fy = cy + (i - 1) * size * 0.2F;
            float fs = size * (0.12F + 0.04F * i);
            // Hexagonal outline
            for (int h = 0; h < 6; h++) {
                float ang = h * Mth.PI / 3.0F + Mth.PI / 6.0F;
                float na = ang + Mth.PI / 3.0F;
                Ui.line(g, fx + Mth.cos(ang) * fs, fy + Mth.sin(ang) * fs,
                        fx + Mth.cos(na) * fs, fy + Mth.sin(na) * fs, 1.0F * layer, Ui.alpha(0xFF8C6A30, alpha));
            }
            Ui.disc(g, fx, fy, fs * 0.86F, Ui.alpha(0xFF101428, 0.92F * alpha), layer);
            // dark spot on the middle body
            if (i == 1) {
                Ui.disc(g, fx + fs * 0.25F, fy - fs * 0.1F, fs * 0.4F, Ui.alpha(0xFF020205, alpha), layer);
            }
        }

        // ── Light-curve trace below the star ──
        float comet = y + size * 0.62F;
        float cxA = x - size * 0.75F;
        float prev = cxA;
        float prevY = comet;
        for (int i = 0; i <= 24; i++) {
            // Gaussian bump centred on the middle of the trace
            float offset = (i - 12.0F) / 4.0F;
            float bump = (float) Math.exp(-offset * offset / 2.0F) * 0.22F;
            float px = cxA + size * 1.5F * i / 24.0F;
            float py = comet + bump * size * 0.9F;
            if (i > 0) {
                // middle segments highlighted
                boolean hot = i > 9 && i < 15;
                Ui.line(g, prev, prevY, px, py, 1.0F * layer, Ui.alpha(hot ? Ui.CYAN : 0xFFFFE6A8, alpha));
            }
            prev = px;
            prevY = py;
        }
        // Marker moving along the trace
        float nuc = (t * 0.2F) % 1.0F;
        float nuc2 = ((nuc * 24.0F) - 12) / 4.0F;
        float nucy = comet + (float) Math.exp(-nuc2 * nuc2 / (2.0F * 1.0F * 1.0F)) * 0.22F * size * 0.9F;
        Ui.disc(g, cxA + size * 1.5F * nuc, nucy, 1.5F * layer, Ui.alpha(0xFFFFFFFF, alpha), layer);
    }
}
