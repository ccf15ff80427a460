/*
 * Draws a lower half-disc cross-section of the planet from the surface down to the core at 6371
 * km, mapping a depth in km to radius × (1 − km/6371) from a centre 46 px below the sheet's top.
 * sheet draws the coloured layers, their boundary arcs and the two dashed tier rings, then the
 * home point and every known place through at and place, plus a gold dashed link between two of
 * them; marks adds the remaining labels last. All labels go through the shared labels registry,
 * which sheet clears first, so space reserved earlier in a frame pushes later labels aside. sheet
 * also sets reach, which at reads to keep markers off the side edges.
 */
package me.welbevik.unbound.client.space.far;

import java.util.Locale;

import me.welbevik.unbound.client.gui.Clip;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.deep.DeepPlaces;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Разрез планеты до ядра (6371 км): слои, пороги уровней и известные места на глубине.
 */
public class SectionScreen extends FarMapScreen {

    /**
     * Top depth in km of each layer, shallowest first; TONES and LAYERS use the same index, and a
     * layer's bottom is the next entry's top, or 6371 for the last.
     */
    private static final float[] TOPS = {0f, 35f, 410f, 660f, 2_700f, 2_891f, 5_150f};
    private static final int[] TONES = {
            0xFF3A2C26, 0xFF35482A, 0xFF22408E, 0xFF6E4E26, 0xFF46243A, 0xFFC0581A, 0xFFF4C676};
    private static final String[] LAYERS = {
            "crust", "upper", "transition", "lower", "dpp", "outer", "inner"};
    /**
     * Depths in km of the two tier threshold rings; ring i is drawn hot once reached exceeds i.
     */
    private static final float[] RINGS = {2_000f, 5_000f};
    private static final int CHALK = 0xFFF0E2CC;
    private static final int HEAT = 0xFFFF7A2C;
    private static final int PAPER = 0xFF0C0604;
    /**
     * The disc radius may reach 1.3 times the sheet's half-width, so its sides can run past the
     * sheet.
     */
    private static final float OVERHANG = 1.3F;
    /**
     * Margin in px kept between clamped markers and the sheet's side edges.
     */
    private static final float SIDE = 34F;

    /**
     * Largest horizontal offset from the centre allowed for a place marker, set by sheet to
     * half-width minus SIDE; until sheet first passes its size check it stays at Float.MAX_VALUE,
     * so at clamps nothing.
     */
    private float reach = Float.MAX_VALUE;

    public SectionScreen(FarRoad road) {
        super(road, road.text("map.title"));
    }

    /**
     * Fills the lower half of a disc of radius r centred at (cx, y) as horizontal strips band px
     * tall, each as wide as the circle at the strip's middle row; strips narrower than one pixel
     * are skipped.
     */
    private static void half(GuiGraphicsExtractor g, float cx, float y, float r,
            int color, int band) {
        for (int row = net.minecraft.util.Mth.floor(y); row < y + r; row += band) {
            float dy = row + band / 2.0F - y;
            float x = net.minecraft.util.Mth.sqrt(Math.max(0, r * r - dy * dy));
            if (x >= 0.5F) {
                g.fill(Math.round(cx - x), row, Math.round(cx + x), row + band, color);
            }
        }
    }

    /**
     * Strokes the lower semicircle of radius r as 72 straight segments from angle 0 (right)
     * through the bottom, since screen y grows downward, to PI (left); dashed drops every third
     * segment, giving two drawn and one gap.
     */
    private static void arc(GuiGraphicsExtractor g, float cx, float cy, float r,
            int color, boolean dashed) {
        int steps = 72;
        for (int i = 0; i < steps; i++) {
            if (dashed && i % 3 == 2) {
                continue;
            }
            float a0 = net.minecraft.util.Mth.PI * i / steps;
            float a1 = net.minecraft.util.Mth.PI * (i + 1) / steps;
            Ui.line(g, cx + net.minecraft.util.Mth.cos(a0) * r, cy + net.minecraft.util.Mth.sin(a0) * r,
                    cx + net.minecraft.util.Mth.cos(a1) * r, cy + net.minecraft.util.Mth.sin(a1) * r,
                    1F, color);
        }
    }

    /**
     * The depth, clamped to 0..6371 km, sets the radius; the azimuth, wrapped to 0..360 and
     * clamped to 8..352, is halved into an angle of 4° to 176° on the lower semicircle, keeping
     * marks off the surface line.
     */
    private float[] at(float cx, float cy, float r, float km, float azimuth) {
        float radius = r * (1 - Mth.clamp(km / 6371F, 0, 1));
        float a = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.positiveModulo(azimuth, 360), 8, 352)
                * net.minecraft.util.Mth.DEG_TO_RAD * 0.5F;
        // This local reach is the point's signed horizontal offset and shadows the field of the
        // same name.
        float reach = net.minecraft.util.Mth.cos(a) * radius;
        // Точки за краем листа прижимаются к его боковой границе.
        if (Math.abs(reach) > this.reach && radius > this.reach) {
            // Moves the point along its own circle, keeping its depth, to where its offset equals
            // the field's limit: radius 200, limit 150 and cos(a) = 0.9 give offset 180, so a
            // becomes acos(0.75) and the offset 150. The radius check keeps the acos argument
            // within -1..1.
            a = (float) Math.acos(Math.signum(reach) * this.reach / radius);
        }
        return new float[] { cx + net.minecraft.util.Mth.cos(a) * radius,
                cy + net.minecraft.util.Mth.sin(a) * radius };
    }

    @Override
    protected void sheet(GuiGraphicsExtractor g, Ui.View view, float x0, float y0,
            float x1, float y1, @Nullable FarPlace chosen, int reached, float open, float age) {
        // Resets the label registry to the sheet bounds before anything below reserves space.
        this.labels.clear(x0, y0, x1, y1);
        g.fill(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1),
                Ui.alpha(PAPER, 0.9F * open));

        // Growth eases from 0 to 1 over the first 0.7 of age, so the disc expands as the sheet
        // opens.
        float grow = Ui.easeOut(Mth.clamp(age / 0.7F, 0, 1));
        float cx = (x0 + x1) / 2F;
        float cy = y0 + 46F;
        float half = (x1 - x0) * 0.5F;
        // Radius is the smaller of 1.3 × half-width and the height left below the centre less 18
        // px; a 300 px wide sheet gives 195 unless the height is smaller.
        float radius = Math.min(half * OVERHANG, y1 - cy - 18F) * grow;
        // Tiny discs, early in the grow animation or on small sheets, get only the background, and
        // reach keeps its previous value.
        if (radius < 20F) {
            return;
        }
        this.reach = half - SIDE;

        // Darker band above the surface line, with nine strips whose positions depend only on
        // their index, so they stay put between frames.
        g.fill(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(cy),
                Ui.alpha(0xFF2A0A04, 0.6F * open));
        for (int i = 0; i < 9; i++) {
            float hx = x0 + (x1 - x0) * (i + 0.5F) / 9F + net.minecraft.util.Mth.sin(i * 2.1F) * 12F;
            float hy = y0 + 12F + (i % 3) * 7F;
            g.fill(Math.round(hx - 10F - (i % 4) * 3), Math.round(hy),
                    Math.round(hx + 10F + (i % 3) * 4), Math.round(hy + 5F),
                    Ui.alpha(0xFF4A2A1E, 0.8F * open));
        }
        Ui.text(g, this.road.text("map.depths"), Math.round(x0) + 8, Math.round(y0) + 4,
                Ui.alpha(Ui.TEXT_DIM, open), 1);
        // Reserves the heading's area so later labels avoid it.
        this.labels.take(this.road.text("map.depths"), Math.round(x0) + 8, Math.round(y0) + 4);

        // Clipping keeps the overhanging disc and arcs inside the sheet.
        Clip.push(g, Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1));
        // Surface layer first and core last, so each smaller half-disc covers the middle of the
        // one before.
        for (int i = 0; i < TOPS.length; i++) {
            half(g, cx, cy, radius * (1 - TOPS[i] / 6371F), Ui.alpha(TONES[i], 0.92F * open), 2);
        }

        float coreR = radius * (1 - TOPS[TOPS.length - 1] / 6371F);
        // Core glow alpha pulses between 0.2625 and 0.35 times open, on a sprite 4.4 times the
        // core radius across.
        int glow = Ui.alpha(0xFFFFB04A, 0.35F * (0.75F + 0.25F * Mth.sin(age * 1.7F)) * open);
        Ui.sprite(g, "observatory/glow", Math.round(cx - coreR * 2.2F), Math.round(cy - coreR * 2.2F),
                Math.round(coreR * 4.4F), Math.round(coreR * 4.4F), glow);

        // Starts at 1 because the surface boundary is the disc's own edge; boundary lines are half
        // layer tone, half chalk.
        for (int i = 1; i < TOPS.length; i++) {
            int line = Ui.mix(TONES[i], CHALK, 0.5F);
            arc(g, cx, cy, radius * (1 - TOPS[i] / 6371F), Ui.alpha(line, 0.55F * open), false);
        }
        // reached 0 leaves both rings slate, 1 heats the 2000 km ring, and 2 or more heats both.
        for (int i = 0; i < RINGS.length; i++) {
            arc(g, cx, cy, radius * (1 - RINGS[i] / 6371F),
                    reached > i ? Ui.alpha(HEAT, 0.8F * open) : Ui.alpha(Ui.SLATE, 0.45F * open), true);
        }
        Clip.pop(g);
        // Края разреза, выступающие за лист, растворяются в бумаге.
        if (radius > half) {
            for (int k = 0; k < 3; k++) {
                int stack = Ui.alpha(PAPER, (0.78F - k * 0.26F) * open);
                g.fill(Math.round(x0) + k * 6, Math.round(cy),
                        Math.round(x0) + k * 6 + 6, Math.round(y1), stack);
                g.fill(Math.round(x1) - k * 6 - 6, Math.round(cy),
                        Math.round(x1) - k * 6, Math.round(y1), stack);
            }
        }

        // Animated dashed line from home straight down to near the core; the dash offset advances
        // with age.
        Ui.dashes(g, cx, cy, cx, cy + radius * 0.98F, 1.5F, Ui.alpha(0xFFFF5A3C, 0.75F * open),
                6, 4, age * 10F);
        spot("home", cx, cy);
        Ui.disc(g, cx, cy, 5, Ui.alpha(chosen("home") ? Ui.GOLD : HEAT, open), 1);
        Ui.textCentered(g, this.road.text("home"), Math.round(cx), Math.round(cy) - 12 - 6,
                Ui.alpha(chosen("home") ? Ui.GOLD : CHALK, open), 1);
        // Reserves the home disc and its label so no other label covers them.
        this.labels.take(cx - 7, cy - 7, 14, 14);
        this.labels.take(this.road.text("home"), Math.round(cx) - Ui.width(this.road.text("home"), 1) / 2,
                Math.round(cy) - 12 - 6);
        // With no place argument and a ship present, a pulsing ring and a 'here' label mark home.
        if (chosen == null && ship() != null) {
            float pulse = 0.5F + 0.5F * net.minecraft.util.Mth.sin(age * 2.6F);
            Ui.ring(g, cx, cy, 8 + pulse * 3, 9.5F + pulse * 3,
                    Ui.alpha(Ui.CYAN, (0.9F - pulse * 0.5F) * open), 2);
            Ui.textCentered(g, this.road.text("map.here"), Math.round(cx), Math.round(cy) - 24 - 6,
                    Ui.alpha(Ui.CYAN, open), 1);
            this.labels.take(this.road.text("map.here"),
                    Math.round(cx) - Ui.width(this.road.text("map.here"), 1) / 2, Math.round(cy) - 24 - 6);
        }

        // This pass only reserves a 20 px box for every known place's marker, so labels placed in
        // the next pass avoid all markers, not just those drawn before them.
        for (FarPlace place : FarPlaces.of(this.road)) {
            if (FarCourse.known(place)) {
                float[] mark = at(cx, cy, radius, place.distance(), place.azimuth());
                this.labels.take(mark[0] - 10, mark[1] - 10, 20, 20);
            }
        }
        int plotted = 0;
        // from is the point whose id chosen(...) accepts, starting at home; aboard is the point of
        // the chosen argument, or home when that is null. Either stays null if its place is not
        // plotted.
        float[] from = chosen("home") ? new float[] { cx, cy } : null;
        float[] aboard = chosen == null ? new float[] { cx, cy } : null;
        for (FarPlace place : FarPlaces.of(this.road)) {
            if (!FarCourse.known(place)) {
                continue;
            }
            plotted++;
            float[] mark = at(cx, cy, radius, place.distance(), place.azimuth());
            place(g, view, place, mark[0], mark[1], chosen == place, open, age);
            if (chosen(place.id())) {
                from = mark;
            }
            if (chosen == place) {
                aboard = mark;
            }
        }
        // The gold link runs from aboard to from only when both are known and at different points.
        if (ship() != null && from != null && aboard != null
                && (from[0] != aboard[0] || from[1] != aboard[1])) {
            Ui.dashes(g, aboard[0], aboard[1], from[0], from[1],
                    1.5F, Ui.alpha(Ui.GOLD, 0.85F * open), 6, 4, age * 22F);
        }

        marks(g, cx, cy, radius, reached, open);

        // With no known places, a hint paragraph sits near the sheet bottom.
        if (plotted == 0) {
            Ui.paragraphCentered(g, this.road.text("map.no_places"), Math.round(cx),
                    Math.round(y1) - 30, Math.round(x1 - x0) - 80,
                    Ui.alpha(Ui.TEXT_DIM, open), 1);
        }
    }

    /** Подписи разреза: пороги уровней, скважина, названия слоёв и глубины их границ. */
    private void marks(GuiGraphicsExtractor g, float cx, float cy, float radius,
            int reached, float open) {
        for (int i = 0; i < RINGS.length; i++) {
            float r = radius * (1 - RINGS[i] / 6371F);
            // Ring label candidates: just left of the ring where it meets the surface line, one
            // row lower, then points outside the ring at 150, 130, 110, 50, 120 and 65 degrees.
            Component tier = this.road.text("map.ring",
                    this.road.text("tier." + (i + 1)), FarHud.distance(this.road, RINGS[i]));
            int tw = Ui.width(tier, 1);
            labels.text(g, tier, reached > i ? Ui.alpha(HEAT, 0.9F * open) : Ui.alpha(Ui.TEXT_FAINT, open),
                    Math.round(cx - r) - 4 - tw, Math.round(cy) + 3,
                    Math.round(cx - r) - 4 - tw, Math.round(cy) + 3 + 12,
                    outside(cx, cy, r, 150, tw)[0], outside(cx, cy, r, 150, tw)[1],
                    outside(cx, cy, r, 130, tw)[0], outside(cx, cy, r, 130, tw)[1],
                    outside(cx, cy, r, 110, tw)[0], outside(cx, cy, r, 110, tw)[1],
                    outside(cx, cy, r, 50, tw)[0], outside(cx, cy, r, 50, tw)[1],
                    outside(cx, cy, r, 120, tw)[0], outside(cx, cy, r, 120, tw)[1],
                    outside(cx, cy, r, 65, tw)[0], outside(cx, cy, r, 65, tw)[1]);
        }

        Component well = this.road.text("map.well");
        Component silent = this.road.text("map.well_silent");
        // Both well lines share one box as wide as the wider line and 21 px tall, for two rows 12
        // px apart.
        int bw = Math.max(Ui.width(well, 1), Ui.width(silent, 1));
        int cl = Math.round(cx);
        // Candidates run down the right of the well line at 0.55, 0.72, 0.4 and 0.86 of the
        // radius, then down its left; a null result drops the label.
        int[] at = this.labels.fit(bw, 21, cl + 6, Math.round(cy + radius * 0.55F),
                cl + 6, Math.round(cy + radius * 0.72F),
                cl + 6, Math.round(cy + radius * 0.4F),
                cl + 6, Math.round(cy + radius * 0.86F),
                cl - 6 - bw, Math.round(cy + radius * 0.55F),
                cl - 6 - bw, Math.round(cy + radius * 0.72F));
        if (at != null) {
            // On the left side each line is right-aligned to the box edge next to the well.
            boolean left = at[0] < cl;
            Ui.text(g, well, left ? at[0] + bw - Ui.width(well, 1) : at[0], at[1],
                    Ui.alpha(0xFFFF8A6A, 0.8F * open), 1);
            Ui.text(g, silent, left ? at[0] + bw - Ui.width(silent, 1) : at[0], at[1] + 12,
                    Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }

        for (int i = 0; i < LAYERS.length; i++) {
            float top = TOPS[i];
            float bottom = i + 1 < TOPS.length ? TOPS[i + 1] : 6371F;
            // Skips the crust and layers under 200 km thick; with these tables that drops the
            // crust and the 191 km dpp layer, so five names are drawn.
            if (bottom - top < 200 || i == 0) {
                continue;
            }
            Component layer = this.road.text("map.layer." + LAYERS[i]);
            int lw = Ui.width(layer, 1);
            float mid = radius * (1 - (top + bottom) * 0.5F / 6371F);
            // Углы-кандидаты для подписи слоя посередине его толщины.
            float[] degrees = { 345, 325, 305, 285, 265, 245, 225, 205, 150, 120, 90 };
            int[] slots = new int[degrees.length * 2];
            for (int d = 0; d < degrees.length; d++) {
                // Halving maps each candidate onto the lower semicircle as at does: 345 becomes
                // 172.5° near the left edge, 90 becomes 45° lower right. Slots are centred on the
                // text and raised 4 px.
                float pos = degrees[d] * net.minecraft.util.Mth.DEG_TO_RAD * 0.5F;
                slots[d * 2] = Math.round(cx + net.minecraft.util.Mth.cos(pos) * mid - lw * 0.5F);
                slots[d * 2 + 1] = Math.round(cy + net.minecraft.util.Mth.sin(pos) * mid) - 4;
            }
            labels.text(g, layer, Ui.alpha(CHALK, 0.55F * open), slots);
        }
        for (int i = 1; i < TOPS.length; i++) {
            // Depth labels go only to 410, 660, 2891 and 5150 km, skipping tops under 400 km and
            // 2700.
            if (TOPS[i] < 400 || TOPS[i] == 2_700) {
                continue;
            }
            float r = radius * (1 - TOPS[i] / 6371F);
            Component kmBand = this.road.text("map.km", km(TOPS[i]));
            // Candidates: right of the ring at the surface line, one row lower, then just outside
            // the ring at 0.5, 0.9, 1.1, 1.25 and 0.7 radians.
            labels.text(g, kmBand, Ui.alpha(CHALK, 0.6F * open),
                    Math.round(cx + r) + 4, Math.round(cy) + 3,
                    Math.round(cx + r) + 4, Math.round(cy) + 3 + 12,
                    Math.round(cx + net.minecraft.util.Mth.cos(0.5F) * r) + 5, Math.round(cy + net.minecraft.util.Mth.sin(0.5F) * r) - 2,
                    Math.round(cx + net.minecraft.util.Mth.cos(0.9F) * r) + 5, Math.round(cy + net.minecraft.util.Mth.sin(0.9F) * r),
                    Math.round(cx + net.minecraft.util.Mth.cos(1.1F) * r) + 5, Math.round(cy + net.minecraft.util.Mth.sin(1.1F) * r),
                    Math.round(cx + net.minecraft.util.Mth.cos(1.25F) * r) + 5, Math.round(cy + net.minecraft.util.Mth.sin(1.25F) * r),
                    Math.round(cx + net.minecraft.util.Mth.cos(0.7F) * r) + 5, Math.round(cy + net.minecraft.util.Mth.sin(0.7F) * r));
        }
    }

    /**
     * Returns a point 5 px outside the circle at the given screen angle; on the left half it is
     * shifted left by width, so text of that width ends at the point.
     */
    private static int[] outside(float cx, float cy, float r, float degrees, int width) {
        float a = degrees * net.minecraft.util.Mth.DEG_TO_RAD;
        float x = cx + net.minecraft.util.Mth.cos(a) * (r + 5);
        float y = cy + net.minecraft.util.Mth.sin(a) * (r + 5);
        return new int[] { Math.round(net.minecraft.util.Mth.cos(a) < 0 ? x - width : x), Math.round(y) };
    }

    private static String km(float value) {
        // Rounds and groups thousands with a space, so 2891 becomes "2 891"; Locale.ROOT fixes the
        // grouping separator as a comma before it is replaced.
        return String.format(Locale.ROOT, "%,d", Math.round(value)).replace(',', ' ');
    }

    private void place(GuiGraphicsExtractor g, Ui.View view, FarPlace place, float cx, float cy,
            boolean current, float open, float age) {
        spot(place.id(), cx, cy);
        // Forces full opacity onto the place's tint.
        int tone = 0xFF000000 | place.tint();
        boolean mine = chosen(place.id());
        boolean hot = hovered(view, cx, cy);
        // Each marker pulses with a phase taken from its index, so markers don't brighten in step.
        float flare = 0.85F + 0.15F * net.minecraft.util.Mth
                .sin(age * 2F + place.index());
        int halo = Ui.alpha(tone, 0.55F * flare * open);
        Ui.sprite(g, "observatory/glow", Math.round(cx - 22F), Math.round(cy - 22F), 44, 44, halo);

        Ui.disc(g, cx, cy, 7F, Ui.alpha(Ui.mix(tone, 0xFFFFFFFF, 0.35F), open), 1);
        Ui.ring(g, cx, cy, 7F, 8.5F, Ui.alpha(CHALK, 0.8F * open), 1);
        // The gold ring for a place accepted by chosen(id) wins over the hover ring.
        if (mine) {
            Ui.ring(g, cx, cy, 15F, 16.5F, Ui.alpha(Ui.GOLD, open), 2);
        } else if (hot) {
            Ui.ring(g, cx, cy, 15F, 16F, Ui.alpha(Ui.TEXT, 0.6F * open), 2);
        }
        if (current) {
            Ui.textCentered(g, this.road.text("map.here"), Math.round(cx), Math.round(cy) - 28,
                    Ui.alpha(Ui.CYAN, open), 1);
        }

        // The depth line combines the formatted distance with the pressure at that depth, rounded
        // to a whole number.
        Component depth = this.road.text("map.depth",
                FarHud.distance(this.road, place.distance()),
                String.format(Locale.ROOT,
                        "%.0f", DeepPlaces.pressure(place.distance())));
        int on = Math.max(Ui.width(place.name(), 1), Ui.width(depth, 1));
        int px = Math.round(cx);
        int py = Math.round(cy);
        // Подпись ставится в первую свободную позицию вокруг отметки.
        int[] at = this.labels.block(on, 21, px + 20, py - 12 + 1, px - 20 - on, py - 12 + 1,
                px + 14, py + 13, px - 14 - on, py + 13, px + 20, py + 26, px - 20 - on, py + 26);
        // A box that ends at or left of the marker right-aligns both lines toward it.
        boolean left = at[0] + on <= px;
        Ui.text(g, place.name(), left ? at[0] + on - Ui.width(place.name(), 1) : at[0], at[1],
                Ui.alpha(mine ? Ui.GOLD : Ui.TEXT, open), 1);
        Ui.text(g, depth, left ? at[0] + on - Ui.width(depth, 1) : at[0], at[1] + 12 + 1,
                Ui.alpha(Ui.TEXT_DIM, open), 1);
    }

}
