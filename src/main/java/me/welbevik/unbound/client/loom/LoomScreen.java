/*
 * Draws a non-pausing screen from a LoomPayload: a darkened backdrop with a starfield, the loom
 * art on the left and the requirement list on the right. Each frame, extractRenderState turns the
 * time since opening into seconds and an eased open factor from 0 to 1. drawLoom and drawList
 * scale their alphas and slide offsets by that factor, so the whole screen fades and slides in
 * over the first 0.45 seconds. The share of met lines from done() decides how many warp threads
 * are woven and how many ratchet studs are lit. init plays the opening sound once, however many
 * times it runs.
 */
package me.welbevik.unbound.client.loom;

import java.util.List;

import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.network.LoomPayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * What the Wake Gate needs, drawn as a loom: a warp of threads, woven cloth below them and a shuttle
 * running back and forth. The share of woven threads follows the share of met requirements; the list
 * beside it shows each requirement, the item price and what is in hand.
 */
public class LoomScreen extends Screen {

    /**
     * Length of the open animation; t / OPEN_SECONDS is clamped to 0..1 and then eased.
     */
    private static final float OPEN_SECONDS = 0.45f;
    private static final int ART_W = 280;
    private static final int ART_H = 300;

    /**
     * Odd, so order() has a single middle thread (index 10) to start weaving from.
     */
    private static final int THREADS = 21;
    private static final int COLOUR = 0xFF8CFFD8;
    private static final int VOIDC = 0xFFB070FF;
    private static final int FRAME = 0xFF121022;
    private static final int FRAME_LIGHT = 0xFF2A2546;

    private final LoomPayload payload;
    private final Starfield stars;
    /**
     * Millisecond timestamp that every animation here is timed from, rather than the frame delta.
     */
    private final long openedAt;

    public LoomScreen(LoomPayload payload) {
        super(Component.translatable("loom.unbound.title"));
        this.payload = payload;
        this.openedAt = Util.getMillis();
        this.stars = new Starfield(4200, 1000, 600, 3, 1);
    }

    /**
     * Guards the opening sound, since init can run again on the same screen, for example after a
     * resize.
     */
    private boolean sounded;

    @Override
    protected void init() {
        // Opening sound.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.loom.open"), 0.4f, 0.6f);
        }
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("loom.unbound." + key, args);
    }

    private static Component gate(String key, Object... args) {
        return Component.translatable("gate.unbound." + key, args);
    }

    /**
     * Fraction of met lines, for example 3 of 4 met gives 0.75. An empty list returns 0 instead of
     * dividing by zero.
     */
    private float done() {
        List<GateWakePayload.Line> lines = payload.lines();
        if (lines.isEmpty()) return 0f;
        return (float) lines.stream().filter(GateWakePayload.Line::met).count() / lines.size();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Seconds since the screen opened; open eases from 0 to 1 over OPEN_SECONDS.
        float t = (Util.getMillis() - openedAt) / 1000f;
        float open = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0f, 1f));

        graphics.fill(0, 0, this.width, this.height, Ui.alpha(0xFF04030A, 0.93f * open));
        Ui.View ui = Ui.begin(graphics, mouseX, mouseY);
        stars.draw(graphics, 0, 0, ui.width(), ui.height(), 0f, t * 1.5f, t * 8f, open * 0.35f);
        Ui.layer(graphics);

        // Places the art left of centre with a 40px gap before the list. At a width of 800 this
        // gives 400 - 280 - 40 = 80, and it is never less than 24.
        int artX = Math.max(24, Math.round(ui.width() * 0.5f - ART_W - 40));
        int artY = Math.max(24, (ui.height() - ART_H) / 2 + 8);
        // At open = 0 this is 24px. The loom is shifted left by it and the list right by it, so
        // both move toward their resting places.
        float slide = (1f - open) * 24f;
        drawLoom(graphics, artX - Math.round(slide), artY, t, open);

        Ui.layer(graphics);
        int listX = artX + ART_W + 40 + Math.round(slide);
        drawList(graphics, ui, listX, t, open);

        Ui.textRight(graphics, gate("wake.leave", Component.literal("Esc")),
                ui.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.end(graphics);
    }

    /**
     * The loom itself: side rails, a heavy beam at the top, the <b>warp</b> threads hanging below it,
     * the woven <b>cloth</b> near the bottom and the <b>shuttle</b> running across.<br>
     * Woven threads glow and carry a bright dot flowing down them.
     */
    private void drawLoom(GuiGraphicsExtractor graphics, int x, int y, float t, float open) {
        int left = x + 18;
        int right = x + ART_W - 18;
        int beamY = y + 28;
        int floorY = y + ART_H - 30;

        // Dark disc behind the loom with a faint ring around it.
        Ui.disc(graphics, x + ART_W / 2f, y + ART_H / 2f, ART_W / 2f + 10, Ui.alpha(0xFF0C0718, 0.9f * open), 4);
        Ui.ring(graphics, x + ART_W / 2f, y + ART_H / 2f, (ART_W / 2f + 10) * 0.72f, ART_W / 2f + 10,
                Ui.alpha(VOIDC, 0.08f * open), 4);

        Ui.layer(graphics);
        // The weaving starts 0.2s after opening and completes at 1.4s. Example: done() = 0.5 with
        // spin at 1 gives Math.round(10.5) = 11 woven threads.
        float spin = Mth.clamp((t - 0.2f) / 1.2f, 0f, 1f);
        int woven = Math.round(THREADS * done() * Ui.easeOut(spin));
        int crossY = floorY - 34;

        // The warp. Each thread hangs from the beam and sways; some unwoven ones are snagged at a knot.
        // Woven ones sway less and glow.
        for (int i = 0; i < THREADS; i++) {
            float tx = Mth.lerp((i + 0.5f) / THREADS, left + 14, right - 14);
            // Compares the thread's centre-out rank with the woven count, so the cloth fills from
            // the middle outward.
            boolean spun = order(i) < woven;
            float sway = Mth.sin(t * 1.3f + i * 0.7f) * (spun ? 0.6f : 1.4f);
            if (spun) {
                Ui.line(graphics, tx + sway, beamY + 10, tx, crossY, 5, Ui.alpha(COLOUR, 0.18f * open));
                Ui.line(graphics, tx + sway, beamY + 10, tx, crossY, 2, Ui.alpha(COLOUR, 0.9f * open));
                Ui.line(graphics, tx + sway, beamY + 10, tx, crossY, 1, Ui.alpha(0xFFFFFFFF, 0.7f * open));
                // A bright dot flowing down the woven thread.
                float flow = (t * 0.35f + i * 0.13f) % 1f;
                Ui.disc(graphics, Mth.lerp(flow, tx + sway, tx), Mth.lerp(flow, beamY + 10, crossY), 2, Ui.alpha(0xFFFFFFFF, open), 1);
            } else {
                // Snags every fifth unwoven thread starting at index 1 (1, 6, 11, 16). For i = 1
                // the knot sits at 0.25 + 6/14, about 68% of the way down.
                boolean knotted = (i * 7 + 3) % 5 == 0;
                float knotY = knotted ? Mth.lerp(0.25f + (i * 13 % 7) / 14f, beamY + 10, crossY) : crossY;
                Ui.line(graphics, tx + sway, beamY + 10, tx, knotY, 1, Ui.alpha(0xFF3A2C5E, 0.9f * open));
                if (knotted) {
                    // the snag: the thread resumes a little below the knot
                    Ui.line(graphics, tx, knotY + 16, tx + sway * 2, crossY, 1, Ui.alpha(0xFF3A2C5E, 0.6f * open));
                }
            }
        }

        // The cloth: eight rows of checkered cells under the warp.
        Ui.layer(graphics);
        for (int row = 0; row < 8; row++) {
            int gy = crossY + row * 4;
            for (int i = 0; i < THREADS; i++) {
                float tx = Mth.lerp((i + 0.5f) / THREADS, left + 14, right - 14);
                boolean turned = (i + row) % 2 == 0;
                // Rows 1 and 5 are teal, rows 3 and 7 violet and the rest dark; turned alternates
                // per cell for a checkerboard.
                int col = (row % 4 == 1) ? (turned ? COLOUR : 0xFF1E5A50)
                        : (row % 4 == 3) ? (turned ? VOIDC : 0xFF3A1E62)
                        : (turned ? 0xFF2A2246 : 0xFF181430);
                graphics.fill(Math.round(tx) - 5, gy, Math.round(tx) + 6, gy + 4, Ui.alpha(col, open));
            }
        }

        // The frame and the beams.
        graphics.fill(left - 6, beamY - 6, left + 6, floorY + 6, Ui.alpha(FRAME, open));
        graphics.fill(right - 6, beamY - 6, right + 6, floorY + 6, Ui.alpha(FRAME, open));
        graphics.fill(left - 14, beamY - 4, right + 14, beamY + 10, Ui.alpha(FRAME, open));
        graphics.fill(left - 14, beamY - 4, right + 14, beamY - 2, Ui.alpha(FRAME_LIGHT, open));
        graphics.fill(left - 14, floorY - 2, right + 14, floorY + 10, Ui.alpha(FRAME, open));
        graphics.fill(left - 14, floorY - 2, right + 14, floorY, Ui.alpha(FRAME_LIGHT, open));
        // The shuttle bar sits 42% of the way from the beam down to the top of the cloth.
        int clothY = Math.round(Mth.lerp(0.42f, beamY, crossY));
        graphics.fill(left + 6, clothY - 3, right - 6, clothY + 3, Ui.alpha(FRAME_LIGHT, open));

        // The ratchets: six studs per rail, lit bottom-up in proportion to the met requirements.
        for (int i = 0; i < 6; i++) {
            // Stud 0 is near the floor and stud 5 near the beam, so the lit studs climb upward.
            int ry = Math.round(Mth.lerp(i / 5f, floorY - 12, beamY + 14));
            // Unlike the woven count, this is not eased by spin, so the studs show the final share
            // at once. For example, done() = 0.5 lights 3 studs on each rail.
            boolean eaten = i < Math.round(6 * done());
            Ui.disc(graphics, left, ry, 2.5f, Ui.alpha(eaten ? COLOUR : FRAME_LIGHT, open), 1);
            Ui.disc(graphics, right, ry, 2.5f, Ui.alpha(eaten ? COLOUR : FRAME_LIGHT, open), 1);
        }

        // The shuttle, running back and forth along the bar.
        float swing = (t * 0.25f) % 2f;
        float shuttleX = Mth.lerp(swing < 1f ? swing : 2f - swing, left + 16, right - 30);
        graphics.fill(Math.round(shuttleX), clothY - 6, Math.round(shuttleX) + 16, clothY + 6, Ui.alpha(0xFF3C2A6A, open));
        // The shuttle's core turns teal as soon as at least one thread is woven.
        graphics.fill(Math.round(shuttleX) + 2, clothY - 2, Math.round(shuttleX) + 14, clothY + 2, Ui.alpha(woven > 0 ? COLOUR : VOIDC, open));

        Ui.textCentered(graphics, text("art.caption", Math.round(done() * 100)), x + ART_W / 2, floorY + 14, Ui.alpha(Ui.TEXT_FAINT, open), 1);
    }

    /** Centre-out order, so the cloth isn't filled from one edge only: threads 10, 9, 11, 8, 12... */
    private static int order(int i) {
        int mid = THREADS / 2;
        // A rank per thread with mid = 10: i = 10 gives 0, 9 gives 1, 11 gives 2, 8 gives 3, 12
        // gives 4. The ends get 19 (i = 0) and 20 (i = 20), so each of the 21 ranks is used once.
        return Math.abs(i - mid) * 2 - (i < mid ? 1 : 0);
    }

    // ---- The list ---------------------------------------------------------------------------------------------

    private void drawList(GuiGraphicsExtractor graphics, Ui.View ui, int x, float t, float open) {
        // The list takes the space to the right of the art but is never narrower than 240px.
        int width = Math.max(240, ui.width() - x - 32);
        int y = Math.max(28, (ui.height() - ART_H) / 2 - 4);

        Ui.text(graphics, getTitle(), x, y, Ui.alpha(COLOUR, open), 2);
        y += 22;
        // Underline that grows as the screen opens.
        Ui.line(graphics, x, y, x + width * open, y, 1, Ui.alpha(COLOUR, 0.35f * open));
        y += 8;
        // y moves down by the height value Ui.paragraph returns, plus 10px of spacing.
        y += Ui.paragraph(graphics, text("hint"), x, y, width, Ui.alpha(Ui.TEXT_DIM, open), 1) + 10;

        Ui.text(graphics, gate("wake.conditions"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        y += 16;

        int index = 0;
        boolean metAll = true;
        // Makes the price heading appear once, just above the first price line.
        boolean itemsShown = false;
        for (GateWakePayload.Line line : payload.lines()) {
            // Staggered fade-in: each line starts 0.07s after the one before, beginning at 0.15s,
            // and takes 0.25s. Index 2 starts at 0.29s and is full at 0.54s.
            float reveal = open * Mth.clamp((t - 0.15f - index * 0.07f) / 0.25f, 0f, 1f);
            float slide = (1f - reveal) * 10f;
            if (line.price() && !itemsShown) {
                itemsShown = true;
                y += 8;
                Ui.text(graphics, gate("wake.price"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
                y += 16;
            }
            // Stays true only if every line is met; an empty list leaves it true.
            metAll &= line.met();
            int mark = x + 6 + Math.round(slide);
            mark(graphics, mark, y + 5, line.met(), reveal);
            if (line.price()) {
                int px = x + 18 + Math.round(slide);
                Ui.item(graphics, line.item(), px, y - 3, 16);
                Ui.text(graphics, Component.literal(line.item().getCount() + " × ").append(line.text()),
                        px + 22, y + 1, Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, reveal), 1);
                // Caps the count in hand at the required amount, so holding 9 of 4 shows as 4 of
                // 4.
                Ui.textRight(graphics, gate("wake.have", Math.min(line.have(), line.item().getCount()), line.item().getCount()),
                        x + width, y + 1, Ui.alpha(line.met() ? COLOUR : Ui.RED, reveal), 1);
                y += 20;
            } else {
                // A text line takes at least 12px even if its paragraph is shorter, plus 6px of
                // spacing.
                y += Math.max(12, Ui.paragraph(graphics, line.text(), x + 18 + Math.round(slide), y + 1,
                        width - 18, Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, reveal), 1)) + 6;
            }
            index++;
        }

        y += 10;
        Component verdict;
        int colour;
        // Creative is checked first, so its verdict wins even when every requirement is met.
        if (payload.creative()) {
            verdict = text("wake.creative");
            colour = COLOUR;
        } else if (metAll) {
            verdict = text("wake.ready");
            colour = COLOUR;
        } else {
            verdict = text("wake.how");
            colour = Ui.TEXT_FAINT;
        }
        // Pulses only when every requirement is met: alpha swings between 0.5 and 1.0 times open.
        int pulse = metAll ? Ui.alpha(colour, open * (0.75f + 0.25f * Mth.sin(t * 4f)))
                : Ui.alpha(colour, open);
        Ui.paragraph(graphics, verdict, x, y, width, pulse, 1);
    }

    /**
     * Met lines get a filled disc with a tick drawn over it in the SPACE colour; unmet lines get a
     * hollow ring.
     */
    private void mark(GuiGraphicsExtractor graphics, float x, float y, boolean met, float alpha) {
        if (met) {
            Ui.disc(graphics, x, y, 5.5f, Ui.alpha(COLOUR, alpha), 1);
            Ui.line(graphics, x - 3, y, x - 1, y + 2.5f, 1.6f, Ui.alpha(Ui.SPACE, alpha));
            Ui.line(graphics, x - 1, y + 2.5f, x + 3.2f, y - 2.5f, 1.6f, Ui.alpha(Ui.SPACE, alpha));
        } else {
            Ui.ring(graphics, x, y, 4, 5.5f, Ui.alpha(Ui.TEXT_FAINT, alpha), 1);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running behind the screen.
        return false;
    }
}
