package me.welbevik.unbound.client.space.depths;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Small animated pictures for the depths codex pages, drawn from discs, rings, arcs and lines.
 */
public final class DepthsCodexArt {
    /** Colours shared across the pictures. */
    private static final int MAGMA = 0xFF2A0A06, CRUST = 0xFF12060A, HOT = 0xFFFF9A40, WHITE = 0xFFFFF4D0;

    private DepthsCodexArt() {}

    /**
     * Draws the named picture centred on ({@code cx}, {@code cy}); unknown names get the default.
     *
     * @param intensity 0..1, multiplied into the alpha of every colour
     */
    public static void picture(
            final GuiGraphicsExtractor graphics, final String picture,
            final float cx, final float cy, final float size,
            final float intensity, final float clock, final int px
    ) {
        // A dark backing disc first.
        Ui.disc(graphics, cx, cy, size * 0.84f, Ui.alpha(MAGMA, intensity), px);
        // Names must match exactly. A null picture throws, as any switch on a String does.
        switch (picture) {
            case "fifth_echo" -> {
                // Three spokes pointing in at the core.
                for (int band = 0; band < 3; band++) {
                    // Spokes sit at 0.5, 2.7 and 4.9 radians, 2.2 apart rather than a full third
                    // of a turn each.
                    final float slant = 0.5f + band * 2.2f;
                    Ui.line(
                            graphics,
                            cx + Mth.cos(slant) * size * 0.8f,
                            cy + Mth.sin(slant) * size * 0.8f,
                            cx + Mth.cos(slant) * size * 0.3f,
                            cy + Mth.sin(slant) * size * 0.3f,
                            1.0f * px,
                            Ui.alpha(0xFFFFE8A0, intensity * 0.45f)
                    );
                }
                // Two expanding rings, out of phase; the second thinner and fainter.
                final float t = clock * 0.6f % 1.0f;
                // Each ring grows from 0.28 to 0.78 of size over 1/0.6, about 1.67 clock units,
                // fading to nothing as it reaches the edge.
                final float r0 = size * (0.28f + 0.5f * t);
                // This ring runs 0.72 of a cycle ahead: at t = 0.5 it is at phase 0.22, radius
                // 0.39 of size.
                final float r1 = size * (0.28f + 0.5f * ((t + 0.72f) % 1.0f));
                Ui.ring(graphics, cx, cy, r0, r0 + 1.5f * px,
                        Ui.alpha(0xFFFFE8A0, (1.0f - t) * intensity), px);
                Ui.ring(graphics, cx, cy, r1, r1 + 1.0f * px,
                        Ui.alpha(0xFFFFE8A0, 0.6f * (1.0f - (t + 0.72f) % 1.0f) * intensity), px);
                // The dark core, its rim, and the bright point inside it.
                Ui.disc(graphics, cx, cy, size * 0.26f, Ui.alpha(0xFF050204, intensity), px);
                Ui.ring(graphics, cx, cy, size * 0.26f, size * 0.3f,
                        Ui.alpha(HOT, intensity * 0.8f), px);
                Ui.disc(graphics, cx, cy, size * 0.11f,
                        Ui.alpha(HOT, intensity * (0.75f + 0.25f * Mth.sin(clock * 2.0f))), 1);
                Ui.disc(graphics, cx, cy, size * 0.06f, Ui.alpha(WHITE, intensity), 1);
            }
            case "heartbeat" -> {
                // Forked veins running out from the centre.
                for (int fork = 0; fork < 7; fork++) {
                    final float a = 0.3f + fork * 0.9f;
                    // Even forks bend forward by 0.35 and odd ones back by 0.3, so the veins
                    // zigzag.
                    final float b = a + (fork % 2 == 0 ? 0.35f : -0.3f);
                    final float mx = cx + Mth.cos(a) * size * 0.42f, my = cy + Mth.sin(a) * size * 0.42f;
                    Ui.line(graphics, cx + Mth.cos(a) * size * 0.16f, cy + Mth.sin(a) * size * 0.16f,
                            mx, my, 1.0f * px, Ui.alpha(0xFFB02810, intensity * 0.8f));
                    Ui.line(graphics, mx, my, cx + Mth.cos(b) * size * 0.8f,
                            cy + Mth.sin(b) * size * 0.8f, 1.0f * px, Ui.alpha(0xFF7A1808, intensity * 0.8f));
                }
                // Two overlapping pulses.
                final float phase = (0.45f * clock) % 1.0f;
                for (int beat = 0; beat < 2; beat++) {
                    // The second pulse trails by 0.16 of a cycle. Each is drawn only for phases in
                    // (0, 0.7], fading to zero alpha at 0.7. The cycle lasts 1/0.45, about 2.2
                    // clock units.
                    final float p = phase - beat * 0.16f;
                    if (p <= 0.0f || p > 0.7f) {continue;}
                    final float r = size * (0.16f + p);
                    Ui.ring(graphics, cx, cy, r, r + (beat == 0 ? 2.0f : 1.2f) * px,
                            Ui.alpha(0xFFFF5A3C, intensity * (1.0f - p / 0.7f)), px);
                }
                // The centre, larger and brighter on each beat.
                final float beat = (phase < 0.08f || (phase > 0.16f && phase < 0.24f)) ? 1.0f : 0.55f;
                // The bright windows, phases below 0.08 and between 0.16 and 0.24, start as each
                // pulse ring starts.
                Ui.disc(graphics, cx, cy, size * 0.17f * (0.85f + 0.15f * beat),
                        Ui.alpha(0xFFFF5A3C, intensity * beat), px);
                Ui.disc(graphics, cx, cy, size * 0.08f, Ui.alpha(WHITE, intensity * beat), 1);
            }
            case "wandering_heat" -> {
                // A faint dotted orbit.
                final float turn = size * 0.52f;
                for (int dot = 0; dot < 14; dot++) {
                    // 14 dashes sit evenly round the turn, each 0.18 radians long within a
                    // 0.45-radian step.
                    final float a = dot * Mth.TWO_PI / 14.0f;
                    Ui.arc(graphics, cx, cy + size * 0.08f, turn, a, a + 0.18f, 1.0f * px,
                            Ui.alpha(0xFFFFC050, intensity * 0.3f));
                }
                // A body travelling along it, with a tail that fades behind the head.
                final float orbit = clock * 0.5f;
                // The tail is drawn from the back so the head lands on top. The last segment is
                // 0.05 of size at alpha 0.2.
                for (int tail = 5; tail >= 0; tail--) {
                    final float a = orbit - tail * 0.16f;
                    Ui.disc(graphics, cx + Mth.cos(a) * turn, cy + size * 0.08f + Mth.sin(a) * turn,
                            size * (0.16f - tail * 0.022f),
                            Ui.alpha(tail == 0 ? 0xFFFFC050 : HOT, intensity * (0.9f - tail * 0.14f)), 1);
                }
                Ui.disc(graphics, cx + Mth.cos(orbit) * turn, cy + size * 0.08f + Mth.sin(orbit) * turn,
                        size * 0.07f, Ui.alpha(WHITE, intensity), 1);
            }
            default -> {
                // A wave spreading from the centre, parting around an offset body.
                final float angle = -0.6f;
                // The body sits 0.46 of size from the centre at -0.6 radians.
                final float bx = cx + Mth.cos(angle) * size * 0.46f;
                final float by = cy + Mth.sin(angle) * size * 0.46f;
                final float t = clock * 0.5f % 1.0f;
                final float reach = size * (0.2f + 0.55f * t);
                // Half-width of the opening: widest as the wave passes the body.
                final float gap = 0.5f + 0.5f * (1.0f - Math.abs(reach - size * 0.46f) / (size * 0.4f));
                // The missing arc is centred on the body's direction. gap runs from 1.0, when
                // reach equals the body distance, down to about 0.64 at the largest reach of 0.75
                // size, so the opening never closes.
                Ui.arc(graphics, cx, cy, reach, angle + gap, angle + Mth.TWO_PI - gap, 1.5f * px,
                        Ui.alpha(HOT, (1.0f - t) * intensity));
                Ui.disc(graphics, cx, cy, size * 0.07f, Ui.alpha(HOT, intensity), 1);
                // The body, its shimmering rim and four glinting specks.
                Ui.disc(graphics, bx, by, size * 0.3f, Ui.alpha(CRUST, intensity), px);
                Ui.ring(graphics, bx, by, size * 0.3f, size * 0.34f,
                        Ui.alpha(0xFF8CB4FF, (0.55f + 0.2f * Mth.sin(clock * 1.3f)) * intensity), px);
                for (int speck = 0; speck < 4; speck++) {
                    final float a = speck * 1.7f + 0.4f;
                    Ui.disc(graphics, bx + Mth.cos(a) * size * 0.14f, by + Mth.sin(a) * size * 0.14f,
                            1.0f * px,
                            Ui.alpha(0xFFDCE8FF, (0.4f + 0.4f * Mth.sin(clock * 1.1f + speck * 2.0f)) * intensity),
                            1);
                }
            }
        }
    }
}
