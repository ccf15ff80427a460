package me.welbevik.unbound.client.space.mystery;

import java.util.function.Function;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.mystery.Mystery;
import me.welbevik.unbound.space.mystery.WowSignal;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Map overlay for the Wow bearings: one dashed line per laid bearing from its body
 * toward Pluto's marker, plus the radio's bearing line from Earth once earned.
 * With two or more bearings the crossing point is marked and labelled.
 */
public final class BearingMap {
    private static final String KEY = "wow.unbound.";

    private BearingMap() {}

    public static void draw(GuiGraphicsExtractor g, Ui.View v, float clock, float fade,
            java.util.function.Function<String, float[]> sun, float cx, float cy, float daub) {
        Progress p = ClientProgress.get();
        int bearings = 0;
        // A bearing counts when its body, b[1], has its progress key.
        for (String[] b : Mystery.BEARINGS) if (p.has("wow/bearing/" + b[1])) bearings++;
        boolean beams = p.has("radio/wow/bearing");
        if (bearings == 0 && !beams) return; // nothing laid, nothing drawn

        float[] earth = sun.apply("pluto");
        // The lines meet at Pluto's marker when it's drawn, else at a fixed point off the sun.
        float dx, dy;
        if (earth != null) { dx = earth[0]; dy = earth[1]; }
        else {
            // Fallback point: daub + 20 from the centre at -0.1 radians, just above the horizontal
            // on screen.
            float len = daub + 20;
            dx = cx + Mth.cos(-0.1f) * len;
            dy = cy + Mth.sin(-0.1f) * len;
        }

        int line = 0;
        for (String[] b : Mystery.BEARINGS) {
            if (!p.has("wow/bearing/" + b[1])) continue;
            // Each drawn line's dashes are offset by 0.4 in clock so the lines don't march in
            // step.
            line(g, sun.apply(b[1]), dx, dy, clock + line * 0.4f, fade);
            line++;
        }
        if (beams) line(g, sun.apply("earth"), dx, dy, clock + 1.3f, fade); // the radio's bearing from Earth

        // Two or more bearings cross at the source.
        boolean crossed = bearings >= 2;
        boolean fixed = p.has("wow/fix");
        float pulse = 0.7f + 0.3f * Mth.sin(clock * 2.4f);
        // Gold once the fix is earned, cyan before.
        int route = fixed ? Ui.GOLD : Ui.CYAN;
        if (crossed) {
            Ui.ring(g, dx, dy, 6, 7.5f, Ui.alpha(route, 0.9f * fade), 1);
            Ui.ring(g, dx, dy, 10 + 3 * pulse, 11 + 3 * pulse, Ui.alpha(route, 0.35f * pulse * fade), 1);
            Ui.disc(g, dx, dy, 1.5f, Ui.alpha(0xFFFFFFFF, fade), 1);
            // The source is named once the signal has been heard.
            Component src = Component.translatable(KEY + ((p.has("wow/heard") || p.has("anomaly/wow_signal"))
                ? "source" : "source.unknown"));
            Component word = Component.translatable(KEY + (WowSignal.roadOpen() ? "road" : "no_road"));
            Ui.textRight(g, src, right(v, dx), Math.round(dy) + 26, Ui.alpha(route, fade), 1);
            Ui.textRight(g, word, right(v, dx), Math.round(dy) + 26 + 12, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        }
        Component count = Component.translatable(KEY + "map.lines", bearings, Mystery.BEARINGS.length);
        // With a crossing the count sits below the two labels at 26 and 38.
        Ui.textRight(g, count, right(v, dx), Math.round(dy) + (crossed ? 50 : 26), Ui.alpha(Ui.TEXT_FAINT, fade), 1);
    }

    private static int right(Ui.View v, float dx) {
        // The text anchor is kept at no more than 300 px short of the view's right edge.
        return Math.min(Math.round(dx) + 8, v.width() - 300);
    }

    private static void line(GuiGraphicsExtractor g, float[] from, float tx, float ty, float flow, float fade) {
        if (from == null) return; // body not drawn
        // fade grows the line from the body toward the target. At 0.5 it reaches halfway.
        float ex = from[0] + (tx - from[0]) * fade, ey = from[1] + (ty - from[1]) * fade;
        Ui.line(g, from[0], from[1], ex, ey, 1, Ui.alpha(Ui.CYAN, 0.22f * fade));
        Ui.dashes(g, from[0], from[1], ex, ey, 1.5f, Ui.alpha(Ui.CYAN, 0.75f * fade), 8, 6, flow * 24);
        Ui.ring(g, from[0], from[1], 9, 10, Ui.alpha(Ui.CYAN, 0.6f * fade), 1); // marks the body the bearing starts from
    }
}
