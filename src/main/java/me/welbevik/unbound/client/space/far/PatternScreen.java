package me.welbevik.unbound.client.space.far;

import me.welbevik.unbound.client.gui.MapLabels;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoad;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The wall chart of the far road, framed in cloth. Rings scored in dust spread
 * around home, each known place is pinned at its bearing and distance, and a
 * dashed course runs from where you are to what you have chosen.
 */
public class PatternScreen extends FarMapScreen {
    /** The rings; tiers raise how far the chart shows. */
    private static final float[] RINGS = {150f, 600f, 1500f};
    /** Dye tones for the cloth behind. */
    private static final int CLOTH = 0xFF1C1030;
    private static final int WARP = 0xFF3A2458;
    private static final int WEFT = 0xFF2C1C48;
    /** The chart's own hand: knotted thread and dye, restrained. */
    private static final int CHALK = 0xFFE8DCC8;
    private static final int MIST = 0xFF8CFFD8;

    public PatternScreen(FarRoad road) {
        super(road, road.text("map.title"));
    }

    /** Outermost ring this chart will stitch, for a reader of tier t. */
    private static float outer(int tier) {
        // Tiers below 1 still chart out to the 600 ring, and tiers above 2 stop at 1500; the 150
        // ring is never the outer edge on its own.
        return RINGS[Mth.clamp(tier, 1, RINGS.length - 1)];
    }

    @Override
    protected void sheet(GuiGraphicsExtractor graphics, Ui.View ui,
                         float lx, float ty, float rx, float by,
                         @Nullable FarPlace here, int tier, float spread, float now) {
        // Reserved label areas start empty each frame; every take below must come after this.
        labels.clear(lx, ty, rx, by);

        // The cloth, and its weave: warp threads strong, weft fine between.
        graphics.fill(Math.round(lx), Math.round(ty), Math.round(rx), Math.round(by), Ui.alpha(CLOTH, 0.92f * spread));
        int stitch = 10;
        for (float x = lx + 5; x < rx; x += stitch) {
            Ui.line(graphics, x, ty, x, by, 1f, Ui.alpha(WARP, 0.55f * spread));
        }
        for (float y = ty + 5; y < by; y += stitch) {
            Ui.line(graphics, lx, y, rx, y, 1f, Ui.alpha(WEFT, 0.5f * spread));
            // An offset dash between the warps, so the weave has a rhythm to read.
            for (float x = lx + 5 + (int) ((y - ty) / stitch) % 2 * stitch; x < rx; x += stitch * 2) {
                Ui.line(graphics, x - 3, y, x + 3, y, 1f, Ui.alpha(WARP, 0.45f * spread));
            }
        }
        // Selvedges along the top and bottom.
        Ui.line(graphics, lx, ty, rx, ty, 1f, Ui.alpha(CHALK, 0.3f * spread));
        Ui.line(graphics, lx, by, rx, by, 1f, Ui.alpha(CHALK, 0.3f * spread));

        // Warp direction at the left margin: the grain of the weave, named.
        float gx = lx + 26;
        Ui.line(graphics, gx, ty + 40, gx, by - 40, 1.5f, Ui.alpha(CHALK, 0.7f * spread));
        for (int arrow = 0; arrow < 2; arrow++) {
            float ay = arrow == 0 ? ty + 40 : by - 40;
            float tip = arrow == 0 ? 7 : -7;
            Ui.line(graphics, gx, ay, gx - 5, ay + tip, 1.5f, Ui.alpha(CHALK, 0.7f * spread));
            Ui.line(graphics, gx, ay, gx + 5, ay + tip, 1.5f, Ui.alpha(CHALK, 0.7f * spread));
        }
        Ui.text(graphics, road.text("map.grain"), Math.round(gx) + 8, Math.round((ty + by) / 2), Ui.alpha(CHALK, 0.55f * spread), 1);
        labels.take(road.text("map.grain"), Math.round(gx) + 8, Math.round((ty + by) / 2));

        // The fold running down the right.
        float fx = rx - 24;
        Ui.dashes(graphics, fx, ty + 10, fx, by - 10, 1.5f, Ui.alpha(CHALK, 0.55f * spread), 9, 4, 0);
        Ui.textRight(graphics, road.text("map.fold"), Math.round(fx) - 6, Math.round(ty) + 14, Ui.alpha(CHALK, 0.6f * spread), 1);
        Ui.textRight(graphics, road.text("map.fold_silent"), Math.round(fx) - 6, Math.round(ty) + 14 + 12, Ui.alpha(Ui.TEXT_FAINT, spread), 1);
        // Reserve the wider of the two fold lines, 21 high to cover both (second line 12 below, 9
        // tall).
        labels.take(fx - 6 - Math.max(Ui.width(road.text("map.fold"), 1), Ui.width(road.text("map.fold_silent"), 1)), ty + 14,
                Math.max(Ui.width(road.text("map.fold"), 1), Ui.width(road.text("map.fold_silent"), 1)), 21);

        float cx = (lx + rx) / 2;
        float cy = (ty + by) / 2 + 8;
        // Half the sheet less margins, the smaller axis winning. It grows from 0 to full as now
        // runs from 0 to 0.7.
        float fit = Math.min((rx - lx) * 0.5f - 70, (by - ty) * 0.5f - 36) * Ui.easeOut(Mth.clamp(now / 0.7f, 0, 1));
        float reach = outer(tier);
        // Only the smallest ring at or beyond a known place can widen reach. A place past 1500
        // matches no ring, so reach() puts it outside fit.
        for (FarPlace beyond : FarPlaces.of(road)) { // a known place widens the chart to the ring that holds it
            if (FarCourse.known(beyond)) {
                for (float r : RINGS) {
                    if (r >= beyond.distance()) { reach = Math.max(reach, r); break; }
                }
            }
        }

        // The rings, scored in dust: near ones read, far ones mist.
        for (int i = 0; i < RINGS.length && RINGS[i] <= reach; i++) {
            float r = reach(RINGS[i], fit, reach);
            // Tier 1 colours only the 150 ring as mapped, tier 2 the first two, tier 3 all three.
            boolean mapped = tier > i;
            int line = mapped ? Ui.alpha(0xFF000000 | road.tint(), 0.55f * spread) : Ui.alpha(Ui.SLATE, 0.35f * spread);
            int dots = 96;
            // Skipping d % 3 == 2 draws 64 of the 96 segments.
            for (int d = 0; d < dots; d++) { // every third segment left out, so the ring reads broken
                if (d % 3 == 2) {
                    continue;
                }
                float from = Mth.TWO_PI * d / dots;
                float to = Mth.TWO_PI * (d + 1) / dots;
                // Bearing 0 points up and turns clockwise, and y is squashed by 0.8. This matches
                // how places are placed below, so a place at a ring's distance sits on that ring.
                Ui.line(graphics, cx + Mth.sin(from) * r, cy - Mth.cos(from) * r * 0.8f,
                        cx + Mth.sin(to) * r, cy - Mth.cos(to) * r * 0.8f, 1f, line);
            }
        }

        // You: the home pulse at the centre, the bloom beneath it.
        float homeR = 26;
        for (int glow = 0; glow < 3; glow++) {
            // Radii 26, 19.5 and 13 with alpha 0.08, 0.13 and 0.18 overlap, so the centre reads
            // brightest.
            Ui.disc(graphics, cx, cy, homeR * (1 - 0.25f * glow), Ui.alpha(MIST, (0.08f + 0.05f * glow) * spread), 3);
        }
        for (int arc = 0; arc < 18; arc++) {
            float af = Mth.TWO_PI * arc / 18;
            float at = Mth.TWO_PI * (arc + 1) / 18;
            // Each arc end wobbles between 0.92 and 1.04 of homeR.
            float r0 = homeR * (0.92f + 0.12f * Mth.sin(arc * 2.3f));
            float r1 = homeR * (0.92f + 0.12f * Mth.sin((arc + 1) * 2.3f));
            Ui.line(graphics, cx + Mth.cos(af) * r0, cy + Mth.sin(af) * r0, cx + Mth.cos(at) * r1, cy + Mth.sin(at) * r1,
                    1.5f, Ui.alpha(MIST, 0.7f * spread));
        }
        spot("home", cx, cy);
        labels.take(cx - homeR - 3, cy - homeR - 3, homeR * 2 + 6, homeR * 2 + 6);

        // Where you lie, when not at any place: at home.
        if (here == null && ship() != null) {
            float beat = 0.5f + 0.5f * Mth.sin(now * 2.6f);
            Ui.ring(graphics, cx, cy, homeR + 6 + beat * 3, homeR + 7 + beat * 3, Ui.alpha(Ui.CYAN, (0.9f - beat * 0.5f) * spread), 6);
            Ui.textCentered(graphics, road.text("map.here"), Math.round(cx), Math.round(cy - homeR) - 16, Ui.alpha(Ui.CYAN, spread), 1);
            labels.take(road.text("map.here"), Math.round(cx) - Ui.width(road.text("map.here"), 1) / 2, Math.round(cy - homeR) - 16);
        }

        // Hit boxes first, every place; drawing follows so labels rest clear of neighbours.
        for (FarPlace place : FarPlaces.of(road)) {
            if (FarCourse.known(place)) {
                float r = reach(place.distance(), fit, reach);
                float a = place.azimuth() * Mth.DEG_TO_RAD;
                // The box spans x±21 and y−27 to y+18. That covers the tag (16 by 13) and the pin
                // head above it, about y−27.
                labels.take(cx + Mth.sin(a) * r - 21, cy - Mth.cos(a) * r * 0.8f - 27, 42, 45);
            }
        }
        // The home's name, placed in the first free spot around it.
        int homeLabel = Ui.width(road.text("home"), 1);
        int left = Mth.floor(cx - homeR) - 10 - homeLabel, right = Mth.ceil(cx + homeR) + 10;
        // Candidates in order: centred below, then left or right at mid height, low, then high.
        int[] hp = labels.block(homeLabel, 9, Math.round(cx) - homeLabel / 2, Math.round(cy + homeR) + 4,
                left, Math.round(cy) - 4, right, Math.round(cy) - 4, left, Math.round(cy + homeR) - 12, right, Math.round(cy + homeR) - 12,
                left, Math.round(cy - homeR) + 4, right, Math.round(cy - homeR) + 4);
        Ui.text(graphics, road.text("home"), hp[0], hp[1], Ui.alpha(chosen("home") ? Ui.GOLD : MIST, spread), 1);
        int drawn = 0;
        float[] chosenAt = null;
        // With no place, the course starts at home. If here is a place that isn't known, hereAt
        // stays null and no course is drawn.
        float[] hereAt = here == null ? new float[]{cx, cy} : null;
        for (FarPlace place : FarPlaces.of(road)) {
            if (!FarCourse.known(place)) {
                continue;
            }
            drawn++;
            float r = reach(place.distance(), fit, reach);
            float a = place.azimuth() * Mth.DEG_TO_RAD;
            float px = cx + Mth.sin(a) * r;
            float py = cy - Mth.cos(a) * r * 0.8f;
            piece(graphics, ui, place, px, py, here == place, spread, now);
            if (chosen(place.id())) {
                chosenAt = new float[]{px, py};
            }
            if (here == place) {
                hereAt = new float[]{px, py};
            }
        }
        // Set after the loop, so choosing home wins over any place also reported chosen.
        if (chosen("home")) {
            chosenAt = new float[]{cx, cy};
        }

        // The rings' names, each resting clear of the weave and its fellows.
        for (int i = 0; i < RINGS.length && RINGS[i] <= reach; i++) {
            float r = reach(RINGS[i], fit, reach);
            Component label = road.text("map.ring", road.text("tier." + (i + 1)), FarHud.distance(road, RINGS[i]));
            labels.text(graphics, label, tier > i ? Ui.alpha(0xFF000000 | road.tint(), 0.9f * spread) : Ui.alpha(Ui.TEXT_FAINT, spread),
                    MapLabels.around(cx, cy, r, r * 0.8f, Ui.width(label, 1)));
        }

        // A dashed course from where you are to what you have chosen.
        if (ship() != null && chosenAt != null && hereAt != null && (chosenAt[0] != hereAt[0] || chosenAt[1] != hereAt[1])) {
            Ui.dashes(graphics, hereAt[0], hereAt[1], chosenAt[0], chosenAt[1], 1.5f, Ui.alpha(Ui.GOLD, 0.85f * spread), 6, 4, now * 22f);
        }

        if (drawn == 0) {
            Ui.paragraphCentered(graphics, road.text("map.no_places"), Math.round(cx), Math.round(by) - 44, Math.round(rx - lx) - 80,
                    Ui.alpha(Ui.TEXT_DIM, spread), 1);
        }
    }

    /** Distance to screen, square-rooted: near rings read wide across the chart. */
    private static float reach(float deep, float fit, float outer) {
        // Example: fit 200, outer 1500. Depth 150 gives 40 + 160 × √0.1 ≈ 91, depth 600 ≈ 141,
        // depth 1500 = 200. Depths below 1 count as 1.
        return 40 + (fit - 40) * (float) Math.sqrt(Math.max(deep, 1) / outer);
    }

    /** One place rested on the cloth: a knotted glyph in its dye's hue, name and depth inked beside. */
    private void piece(GuiGraphicsExtractor graphics, Ui.View ui, FarPlace place, float x, float y,
                       boolean here, float spread, float now) {
        spot(place.id(), x, y);
        int tone = 0xFF000000 | place.tint();
        boolean marked = chosen(place.id());
        boolean lit = hovered(ui, x, y);
        // An irregular tag on a knot of thread: a square tipped off the weave, slightly torn.
        float hx = 16, hy = 13;
        float[][] tag = {{0, -hy}, {hx, -hy * 0.3f}, {hx * 0.8f, hy}, {-hx * 0.8f, hy}, {-hx, -hy * 0.3f}};
        // The tint fills only the lower body of the tag, 0.8 of its half-width.
        graphics.fill(Math.round(x - hx * 0.8f), Math.round(y - hy * 0.3f), Math.round(x + hx * 0.8f), Math.round(y + hy),
                Ui.alpha(tone, 0.12f * spread));
        for (int edge = 0; edge < tag.length; edge++) {
            float[] a = tag[edge];
            float[] b = tag[(edge + 1) % tag.length];
            Ui.line(graphics, x + a[0], y + a[1], x + b[0], y + b[1], 1.5f, Ui.alpha(marked ? Ui.GOLD : CHALK, 0.85f * spread));
            // A faint dashed echo of the outline at 1.25 scale.
            Ui.dashes(graphics, x + a[0] * 1.25f, y + a[1] * 1.25f, x + b[0] * 1.25f, y + b[1] * 1.25f, 1f, Ui.alpha(tone, 0.6f * spread), 3, 3, 0);
        }
        // The form it folds out to, if it has one, drawn small at the tag's face.
        float[][] form = road.figure(place, true);
        float scale = 0.42f;
        // The form is a polyline with y flipped and raised 2. Fewer than two points draws nothing.
        for (int seg = 1; seg < form.length; seg++) {
            Ui.line(graphics, x + form[seg - 1][0] * scale, y + 2 - form[seg - 1][1] * scale,
                    x + form[seg][0] * scale, y + 2 - form[seg][1] * scale, 1.2f, Ui.alpha(tone, 0.9f * spread));
        }
        // A ribbon pin at its corner, bearing the world's dye.
        float beat = 0.5f + 0.5f * Mth.sin(now * 2.2f + place.index());
        Ui.line(graphics, x + 2, y - hy - 10, x - 2, y - hy + 4, 1f, Ui.alpha(0xFFD8D8E8, spread)); // the pin's shank
        Ui.disc(graphics, x + 2, y - hy - 11, 2.6f + beat * 0.4f, Ui.alpha(tone, spread), 1);
        if (marked) {
            Ui.ring(graphics, x, y, 24, 25.5f, Ui.alpha(Ui.GOLD, spread), 6);
        } else if (lit) {
            Ui.ring(graphics, x, y, 24, 25, Ui.alpha(Ui.TEXT, 0.6f * spread), 6);
        }
        if (here) {
            Ui.textCentered(graphics, road.text("map.here"), Math.round(x), Math.round(y - hy) - 26, Ui.alpha(Ui.CYAN, spread), 1);
            labels.take(road.text("map.here"), Math.round(x) - Ui.width(road.text("map.here"), 1) / 2, Math.round(y - hy) - 26);
        }
        // Name and depth, left or right inked by where the rest of the weave allows.
        Component dist = FarHud.distance(road, place.distance());
        // Wider gap when chosen, to clear the gold ring drawn at radius 24 to 25.5.
        int gap = chosen(place.id()) ? 14 : 10;
        int block = Math.max(Ui.width(place.name(), 1), Ui.width(dist, 1));
        // A two-line block 21 high, centred near y. Candidates: right of the tag, left, below,
        // above.
        int[] at = labels.block(block, 21, Math.round(x + hx + gap), Math.round(y) - 12 + 1,
                Math.round(x - hx - gap) - block, Math.round(y) - 12 + 1,
                Math.round(x) - block / 2, Math.round(y + hy) + 8,
                Math.round(x) - block / 2, Math.round(y - hy) - 38);
        // When the block lies wholly left of the tag, both lines are right-aligned so they end
        // nearest the tag.
        boolean toRight = at[0] + block <= Math.round(x - hx);
        Ui.text(graphics, place.name(), toRight ? at[0] + block - Ui.width(place.name(), 1) : at[0], at[1],
                Ui.alpha(marked ? Ui.GOLD : Ui.TEXT, spread), 1);
        Ui.text(graphics, dist, toRight ? at[0] + block - Ui.width(dist, 1) : at[0], at[1] + 12 + 1, Ui.alpha(Ui.TEXT_DIM, spread), 1);
    }
}
