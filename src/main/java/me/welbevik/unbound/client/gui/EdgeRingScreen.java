/*
 * Screen that shows the Edge ring beside a list of wake conditions and costs, all taken from an
 * EdgeRingPayload. Each frame derives e, the seconds since construction, and an eased open factor
 * that drives the fade, the inward slide and the staggered entry of list rows. drawRing sizes the
 * heart from the payload's first flag and the share of met lines, and lights link sockets from the
 * links bitmask. drawList writes the hint, the condition rows, a one-time price header and a
 * closing line chosen by the creative flag and by whether every line is met.
 */
package me.welbevik.unbound.client.gui;

import java.util.List;

import me.welbevik.unbound.network.EdgeRingPayload;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The Edge's heart ring, with the conditions and price for waking it listed beside it.
 */
public class EdgeRingScreen extends Screen {
    /**
     * Seconds for the open factor to go from 0 to 1.
     */
    private static final float OPEN_SECONDS = 0.45f;
    private static final int RING = 288;
    private static final int COLOUR = 0xFF9FE0FF;

    // Angles of the eight links around the ring, in degrees from the bottom of the ring.
    private static final float[] GAPS = {32, 76, 118, 158, -32, -76, -118, -158};
    private static final int METAL = 0xFF30446A;
    private static final int METAL_DARK = 0xFF151E30;

    private final EdgeRingPayload payload;
    private final Starfield stars = new Starfield(1930, 1000, 600, 5f, 1);
    private final Starfield deep = new Starfield(2015, RING, RING, 3f, 1);
    /**
     * Taken at construction rather than in init, so a resize that reruns init does not restart the
     * animations.
     */
    private final long openedAt = Util.getMillis();
    private boolean sounded;

    public EdgeRingScreen(EdgeRingPayload payload) {
        super(Component.translatable("edge.unbound.title"));
        this.payload = payload;
    }

    @Override
    protected void init() {
        // init runs again on every resize, and this flag keeps the sound to one play per screen
        // instance.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.edge.heart"), 0.5f, 0.6f);
        }
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("edge.unbound." + key, args);
    }

    private static Component gate(String key, Object... args) {
        return Component.translatable("gate.unbound." + key, args);
    }

    /**
     * Share of met lines, for example 3 of 4 gives 0.75. An empty list returns 0 instead of
     * dividing by zero.
     */
    private float done() {
        List<GateWakePayload.Line> lines = payload.lines();
        if (lines.isEmpty()) return 0;
        return (float) lines.stream().filter(GateWakePayload.Line::met).count() / lines.size();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float e = (Util.getMillis() - openedAt) / 1000f;
        // open eases clamp(e/0.45), reaching 1 at 0.45 s.
        float open = Ui.easeOut(Mth.clamp(e / OPEN_SECONDS, 0, 1));
        g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.92f * open));
        Ui.View v = Ui.begin(g, mouseX, mouseY);
        stars.draw(g, 0, 0, v.width(), v.height(), 0, e * 2, e * 15, open * 0.6f);
        Ui.layer(g);

        // The ring on the left, the register on the right; both slide inward as the screen opens.
        int ringX = Math.max(24, Math.round(v.width() * 0.5f - RING - 40));
        int ringY = (v.height() - RING) / 2 + 8;
        // Up to 24 px of offset, shrinking to 0 as the screen opens. The ring is offset left and
        // the list right, so both close in.
        float spread = (1 - open) * 24;
        drawRing(g, ringX - Math.round(spread), ringY, e, open);
        Ui.layer(g);

        int listX = ringX + RING + 40 + Math.round(spread);
        drawList(g, v, listX, e, open);

        Ui.textRight(g, gate("wake.leave", Component.literal("Esc")), v.width() - 24, 20,
                Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.end(g);
    }

    /** The heart and its ring of eight links, drawn in layered bands. */
    private void drawRing(GuiGraphicsExtractor g, int rx, int ry, float e, float open) {
        float cx = rx + RING / 2f;
        float cy = ry + RING / 2f;
        float outer = RING / 2f - 6;
        // With RING at 288, outer is 138 and inner is about 109.7.
        float inner = outer * 15.5f / 19.5f;
        deep.draw(g, rx, ry, RING, RING, 0, e * 3, e * 9, open);

        // When first is set, the heart fills from 10 toward inner by the met share; otherwise it
        // is full. It grows over 1.1 s and snaps to a multiple of 4, at least 4. For example, a
        // share of 0.5 gives lerp 59.85, /4 rounds to 15, so the radius is 60.
        float jump = payload.first() ? done() : 1f;
        float heart = Math.max(4, Math.round(Mth.lerp(jump, 10f, inner) * Ui.easeOut(Mth.clamp(e / 1.1f, 0, 1)) / 4) * 4);
        // The dark band covers the unfilled space between the heart and the metal. A 4-px glowing
        // edge marks the heart only while there is room for it inside inner.
        Ui.ring(g, cx, cy, heart, inner + 2, Ui.alpha(0xFF04050C, 0.88f * open), 4);
        if (heart < inner - 4)
            Ui.ring(g, cx, cy, heart - 4, heart, Ui.alpha(COLOUR, 0.55f * open), 4);
        Ui.layer(g);

        Ui.ring(g, cx, cy, inner, outer, Ui.alpha(METAL_DARK, open), 4);
        Ui.ring(g, cx, cy, inner + 4, outer - 4, Ui.alpha(METAL, open), 4);
        boolean locked = !payload.first();
        float pulse = 0.7f + 0.3f * Mth.sin(e * 3);
        // The middle band pulses in COLOUR when first is false, otherwise it stays steady in the
        // other tone.
        Ui.ring(g, cx, cy, (inner + outer) * 0.5f - 2, (inner + outer) * 0.5f + 2,
                Ui.alpha(locked ? COLOUR : 0xFF2B4868, open * (locked ? pulse : 1f)), 4);

        Ui.layer(g);
        float rr = (inner + outer) * 0.5f;
        // Angle 90° points straight down on a y-down screen, so GAPS count from the bottom. Bit i
        // of links lights link i.
        for (int i = 0; i < GAPS.length; i++) {
            float a = (90 + GAPS[i]) * Mth.DEG_TO_RAD;
            float bx = cx + Mth.cos(a) * rr;
            float by = cy + Mth.sin(a) * rr;
            boolean active = ((payload.links() >> i) & 1) != 0;
            // Socket radius is half the band width plus 2, about 16.2 with the default ring.
            float pr = (outer - inner) * 0.5f + 2;
            Ui.disc(g, bx, by, pr, Ui.alpha(active ? METAL_DARK : 0xFF04050C, open), 4);
            if (active)
                Ui.disc(g, bx, by, pr - 6, Ui.alpha(Ui.mix(COLOUR, 0xFFFFFFFF, 0.3f), open * (locked ? pulse : 0.85f)), 4);
            else
                Ui.ring(g, bx, by, pr - 4, pr, Ui.alpha(0xFF2B4868, open * pulse), 4);
        }
    }

    private void drawList(GuiGraphicsExtractor g, Ui.View v, int x, float e, float open) {
        // Width never drops below 240, even when that runs past the view.
        int w = Math.max(240, v.width() - x - 32);
        int y = Math.max(28, (v.height() - RING) / 2 - 4);
        Ui.text(g, getTitle(), x, y, Ui.alpha(Ui.GOLD, open), 2);
        y += 22;
        Ui.line(g, x, y, x + w * open, y, 1, Ui.alpha(Ui.GOLD, 0.35f * open));
        y += 8;
        // paragraph returns the height it used, which advances y.
        y += Ui.paragraph(g, text(payload.first() ? "hint" : "call.hint"),
                x, y, w, Ui.alpha(Ui.TEXT_DIM, open), 1) + 10;
        Ui.text(g, gate("wake.conditions"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        y += 16;

        int i = 0;
        boolean allMet = true;
        boolean dividerDone = false;
        for (GateWakePayload.Line line : payload.lines()) {
            // Rows enter from 0.15 s on, each 0.07 s after the last, and take 0.25 s to slide 10
            // px into place. For example, row 2 starts at 0.29 s and settles at 0.54 s.
            float enter = open * Mth.clamp((e - 0.15f - i * 0.07f) / 0.25f, 0, 1);
            int slide = Math.round((1 - enter) * 10);
            // The price header appears once, before the first price line. Any later line, price or
            // not, follows with no further header.
            if (line.price() && !dividerDone) {
                dividerDone = true;
                y += 8;
                Ui.text(g, gate("wake.price"), x, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
                y += 16;
            }
            // allMet starts true, so an empty list counts as all met.
            allMet &= line.met();
            mark(g, x + 6 + slide, y + 5, line.met(), enter);
            if (line.price()) {
                Ui.item(g, line.item(), x + 18 + slide, y - 3, 16);
                Ui.text(g, Component.literal(line.item().getCount() + " \u00d7 ").append(line.text()),
                        x + 40 + slide, y + 1, Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, enter), 1);
                // The held count is capped at the required count; for example, 12 held of 8 needed
                // shows 8 of 8.
                Ui.textRight(g, gate("wake.have", Math.min(line.have(), line.item().getCount()), line.item().getCount()),
                        x + w, y + 1, Ui.alpha(line.met() ? COLOUR : Ui.RED, enter), 1);
                y += 20;
            } else {
                int spent = Ui.paragraph(g, line.text(), x + 18 + slide, y + 1, w - 18,
                        Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, enter), 1);
                // Each condition takes at least 12 px plus a 6-px gap.
                y += Math.max(12, spent) + 6;
            }
            i++;
        }

        y += 10;
        // Creative wins over the met state. The alpha pulses between 0.5 and 1 whenever allMet
        // holds, creative or not.
        Component finish = payload.creative() ? text("wake.creative")
                : allMet ? text("wake.ready") : text("wake.how");
        int colour = payload.creative() || allMet ? COLOUR : Ui.TEXT_FAINT;
        Ui.paragraph(g, finish, x, y, w, Ui.alpha(colour, open * (allMet ? 0.75f + 0.25f * Mth.sin(e * 4) : 1f)), 1);
    }

    /**
     * A met line gets a filled disc with a tick in the backdrop colour; an unmet one gets a hollow
     * ring.
     */
    private void mark(GuiGraphicsExtractor g, float cx, float cy, boolean met, float a) {
        if (met) {
            Ui.disc(g, cx, cy, 5.5f, Ui.alpha(COLOUR, a), 1);
            Ui.line(g, cx - 3, cy, cx - 1, cy + 2.5f, 1.6f, Ui.alpha(Ui.SPACE, a));
            Ui.line(g, cx - 1, cy + 2.5f, cx + 3.2f, cy - 2.5f, 1.6f, Ui.alpha(Ui.SPACE, a));
        } else {
            Ui.ring(g, cx, cy, 4, 5.5f, Ui.alpha(Ui.TEXT_FAINT, a), 1);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen in single-player.
        return false;
    }
}
