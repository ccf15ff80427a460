/*
 * Draws the small animated picture for a codex entry, chosen by name, inside a dark disc centred
 * on cx, cy. Sizes are fractions of radius. time drives motion, and q multiplies line widths and
 * is passed on to the disc and ring calls. Three names get their own drawing, and any other string
 * falls through to the default wave picture.
 */
package me.welbevik.unbound.client.rift;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** Small drawn pictures for codex entries. */
public final class RiftCodexArt {

    private RiftCodexArt() {}

    /**
     * Backdrop colour for every picture.
     */
    private static final int VOID = 0xFF06120F;

    public static void picture(GuiGraphicsExtractor gfx, String picture,
                               float cx, float cy, float radius,
                               float alpha, float time, int q) {
        // The backdrop covers 0.84 of radius, and each drawing below stays mostly inside it.
        Ui.disc(gfx, cx, cy, radius * 0.84f, Ui.alpha(VOID, alpha), q);
        switch (picture) {
            case "knot" -> {
                int rune = 0xFF9A7CFF;
                Ui.disc(gfx, cx, cy, radius * 0.34f, Ui.alpha(0xFF020108, alpha), q);
                // Eight chords join points on a circle at 0.36 radius, making an octagon just
                // outside the dark centre disc.
                for (int i = 0; i < 8; i++) {
                    float a0 = Mth.TWO_PI * i / 8f;
                    float a1 = Mth.TWO_PI * (i + 1) / 8f;
                    Ui.line(gfx, cx + Mth.cos(a0) * radius * 0.36f, cy + Mth.sin(a0) * radius * 0.36f,
                            cx + Mth.cos(a1) * radius * 0.36f, cy + Mth.sin(a1) * radius * 0.36f,
                            1.5f * q, Ui.alpha(rune, 0.8f * alpha));
                }
                // Nine short arcs of 0.3 rad spin at three speeds. Their radii run from 0.48 to
                // 0.66 radius, in steps set by i % 4.
                for (int i = 0; i < 9; i++) {
                    float spin = time * (0.5f + (i % 3) * 0.12f) + i * 0.7f;
                    float span = 0.48f + (i % 4) * 0.06f;
                    Ui.arc(gfx, cx, cy, radius * span,
                            spin, spin + 0.3f, 1.5f * q,
                            Ui.alpha(Ui.mix(rune, 0xFFFFFFFF, 0.6f), 0.9f * alpha));
                }
            }
            case "drifting_seam" -> {
                int seam = 0xFFFF7AD8;
                // time * 0.12 % 1 repeats about every 8.3 s. Shifted by -0.5 and scaled, it moves
                // the seam from -0.25 to +0.25 radius and then jumps back.
                float shift = ((time * 0.12f) % 1f - 0.5f) * radius * 0.5f;
                float[] jaggedX = {-0.5f, -0.25f, 0f, 0.25f, 0.5f};
                float[] jaggedY = {-0.1f, 0.14f, -0.14f, 0.14f, -0.1f};
                // Five points give four segments. Each is drawn wide and faint, then narrow and
                // brighter on top.
                for (int i = 0; i < 4; i++) {
                    Ui.line(gfx, cx + shift + jaggedX[i] * radius, cy + jaggedY[i] * radius,
                            cx + shift + jaggedX[i + 1] * radius, cy + jaggedY[i + 1] * radius,
                            6f * q, Ui.alpha(seam, 0.2f * alpha));
                    Ui.line(gfx, cx + shift + jaggedX[i] * radius, cy + jaggedY[i] * radius,
                            cx + shift + jaggedX[i + 1] * radius, cy + jaggedY[i + 1] * radius,
                            2f * q, Ui.alpha(Ui.mix(seam, 0xFFFFFFFF, 0.5f), alpha));
                }
                // Three trailing strokes behind the seam's left end, with alpha divided by i, so
                // each one further back is fainter.
                for (int i = 1; i <= 3; i++) {
                    Ui.line(gfx, cx + shift - (0.5f + i * 0.12f) * radius, cy - 0.06f * radius,
                            cx + shift - (0.5f + (i - 1) * 0.12f) * radius, cy - 0.10f * radius,
                            1f * q, Ui.alpha(seam, 0.4f * alpha / i));
                }
            }
            case "call_of_first" -> {
                int living = 0xFFFFB05C;
                for (int i = 0; i < 3; i++) {
                    // The three rings are offset by a third of a cycle. Each grows from 0.10 to
                    // 0.70 radius while fading to nothing.
                    float phase = (time * 0.3f + i / 3f) % 1f;
                    float from = radius * (0.10f + 0.60f * phase);
                    Ui.ring(gfx, cx, cy, from, from + 1.5f * q,
                            Ui.alpha(living, 0.5f * (1f - phase) * alpha), q);
                }
                for (int i = 0; i < 3; i++) {
                    // The first spoke points along angle π/2, and the others follow every third of
                    // a turn. Each runs inward from 0.66 to 0.30 radius.
                    float ang = -Mth.HALF_PI + Mth.TWO_PI * i / 3f + Mth.PI;
                    Ui.line(gfx, cx + Mth.cos(ang) * radius * 0.66f,
                            cy + Mth.sin(ang) * radius * 0.66f,
                            cx + Mth.cos(ang) * radius * 0.30f,
                            cy + Mth.sin(ang) * radius * 0.30f, 2.5f * q,
                            Ui.alpha(Ui.mix(living, 0xFFFFFFFF, 0.4f), alpha));
                }
                Ui.disc(gfx, cx, cy, 2.5f * q, Ui.alpha(0xFFFFFFFF, alpha), 1);
            }
            default -> {
                int ink = 0xFF7CE8D0;
                // Five wave rows, each made of 15 sampled points. px and py hold the previous
                // point, so segments start from i = 1.
                for (int row = -2; row <= 2; row++) {
                    float px = 0, py = 0;
                    for (int i = 0; i <= 14; i++) {
                        // The waves span 1.3 radius across the centre, with rows 0.14 radius
                        // apart.
                        float x = cx + (i / 14f - 0.5f) * radius * 1.3f;
                        float y = cy + row * radius * 0.14f
                                + Mth.sin(i * 0.9f + time * (0.9f + row * 0.2f) + row) * radius * 0.07f;
                        if (i > 0) {
                            Ui.line(gfx, px, py, x, y, (row == 0 ? 2.5f : 1.5f) * q,
                                    Ui.alpha(row == 0 ? Ui.mix(ink, 0xFFFFFFFF, 0.5f) : ink,
                                            (row == 0 ? 1f : 0.4f / Math.abs(row)) * alpha));
                        }
                        px = x; py = y;
                    }
                }
            }
        }
    }
}
