/*
 * Draws small animated pictures for radio cards, centred at (cx, cy) with radius r, alpha a, and
 * time driving the motion. The picture key selects a drawing, and any key not matched falls
 * through to a default drawing after the switch. Every colour goes through Ui.alpha with a, so the
 * whole picture fades together.
 */
package me.welbevik.unbound.client.radio;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.radio.RadioSchedule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

public final class RadioCards {
    private RadioCards() {
    }

    public static void picture(GuiGraphicsExtractor gfx, String picture, float cx, float cy, float r, float a, float time) {
        // Strokes thicken to 2 pixels once the radius exceeds 30.
        var line = r > 30 ? 2 : 1;

        switch (picture) {
        case "wow_signal" -> {
            var w = r * 1.3F;
            var colW = w / 6;
            for (var i = 0; i < 6; i++) {
                // Each WOW_PRINT entry is scaled against 30, and the same ratio sets the colour
                // blend for that column.
                var h = r * 1.35F * RadioSchedule.WOW_PRINT[i] / 30.0F;
                var x = cx - w / 2 + i * colW;
                // The per-column phase offset makes the flicker ripple across the columns.
                var flick = 0.8F + 0.2F * Mth.sin(time * 2 - i * 0.9F);
                gfx.fill(Math.round(x + 1), Math.round(cy + r * 0.6F - h),
                    Math.round(x + colW - 1), Math.round(cy + r * 0.6F),
                    Ui.alpha(Ui.mix(0xFF2C6C8C, 0xFFFFE25A, RadioSchedule.WOW_PRINT[i] / 30F), a * flick)
                );
            }
            gfx.fill(Math.round(cx - w / 2 - 2), Math.round(cy + r * 0.6F),
                Math.round(cx + w / 2 + 2), Math.round(cy + r * 0.6F) + line, Ui.alpha(Ui.SLATE, a));
            var arc = r * 0.95F;
            Ui.arc(gfx, cx, cy - r * 0.05F, arc, -0.5F, 5.4977875F, line + 0.5F, Ui.alpha(0xFFD02A20, a));
            return;
        }
        case "fast_radio_burst" -> {
            // Small cards get fewer dots. t runs from 0 to 1 along the trail, moving right to left
            // and dropping faster near the end because of the 2.2 power.
            var n = r > 30 ? 22 : 10;
            for (var i = 0; i < n; i++) {
                var t = (float)i / (n - 1);
                var x = cx + r * (0.9F - 1.8F * t);
                var y = cy - r * 0.7F + r * 1.4F * (float)Math.pow(t, 2.2);
                var glow = 0.55F + 0.45F * Mth.sin(time * 4 - t * 6);
                Ui.disc(gfx, x, y, Math.max(1, r * 0.06F),
                    Ui.alpha(Ui.mix(0xFFFFF2DC, 0xFFFF7A5C, t), a * glow), 1);
            }
            // The larger white disc sits at the t = 0 end of the trail.
            Ui.disc(gfx, cx + r * 0.9F, cy - r * 0.7F, r * 0.14F, Ui.alpha(0xFFFFFFFF, a), 1);
            gfx.fill(Math.round(cx - r), Math.round(cy + r * 0.82F),
                Math.round(cx + r), Math.round(cy + r * 0.82F) + 1, Ui.alpha(Ui.SLATE, a * 0.7F));
            gfx.fill(Math.round(cx - r), Math.round(cy - r * 0.8F),
                Math.round(cx - r) + 1, Math.round(cy + r * 0.82F), Ui.alpha(Ui.SLATE, a * 0.7F));
            return;
        }
        case "pulsar" -> {
            var ang = time * 2.2F;
            var tilt = 0.55F;
            var ex = Mth.cos(ang) * r * 0.95F;
            // The two beams are mirrored through the centre, and their brightness peaks when
            // cos(ang) is ±1.
            var ey = Mth.sin(ang) * r * 0.95F * tilt - r * 0.35F * Math.abs(Mth.cos(ang));
            var lit = 0.45F + 0.55F * Math.abs(Mth.cos(ang));
            Ui.line(gfx, cx, cy, cx + ex, cy + ey, line + 1.5F, Ui.alpha(0xFF8CD8FF, a * 0.75F * lit));
            Ui.line(gfx, cx, cy, cx - ex, cy - ey, line + 1.5F, Ui.alpha(0xFF8CD8FF, a * 0.75F * lit));
            Ui.ring(gfx, cx, cy, r * 0.3F, r * 0.36F, Ui.alpha(0xFF4A7CC8, a * 0.6F), line);
            Ui.disc(gfx, cx, cy, r * 0.2F, Ui.alpha(0xFFE8F4FF, a), line);
            for (var i = 0; i < 7; i++) {
                // Every third tick is lit, and the lit set shifts each time time * 4 crosses an
                // integer.
                var tickLit = (i + (int)(time * 4)) % 3 == 0;
                gfx.fill(Math.round(cx - r + i * r * 0.3F), Math.round(cy + r * 0.8F),
                    Math.round(cx - r + i * r * 0.3F + r * 0.16F), Math.round(cy + r * 0.8F) + line,
                    Ui.alpha(tickLit ? 0xFFB8FF9A : Ui.SLATE, a));
            }
            return;
        }
        }

        // Reached only by keys no case matched, since each case returns.
        Ui.line(gfx, cx, cy, cx + r * 0.95F, cy - r * 0.6F, line + 1, Ui.alpha(0xFF9AB8FF, 0.8F * a));
        for (var i = 1; i <= 3; i++) {
            // Three dots travel along the line and wrap to its start via % 1; e.g. i = 1 at time 0
            // sits at t ≈ 0.286.
            var t = (i / 3.5F + time * 0.06F) % 1;
            Ui.disc(gfx, cx + r * 0.95F * t, cy - r * 0.6F * t, Math.max(1, r * 0.05F), Ui.alpha(0xFFFFFFFF, a), 1);
        }
        for (var i = -8; i <= 8; i++) {
            var t = i / 8F;
            // The disc radius shrinks toward the ends: 0.07r at t = 0 and 0.021r at |t| = 1.
            Ui.disc(gfx, cx + t * r * 0.6F, cy + t * r * 0.22F, Math.max(1, r * 0.07F * (1 - Math.abs(t) * 0.7F)),
                Ui.alpha(Ui.mix(0xFFFFF0FF, 0xFFFF9AE0, Math.abs(t)), a), 1);
        }
        Ui.disc(gfx, cx, cy, r * 0.16F, Ui.alpha(0xFFFFFFFF, a), line);
        var wake = 0.5F + 0.5F * Mth.sin(time * 0.8F);
        var y = cy + r * 0.8F;
        gfx.fill(Math.round(cx - r), Math.round(y), Math.round(cx + r), Math.round(y) + 1, Ui.alpha(Ui.SLATE, 0.7F * a));
        for (var mark : new float[] { 0.25F, 0.7F, 0.8F }) {
            // The marks slide left by up to 0.2 of the span as wake rises to 1.
            var x = cx - r + r * 2 * (mark - 0.2F * wake);
            gfx.fill(Math.round(x), Math.round(y - r * 0.22F), Math.round(x) + line, Math.round(y), Ui.alpha(0xFFFF9AE0, a));
        }
    }
}
