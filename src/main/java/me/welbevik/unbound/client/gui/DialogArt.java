/*
 * Static drawing helpers for dialog screens: a glass panel, a portrait backdrop and frame, a
 * nameplate, and pressable quest and numbered option buttons. Every method takes a fade factor a
 * that scales the alpha of each colour it uses, and the animated ones take a time value t that
 * drives sine pulses, orbits and sweeps. Vector strokes go through a ConsoleArt.Brush opened in
 * try-with-resources, so each batch is closed before the method goes on. Button shapes are drawn
 * through plate at half scale. portraitBack lays down the fill and glow, and portraitFront only
 * strokes brackets, an orbit and a rim over the same rectangle.
 */
package me.welbevik.unbound.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

final class DialogArt {
    private static final int GLASS = 0xE0070A18;
    private static final int DEEP = 0xF0040611;
    /**
     * Extra horizontal room given to option text after an icon, so the text clears the 10-wide
     * sprite.
     */
    static final int MARK_INDENT = 15;

    private DialogArt() {}

    /**
     * hi tints the rim and the top dash. The dash is centred and grows with easeOut(a) up to w-80
     * wide; for example w=280 and a=1 gives a 200-px dash from x+40 to x+240.
     */
    static void panel(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, int h, int hi, float a, float t) {
        Ui.sprite(g, "console/glass_fill", x, y, w, h, Ui.alpha(GLASS, a));
        Ui.sprite(g, "console/glass_rim", x, y, w, h, Ui.alpha(hi, 0.55f * a));
        try (ConsoleArt.Brush b = new ConsoleArt.Brush(g, v)) {
            float dash = (w - 80) * Ui.easeOut(a);
            b.line(x + w / 2f - dash / 2, y + 1.5f, x + w / 2f + dash / 2, y + 1.5f, 1.5f,
                    Ui.alpha(hi, 0.9f * a));
            // The two top stars pulse in radius between 2.9 and 4.1, two radians out of phase. The
            // bottom-right star is fixed at 2.5 and dimmer, and no star is drawn bottom-left.
            star(b, x + 14, y + 12, 3.5f + 0.6f * Mth.sin(t * 1.7f), Ui.alpha(Ui.GOLD, a));
            star(b, x + w - 14, y + 12, 3.5f + 0.6f * Mth.sin(t * 1.7f + 2f), Ui.alpha(Ui.GOLD, a));
            star(b, x + w - 14, y + h - 12, 2.5f, Ui.alpha(Ui.GOLD, 0.7f * a));
        }
    }

    /**
     * A plus sign with arms r long on each side and a 2.6 dab at its centre, whatever r is.
     */
    static void star(ConsoleArt.Brush b, float x, float y, float r, int c) {
        b.line(x - r, y, x + r, y, 1f, c);
        b.line(x, y - r, x, y + r, 1f, c);
        b.dab(x, y, 2.6f, c);
    }

    static void portraitBack(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, int h, int hi, float a, float t) {
        Ui.sprite(g, "console/glass_fill", x, y, w, h, Ui.alpha(DEEP, a));
        // The glow square is 1.25 times the larger side, centred on the area and raised by 8. For
        // example, 80x100 gives a 125 square, pulsing in alpha between 0.26 and 0.38 times a.
        int gl = Math.round(Math.max(w, h) * 1.25f);
        float pulse = 0.32f + 0.06f * Mth.sin(t * 1.3f);
        Ui.sprite(g, "console/glow", x + w / 2 - gl / 2, y + h / 2 - gl / 2 - 8, gl, gl, Ui.alpha(hi, pulse * a));
    }

    static void portraitFront(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, int h, int hi, float a, float t) {
        // The orbit ellipse is centred horizontally 20 above the bottom, with half-width 0.42w and
        // half-height 7.
        float cx = x + w / 2f, ky = y + h - 20, kw = w * 0.42f, kh = 7f;
        try (ConsoleArt.Brush b = new ConsoleArt.Brush(g, v)) {
            // Angles 0 to π have non-negative sine, so with screen y growing downward this arc is
            // the lower half of the ellipse.
            ellipse(b, cx, ky, kw, kh, 0f, Mth.PI, 1.2f, Ui.alpha(Ui.GOLD, 0.75f * a));
            // The bead advances 0.45 rad per unit of t, wrapped into one turn. It is drawn only
            // during the first half turn, so it appears only where the lower arc is drawn.
            float wrap = (t * 0.45f) % Mth.TWO_PI;
            if (wrap < Mth.PI) b.dab(cx + Mth.cos(wrap) * kw, ky + Mth.sin(wrap) * kh, 4f, Ui.alpha(0xFFFFF0B0, a));
            int c = Ui.alpha(hi, 0.85f * a);
            float arm = 10f;
            // Four corner brackets: i=0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. sx
            // and sy flip so both 10-px arms point into the rectangle.
            for (int i = 0; i < 4; i++) {
                float cx2 = i % 2 == 0 ? x + 4 : x + w - 4;
                float cy2 = i < 2 ? y + 4 : y + h - 4;
                float sx = i % 2 == 0 ? 1 : -1, sy = i < 2 ? 1 : -1;
                b.line(cx2, cy2, cx2 + arm * sx, cy2, 1.2f, c);
                b.line(cx2, cy2, cx2, cy2 + arm * sy, 1.2f, c);
            }
        }
        Ui.sprite(g, "console/rim", x, y, w, h, Ui.alpha(hi, 0.5f * a));
    }

    /**
     * Uses roughly one segment per 3 px of arc on the larger radius, and never fewer than 8. For
     * example, rx=42, ry=7 over π gives ceil(43.98)=44 segments.
     */
    static void ellipse(ConsoleArt.Brush b, float cx, float cy, float rx, float ry, float a0, float a1, float w, int c) {
        int seg = Math.max(8, Mth.ceil((a1 - a0) * Math.max(rx, ry) / 3f));
        for (int i = 0; i < seg; i++) {
            float p = Mth.lerp((float) i / seg, a0, a1), n = Mth.lerp((float) (i + 1) / seg, a0, a1);
            b.line(cx + Mth.cos(p) * rx, cy + Mth.sin(p) * ry, cx + Mth.cos(n) * rx, cy + Mth.sin(n) * ry, w, c);
        }
    }

    /**
     * The name is drawn at scale 2 with the subtitle 22 below. The underline at y+38 grows with
     * easeOut(a), and a gold dab rides its growing tip.
     */
    static void nameplate(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, Component name, Component sub, int hi, float a) {
        Ui.text(g, name, x, y, Ui.alpha(hi, a), 2);
        Ui.text(g, sub, x, y + 22, Ui.alpha(Ui.TEXT_DIM, a), 1);
        try (ConsoleArt.Brush b = new ConsoleArt.Brush(g, v)) {
            float dash = w * Ui.easeOut(a);
            b.line(x, y + 38, x + dash, y + 38, 1.2f, Ui.alpha(hi, 0.6f * a));
            b.dab(x + dash, y + 38, 3.5f, Ui.alpha(Ui.GOLD, a));
        }
    }

    static void questEntry(GuiGraphicsExtractor g, Ui.View v, int x, int y, int w, int h, @Nullable String icon, Component label,
            int hi, float press, boolean deny, float a, float t) {
        // A denied entry shows full highlight whatever press is. The bump offset uses press alone,
        // so denial does not shift the plate.
        float flash = deny ? 1f : press;
        int fill = Ui.mix(0xE0141006, Ui.mix(0xE0141006, hi, 0.32f), flash);
        int rim = Ui.mix(Ui.mix(0xFF4A3C1E, hi, 0.55f), hi, flash);
        int bump = Math.round(4 * Ui.easeOut(press));
        plate(g, x + bump, y, w - bump, h, Ui.alpha(fill, a), Ui.alpha(rim, a));
        // The shine sweeps during the first 0.9 of every 3.2 units of t and fades with 1-s. For
        // example, t=3.65 gives s=0.5, halfway across, while t=4.1 gives s=1 and nothing is drawn.
        float s = (t % 3.2f) / 0.9f;
        if (s < 1f) {
            try (ConsoleArt.Brush b = new ConsoleArt.Brush(g, v)) {
                float sx = x + bump + 6 + (w - bump - 12) * Ui.easeInOut(s);
                b.line(sx - 6, y + h - 2, sx + 6, y + 2, 1.6f, Ui.alpha(0xFFFFF4C8, 0.35f * a * (1 - s)));
            }
        }
        // A 16-px badge is centred vertically after the bump, and its letter turns white once
        // flash passes 0.5.
        int cw = 16, cx = x + bump + 4, cy = y + (h - cw) / 2;
        plate(g, cx, cy, cw, cw, Ui.alpha(Ui.mix(0xFF1C1608, hi, 0.25f + 0.5f * flash), a), Ui.alpha(hi, (0.6f + 0.4f * flash) * a));
        Ui.textCentered(g, Component.literal("Q"), cx + cw / 2, cy + 4, Ui.alpha(flash > 0.5f ? 0xFFFFFFFF : hi, a), 1);
        int tx = cx + cw + 8;
        if (icon != null) {
            // The icon bobs by at most one pixel after rounding, and the label moves 16 px right
            // to make room.
            float bob = Mth.sin(t * 3f) * 1f;
            Ui.sprite(g, icon, tx, y + (h - 20) / 2 + Math.round(bob), 10, 20, Ui.alpha(0xFFFFFFFF, a));
            tx += 16;
        }
        Ui.text(g, label, tx, y + (h - 8) / 2, Ui.alpha(Ui.mix(hi, 0xFFFFFFFF, 0.35f * flash), a), 1);
    }

    /**
     * The button is drawn at twice the size under a half scale, so it still covers w by h while
     * its art renders at half size. The push/pop pair keeps the transform from leaking to later
     * drawing.
     */
    static void plate(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int rim) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.5f, 0.5f);
        ConsoleArt.button(g, 0, 0, w * 2, h * 2, fill, rim);
        g.pose().popMatrix();
    }

    static void option(GuiGraphicsExtractor g, int x, int y, int w, int h, int number, List<FormattedCharSequence> lines,
            int hi, float press, boolean deny, float a) {
        option(g, x, y, w, h, number, lines, hi, press, deny, a, null);
    }

    static void option(GuiGraphicsExtractor g, int x, int y, int w, int h, int number, List<FormattedCharSequence> lines,
            int hi, float press, boolean deny, float a, @Nullable String icon) {
        // Same flash and bump rules as questEntry, but with no shine. The rim tint runs from 35%
        // of hi at rest to all of hi at full flash.
        float flash = deny ? 1f : press;
        int fill = Ui.mix(0xE00A0D1C, Ui.mix(0xE00A0D1C, hi, 0.28f), flash);
        int rim = Ui.mix(0xFF2E3658, hi, 0.35f + 0.65f * flash);
        int bump = Math.round(4 * Ui.easeOut(press));
        plate(g, x + bump, y, w - bump, h, Ui.alpha(fill, a), Ui.alpha(rim, a));
        int cw = 16, cx = x + bump + 4, cy = y + (h - cw) / 2;
        plate(g, cx, cy, cw, cw, Ui.alpha(Ui.mix(0xFF101528, hi, 0.2f + 0.5f * flash), a), Ui.alpha(hi, (0.5f + 0.5f * flash) * a));
        Ui.textCentered(g, Component.literal(Integer.toString(number)), cx + cw / 2, cy + 4, Ui.alpha(flash > 0.5f ? 0xFFFFFFFF : hi, a), 1);

        int col = Ui.mix(Ui.TEXT, 0xFFFFFFFF, flash);
        // Lines are stacked 12 px apart as a block centred vertically, plus 2. For example, h=40
        // with two lines starts at y+10.
        int ty = y + (h - lines.size() * 12) / 2 + 2;
        int tx = x + bump + cw + 12;
        if (icon != null) {
            Ui.sprite(g, icon, tx - 2, y + (h - 20) / 2, 10, 20, Ui.alpha(0xFFFFFFFF, a));
            tx += MARK_INDENT;
        }
        for (FormattedCharSequence seq : lines) {
            g.pose().pushMatrix();
            g.pose().translate(tx, ty);
            // Each line is drawn at the origin of its own translated pose, with a shadow.
            g.text(Minecraft.getInstance().font, seq, 0, 0, Ui.alpha(col, a), true);
            g.pose().popMatrix();
            ty += 12;
        }
    }
}
