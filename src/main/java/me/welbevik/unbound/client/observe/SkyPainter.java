package me.welbevik.unbound.client.observe;

import java.util.BitSet;
import java.util.List;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.JournalScreen;
import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.sky.SkyStar;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The whole sky view, one frame.
 *
 * Draws the dimension's backdrop ({@link SkyBackdrop}), then, layer by layer, the sights,
 * the constellation lines and strokes, the stars, the bodies, and the celebrations and
 * meteor on top. While a rift hunt or a vent sounding is running, its own painter takes
 * over after the backdrop.
 */
final class SkyPainter {
    /**
     * Seconds one star's flare lasts, the per-index stagger in seconds, and the seconds a spark
     * takes to run along a link.
     */
    private static final float FLARE = 1.1F;
    private static final float FLARE_STEP = 0.09F;
    private static final float SPARK_RUN = 0.4F;

    private final SkyBrush B;
    private final SkyView V;
    private final Observation O;
    private final boolean overlay;
    /**
     * Read once when the painter is built, so every layer of one frame animates from the same
     * instant.
     */
    private final long now = Util.getMillis();
    /**
     * Scratch buffers shared by every projection. Each V.project call overwrites them, so callers
     * copy x and y out before projecting again. drawExposure and drawVoid read s1 as the caller
     * left it.
     */
    private final float[] s1 = new float[2], s2 = new float[2];

    SkyPainter(SkyBrush B, SkyView V, Observation O, boolean overlay) {
        this.B = B;
        this.V = V;
        this.O = O;
        this.overlay = overlay;
    }

    /**
     * How much of the given direction is showing: only what is revealed while covering,
     * the plain visibility in the overlay, otherwise what is revealed and above the ground.
     */
    float seen(Vector3f dir) {
        // While covering, only what is revealed counts. In the overlay the ground does not hide
        // anything.
        if (O.covering()) return O.revealed(dir);
        return overlay ? O.visibility(dir) : O.revealed(dir) * Horizon.aboveGround(dir);
    }

    void paint() {
        B.layer();

        // The dimension's backdrop, with the lenses it bends the sky with.
        List<SkyBackdrop.Lens> lenses = O.lenses();
        SkyBackdrop.get(O.tier.sky()).draw(B, V, this, O.tier, lenses, O.zoom, O.skyTime);

        // Drawn before the hunt and sounding checks, so shadows show in every mode.
        for (SkyBackdrop.Lens lens : lenses) drawShadow(lens);
        B.layer();

        // A hunt takes precedence over a sounding; either one replaces the rest of the sky layers.
        var hunt = O.hunt();
        if (hunt != null) {
            new RiftPainter(B, V, O, hunt, this).paint();
            B.layer();
            return;
        }

        var vent = O.sounding();
        if (vent != null) {
            new VentPainter(B, V, O, vent, this).paint();
            B.layer();
            return;
        }

        drawSights();
        B.layer();

        // The star the aim is resting on, while the view is open.
        Observation.StarRef ref = O.open() ? O.starAtAim() : null;

        // One layer for all lines and strokes, one for all stars, one for the bodies,
        // and one for the celebrations and the meteor.
        for (Constellation c : SkyMap.CONSTELLATIONS) drawLines(c);
        drawStrokes();
        B.layer();
        for (Constellation c : SkyMap.CONSTELLATIONS) drawStars(c, ref);
        B.layer();
        for (SkyBody body : O.bodies) drawBody(body);
        B.layer();
        for (Constellation c : SkyMap.CONSTELLATIONS) drawCelebration(c);
        drawMeteor();
        B.layer();
    }

    /**
     * The meteor, as a head with a tail of fading segments that eases in and out, and
     * the burst where one was caught.
     */
    private void drawMeteor() {
        var meteor = O.meteor;
        if (meteor != null) {
            float t = meteor.progress(now);
            // Fades in over the first eighth of the path and out over the last fifth. Example: t
            // 0.05 gives 0.4 and t 0.9 gives 0.5. Outside 0..1 it is 0.
            float vis = Mth.clamp(t * 8f, 0f, 1f) * Mth.clamp((1f - t) * 5f, 0f, 1f);
            // The tail is a fraction of the path. It is capped by t so the oldest segment never
            // starts before the path does, and the length is floored at 1 to avoid dividing by
            // zero. Example: tail 10 and length 40 give 0.25.
            float tail = Math.min(t, meteor.tail() / Math.max(1f, meteor.length()));
            int seg = 6;
            for (int s = 0; s < seg; s++) {
                // Segment 0 is the oldest part of the tail; the last segment ends at t, the head.
                float t0 = t - tail * (seg - s) / seg, t1 = t - tail * (seg - s - 1) / seg;
                Vector3f a = meteor.at(t0), b = meteor.at(t1);
                float f = Math.min(seen(a), seen(b)) * vis;
                if (f <= 0f || !V.project(a, s1) || !V.project(b, s2)) continue;
                // Grows toward the head, so width and alpha taper toward the tail. Example: the
                // first segment is 1/6, the last is 1.
                float seg01 = (s + 1f) / seg;
                B.line(s1[0], s1[1], s2[0], s2[1], 1f + 4f * seg01, Ui.alpha(Ui.CYAN, 0.25f * seg01 * f));
                B.line(s1[0], s1[1], s2[0], s2[1], 0.5f + 1.5f * seg01, Ui.alpha(0xFFFFFFFF, seg01 * f));
            }
            Vector3f head = meteor.at(t);
            float f = seen(head) * vis;
            if (f > 0f && V.project(head, s1)) {
                B.centered("observatory/glow", s1[0], s1[1], 40, Ui.alpha(Ui.CYAN, 0.8f * f));
                B.centered("observatory/star_large", s1[0], s1[1], 15, Ui.alpha(0xFFFFFFFF, f));
            }
        }
        // A negative caughtAt means nothing was caught.
        if (O.caughtAt >= 0 && V.project(O.caughtWhere, s1)) {
            // Seconds since the catch over 0.7, so the fade reaches zero 0.7 s after the catch.
            // Example: 350 ms gives 0.5.
            float e = (now - O.caughtAt) / 1000f / 0.7f;
            float fade = Math.max(0f, 1f - e);
            B.centered("observatory/glow", s1[0], s1[1], Math.round(40 + 70 * Ui.easeOut(e)), Ui.alpha(Ui.GOLD, fade));
            B.arc(s1[0], s1[1], 8 + 34 * Ui.easeOut(e), 0, Mth.TWO_PI, 2f, Ui.alpha(0xFFFFFFFF, fade));
            for (int s = 0; s < 8; s++) {
                float a = Mth.TWO_PI * s / 8 + 0.4f;
                float r = 10 + 46 * Ui.easeOut(e);
                // sin for x and minus cos for y put angle 0 straight up on screen; the flare
                // sparks and focus ticks use the same convention.
                B.centered("observatory/star_small", s1[0] + Mth.sin(a) * r, s1[1] - Mth.cos(a) * r, 5, Ui.alpha(Ui.GOLD, fade));
            }
        }
    }

    private void drawShadow(SkyBackdrop.Lens lens) {
        float f = seen(lens.direction());
        if (f <= 0f || lens.shadow() <= 0f || !V.project(lens.direction(), s1)) return;
        // The shadow is in degrees and is turned into pixels here. Zero or less has already been
        // skipped.
        float r = lens.shadow() * V.pixelsPerDegree();
        if (!V.onScreen(s1[0], s1[1], r * 2)) return;
        // Widest and faintest first, so the darker inner discs lie on top.
        B.disc(s1[0], s1[1], r * 1.5f, Ui.alpha(0xFF02030A, 0.35f * f));
        B.disc(s1[0], s1[1], r * 1.2f, Ui.alpha(0xFF02030A, 0.5f * f));
        B.disc(s1[0], s1[1], r, Ui.alpha(0xFF02030A, f));
    }

    /**
     * The sights within the tier's reach: nebulae, clusters and galaxies as sprites,
     * voids as their own dark disc, then the nova and the anomalies.
     */
    private void drawSights() {
        for (var sight : SkyMap.SIGHTS) {
            if (!O.tier.reaches(sight.tier()) || !V.project(sight.direction(), s1)) continue;
            float f = seen(sight.direction());
            float r = sight.degrees() * V.pixelsPerDegree() * 1.5f;
            if (f <= 0f || !V.onScreen(s1[0], s1[1], r)) continue;
            if (sight.kind() == SkySight.Kind.VOID) {
                drawVoid(sight, r, f);
                continue;
            }
            String nebula = switch (sight.kind()) {
                // floorMod keeps the result in 0..2 even for a negative hash, so an id always
                // picks the same nebula sprite.
                case NEBULA -> "observatory/nebula_" + Math.floorMod(sight.id().hashCode(), 3);
                case CLUSTER -> "observatory/cluster";
                case GALAXY -> "observatory/galaxy";
                // Voids are drawn by drawVoid above and never reach this point.
                case VOID -> "observatory/cluster";
            };
            // Ranges from 0.7 to 1.0. The size is used as a phase so sights do not twinkle in
            // step.
            float twinkle = 0.85f + 0.15f * Mth.sin(O.skyTime * 0.7f + sight.degrees());
            if (sight.kind() == SkySight.Kind.NEBULA) {
                // A faint halo at 1.5 times the size lies under the main sprite.
                B.centered(nebula, s1[0], s1[1], Math.round(r * 1.5f), Ui.alpha(sight.tint(), 0.5f * f));
            }
            B.centered(nebula, s1[0], s1[1], Math.round(r), Ui.alpha(Ui.mix(sight.tint(), 0xFFFFFFFF, 0.25f), twinkle * f));
            // Relies on s1 still holding this sight's projection; nothing since the check above
            // has projected again.
            drawExposure(sight, r, f);
        }
        drawNova();
        AnomalySights.paint(this, B, V, O, now);
    }

    /**
     * The bloom when a sight is celebrated: a widening glow, a short white flash at its
     * heart and an expanding ring in the sight's tint.
     */
    private void drawExposure(SkySight sight, float r, float f) {
        Long t0 = O.celebrated.get(sight.id());
        // A start time still in the future draws nothing yet.
        if (t0 == null || now < t0) return;
        float t = (now - t0) / 1600f;
        if (t >= 1f) return;
        float fade = 1f - t;
        // At least 24 px, so small sights still get a visible bloom.
        float base = Math.max(r, 24f);
        B.centered("observatory/glow", s1[0], s1[1], Math.round(base * (1.4f + 2.0f * t)), Ui.alpha(Ui.GOLD, fade * f));
        // The white flash lasts 320 ms, the first fifth of the 1.6 s bloom.
        float bright = Math.max(0f, 1f - (now - t0) / 320f);
        if (bright > 0f) {
            B.centered("observatory/glow", s1[0], s1[1], Math.round(base * 0.9f), Ui.alpha(0xFFFFFFFF, bright * f));
        }
        B.arc(s1[0], s1[1], base * (0.5f + 1.6f * t), 0, Mth.TWO_PI, 2f,
                Ui.alpha(Ui.mix(sight.tint(), 0xFFFFFFFF, 0.4f), fade * f));
    }

    /**
     * A void: layered dark discs with a few faint stars inside, which turn more numerous
     * and brighter (and the darkness lighter) once the epilogue light is reached.
     */
    private void drawVoid(SkySight sight, float r, float f) {
        boolean honored = ClientProgress.get().has("epilogue/light");
        float veil = honored ? 0.55f : 1f;
        B.disc(s1[0], s1[1], r * 0.6f, Ui.alpha(0xFF02030A, 0.4f * f * veil));
        B.disc(s1[0], s1[1], r * 0.48f, Ui.alpha(0xFF02030A, 0.6f * f * veil));
        B.disc(s1[0], s1[1], r * 0.36f, Ui.alpha(0xFF02030A, 0.85f * f * veil));
        // Deterministic hidden stars from a golden-angle spiral (no RNG, no allocation): the same scatter every frame, so they hold still.
        int stars = honored ? 16 : 3;
        for (int i = 0; i < stars; i++) {
            double a = i * 2.399963;
            // The square root keeps the density even across the disc. The 0.6 keeps the first star
            // off the center. The outermost star stays inside 0.42 r, within the 0.48 r disc.
            // Example: three stars, i 0 gives 0.19 r.
            float rr = r * 0.42f * Mth.sqrt((i + 0.6f) / stars);
            float sx = s1[0] + (float) Math.cos(a) * rr, sy = s1[1] + (float) Math.sin(a) * rr;
            float twinkle = 0.55f + 0.45f * Mth.sin(O.skyTime * (0.9f + 0.13f * i) + i * 1.7f);
            // Warm on every fourth star, cool two after it, white otherwise.
            int color = (i % 4 == 0) ? 0xFFFFE6A8 : (i % 4 == 2 ? 0xFFDCE8FF : 0xFFFFFFFF);
            // Never smaller than 1 px; once honored, every fifth star is larger.
            float size = Math.max(1f, r * (honored && i % 5 == 0 ? 0.03f : 0.018f));
            if (honored) B.disc(sx, sy, size * 2.6f, Ui.alpha(color, 0.22f * twinkle * f));
            B.disc(sx, sy, size, Ui.alpha(color, (honored ? 0.95f : 0.4f) * twinkle * f));
        }
    }

    /**
     * The nova sight from {@link Observation}: a pulsing glow around a bright star,
     * scaled with the zoom, with a bloom when it is celebrated.
     */
    private void drawNova() {
        SkySight nova = O.novaSight();
        if (nova == null || !V.project(nova.direction(), s1)) return;
        float f = seen(nova.direction());
        if (f <= 0f || !V.onScreen(s1[0], s1[1], 64)) return;
        float x = s1[0], y = s1[1];
        float pulse = 0.8f + 0.2f * Mth.sin(O.skyTime * 2.4f);
        // Never below 1; it grows past 8 px per degree. Example: 16 px per degree doubles
        // everything.
        float sc = Math.max(1f, V.pixelsPerDegree() / 8f);
        Long t0 = O.celebrated.get(nova.id());
        float flare = t0 == null || now < t0 ? 0f : Math.max(0f, 1f - (now - t0) / 1600f);
        if (flare > 0f) {
            // The glow widens from 1.4 to 3.4 times as the flare dies.
            B.centered("observatory/glow", x, y, Math.round(48 * sc * (1.4f + 2.0f * (1f - flare))), Ui.alpha(Ui.GOLD, flare * f));
        }
        B.centered("observatory/glow", x, y, Math.round(64 * sc * pulse), Ui.alpha(0xFF9C7CE8, 0.55f * f));
        B.centered("observatory/glow", x, y, Math.round(26 * sc), Ui.alpha(0xFFFFFFFF, 0.8f * f));
        B.centered("observatory/star_large", x, y, Math.round(22 * sc * (0.9f + 0.1f * pulse)), Ui.alpha(0xFFFFFFFF, f));
    }

    /**
     * The lines of one constellation. PLAIN draws none. A line is drawn once it is
     * finished (found, or the whole figure DONE) or hinted; hinted but unfinished lines
     * are dashed and fade in from the moment of the hint. DONE lines take the stars'
     * tint and brighten while the constellation is celebrated.
     */
    private void drawLines(Constellation c) {
        Observation.Stage stage = O.stage(c);
        if (stage == Observation.Stage.PLAIN) return;
        BitSet set = SkyNotes.links(c);
        // Takes the first star's tint, so a constellation needs at least one star here.
        int tint = c.stars().getFirst().tint().color();
        Long t0 = O.celebrated.get(c.id());
        // The celebration brightening lasts 1.2 s.
        float bright = t0 == null || now < t0 ? 0f : Math.max(0f, 1f - (now - t0) / 1200f);
        BitSet taught = SkyNotes.hints(c);
        for (int i = 0; i < c.links().size(); i++) {
            boolean finished = stage == Observation.Stage.DONE || set.get(i);
            if (!finished && !taught.get(i)) continue;
            // A fresh hint fades in over 0.9 seconds.
            Long hinted = O.hintedAt.get(c.id() + "/" + i);
            // With no recorded hint time the line shows at full strength. Keys are the
            // constellation id, a slash and the link index.
            float arrive = hinted == null ? 1f : Mth.clamp((now - hinted) / 900f, 0f, 1f);
            Constellation.Link link = c.links().get(i);
            SkyStar a = c.stars().get(link.from());
            SkyStar b = c.stars().get(link.to());
            // The dimmer endpoint decides how visible the whole line is.
            float f = Math.min(seen(a.direction()), seen(b.direction()));
            if (f <= 0f || !V.project(a.direction(), s1) || !V.project(b.direction(), s2)) continue;
            if (!finished) {
                // A hinted line: faint, dashed and flickering.
                float flicker = 0.75f + 0.25f * Mth.sin(O.skyTime * 2.5f);
                int hypo = Ui.mix(tint, 0xFFFFFFFF, 0.6f);
                B.line(s1[0], s1[1], s2[0], s2[1], 5f, Ui.alpha(hypo, 0.1f * arrive * f));
                // The negative offset scrolls the dashes along the line as sky time runs.
                B.dashes(s1[0], s1[1], s2[0], s2[1], 2f, Ui.alpha(hypo, 0.8f * arrive * flicker * f), 5f, 5f, -O.skyTime * 10f);
                continue;
            }
            if (stage == Observation.Stage.DONE) {
                // The tint is mixed a quarter toward white, then further toward white as the
                // celebration brightness rises.
                int wire = Ui.mix(Ui.mix(tint, 0xFFFFFFFF, 0.25f), 0xFFFFFFFF, bright);
                B.line(s1[0], s1[1], s2[0], s2[1], 4f + bright * 3f, Ui.alpha(wire, (0.14f + 0.3f * bright) * f));
                B.line(s1[0], s1[1], s2[0], s2[1], 1.5f + bright, Ui.alpha(wire, (0.6f + 0.4f * bright) * f));
            } else {
                // Found lines of a constellation that is neither PLAIN nor DONE are cyan.
                B.line(s1[0], s1[1], s2[0], s2[1], 5f, Ui.alpha(Ui.CYAN, 0.2f * f));
                B.line(s1[0], s1[1], s2[0], s2[1], 2f, Ui.alpha(Ui.CYAN, 0.9f * f));
            }
        }
    }

    /**
     * The drawn strokes (a wrong one shakes and fades in red dashes, a right one sweeps
     * from its start to its end and fades) and the dashed line from the selected star to
     * the view's center.
     */
    private void drawStrokes() {
        for (var st : O.strokes) {
            if (!V.project(st.from(), s1) || !V.project(st.to(), s2)) continue;
            // Seconds since the stroke began.
            float t = (now - st.start()) / 1000f;
            float x0 = s1[0], y0 = s1[1], x1 = s2[0], y1 = s2[1];
            if (st.wrong()) {
                // A wrong stroke fades out over 0.7 s.
                float remaining = Math.max(0f, 1f - t / 0.7f);
                // Shakes up to 3 px across the stroke, damped as it fades.
                float off = Mth.sin(t * 60f) * 3f * remaining;
                // (tx, ty) is perpendicular to the stroke. len is at least 1, so a zero-length
                // stroke does not divide by zero.
                float tx = -(y1 - y0), ty = x1 - x0, len = Math.max(1f, Mth.length(tx, ty));
                x0 += tx / len * off; y0 += ty / len * off; x1 += tx / len * off; y1 += ty / len * off;
                B.line(x0, y0, x1, y1, 6f, Ui.alpha(Ui.RED, 0.25f * remaining));
                B.dashes(x0, y0, x1, y1, 2f, Ui.alpha(Ui.RED, remaining), 6f, 4f, 0f);
                continue;
            }
            // A right stroke reaches its end in 0.35 s and fades out over 0.9 s.
            float drawn = Ui.easeOut(t / 0.35f), fade = Math.max(0f, 1f - t / 0.9f);
            float ex = Mth.lerp(drawn, x0, x1), ey = Mth.lerp(drawn, y0, y1);
            B.line(x0, y0, ex, ey, 8f, Ui.alpha(0xFFFFFFFF, 0.3f * fade));
            B.line(x0, y0, ex, ey, 3f, Ui.alpha(0xFFFFFFFF, fade));
            B.centered("observatory/glow", ex, ey, 48, Ui.alpha(Ui.CYAN, fade));
        }

        Observation.StarRef sel = O.selected;
        if (sel != null && V.project(sel.star().direction(), s1)) {
            B.dashes(s1[0], s1[1], V.centerX(), V.centerY(), 1.5f,
                    Ui.alpha(Ui.CYAN, 0.7f), 5f, 5f, -O.skyTime * 20f);
        }
    }

    /**
     * The stars of one constellation. Out of the tier's reach they are single pale
     * pixels. PLAIN stars are paler and without glow; otherwise each gets a glow that
     * grows for the star under the aim, the selected star, a celebration and, while
     * hinting, stars an unfound line would join to the selection. The selected star
     * gets a spinning ring.
     */
    private void drawStars(Constellation c, Observation.@Nullable StarRef ref) {
        Observation.Stage stage = O.stage(c);
        BitSet set = SkyNotes.links(c);
        Long celebrated = O.celebrated.get(c.id());
        Observation.StarRef sel = O.selected;
        boolean reaches = O.tier.reaches(c.tier());
        for (int i = 0; i < c.stars().size(); i++) {
            SkyStar star = c.stars().get(i);
            float f = seen(star.direction());
            if (f <= 0f || !V.project(star.direction(), s1) || !V.onScreen(s1[0], s1[1], 30)) continue;
            float x = s1[0], y = s1[1];
            // Ranges from 0.6 to 1.0. The index and x phase keep neighbouring stars out of step.
            float tw = 0.8f + 0.2f * Mth.sin(O.skyTime * (1.3f + i * 0.37f) + star.x());

            if (!reaches) {
                // Out of reach, a star is a 2×2 px block at the floored position.
                int px = Mth.floor(x), py = Mth.floor(y);
                B.fill(px, py, px + 2, py + 2, Ui.alpha(0xFFDDE4FF, 0.7f * tw * f));
                continue;
            }

            // Constellations are compared by identity.
            boolean iSel = sel != null && sel.constellation() == c && sel.index() == i;
            boolean iRef = ref != null && ref.constellation() == c && ref.index() == i;
            int tint = stage == Observation.Stage.PLAIN ? Ui.mix(star.tint().color(), 0xFFFFFFFF, 0.75f) : star.tint().color();
            float alpha = (stage == Observation.Stage.PLAIN ? 0.75f : 1f) * tw * f;

            if (stage != Observation.Stage.PLAIN) {
                // Glow adds up from size, aim and selection; the alpha below caps it at 1.
                float glow = 0.12f * star.size() + (iRef ? 0.35f : 0f) + (iSel ? 0.45f : 0f);
                // A celebration adds up to 1, fading over 1.5 s.
                if (celebrated != null && now >= celebrated) glow += Math.max(0f, 1f - (now - celebrated) / 1500f);
                // While hinting, pulse the stars an unfound line would join to the selected one.
                if (stage == Observation.Stage.OPEN && sel != null && O.hinting() && joins(sel, i, c, set)) {
                    glow += 0.35f + 0.35f * Mth.sin(O.skyTime * 5f);
                }
                B.centered("observatory/glow", x, y, 24 + 8 * star.size(), Ui.alpha(tint, Math.min(1f, 0.25f + glow) * f));
            }

            // Size 3 or more gets the large sprite. Size 2 gets the medium one with a small white
            // core.
            boolean big = star.size() >= 3 && stage != Observation.Stage.PLAIN;
            B.centered(big ? "observatory/star_large" : "observatory/star_medium", x, y, big ? 15 : 9, Ui.alpha(tint, alpha));
            if (star.size() == 2 && stage != Observation.Stage.PLAIN) {
                B.centered("observatory/star_small", x, y, 5, Ui.alpha(0xFFFFFFFF, alpha));
            }
            if (iSel) {
                float spin = O.skyTime * 1.5f;
                for (int k = 0; k < 3; k++) {
                    float a = spin + Mth.TWO_PI * k / 3f;
                    // Three 1.2-radian arcs, 120 degrees apart, turning at 1.5 radians per
                    // sky-time unit.
                    B.arc(x, y, 13, a, a + 1.2f, 2f, Ui.CYAN);
                }
            }
        }
    }

    /** Would {@code ref} be joined to star {@code i} by a line still unlit? */
    private static boolean joins(Observation.StarRef ref, int i, Constellation c, BitSet set) {
        if (ref.constellation() != c) return false;
        // A negative index means the two stars share no link.
        int link = c.linkBetween(ref.index(), i);
        return link >= 0 && !set.get(link);
    }

    /**
     * A celebrated constellation: expanding rings around its center, a spark running
     * along each link, and a flare on each star, staggered by index.
     */
    private void drawCelebration(Constellation c) {
        Long t0 = O.celebrated.get(c.id());
        if (t0 == null) return;
        float t = (now - t0) / 1000f;
        if (t < 0f) return;

        if (V.project(c.center(), s1)) {
            // The rings expand over 1.2 s, from 4 to 34 degrees of radius.
            float e = Ui.easeOut(t / 1.2f);
            float ringR = (4f + 30f * e) * V.pixelsPerDegree();
            B.arc(s1[0], s1[1], ringR, 0, Mth.TWO_PI, 3f, Ui.alpha(Ui.GOLD, (1f - e) * 0.9f));
            B.arc(s1[0], s1[1], ringR * 0.8f, 0, Mth.TWO_PI, 1.5f, Ui.alpha(0xFFFFFFFF, (1f - e) * 0.6f));
        }

        // Each link's spark starts later the higher the index of its first star.
        List<SkyStar> stars = c.stars();
        for (Constellation.Link link : c.links()) {
            // A link's spark starts FLARE_STEP seconds later per index of its first star and runs
            // for SPARK_RUN seconds. Example: a link from star 2 starts at 0.18 s and ends at 0.58
            // s.
            float lt = (t - FLARE_STEP * link.from()) / SPARK_RUN;
            if (lt < 0f || lt > 1f) continue;
            SkyStar a = stars.get(link.from()), b = stars.get(link.to());
            float f = Math.min(seen(a.direction()), seen(b.direction()));
            if (f <= 0f || !V.project(a.direction(), s1) || !V.project(b.direction(), s2)) continue;
            float e = Ui.easeOut(lt);
            float ex = Mth.lerp(e, s1[0], s2[0]), ey = Mth.lerp(e, s1[1], s2[1]);
            // Bright for most of the run, fading quickly near its end.
            float wf = (1f - lt * lt) * f;
            B.line(s1[0], s1[1], ex, ey, 3f, Ui.alpha(0xFFFFFFFF, 0.35f * wf));
            B.centered("observatory/glow", ex, ey, 30, Ui.alpha(Ui.mix(a.tint().color(), 0xFFFFFFFF, 0.5f), 0.9f * wf));
            B.centered("observatory/star_medium", ex, ey, 9, Ui.alpha(0xFFFFFFFF, wf));
        }

        // Spark count per flare follows the quality setting.
        int rays = Quality.low() ? 0 : (Quality.high() ? 6 : 4);
        for (int i = 0; i < stars.size(); i++) {
            // Star i flares from FLARE_STEP * i seconds for FLARE seconds. Example: star 3 flares
            // from 0.27 s to 1.37 s.
            float bt = t - FLARE_STEP * i;
            if (bt < 0f || bt > FLARE) continue;
            SkyStar star = stars.get(i);
            float f = seen(star.direction());
            if (f <= 0f || !V.project(star.direction(), s1)) continue;
            flare(s1[0], s1[1], star, bt, f, rays, i);
        }
    }

    /**
     * One star's flare: a quick rise and slow fall of a glow and a four-armed cross
     * (with diagonals at high quality), and a ring of sparks drifting outward.
     */
    private void flare(float x, float y, SkyStar star, float t, float f, int rays, int seed) {
        // Reaches full strength 0.08 s in.
        float rise = Mth.clamp(t / 0.08f, 0f, 1f);
        // Falls linearly from 1 to 0 over FLARE and is squared below for a long dim tail. Example:
        // at t 0.55, fall 0.5 gives a brightness of 0.25 times f.
        float fall = 1f - t / FLARE;
        float brightness = rise * fall * fall * f;
        int tint = Ui.mix(star.tint().color(), 0xFFFFFFFF, 0.35f);

        B.centered("observatory/glow", x, y, 36 + 14 * star.size(), Ui.alpha(tint, 0.9f * brightness));

        // Each arm is drawn in three segments that thin toward the tip; the reach grows with the star's size.
        float reach = (16f + 12f * star.size()) * (0.7f + 0.3f * rise);
        for (int axis = 0; axis < 4; axis++) {
            // Axes 0 to 3 point along +x, -x, +y and -y.
            float ax = axis == 0 ? 1 : axis == 1 ? -1 : 0, ay = axis == 2 ? 1 : axis == 3 ? -1 : 0;
            for (int seg = 0; seg < 3; seg++) {
                float r0 = reach * seg / 3f, r1 = reach * (seg + 1) / 3f;
                // Arm segments thin from 1 to 0.67 to 0.34 toward the tip.
                float width = 1f - 0.33f * seg;
                B.line(x + ax * r0, y + ay * r0, x + ax * r1, y + ay * r1, 4f - seg, Ui.alpha(tint, 0.35f * width * brightness));
                B.line(x + ax * r0, y + ay * r0, x + ax * r1, y + ay * r1, 2f - 0.5f * seg, Ui.alpha(0xFFFFFFFF, width * brightness));
            }
        }
        // At high quality the cross gains its diagonals.
        if (Quality.high()) {
            float d = reach * 0.4f;
            B.line(x - d, y - d, x + d, y + d, 1f, Ui.alpha(0xFFFFFFFF, 0.5f * brightness));
            B.line(x - d, y + d, x + d, y - d, 1f, Ui.alpha(0xFFFFFFFF, 0.5f * brightness));
        }

        // The ring of sparks, alternating gold and white.
        float e = Ui.easeOut(t / FLARE);
        for (int r = 0; r < rays; r++) {
            // The seed turns each star's ring by a different angle.
            float a = Mth.TWO_PI * r / rays + seed * 1.3f;
            // The base reach is 22 px. (r * 7 + seed * 3) % 5 is 0..4 because both terms are
            // non-negative, which adds 0..8 px. Example: r 1 and seed 0 give 2, or 4 px extra.
            float dist = 6f + e * (22f + 8f * ((r * 7 + seed * 3) % 5) / 4f);
            int color = r % 2 == 0 ? Ui.GOLD : 0xFFFFFFFF;
            B.centered("observatory/star_small", x + Mth.sin(a) * dist, y - Mth.cos(a) * dist, 5, Ui.alpha(color, fall * f));
        }
    }

    /** The color a planet shows as a point of light; white for any other body. */
    private static int tint(SkyBody body) {
        return switch (body.id()) {
            case "mars" -> 0xFFFF8A66;
            case "venus" -> 0xFFFFF4CC;
            case "mercury" -> 0xFFD8C8B8;
            case "jupiter" -> 0xFFFFDCA8;
            case "saturn" -> 0xFFF2DC94;
            case "uranus" -> 0xFF98F0E8;
            case "neptune" -> 0xFF6C98FF;
            default -> 0xFFFFFFFF;
        };
    }

    /** The on-screen size of a body: its angular size, enlarged per kind, in pixels. */
    static float size(SkyBody body, SkyView V) {
        float deg = switch (body.kind()) {
            case MOON -> body.degrees() * 2f;
            case PLANET -> body.degrees() * 3.2f;
            // Enlarged 3.08 times in all.
            case BLACK_HOLE -> body.degrees() * 1.4f * 2.2f;
        };
        return deg * V.pixelsPerDegree();
    }

    private void drawBody(SkyBody body) {
        Observation.Stage stage = O.stage(body);
        Vector3f dir = body.directionAt(O.skyTime);
        float f = seen(dir);
        // PLAIN bodies are never drawn.
        if (stage == Observation.Stage.PLAIN || f <= 0f || !V.project(dir, s1)) return;
        float x = s1[0], y = s1[1];
        float r = size(body, V);
        if (!V.onScreen(x, y, r)) return;

        boolean hole = body.kind() == SkyBody.Kind.BLACK_HOLE;
        float spread = JournalScreen.bodySpread(body);
        // Cycles through eight sprite frames at eight per sky-time unit.
        String sprite = JournalScreen.bodySprite(body, (int) (O.skyTime * 8) % 8);
        boolean focusing = body == O.focusBody;
        // 1 once DONE, the eased focus for the body being focused, otherwise 0.
        float real = stage == Observation.Stage.DONE ? 1f : focusing ? Ui.easeInOut(O.focus) : 0f;
        Long celebrated = O.celebrated.get(body.id());
        float flare = celebrated == null || now < celebrated ? 0f : Math.max(0f, 1f - (now - celebrated) / 1600f);
        if (flare > 0f) {
            B.centered("observatory/glow", x, y, Math.round(Math.max(r, 24) * (1.4f + 2.0f * (1f - flare))), Ui.alpha(Ui.GOLD, flare * f));
        }

        if (body.kind() == SkyBody.Kind.MOON) {
            // The glow dims and the sprite brightens as the moon comes into focus.
            B.centered("observatory/glow", x, y, Math.round(r * 1.8f), Ui.alpha(0xFFBFD0FF, (0.5f - 0.15f * real) * f));
            B.centered(sprite, x, y, Math.round(r), Ui.alpha(Ui.mix(0xFF8890B0, 0xFFFFFFFF, real), f));
        } else if (hole) {
            // A black hole is invisible until focusing starts, then grows from 0.6 r to r.
            if (real > 0f) B.centered(sprite, x, y, Math.round(r * (0.6f + 0.4f * real)), Ui.alpha(0xFFFFFFFF, real * f));
        } else {
            // A planet fades from a tinted point of light to its sprite as it comes into focus.
            if (real < 1f) {
                float star = 1f - real;
                B.centered("observatory/glow", x, y, 32, Ui.alpha(tint(body), 0.6f * star * f));
                B.centered("observatory/star_medium", x, y, 9, Ui.alpha(tint(body), star * f));
                if (body.id().equals("saturn")) { // a short flat line for the ring
                    B.fill(Math.round(x) - 5, Math.round(y), Math.round(x) + 5, Math.round(y) + 1, Ui.alpha(tint(body), star * f));
                }
            }
            if (real > 0f) {
                // At least 12 px times the body's spread, growing from 0.4 to full size with
                // focus.
                B.centered(sprite, x, y, Math.round(Math.max(r, 12) * spread * (0.4f + 0.6f * real)), Ui.alpha(0xFFFFFFFF, real * f));
            }
        }

        if (stage != Observation.Stage.DONE && focusing && O.focus > 0f) {
            float ring = Math.max(r * 0.5f, 12f) + 10f;
            B.arc(x, y, ring, 0, Mth.TWO_PI, 2f, Ui.alpha(Ui.SLATE, 0.6f));
            // The gold arc sweeps a full circle at focus 1.
            B.arc(x, y, ring, 0, Mth.TWO_PI * O.focus, 3f, Ui.GOLD);
            for (int k = 0; k < 4; k++) { // four tick marks turning around the focus ring
                // Ticks sit 90 degrees apart and turn at 0.6 radians per sky-time unit.
                float a = k * Mth.HALF_PI + O.skyTime * 0.6f;
                B.line(x + Mth.sin(a) * (ring + 4), y - Mth.cos(a) * (ring + 4),
                        x + Mth.sin(a) * (ring + 12), y - Mth.cos(a) * (ring + 12), 2f, Ui.CYAN);
            }
        }
    }
}
