/*
 * Full-screen notice for a sundered record that the server sends in a SunderedRecordPayload. It
 * opens with one chime and fades in over a third of a second. It draws a torn panel with the
 * record's name, text and note, an animated mark, and a row of six diamonds showing which records
 * the bitmask in payload.read() marks as read. The render pass is driven by the time since the
 * screen opened. It does not pause the game.
 */
package me.welbevik.unbound.client.rift;

import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.SunderedRecordPayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** Shows a sundered record pulled out of the Rift, with the tally of records read so far. */
public class RecordScreen extends Screen {

    /**
     * Prefix for all translation keys. The per-record keys are built as prefix + number + ".name",
     * ".text" or ".hand".
     */
    private static final String KEY = "record.unbound.sundered.";
    private static final int PANEL_WIDTH = 520, PANEL_HEIGHT = 330;
    private static final int GLASS = 0xFF8CE8D8, EMBER = 0xFFFF9A5C;

    private final SunderedRecordPayload payload;
    /**
     * Fixed seed, so the background stars look the same each time the screen opens.
     */
    private final Starfield stars = new Starfield(6151L, 1000f, 600f, 5f, 1);
    private final long openedAt;
    private boolean chimed;

    public RecordScreen(SunderedRecordPayload payload) {
        // The title translation gets the record number and the total of six, matching the six
        // diamonds drawn in the tally row.
        super(Component.translatable(KEY + "title", payload.record(), 6));
        this.payload = payload;
        this.openedAt = Util.getMillis();
    }

    /**
     * Replaces whatever screen is open with a new notice for the payload.
     */
    public static void receive(SunderedRecordPayload payload) {
        Minecraft.getInstance().gui.setScreen(new RecordScreen(payload));
    }

    /** A one-line summary of this record: number, read bits, freshness and name. */
    public String describe() {
        return "record " + payload.record() + " read=" + Integer.toBinaryString(payload.read())
                + " fresh=" + payload.fresh() + " '" + Component.translatable(KEY + payload.record() + ".name").getString() + "'";
    }

    @Override
    protected void init() {
        // one tone when the notice opens
        if (!chimed) {
            chimed = true;
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.7f, 0.6f);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mx, int my, float delta) {
        float age = (Util.getMillis() - openedAt) / 1000f;
        // in eases from 0 to 1 over the first 0.35 s and scales nearly every alpha below.
        float in = Ui.easeOut(Mth.clamp(age / 0.35f, 0f, 1f));
        int night = Ui.SPACE;
        gfx.fill(0, 0, width, height, Ui.alpha(night, 0.90f * in));

        Ui.View view = Ui.begin(gfx, mx, my);
        stars.draw(gfx, 0, 0, view.width(), view.height(), 0f, age * 1.5f, age * 9f, in * 0.45f);
        Ui.layer(gfx);

        int px = (view.width() - PANEL_WIDTH) / 2;
        // The panel starts 12 px low and slides up to the centre as in reaches 1.
        int py = (view.height() - PANEL_HEIGHT) / 2 + Math.round((1f - in) * 12f);
        gfx.fill(px, py, px + PANEL_WIDTH, py + PANEL_HEIGHT, Ui.alpha(0xFF0C1016, 0.95f * in));

        // a jagged tear down the right edge of the panel
        float[] rip = {0.93f, 0.00f, 0.90f, 0.16f, 0.955f, 0.30f, 0.915f, 0.47f, 0.965f, 0.63f, 0.925f, 0.80f, 0.96f, 1.00f};
        // bleed swings between 0.1 and 0.6 and sets how strongly the tear and the mark glow.
        float bleed = 0.35f + 0.25f * Mth.sin(age * 1.7f);
        // rip holds x,y fraction pairs. Stepping by two while seg + 3 < length joins each point to
        // the next, so seven points give six segments.
        for (int seg = 0; seg + 3 < rip.length; seg += 2) {
            float ax = px + rip[seg] * PANEL_WIDTH, ay = py + rip[seg + 1] * PANEL_HEIGHT;
            float bx = px + rip[seg + 2] * PANEL_WIDTH, by = py + rip[seg + 3] * PANEL_HEIGHT;
            Ui.line(gfx, ax, ay, bx, by, 5f, Ui.alpha(EMBER, 0.08f * bleed * in));
            Ui.line(gfx, ax, ay, bx, by, 1f, Ui.alpha(EMBER, (0.25f + 0.30f * bleed) * in));
        }
        // The top edge grows from left to right with in, and the bottom edge grows from right to
        // left.
        Ui.line(gfx, px, py, px + PANEL_WIDTH * in, py, 2f, Ui.alpha(GLASS, 0.9f * in));
        Ui.line(gfx, px + PANEL_WIDTH, py + PANEL_HEIGHT, px + PANEL_WIDTH - PANEL_WIDTH * in, py + PANEL_HEIGHT, 2f, Ui.alpha(GLASS, 0.5f * in));
        Ui.line(gfx, px, py, px, py + PANEL_HEIGHT, 1f, Ui.alpha(GLASS, 0.25f * in));
        Ui.line(gfx, px + PANEL_WIDTH, py, px + PANEL_WIDTH, py + PANEL_HEIGHT, 1f, Ui.alpha(GLASS, 0.25f * in));

        Ui.text(gfx, Component.translatable(KEY + payload.record() + ".name"), px + 28, py + 22, Ui.alpha(GLASS, in), 2);
        Ui.textRight(gfx, getTitle(), px + PANEL_WIDTH - 28, py + 28, Ui.alpha(Ui.TEXT_FAINT, in), 1);
        Ui.line(gfx, px + 28, py + 52, px + 28 + (PANEL_WIDTH - 56) * in, py + 52, 1f, Ui.alpha(GLASS, 0.35f * in));

        // body, then the handwritten note below it
        float reveal = Mth.clamp((age - 0.3f) / 1.6f, 0f, 1f);
        MutableComponent body = Component.translatable(KEY + payload.record() + ".text");
        // The body height is measured first so the cursor rule and the note can be placed under
        // the text.
        int bodyHeight = Ui.paragraphHeight(body, PANEL_WIDTH - 72, 1);
        Ui.paragraph(gfx, body, px + 36, py + 70, PANEL_WIDTH - 72,
                Ui.alpha(Ui.TEXT, in * (0.25f + 0.75f * reveal)), 1);
        // a faint rule where the reveal has got to
        if (reveal < 1f) {
            int cursor = py + 70 + Math.round(bodyHeight * reveal);
            gfx.fill(px + 30, cursor - 1, px + PANEL_WIDTH - 30, cursor + 1, Ui.alpha(GLASS, 0.5f * (1f - reveal) * in));
        }
        // The note sits 12 px below the body's measured bottom.
        Ui.paragraph(gfx, Component.translatable(KEY + payload.record() + ".hand"),
                px + 36, py + 82 + bodyHeight, PANEL_WIDTH - 72,
                Ui.alpha(Ui.TEXT_DIM, in * reveal), 1);

        // the mark, and the tally below it
        float sx = px + PANEL_WIDTH / 2f, sy = py + PANEL_HEIGHT - 104f;
        float pulse = 0.5f + 0.5f * Mth.sin(age * 0.9f);
        Ui.disc(gfx, sx, sy, 13f + 3f * bleed, Ui.alpha(EMBER, 0.10f * in * reveal), 1);
        Ui.disc(gfx, sx, sy, 6f, Ui.alpha(EMBER, (0.55f + 0.35f * bleed) * in * reveal), 1);
        Ui.disc(gfx, sx, sy, 2.5f, Ui.alpha(0xFFFFF0C8, in * reveal), 1);
        // Nine slots around the mark, with slot 2 left empty, so eight arcs are drawn. Each arc
        // covers 0.52 rad and is squashed to 0.9 vertically.
        for (int a = 0; a < 9; a++) {
            if (a == 2) continue;
            float ang = a * Mth.TWO_PI / 9f + 0.3f;
            // The radius pulses outward by 3, 5.5 or 8 px, depending on a % 3.
            float r = 30f + (3f + (a % 3) * 2.5f) * pulse;
            float p = 0.26f;
            Ui.line(gfx, sx + Mth.cos(ang - p) * r, sy + Mth.sin(ang - p) * r * 0.9f,
                    sx + Mth.cos(ang + p) * r, sy + Mth.sin(ang + p) * r * 0.9f, 5f, Ui.alpha(0xFF3A2A6A, in * reveal));
            Ui.line(gfx, sx + Mth.cos(ang - p) * (r - 3f), sy + Mth.sin(ang - p) * (r - 3f) * 0.9f,
                    sx + Mth.cos(ang + p) * (r - 3f), sy + Mth.sin(ang + p) * (r - 3f) * 0.9f, 1.5f,
                    Ui.alpha(a % 4 == 1 ? GLASS : EMBER, (0.5f + 0.4f * pulse) * in * reveal));
        }
        // one diamond per record: lit = read, the one being shown pulses and is ringed
        int pieces = 6;
        float row = py + PANEL_HEIGHT - 34f;
        for (int i = 1; i <= pieces; i++) {
            // The diamonds are spaced 30 px apart around the panel centre: i = 1 sits at -75 px
            // and i = 6 at +75 px.
            float rx = px + PANEL_WIDTH / 2f + (i - (pieces + 1) / 2f) * 30f;
            // Bit i-1 of read stands for record i. For example, read = 0b000101 lights records 1
            // and 3.
            boolean lit = (payload.read() & (1 << (i - 1))) != 0;
            int colour = lit ? GLASS : Ui.SLATE;
            float beat = i == payload.record() ? 0.75f + 0.25f * Mth.sin(age * 4f) : 1f; // this one breathing is the one you have
            Ui.line(gfx, rx, row - 7f, rx + 5f, row, 2f, Ui.alpha(colour, in * beat));
            Ui.line(gfx, rx + 5f, row, rx, row + 7f, 2f, Ui.alpha(colour, in * beat));
            Ui.line(gfx, rx, row + 7f, rx - 5f, row, 2f, Ui.alpha(colour, in * beat));
            Ui.line(gfx, rx - 5f, row, rx, row - 7f, 2f, Ui.alpha(colour, in * beat));
            if (lit) Ui.disc(gfx, rx, row, 2f, Ui.alpha(colour, in), 1);
            if (i == payload.record()) Ui.ring(gfx, rx, row, 10f, 11f, Ui.alpha(GLASS, 0.7f * in * beat), 1);
        }
        // The tally counts set bits. Once six or more are set, the "all" key is used in gold
        // instead of the faint "tally" key.
        int got = Integer.bitCount(payload.read());
        Ui.textCentered(gfx, Component.translatable(KEY + (got >= pieces ? "all" : "tally"), got, pieces),
                px + PANEL_WIDTH / 2, py + PANEL_HEIGHT - 16, Ui.alpha(got >= pieces ? Ui.GOLD : Ui.TEXT_FAINT, in), 1);

        Ui.textRight(gfx, Component.translatable(KEY + "leave", Component.literal("Esc")),
                view.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, in), 1);

        Ui.end(gfx);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
