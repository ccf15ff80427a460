/*
 * Draws a non-pausing screen from a GateWakePayload, with the gate ring on the left and the list
 * of conditions and prices on the right. The constructor looks up the world and its colour once
 * and records the opening time. Each frame, extractRenderState turns the elapsed time into an
 * appear factor from 0 to 1 that fades and slides every element in. drawRing sizes the ring's
 * opening from done(), the share of met lines, and drawList lays rows out top to bottom, each
 * fading in after the one before. init plays the sleep sound, guarded by the sounded flag.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Экран пробуждения врат: слева кольцо врат с просветом, который открывается по мере выполнения условий, справа
 * список условий и цены из {@link GateWakePayload}.
 */
public class GateWakeScreen extends Screen {
    /** Длительность появления экрана, в секундах. */
    private static final float OPEN_SECONDS = 0.45F;

    /** Размер одной клетки рамки в пикселях экрана. */
    private static final int CELL = 32;

    /** Сторона кольца: девять клеток. */
    private static final int RING = 9 * CELL;

    /** Шаг, которым открывается просвет. */
    private static final int PIXEL = 4;

    private final GateWakePayload payload;
    /**
     * May be null; then drawRing draws nothing and drawList skips the world name and hint, while
     * the conditions and verdict still appear.
     */
    private final @Nullable World world;
    private final int colour;
    private final Starfield stars;
    /**
     * All animation timing is measured from this moment, so a resize that reruns init does not
     * restart the animations.
     */
    private final long openedAt;
    private boolean sounded;

    public GateWakeScreen(GateWakePayload payload) {
        super(Component.translatable("gate.unbound.wake.title"));
        this.payload = payload;
        this.world = Worlds.byId(payload.world());
        this.colour = GateRules.colour(world);
        this.openedAt = Util.getMillis();
        this.stars = new Starfield(4410L, 1000F, 600F, 5F, 1);
    }

    @Override
    protected void init() {
        // Screen.init also runs again when the window is resized; the sound plays only the first time.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.gate.asleep"), 0.6F, 0.6F);
        }
    }

    /**
     * Every key gets the same prefix, so text("wake.ready") looks up "gate.unbound.wake.ready".
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("gate.unbound." + key, args);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    /** То, что рисуется в списке, строками. */
    public List<String> describe() {
        var out = new ArrayList<String>();
        for (var line : payload.lines()) {
            // Met lines start with "+ " and unmet ones with "- ". A price line with count 3 and
            // have 5 reads "+ 3 x Name (3/3)" because have is capped at the count.
            out.add((line.met() ? "+ " : "- ") + (line.price()
                    ? line.item().getCount() + " x " + line.text().getString()
                            + " (" + Math.min(line.have(), line.item().getCount()) + "/" + line.item().getCount() + ")"
                    : line.text().getString()));
        }
        return out;
    }

    /** Доля выполненных условий. */
    private float done() {
        var lines = payload.lines();
        // An empty list gives 1 here rather than 0/0 = NaN, matching drawList, which treats an
        // empty list as all met.
        if (lines.isEmpty()) {
            return 1;
        }
        int met = 0;
        for (var line : lines) {
            if (line.met()) {
                met++;
            }
        }
        // With 2 of 3 lines met this is 0.667, which drawRing uses to interpolate the size of the
        // opening.
        return (float) met / lines.size();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        float t = (Util.getMillis() - openedAt) / 1000F;
        // appear reaches 1 after OPEN_SECONDS; at t = 0.225 the clamped input is 0.5 before
        // easing.
        float appear = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0F, 1F));

        graphics.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.92F * appear));

        Ui.View v = Ui.begin(graphics, mx, my);
        stars.draw(graphics, 0, 0, v.width(), v.height(), 0, t * 2F, t * 15F, 0.6F * appear);
        Ui.layer(graphics);

        // Слева кольцо, справа список условий.
        int gap = 40;
        // Puts the ring's right edge gap pixels left of the centre. On a 1000-wide view, 500 - 288
        // - 40 = 172. On narrow views the edge is pushed out to 24.
        int rx = Math.max(24, Math.round(v.width() * 0.5F - RING - gap));
        int ry = (v.height() - RING) / 2 + 8;

        // At appear 0 the ring starts 24 pixels to the left and the list 24 pixels to the right;
        // both close to 0 as appear reaches 1.
        float slide = (1F - appear) * 24F;
        drawRing(graphics, rx - Math.round(slide), ry, t, appear);
        Ui.layer(graphics);
        drawList(graphics, v, rx + RING + gap + Math.round(slide), t, appear);

        Ui.textRight(graphics, text("wake.leave", Component.literal("Esc")),
                v.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, appear), 1);
        Ui.end(graphics);
    }

    private void drawRing(GuiGraphicsExtractor graphics, int rx, int ry, float t, float appear) {
        if (world == null) {
            return;
        }
        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        int white = Ui.alpha(0xFFFFFFFF, appear);

        // Просвет врат на всю внутреннюю область рамки.
        var ring = atlas.getSprite(ModCommon.id("block/gate/portal_" + world.id()));
        // Insetting by half a cell and drawing 8 cells square places the portal inside the frame
        // cells, which are drawn over it later.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, ring, rx + CELL / 2, ry + CELL / 2, CELL * 8, CELL * 8, white);

        // Затемнение просвета открывается от центра по мере выполнения условий, шагами по PIXEL.
        float cx = rx + RING / 2F;
        float cy = ry + RING / 2F;
        // The radius grows with the met share and also eases in over 1.1 seconds, so even a fully
        // met gate opens gradually.
        float fill = Mth.lerp(done(), 10F, 162.40001F) * Ui.easeOut(Mth.clamp(t / 1.1F, 0F, 1F));
        // Snaps to a multiple of PIXEL, with PIXEL as the minimum. For example 10 / 4 = 2.5 rounds
        // to 3, giving 12.
        fill = Math.max(PIXEL, Math.round(fill / PIXEL) * PIXEL);
        Ui.mask(graphics, cx, cy, fill, 112,
                Ui.alpha(0xFF04050C, 0.86F * appear), PIXEL);
        // The coloured rim is drawn only while the opening is smaller than the 112 passed to mask.
        if (fill < 112F) {
            Ui.ring(graphics, cx, cy, fill - PIXEL, fill, Ui.alpha(colour, 0.55F * appear), PIXEL);
        }
        Ui.layer(graphics);

        // Рамка 9×9 без углов; в середине нижней стороны — ядро врат.
        int step = 0;
        // gx runs from -4 to 4 and gy from 0 to 8. gy 0 is the bottom row because rows are placed
        // at (8 - gy) cells down.
        for (int gx = -4; gx <= 4; gx++) {
            for (int gy = 0; gy <= 8; gy++) {
                // A cell is on the edge when its larger offset from the centre (0, 4) is 4. That
                // gives 32 cells, and removing the 4 corners leaves 28.
                boolean edge = Math.max(Math.abs(gx), Math.abs(gy - 4)) == 4;
                boolean corner = Math.abs(gx) == 4 && Math.abs(gy - 4) == 4;
                if (!edge || corner) {
                    continue;
                }
                // Cell (0, 0), the middle of the bottom side, uses the core sprite. Other cells
                // pick one of three frame variants, and floorMod keeps negative sums in 0..2: gx
                // -4, gy 1, step 0 gives -15, which maps to 0.
                var sprite = atlas.getSprite(ModCommon.id(gx == 0 && gy == 0
                        ? "block/gate_core_" + world.id() + "_side"
                        : "block/gate_frame_" + world.id() + "_" + Math.floorMod(gx * 7 + gy * 13 + step, 3)));
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, rx + (gx + 4) * CELL, ry + (8 - gy) * CELL,
                        CELL, CELL, white);
                // step counts only the drawn cells, so it shifts the variant choice along the
                // frame's drawing order.
                step++;
            }
        }
    }

    private void drawList(GuiGraphicsExtractor graphics, Ui.View v, int x, float t, float appear) {
        // The list is at least 240 wide, even when that runs past the right margin.
        int width = Math.max(240, v.width() - x - 32);
        int y = Math.max(28, (v.height() - RING) / 2 - 4);

        Ui.text(graphics, getTitle(), x, y, Ui.alpha(Ui.GOLD, appear), 2);
        y += 22;
        // The gold divider grows from the left as appear rises.
        Ui.line(graphics, x, y, x + width * appear, y, 1F, Ui.alpha(Ui.GOLD, 0.35F * appear));
        y += 6;

        if (world != null) {
            Ui.text(graphics, Texts.world(world), x, y, Ui.alpha(colour, appear), 1);
            y += 14;
            // Advances y by the value Ui.paragraph returns plus a 10-pixel gap, so a wrapped hint
            // pushes the conditions down.
            y += Ui.paragraph(graphics, text(world.id() + ".hint"), x, y, width,
                    Ui.alpha(Ui.TEXT_DIM, appear), 1) + 10;
        }

        Ui.text(graphics, text("wake.conditions"), x, y, Ui.alpha(Ui.TEXT_FAINT, appear), 1);
        y += 16;

        // Строки появляются по очереди.
        int row = 0;
        boolean all = true;
        boolean priced = false;
        for (var line : payload.lines()) {
            // Rows start 0.15 seconds in and each starts 0.07 seconds after the one before, fading
            // in over 0.25 seconds; row 2 starts at 0.29 and is complete at 0.54.
            float rowAppear = appear * Mth.clamp((t - 0.15F - row * 0.07F) / 0.25F, 0F, 1F);
            float slip = (1F - rowAppear) * 10F;
            // The price header is written once, just before the first price line, wherever that
            // line falls in the list.
            if (line.price() && !priced) {
                priced = true;
                y += 8;
                Ui.text(graphics, text("wake.price"), x, y, Ui.alpha(Ui.TEXT_FAINT, appear), 1);
                y += 16;
            }
            // all stays true only if every line is met, so an empty list counts as ready.
            all &= line.met();

            int cx = x + 6 + Math.round(slip);
            var tipY = y + 5;
            mark(graphics, cx, tipY, line.met(), rowAppear);

            if (line.price()) {
                Ui.item(graphics, line.item(), x + 18 + Math.round(slip), y - 3, 16);
                Ui.text(graphics, Component.literal(line.item().getCount() + " × ").append(line.text()),
                        x + 40 + Math.round(slip), y + 1,
                        Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, rowAppear), 1);
                Ui.textRight(graphics, text("wake.have", Math.min(line.have(), line.item().getCount()), line.item().getCount()),
                        x + width, y + 1, Ui.alpha(line.met() ? colour : Ui.RED, rowAppear), 1);
                y += 20;
            } else {
                // Condition rows take at least 12 pixels however short their text, plus a 6-pixel
                // gap.
                y += Math.max(12, Ui.paragraph(graphics, line.text(), x + 18 + Math.round(slip), y + 1, width - 18,
                        Ui.alpha(line.met() ? Ui.TEXT : Ui.TEXT_DIM, rowAppear), 1)) + 6;
            }
            row++;
        }

        y += 10;
        // Creative mode replaces the ready and how-to text whatever the conditions say.
        Component verdict = payload.creative()
                ? text("wake.creative")
                : (all ? text("wake.ready") : text("wake.how"));
        int verdictColour = payload.creative() ? colour : (all ? colour : Ui.TEXT_FAINT);
        // When every line is met, the verdict's alpha pulses between 0.5 and 1 times appear; this
        // pulse also applies to the creative verdict.
        Ui.paragraph(graphics, verdict, x, y, width,
                Ui.alpha(verdictColour, appear * (all ? 0.75F + 0.25F * Mth.sin(t * 4F) : 1F)), 1);
    }

    /**
     * A met line shows a filled disc in the world colour with a check drawn in the background
     * colour; an unmet line shows a hollow faint ring.
     */
    private void mark(GuiGraphicsExtractor graphics, float x, float y, boolean met, float appear) {
        if (met) {
            Ui.disc(graphics, x, y, 5.5F, Ui.alpha(colour, appear), 1);
            Ui.line(graphics, x - 3F, y, x - 1F, y + 2.5F, 1.6F, Ui.alpha(Ui.SPACE, appear));
            Ui.line(graphics, x - 1F, y + 2.5F, x + 3.2F, y - 2.5F, 1.6F, Ui.alpha(Ui.SPACE, appear));
        } else {
            Ui.ring(graphics, x, y, 4F, 5.5F, Ui.alpha(Ui.TEXT_FAINT, appear), 1);
        }
    }
}
