/*
 * Tracks and draws a fixed set of sky signs for the rift observation view: each sign is an anchor
 * direction plus a polyline of angular offsets that the player reveals by sweeping their view
 * across its points in order. frame must run before paint, because it sets the day and phase that
 * decide visibility and the drifting position used by both. In frame, a sign first gets a one-time
 * "sensed" toast when looked at, then advances one point per call while tracing; finishing reports
 * an anomaly to the observation. paint draws traced segments bright, untraced ones faint, plus a
 * per-sign decoration, and reuses two shared scratch arrays for screen projection.
 */
package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.BlindFx;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.rift.RiftAnomalies;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class VoidSigns {

    /**
     * Translation keys are built as KEY + id + ".sensed" or ".found".
     */
    private static final String KEY = "anomaly.unbound.void.";

    /**
     * This id takes a different path from the others: knowledge and visibility come from BlindFx,
     * and its anchor is hashed rather than read from the record.
     */
    private static final String BLIND = "blind_spot";

    /**
     * path holds (azimuth, altitude) offsets in degrees from the anchor; pen[k] says whether the
     * segment ending at point k is drawn, and a null pen draws every segment.
     */
    private record Sign(String id, int tint, float azimuth, float altitude,
                        float[][] path, boolean[] pen) {}

    /**
     * Produces segments + 1 points so the last point repeats the first and the outline closes;
     * ring(8, 5.0F) yields 9 points on a 5-degree circle.
     */
    private static float[][] ring(int segments, float radius) {
        float[][] points = new float[segments + 1][];
        for (int k = 0; k <= segments; k++) {
            float angle = Mth.TWO_PI * k / segments;
            points[k] = new float[]{
                    Mth.cos(angle) * radius,
                    Mth.sin(angle) * radius};
        }
        return points;
    }

    /**
     * For call_of_first the pen pattern leaves segments 1, 3 and 5 drawn, giving three separate
     * strokes (points 0-1, 2-3, 4-5) rather than one connected line.
     */
    private static final List<Sign> SIGNS = List.of(
            new Sign("knot", 0xFF9A7CFF, 72.0F, 26.0F, ring(8, 5.0F), null),

            new Sign("drifting_seam", 0xFFFF7AD8, 20.0F, 66.0F,
                    new float[][]{{-7.0F, -1.5F}, {-3.5F, 2.0F},
                            {0.0F, -2.0F}, {3.5F, 2.0F}, {7.0F, -1.5F}}, null),

            new Sign("call_of_first", 0xFFFFB05C, 215.0F, 62.0F,
                    new float[][]{{-7.0F, 4.0F}, {-3.0F, 1.7F}, {7.0F, 4.0F},
                            {3.0F, 1.7F}, {0.0F, -8.0F}, {0.0F, -3.4F}},
                    new boolean[]{false, true, false, true, false, true}),

            new Sign("void_tide", 0xFF7CE8D0, 300.0F, 10.0F,
                    new float[][]{{-13.0F, 0.0F}, {-8.5F, 2.2F}, {-4.5F, -1.2F},
                            {0.0F, 2.4F}, {4.5F, -1.2F}, {8.5F, 2.2F},
                            {13.0F, 0.0F}}, null),

            new Sign(BLIND, 0xFF8A7CFF, 0.0F, 0.0F, ring(5, 5.5F), null));

    private final Observation observation;

    /**
     * Number of path points already traced per sign id; it is the index of the next point to hit.
     */
    private final Map<String, Integer> traced = new HashMap<>();

    /**
     * Time each sign was first sensed; presence of the key suppresses repeat toasts and enables
     * the next-point marker in paint.
     */
    private final Map<String, Long> sensedAt = new HashMap<>();

    private final Map<String, Long> foundAt = new HashMap<>();

    /**
     * Rift day and cycle phase are refreshed at the start of frame and read by shown, center and
     * point.
     */
    private long day;

    private float phase;

    VoidSigns(Observation observation) {
        this.observation = observation;
    }

    private static boolean known(Sign sign) {
        if (sign.id().equals(BLIND))
            return BlindFx.signFound(BlindSpots.Realm.RIFT);
        return ClientProgress.get().has("anomaly/" + sign.id());
    }

    private boolean shown(Sign sign) {
        if (sign.id().equals(BLIND))
            return BlindFx.signShown(BlindSpots.Realm.RIFT);
        return RiftAnomalies.visible(sign.id(), day);
    }

    private static float[] blindPlace() {
        // Azimuth is the hash times 360; altitude is 24 plus 34 times a second hash of the same
        // index.
        long signIndex = BlindFx.signIndex(BlindSpots.Realm.RIFT);
        return new float[]{
                (float) (PlanetNine.hash(signIndex, 391) * 360.0),
                (float) (24.0 + PlanetNine.hash(signIndex, 392) * 34.0)
        };
    }

    /**
     * Must apply the same anchor rules as point, or the sensing and fade checks would aim at a
     * different spot from the drawn shape.
     */
    private Vector3f center(Sign sign) {
        if (sign.id().equals("drifting_seam"))
            return SkyFrame.direction(sign.azimuth() + 300.0F * phase,
                    sign.altitude() + 6.0F * Mth.sin(phase * Mth.TWO_PI * 2.0F));
        if (sign.id().equals(BLIND)) {
            float[] anchor = blindPlace();
            return SkyFrame.direction(anchor[0], anchor[1]);
        }
        return SkyFrame.direction(sign.azimuth(), sign.altitude());
    }

    private Vector3f point(Sign sign, float[] offset) {
        float azimuth = sign.azimuth();
        float altitude = sign.altitude();
        if (sign.id().equals("drifting_seam")) {
            azimuth += 300.0F * phase;
            altitude += 6.0F * Mth.sin(phase * Mth.TWO_PI * 2.0F);
        }
        if (sign.id().equals(BLIND)) {
            float[] anchor = blindPlace();
            azimuth = anchor[0];
            altitude = anchor[1];
        }
        // Stretch the azimuth offset with altitude so shapes keep their width near the zenith.
        float cos = Math.max(0.3F, Mth.cos(altitude * Mth.DEG_TO_RAD));
        return SkyFrame.direction(azimuth + offset[0] / cos, altitude + offset[1]);
    }

    void frame(ClientLevel level, Vector3f viewDir, boolean tracing, float reach,
                     long now) {
        day = RiftAnomalies.day(level.getGameTime());
        // phase runs from 0 up to just under 1 over 6000 game ticks.
        phase = level.getGameTime() % 6000L / 6000.0F;
        for (Sign sign : SIGNS) {
            // Known signs need no further sensing or tracing.
            if (!shown(sign) || known(sign))
                continue;
            float between = SkyFrame.between(viewDir, center(sign));
            // Sensing needs the view within 14 degrees of the centre, no earlier sensing, and a
            // reachable centre.
            if (between < 14.0F && !sensedAt.containsKey(sign.id())
                    && observation.reachable(center(sign))) {
                sensedAt.put(sign.id(), now);
                observation.toast(Component.translatable(KEY + sign.id() + ".sensed"),
                        Ui.CYAN, now, 4.0F);
                Ui.play(ModSounds.of("act.sight.void.sensed"), 0.4F, 0.9F);
            }
            int next = traced.getOrDefault(sign.id(), 0);
            // Tracing advances only while the view stays within 30 degrees of the centre and lands
            // within 1.5 times reach of the next point; at most one point advances per call.
            if (!tracing || next >= sign.path().length || between > 30.0F
                    || !(SkyFrame.between(viewDir, point(sign, sign.path()[next]))
                    < reach * 1.5F))
                continue;
            next++;
            traced.put(sign.id(), next);
            // The second argument grows by 0.12 per traced point, so knot's ninth point plays at
            // 0.6 + 1.08 = 1.68.
            Ui.play(ModSounds.of("act.sight.void.trace"), 0.6F + 0.12F * next, 0.8F);
            // Completion fires once, when the count reaches the path length; later calls fail the
            // length check above.
            if (next >= sign.path().length) {
                foundAt.put(sign.id(), now);
                observation.report(ObservationPayload.Kind.ANOMALY, sign.id());
                observation.toast(Component.translatable(KEY + sign.id() + ".found"),
                        Ui.GOLD, now, 5.0F);
                Ui.play(ModSounds.of("act.sight.void.found"), 1.3F, 0.7F);
                // call_of_first gets 0.5 for both settings, every other sign 1.8 and 0.08.
                Ui.play(ModSounds.layer(SoundEvents.ENDER_DRAGON_GROWL),
                        sign.id().equals("call_of_first") ? 0.5F : 1.8F,
                        sign.id().equals("call_of_first") ? 0.5F : 0.08F);
            }
        }
    }

    /**
     * Checks are ordered known, then not shown, then progress, so a known sign reports "known"
     * even on nights it is hidden; e.g. a knot with 3 points traced gives "traced 3/9".
     */
    String describe(String id) {
        for (Sign sign : SIGNS)
            if (sign.id().equals(id))
                return known(sign) ? "known"
                        : !shown(sign) ? "not tonight"
                        : "traced " + traced.getOrDefault(id, 0) + "/"
                        + sign.path().length;
        return "no such sign";
    }

    /**
     * Returns the sign's points as sky directions at the current phase, or an empty list for an
     * unknown id.
     */
    List<Vector3f> path(String id) {
        List<Vector3f> out = new ArrayList<>();
        for (Sign sign : SIGNS)
            if (sign.id().equals(id))
                for (float[] offset : sign.path())
                    out.add(point(sign, offset));
        return out;
    }

    /**
     * Shared scratch for projections; each line call overwrites from and to, so projected values
     * must be read before the next line call.
     */
    private final float[] from = new float[2];

    private final float[] to = new float[2];

    private void line(SkyBrush brush, SkyView view, Vector3f a, Vector3f b,
                      float width, int color) {
        if (!view.project(a, from) || !view.project(b, to))
            return;
        brush.line(from[0], from[1], to[0], to[1], width, color);
    }

    /**
     * Known signs still draw when not shown tonight, except the blind sign, which is skipped below
     * whenever hidden.
     */
    void paint(SkyBrush brush, SkyView view, SkyPainter painter) {
        float skyTime = observation.skyTime;
        for (Sign sign : SIGNS) {
            boolean known = known(sign);
            if (!known && !shown(sign))
                continue;
            if (sign.id().equals(BLIND) && !shown(sign))
                continue;
            Vector3f centre = center(sign);
            // Signs the painter reports as not seen are skipped entirely; seen then scales every
            // alpha.
            float seen = painter.seen(centre);
            if (seen <= 0.0F)
                continue;
            int tint = sign.tint();
            // Blends the tint halfway with -1, which as ARGB is opaque white, for the bright
            // traced strokes.
            int mix = Ui.mix(tint, -1, 0.5F);
            // Ranges from 0.3 to 1.0; the azimuth term offsets each sign's pulse.
            float flicker = 0.65F + 0.35F * Mth.sin(skyTime * 2.4F + sign.azimuth());
            extras(brush, view, sign, centre, seen, skyTime, known);
            // Segment seg joins points seg-1 and seg, so with 3 points traced only segments 1 and
            // 2 count as traced.
            int drawn = known ? sign.path().length
                    : traced.getOrDefault(sign.id(), 0);
            for (int seg = 1; seg < sign.path().length; seg++) {
                if (sign.pen() != null && !sign.pen()[seg])
                    continue;
                Vector3f a = point(sign, sign.path()[seg - 1]);
                Vector3f b = point(sign, sign.path()[seg]);
                if (seg < drawn) {
                    line(brush, view, a, b, 8.0F, Ui.alpha(tint, 0.22F * seen));
                    line(brush, view, a, b, 3.5F, Ui.alpha(mix, 0.9F * seen));
                } else {
                    line(brush, view, a, b, 7.0F, Ui.alpha(tint, 0.13F * seen));
                    line(brush, view, a, b, 2.0F,
                            Ui.alpha(tint, (known ? 0.85F : 0.4F + 0.3F * flicker)
                                    * seen));
                }
            }
            // A small cross marks the next point to hit, shown only after the sign was sensed and
            // while points remain.
            if (!known && drawn < sign.path().length && sensedAt.containsKey(sign.id())
                    && view.project(point(sign, sign.path()[drawn]), from)) {
                float arm = 3.0F + 2.0F * flicker;
                brush.line(from[0] - arm, from[1], from[0] + arm, from[1], 1.5F,
                        Ui.alpha(mix, 0.9F * seen));
                brush.line(from[0], from[1] - arm, from[0], from[1] + arm, 1.5F,
                        Ui.alpha(mix, 0.9F * seen));
            }
        }
    }

    /**
     * The switch matches on sign id; void_tide is the only listed sign that falls through to the
     * default branch.
     */
    private void extras(SkyBrush brush, SkyView view, Sign sign, Vector3f centre,
                        float intensity, float time, boolean known) {
        int tint = sign.tint();
        switch (sign.id()) {
            case BLIND -> {
                if (view.project(centre, from) && view.project(point(sign, new float[]{5.0F, 0.0F}), to)) {
                    // Screen size is the Manhattan distance between the centre and a point 5
                    // degrees right of it, so the decoration scales with the projection.
                    float size = Math.abs(to[0] - from[0]) + Math.abs(to[1] - from[1]);
                    for (int i = 0; i < 3; i++) {
                        // Three thick dark strokes 60 degrees apart through the centre overlap
                        // into a dark blot.
                        float angle = 1.0471976F * i + 0.3F;
                        float dx = Mth.cos(angle) * size * 0.8F;
                        float dy = Mth.sin(angle) * size * 0.8F;
                        brush.line(from[0] - dx, from[1] - dy, from[0] + dx, from[1] + dy,
                                size * 1.05F, Ui.alpha(0xFF020108, 0.66F * intensity));
                    }
                }
                for (int i = 0; i < 10; i++) {
                    // Each of 10 streaks falls inward from radius 11 to 3.5 as t cycles; at t =
                    // 0.5 the radius is 7.25 and the alpha factor is 0.25 times 0.9.
                    float t = (time * (0.16F + i % 3 * 0.03F) + i * 0.37F) % 1.0F;
                    float ang = i * 0.63F + 0.2F * Mth.sin(i * 1.9F);
                    float rad = 11.0F - 7.5F * t;
                    Vector3f p = point(sign, new float[]{
                            Mth.cos(ang) * rad, Mth.sin(ang) * rad});
                    line(brush, view, point(sign, new float[]{
                                    Mth.cos(ang) * (rad + 1.4F), Mth.sin(ang) * (rad + 1.4F)}), p, 2.2F,
                            Ui.alpha(Ui.mix(tint, -1, 0.6F), (1.0F - t) * (1.0F - t) * 0.9F * intensity));
                }
            }
            case "knot" -> {
                if (view.project(centre, from) && view.project(point(sign, new float[]{4.2F, 0.0F}), to)) {
                    float size = Math.abs(to[0] - from[0]) + Math.abs(to[1] - from[1]);
                    for (int i = 0; i < 3; i++) {
                        float angle = 1.0471976F * i;
                        float dx = Mth.cos(angle) * size * 0.85F;
                        float dy = Mth.sin(angle) * size * 0.85F;
                        brush.line(from[0] - dx, from[1] - dy, from[0] + dx, from[1] + dy,
                                size * 1.1F, Ui.alpha(0xFF04020A, 0.62F * intensity));
                    }
                }
                // Nine short arcs orbit at radii 6.4 to 8.5 and speeds 0.35 to 0.51, each with a
                // faint tail behind a bright head.
                for (int i = 0; i < 9; i++) {
                    float ang = time * (0.35F + i % 3 * 0.08F) + i * 0.7F;
                    float rad = 6.4F + i % 4 * 0.7F;
                    Vector3f p = point(sign, new float[]{
                            Mth.cos(ang) * rad, Mth.sin(ang) * rad});
                    Vector3f q = point(sign, new float[]{
                            Mth.cos(ang + 0.22F) * rad, Mth.sin(ang + 0.22F) * rad});
                    line(brush, view, point(sign, new float[]{
                                    Mth.cos(ang - 0.3F) * rad, Mth.sin(ang - 0.3F) * rad}), p, 1.4F,
                            Ui.alpha(tint, 0.35F * intensity));
                    line(brush, view, p, q, 2.4F,
                            Ui.alpha(Ui.mix(tint, -1, 0.6F), 0.85F * intensity));
                }
            }
            case "drifting_seam" -> {
                // Four fading segments trail left from the seam's first point; i = 1 ends exactly
                // at (-7, -1.5), and alpha divides by i.
                for (int i = 1; i <= 4; i++)
                    line(brush, view,
                            point(sign, new float[]{-7.0F - i * 3.0F, 0.6F * i}),
                            point(sign, new float[]{-7.0F - (i - 1) * 3.0F,
                                    0.6F * (i - 1) - (i == 1 ? 1.5F : 0.0F)}),
                            1.2F, Ui.alpha(tint, 0.3F * intensity / i));
            }
            case "call_of_first" -> {
                // Three rings staggered by a third of a cycle expand from radius 1 to 10 and fade
                // as they grow, each drawn as 14 chords.
                for (int i = 0; i < 3; i++) {
                    float t = (time * 0.22F + i / 3.0F) % 1.0F;
                    float rad = 1.0F + 9.0F * t;
                    int alpha = Ui.alpha(tint, (known ? 0.6F : 0.45F) * (1.0F - t) * intensity);
                    for (int seg = 0; seg < 14; seg++) {
                        float a0 = Mth.TWO_PI * seg / 14.0F;
                        float a1 = Mth.TWO_PI * (seg + 1) / 14.0F;
                        line(brush, view, point(sign, new float[]{
                                        Mth.cos(a0) * rad, Mth.sin(a0) * rad}),
                                point(sign, new float[]{Mth.cos(a1) * rad, Mth.sin(a1) * rad}),
                                2.2F, alpha);
                    }
                }
            }
            default -> {
                // Draws four wavy lines at y offsets of plus or minus 1.7 and 3.4 across x from
                // -15 to 15, skipping i = 0; the outer pair is half as opaque.
                for (int i = -2; i <= 2; i++) {
                    if (i == 0)
                        continue;
                    Vector3f prev = null;
                    for (int k = 0; k <= 16; k++) {
                        float x = -15.0F + 30.0F * k / 16.0F;
                        float y = i * 1.7F + 1.1F * Mth.sin(x * 0.45F + time * (0.6F + 0.15F * i) + i);
                        Vector3f cur = point(sign, new float[]{x, y});
                        if (prev != null)
                            line(brush, view, prev, cur, 3.5F,
                                    Ui.alpha(tint, 0.28F * intensity / Math.abs(i)));
                        prev = cur;
                    }
                }
            }
        }
    }
}
