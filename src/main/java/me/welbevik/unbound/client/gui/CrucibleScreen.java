package me.welbevik.unbound.client.gui;

import java.util.List;

import me.welbevik.unbound.block.crucible.Crucible;
import me.welbevik.unbound.network.CruciblePayload;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The crucible woken: what the crucible is, and what it wants from you.
 *
 * <p>The well is drawn from {@link Ui#disc}/{@link Ui#ring}, the wake ring by {@link Ui#arc},
 * the motes by {@link Ui#disc}, so it stays smooth at any size.</p>
 */
public class CrucibleScreen extends Screen {
    /**
     * The open value eases from 0 to 1 over this time.
     */
    private static final float OPEN_SECONDS = 0.45f;

    // Size of the well, in gui pixels.
    private static final int WELL = 288;

    /** The palette. */
    private static final int COLOUR = 0xFFFFB040;     // met marks, the ready text
    private static final int SLAG = 0xFF2A1E1A;       // the lid
    private static final int SLAG_DARK = 0xFF140D0B;
    private static final int GOLD_COLD = 0xFF6E4A14;  // the rim, rings
    private static final int GOLD_HOT = 0xFFFFD25A;   // the woken ring
    /** The gap in the wake ring, in radians; the wake fills it from the first end. */
    private static final float GAP_FROM = 0.1f;
    private static final float GAP_TO = 1.25f;

    private final CruciblePayload payload;
    private final Starfield sparks;
    private final long openedAt = Util.getMillis();
    private boolean sounded;

    public CrucibleScreen(final CruciblePayload payload) {
        super(Component.translatable("crucible.unbound.title"));
        this.payload = payload;
        this.sparks = new Starfield(2741L, 1000f, 600f, 4f, 1);
    }

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.crucible.threshold"), 0.5f, 0.4f);
        }
    }

    /** Translated at the moment it is drawn, never walked out of the payload. */
    private static Component gate(final String key, final Object... args) {
        return Component.translatable("gate.unbound." + key, args);
    }

    /** Fraction of the lines that are met. */
    private float done() {
        final List<GateWakePayload.Line> lines = payload.lines();
        if (lines.isEmpty()) return 0f;
        // With no lines the fraction is 0, never a division by zero. Example: 2 of 3 met gives
        // 0.667.
        return (float) lines.stream().filter(GateWakePayload.Line::met).count() / lines.size();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics,
                                   final int mouseX, final int mouseY, final float partialTick) {
        final float clock = (Util.getMillis() - openedAt) / 1000f;
        final float open = Ui.easeOut(Mth.clamp(clock / OPEN_SECONDS, 0f, 1f));

        graphics.fill(0, 0, width, height, Ui.alpha(0xFF0C0605, 0.92f * open));

        // Everything that moves is driven by the clock: the sparks, the beat in the well,
        // the breath of the last line.
        final Ui.View v = Ui.begin(graphics, mouseX, mouseY);
        sparks.draw(graphics, 0, 0, v.width(), v.height(), 0f, -clock * 18f, clock * 4f, open * 0.35f);

        // The well left of the centre, the list right of it; the left inset clamps at 24.
        Ui.layer(graphics);
        final int gap = 40;
        // Example: width 800 gives 400 - 288 - 40 = 72. Width 600 would give -28, so 24 is used.
        final int wellX = Math.max(24, Math.round(v.width() * 0.5f - WELL - gap));
        final int wellY = (v.height() - WELL) / 2 + 8;

        // Up to 24 px apart while opening: the well slides in from the left, the list from the
        // right.
        final float enter = (1f - open) * 24f;
        drawWell(graphics, wellX - Math.round(enter), wellY, clock, open);

        Ui.layer(graphics);
        drawList(graphics, v, wellX + WELL + gap + Math.round(enter), clock, open);

        // How to leave, in the corner.
        Ui.textRight(graphics, gate("wake.leave", Component.literal("Esc")), v.width() - 24, 20,
            Ui.alpha(Ui.TEXT_FAINT, open), 1);

        Ui.end(graphics);
    }

    /** The beat stamped into the well: two quick hammer strikes, then quiet. */
    private static float beat(final float clock) {
        // Period 1.5 s. Strikes peak at 0.10 s and 0.38 s, each fading to zero 0.12 s away; the
        // second reaches 0.7. Example: p 0.16 gives 0.5.
        final float p = clock % 1.5f;
        final float one = Math.max(0f, 1f - Math.abs(p - 0.10f) / 0.12f);
        final float two = Math.max(0f, 1f - Math.abs(p - 0.38f) / 0.12f) * 0.7f;
        return Math.max(one, two);
    }

    /**
     * The well: slag lid, cold rim rings, and a melt that glows at full strength once
     * woken and otherwise brighter the more lines are met.
     */
    private void drawWell(final GuiGraphicsExtractor graphics, final int x, final int y,
                          final float clock, final float open) {
        final float cx = x + WELL * 0.5f;
        final float cy = y + WELL * 0.5f;
        final float r = WELL * 0.5f - 4f;
        final float melt = r * 0.36f;
        final float strike = beat(clock);

        Ui.disc(graphics, cx, cy, r, Ui.alpha(SLAG_DARK, open), 4);
        Ui.disc(graphics, cx, cy, r - 6f, Ui.alpha(SLAG, open), 4);
        Ui.ring(graphics, cx, cy, r * 0.80f - 2f, r * 0.80f + 2f, Ui.alpha(GOLD_COLD, open), 4);
        Ui.ring(graphics, cx, cy, r * 0.55f - 2f, r * 0.55f + 2f, Ui.alpha(GOLD_COLD, open), 4);

        Ui.layer(graphics);
        // Full glow once woken; before that it grows with the met fraction.
        final boolean hot = !payload.first();
        // From 0.45 with nothing met up to 0.70 with all met, and 1 when hot.
        final float glow = hot ? 1f : 0.45f + 0.25f * done();

        Ui.disc(graphics, cx, cy, melt + 6f, Ui.alpha(GOLD_COLD, open), 4);
        Ui.disc(graphics, cx, cy, melt, Ui.alpha(0xFF0A0403, open), 4);
        Ui.disc(graphics, cx,cy, melt * (0.55f + 0.15f * strike),
            Ui.alpha(0xFF9A2808, open * glow), 4); // dark red
        Ui.disc(graphics, cx,cy, melt * (0.32f + 0.12f * strike),
            Ui.alpha(0xFFF06A1C, open * glow), 4); // orange
        Ui.disc(graphics, cx,cy, melt * (0.14f + 0.08f * strike),
            Ui.alpha(0xFFFFE07A, open * glow), 4); // yellow

        // Spokes across the melt while it is not yet woken.
        if (!hot) {
            for (int i = 0; i < 6; i++) {
                // 1.047 is about a sixth of a turn, so the six spokes are evenly spaced, offset by
                // 0.3 rad.
                final float a = 0.3f + i * 1.047f;
                Ui.line(graphics, cx, cy, cx + Mth.sin(a) * melt, cy - Mth.cos(a) * melt, 2f,
                    Ui.alpha(Ui.mix(0xFF9A2808, 0xFFFFAA3C, strike), open * 0.8f));
            }
        }

        Ui.layer(graphics);
        // The wake ring: the track outside the gap, gold when woken, then the gap filled
        // by the met fraction.
        final float ring = r * 0.68f;
        final float tau = Mth.TWO_PI;
        // Spans GAP_TO round to GAP_FROM plus a full turn, so the track covers the circle except
        // the gap. A wide dark pass goes under a narrower coloured one.
        Ui.arc(graphics, cx, cy, ring, GAP_TO, GAP_FROM + tau, 14f,
            Ui.alpha(0xFF3E2808, open));
        Ui.arc(graphics, cx, cy, ring, GAP_TO, GAP_FROM + tau, 9f,
            Ui.alpha(hot ? GOLD_HOT : GOLD_COLD, open));

        // Grows to the met fraction over the first 1.2 s; hot fills the whole gap at once.
        final float arc = hot ? 1f : done() * Ui.easeOut(Mth.clamp(clock / 1.2f, 0f, 1f));
        if (arc > 0f) {
            // Example: arc 0.5 gives 0.1 + 1.15 × 0.5 = 0.675 rad.
            final float drawn = GAP_FROM + (GAP_TO - GAP_FROM) * arc;
            Ui.arc(graphics, cx, cy, ring, GAP_FROM, drawn, 14f,
                Ui.alpha(0xFF9A2808, open));
            Ui.arc(graphics, cx, cy, ring, GAP_FROM, drawn, 9f,
                Ui.alpha(Ui.mix(0xFFF06A1C, GOLD_HOT, 0.5f + 0.5f * strike), open));
            final float tongueA = drawn;
            // The bright disc marks the leading end of the filled part.
            Ui.disc(graphics, cx + Mth.sin(tongueA) * ring,
                cy - Mth.cos(tongueA) * ring, 6f + 2f * strike, Ui.alpha(0xFFFFF6DC, open), 2);
        }

        // Motes rising out of the melt.
        Ui.layer(graphics);
        for (int i = 0; i < 14; i++) {
            // Each mote cycles every 1/0.6 ≈ 1.67 s, staggered by 0.173 of a cycle from the
            // previous one.
            final float life = (clock * 0.6f + i * 0.173f) % 1f;
            // 2.399 rad is about 137.5°, so successive motes do not line up.
            final float a = i * 2.399f;
            // The start radius varies per mote from 0.2 to about 0.84 of the melt, then rises by
            // up to 40 px over its life.
            final float rise = melt * (0.2f + 0.7f * ((i * 37) % 11) / 11f) + life * 40f;
            Ui.disc(graphics, cx + Mth.sin(a) * rise, cy - Mth.cos(a) * rise - life * 30f,
                2.4f * (1f - life) + 0.6f,
                Ui.alpha(life < 0.5f ? 0xFFFFE07A : 0xFFF06A1C, open * glow * (1f - life)),
                1);
        }
    }

    /**
     * The reading: what the crucible is, then each line with its mark, then what to do
     * next. The lines slide in one after another as the screen opens.
     */
    private void drawList(final GuiGraphicsExtractor graphics, final Ui.View v,
                          final int x, final float clock, final float open) {
        // At least 240 wide, even if that runs past the right edge.
        final int wrap = Math.max(240, v.width() - x - 32);
        int y = Math.max(28, (v.height() - WELL) / 2 - 4);

        Ui.text(graphics, getTitle(), x, y, Ui.alpha(Ui.GOLD, open), 2);
        y += 22;
        // A rule under the heading, drawn out as the screen opens.
        Ui.line(graphics, x, y, x + wrap * open, y, 1f, Ui.alpha(Ui.GOLD, 0.35f * open));
        y += 8;
        y += Ui.paragraph(graphics, Crucible.text("hint"), x, y, wrap, Ui.alpha(Ui.TEXT_DIM, open),
            1) + 10;
        // a quiet header
        Ui.text(graphics, Crucible.text("wake.conditions"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        y += 16;

        int index = 0;
        // Starts true, so with no lines at all the ready text shows.
        boolean met = true;
        boolean priced = false;
        for (final GateWakePayload.Line line : payload.lines()) {
            // Lines appear one after another.
            final float appear = open * Mth.clamp((clock - 0.15f - index * 0.07f) / 0.25f, 0f, 1f);
            final int slide = Math.round((1f - appear) * 10f);

            // The price header is drawn once, just before the first price line.
            if (line.price() && !priced) {
                priced = true;
                // a small gap, so what follows counts as a price and not another
                // condition, without opening a column
                y += 8;
                Ui.text(graphics, Crucible.text("wake.price"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
                y += 16;
            }

            met &= line.met();
            final float mx = x + 6 + slide;
            final float my = y + 5;
            mark(graphics, mx, my, line.met(), appear);

            if (line.price()) {
                Ui.item(graphics, line.item(), x + 18 + slide, y - 3, 16);
                final Component name = Component.literal(line.item().getCount() + " \u00d7 ").append(line.text());
                Ui.text(graphics, name, x + 40 + slide, y + 1,
                    Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, appear), 1);
                // The amount held is capped at the amount asked. Example: 70 held of 64 shows 64
                // of 64.
                Ui.textRight(graphics, gate("wake.have", Math.min(line.have(), line.item().getCount()),
                        line.item().getCount()), x + wrap, y + 1,
                    Ui.alpha(line.met() ? COLOUR : Ui.RED, appear), 1);
                y += 20;
            } else {
                final int h = Ui.paragraph(graphics, line.text(), x + 18 + slide, y + 1, wrap - 18,
                    Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, appear), 1);
                // At least 12 px per line, even for an empty paragraph.
                y += Math.max(12, h) + 6;
            }
            index++;
        }

        y += 10;
        // Creative wins over the ready and how-to texts.
        Ui.paragraph(graphics,
            payload.creative() ? Crucible.text("wake.creative")
                : met ? Crucible.text("wake.ready")
                : Crucible.text("wake.how"),
            x, y, wrap,
            Ui.alpha(payload.creative() || met ? COLOUR : Ui.TEXT_FAINT,
                open * (met ? 0.75f + 0.25f * Mth.sin(clock * 4f) : 1f)),
            1);
    }

    private void mark(final GuiGraphicsExtractor graphics, final float x, final float y,
                      final boolean on, final float open) {
        if (on) {
            Ui.disc(graphics, x, y, 5.5f, Ui.alpha(COLOUR, open), 1);
            // The tick is cut in a dark colour over the lit disc.
            Ui.line(graphics, x - 3f, y, x - 1f, y + 2.5f, 1.6f, Ui.alpha(Ui.SPACE, open));
            Ui.line(graphics, x - 1f, y + 2.5f, x + 3.2f, y - 2.5f, 1.6f, Ui.alpha(Ui.SPACE, open));
        } else {
            Ui.ring(graphics, x, y, 4f, 5.5f, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }
    }

    /** The game keeps running while this screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
