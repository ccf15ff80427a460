/*
 * Paints the observatory's rift effects onto a SkyBrush from the state held in a RiftHunt,
 * projecting sky directions to screen points through the SkyView and fading each element by how
 * visible SkyPainter reports its direction to be. paint() fixes the stacking order, from opened
 * rifts' blooms up to the crack, and brush.layer() calls separate groups so later groups sit on
 * top. The clock is read once when the painter is built, so every age computed by one instance is
 * measured from that same moment. The two scratch arrays receive projected screen coordinates and
 * are overwritten by each projection into them, so a value must be used before the next project
 * call into the same array.
 */
package me.welbevik.unbound.client.observe;

import java.util.List;

import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyMap;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Vector3f;

/**
 * Paints every rift the observer opened, the sparks drifting toward their targets, the ripple
 * around the sensed rift, each shown rift's seam and the tears torn through it, the signs, the
 * weave, the called rift and the crack.
 */
final class RiftPainter {
    /**
     * Shared default tint for untargeted sparks, the ripple blend, and the crack and catch bursts;
     * package-visible, so other observatory code can read it.
     */
    static final int ENDER = 0xFF8CF0D8;
    /**
     * Near-black colour for the inner line of a torn segment.
     */
    static final int VOID_DARK = 0xFF041A12;

    /**
     * Number of motes drawn around each open rift by drawMotes.
     */
    private static final int MOTES = 8;

    private final SkyBrush brush;
    private final SkyView view;
    private final Observation observation;
    private final RiftHunt hunt;
    private final SkyPainter painter;
    /**
     * Single timestamp in milliseconds that all tear, seam, opening, call and crack ages are
     * measured against.
     */
    private final long now = Util.getMillis();
    /**
     * Screen x and y of the current projection; to holds the second end of a segment or a spark's
     * previous position.
     */
    private final float[] from = new float[2];
    private final float[] to = new float[2];

    RiftPainter(SkyBrush brush, SkyView view, Observation observation, RiftHunt hunt,
                SkyPainter painter) {
        this.brush = brush;
        this.view = view;
        this.observation = observation;
        this.hunt = hunt;
        this.painter = painter;
    }

    void paint() {
        // Open rifts first, beneath everything else.
        for (Rift rift : SkyMap.RIFTS) {
            drawRift(rift);
        }
        // Closes the rift layer so sparks and everything after draw above the blooms.
        brush.layer();

        drawSparks();
        brush.layer();

        drawRipple();

        // Each shown rift's seam, then the fresh tears.
        for (Rift rift : SkyMap.RIFTS) {
            drawSeam(rift);
        }
        drawTears();

        // The signs, when there are any.
        if (hunt.signs != null) {
            hunt.signs.paint(brush, view, painter);
        }

        // The weave, on its own layer.
        if (hunt.weave != null) {
            brush.layer();
            hunt.weave.paint(brush, view, painter);
        }

        drawCall();
        brush.layer();
        drawCrack();
    }

    // === Sparks ===

    private void drawSparks() {
        // Counts sparks actually drawn so the layer can be closed every 48 of them.
        int drawn = 0;
        for (RiftHunt.Spark spark : hunt.sparks) {
            float alpha = RiftHunt.light(spark) * painter.seen(spark.direction);
            // Skips sparks at or below 0.03 alpha, behind the viewer, or more than 12 pixels
            // outside the screen.
            if (alpha <= 0.03F || !view.project(spark.direction, from) || !view.onScreen(from[0], from[1], 12)) {
                continue;
            }

            // The spark takes on its target rift's colour as it closes in on it.
            int tint = ENDER;
            if (spark.target != null) {
                // The dot product is the cosine between spark and target; at 0.99 or less knows is
                // 1, at 0.995 it is 0.5, and at 1.0 it is 0, so the blend factor sweeps over
                // roughly the last eight degrees of approach.
                float knows = Mth.clamp(1.0F - (spark.direction.dot(spark.target.direction()) - 0.99F) / 0.01F, 0.0F, 1.0F);
                tint = Ui.mix(spark.target.tint(), ENDER, knows);
            }

            // Trail from the previous position, drawn only when that position projects and lay
            // under 20 pixels away (squared distance 400).
            if (view.project(spark.previous, to)) {
                float dx = from[0] - to[0];
                float dy = from[1] - to[1];
                if (dx * dx + dy * dy < 400.0F) {
                    // The trail starts 2.5 steps behind the previous point, so a 4-pixel step
                    // gives a 14-pixel streak ending at the spark.
                    brush.line(to[0] - dx * 2.5F, to[1] - dy * 2.5F, from[0], from[1], 1.5F,
                        Ui.alpha(tint, 0.45F * alpha));
                }
            }
            brush.centered("observatory/glow", from[0], from[1], 18, Ui.alpha(tint, 0.40F * alpha));
            brush.centered("observatory/spark", from[0], from[1], 11, Ui.alpha(tint, alpha));

            drawn++;
            if (drawn % 48 == 0) {
                brush.layer();
            }
        }
    }

    // === Ripple of the nearest open rift ===

    private void drawRipple() {
        // The ripple needs both a sensed rift and a positive closeness, which scales the rings'
        // alpha.
        Rift rift = hunt.sensed();
        float strength = hunt.closeness();
        if (rift == null || strength <= 0.0F) {
            return;
        }
        Vector3f bearing = rift.direction();
        float seen = painter.seen(bearing);
        if (seen <= 0.0F || !view.project(bearing, from)) {
            return;
        }

        // Ring spread is 9 degrees of sky divided by zoom, in pixels, so rings keep their angular
        // size as the view zooms.
        float span = 9.0F / observation.zoom * view.pixelsPerDegree();
        for (int ring = 0; ring < 3; ring++) {
            // Three rings a third of a cycle apart; each grows from radius 6 to 6 plus span and
            // fades as its phase nears 1.
            float phase = Mth.positiveModulo(observation.skyTime * 0.45F + ring / 3.0F, 1.0F);
            brush.arc(from[0], from[1], 6.0F + phase * span, 0.0F, (float) (Math.PI * 2.0), 1.5F,
                Ui.alpha(Ui.mix(rift.tint(), ENDER, 0.5F), strength * (1.0F - phase) * 0.40F * seen));
        }
    }

    // === Seams ===

    private void drawSeam(Rift rift) {
        // Seams appear only once the hunt reports them shown.
        if (!hunt.seamShown(rift)) {
            return;
        }
        Long revealed = hunt.seamAt.get(rift.id());
        // Seams with no reveal time are drawn fully; otherwise they fade in over 0.7 s, so 350 ms
        // after the reveal grows is 0.5.
        float grows = revealed == null ? 1.0F : Mth.clamp((now - revealed) / 1000.0F / 0.7F, 0.0F, 1.0F);

        List<Vector3f> vertices = rift.seam();
        int bright = Ui.mix(rift.tint(), 0xFFFFFFFF, 0.3F);
        float shimmer = 0.7F + 0.3F * Mth.sin(observation.skyTime * 3.0F);

        // Torn segments get a wide tinted band with a dark core; whole ones a faint shimmering line.
        for (int segment = 0; segment < rift.segments(); segment++) {
            Vector3f a = vertices.get(segment);
            Vector3f b = vertices.get(segment + 1);
            // The dimmer endpoint sets the segment's alpha, so a segment fades if either end is
            // hidden.
            float seen = Math.min(painter.seen(a), painter.seen(b)) * grows;
            if (seen <= 0.0F || !view.project(a, from) || !view.project(b, to)) {
                continue;
            }
            if (hunt.torn(rift, segment)) {
                // Widest stroke first, so the bright band and then the dark core land on top.
                brush.line(from[0], from[1], to[0], to[1], 9.0F, Ui.alpha(rift.tint(), 0.25F * seen));
                brush.line(from[0], from[1], to[0], to[1], 4.0F, Ui.alpha(bright, 0.90F * seen));
                brush.line(from[0], from[1], to[0], to[1], 1.5F, Ui.alpha(VOID_DARK, 0.80F * seen));
            } else {
                brush.line(from[0], from[1], to[0], to[1], 4.0F, Ui.alpha(bright, 0.12F * seen));
                brush.line(from[0], from[1], to[0], to[1], 1.2F, Ui.alpha(bright, 0.55F * shimmer * seen));
            }
        }

        // A small star on every vertex.
        for (int index = 0; index <= rift.segments(); index++) {
            Vector3f vector = vertices.get(index);
            float seen = painter.seen(vector) * grows;
            if (seen <= 0.0F || !view.project(vector, from)) {
                continue;
            }
            brush.centered("observatory/star_small", from[0], from[1], 5, Ui.alpha(bright, 0.8F * seen));
        }

        // Both ends of an untouched seam, otherwise the vertex to continue from, get spinning
        // markers; the gripped one also gets a dashed line to the view's centre.
        for (int index : SkyNotes.torn(rift) == 0 ? new int[]{0, rift.segments()} : new int[]{hunt.currentVertex(rift)}) {
            Vector3f vector = vertices.get(index);
            float seen = painter.seen(vector) * grows;
            if (seen <= 0.0F || !view.project(vector, from)) {
                continue;
            }
            float spin = observation.skyTime * 1.5F;
            // Attuned means the hunt grips this rift and this is its current vertex; that marker
            // shrinks to radius 9 and turns white.
            boolean attuned = hunt.gripped == rift && index == hunt.currentVertex(rift);
            for (int arm = 0; arm < 3; arm++) {
                // Three arcs 120 degrees apart, each 1.2 radians long, rotating with sky time.
                float angle = spin + arm * (float) Math.PI * 2.0F / 3.0F;
                brush.arc(from[0], from[1], attuned ? 9.0F : 12.0F, angle, angle + 1.2F, 2.0F, Ui.alpha(attuned ? 0xFFFFFFFF : bright, seen));
            }
            if (attuned) {
                // The negative, growing offset scrolls the dashes along the line as sky time
                // advances.
                brush.dashes(from[0], from[1], view.centerX(), view.centerY(), 1.5F,
                    Ui.alpha(bright, 0.7F), 5.0F, 5.0F, -observation.skyTime * 20.0F);
            }
        }
    }

    // === Tears ===

    private void drawTears() {
        for (RiftHunt.Tear tear : hunt.tears) {
            Vector3f a = tear.rift().seam().get(tear.segment());
            Vector3f b = tear.rift().seam().get(tear.segment() + 1);
            if (!view.project(a, from) || !view.project(b, to)) {
                continue;
            }
            // A white flash along the torn segment that fades out.
            float remaining = Math.max(0.0F, 1.0F - (now - tear.start()) / 1000.0F / 0.9F);
            brush.line(from[0], from[1], to[0], to[1], 10.0F, Ui.alpha(0xFFFFFFFF, 0.3F * remaining));
            brush.line(from[0], from[1], to[0], to[1], 3.0F, Ui.alpha(0xFFFFFFFF, remaining));
            // Glow centred on the segment's midpoint in the rift's tint.
            brush.centered("observatory/glow", (from[0] + to[0]) / 2.0F, (from[1] + to[1]) / 2.0F, 56,
                Ui.alpha(tear.rift().tint(), remaining));
        }

        // A negative slipAt means no slip is showing.
        if (hunt.slipAt >= 0 && view.project(hunt.slipFrom, from) && view.project(hunt.slipTo, to)) {
            float age = (now - hunt.slipAt) / 1000.0F;
            float remaining = Math.max(0.0F, 1.0F - age / 0.7F);
            if (remaining > 0.0F) {
                // A short shake of the line across its own direction.
                float shake = Mth.sin(age * 60.0F) * 3.0F * remaining;
                // Rotating the segment's direction by 90 degrees gives its perpendicular.
                float perpX = -(to[1] - from[1]);
                float perpY = to[0] - from[0];
                // Flooring the length at 1 avoids dividing by zero when both ends project to the
                // same point.
                float length = Math.max(1.0F, Mth.length(perpX, perpY));
                float offsetX = perpX / length * shake;
                float offsetY = perpY / length * shake;
                brush.line(from[0] + offsetX, from[1] + offsetY, to[0] + offsetX, to[1] + offsetY, 6.0F,
                    Ui.alpha(Ui.RED, 0.25F * remaining));
                brush.dashes(from[0] + offsetX, from[1] + offsetY, to[0] + offsetX, to[1] + offsetY, 2.0F,
                    Ui.alpha(Ui.RED, remaining), 6.0F, 4.0F, 0.0F);
            }
        }
    }

    // === The crack ===

    private void drawCrack() {
        RiftHunt.Crack crack = hunt.crack;
        if (crack != null) {
            float progress = crack.progress(now);
            float seen = painter.seen(crack.direction());
            // Progress outside 0 to 1 means the crack is not yet showing or already past.
            if (progress >= 0.0F && progress <= 1.0F && seen > 0.0F && view.project(crack.direction(), from)) {
                // Swells in and out over its lifetime, with a fast flicker.
                float pull = (float) Math.pow(Mth.sin(progress * (float) Math.PI), 0.6)
                    * (0.75F + 0.25F * Mth.sin(now * 0.04F)) * seen;
                // Size grows with the square root of zoom: 40 pixels at zoom 1, 80 at zoom 4.
                int size = Math.round(40.0F * Mth.sqrt(observation.zoom));
                brush.centered("observatory/glow", from[0], from[1], size * 2, Ui.alpha(ENDER, pull * 0.5F));
                brush.centered("observatory/crack", from[0], from[1], size, Ui.alpha(0xFFFFFFFF, pull));
            }
        }

        // A negative caughtAt means nothing was caught.
        if (hunt.caughtAt >= 0) {
            if (view.project(hunt.caughtWhere, from)) {
                // Age is in units of 0.7 s, so remaining hits zero 0.7 s after the catch.
                float age = (now - hunt.caughtAt) / 1000.0F / 0.7F;
                float remaining = Math.max(0.0F, 1.0F - age);
                // A burst of glow, a widening ring and six sparks flying outward.
                brush.centered("observatory/glow", from[0], from[1], Math.round(40.0F + Ui.easeOut(age) * 70.0F),
                    Ui.alpha(ENDER, remaining));
                brush.arc(from[0], from[1], 8.0F + Ui.easeOut(age) * 34.0F, 0.0F, (float) (Math.PI * 2.0),
                    2.0F, Ui.alpha(0xFFFFFFFF, remaining));
                for (int spark = 0; spark < 6; spark++) {
                    // Six sparks 60 degrees apart, turned by 0.4 rad; sine for x and minus cosine
                    // for y put angle 0 straight up, as in SkyBrush.arc.
                    float angle = spark * (float) Math.PI * 2.0F / 6.0F + 0.4F;
                    float distance = 10.0F + Ui.easeOut(age) * 46.0F;
                    brush.centered("observatory/spark", from[0] + Mth.sin(angle) * distance,
                        from[1] - Mth.cos(angle) * distance, 7, Ui.alpha(ENDER, remaining));
                }
            }
        }
    }

    // === The called rift ===

    private void drawCall() {
        Rift called = hunt.called;
        if (called == null) {
            return;
        }
        // Age is the fraction of an 8-second call.
        float age = (now - hunt.calledAt) / 1000.0F / 8.0F;
        // Full opening is reached one second in.
        float open = Mth.clamp(age * 8.0F, 0.0F, 1.0F);
        // Linger starts falling at six seconds and hits zero at eight; at seven seconds it is 0.5.
        float linger = Mth.clamp((1.0F - age) * 4.0F, 0.0F, 1.0F);
        Vector3f direction = called.direction();
        float strength = painter.seen(direction) * (open * linger);
        if (strength <= 0.0F || !view.project(direction, from)) {
            return;
        }

        float breathe = 0.85F + 0.15F * Mth.sin(observation.skyTime * 4.0F);
        // Glow size follows the rift's angular size, breathing between 0.7 and 1.0 of it.
        int scale = Math.round(called.degrees() * view.pixelsPerDegree() * 2.2F * breathe);
        brush.centered("observatory/glow", from[0], from[1], scale, Ui.alpha(called.tint(), 0.7F * strength));
        brush.centered("observatory/glow", from[0], from[1], scale / 2, Ui.alpha(0xFFFFFFFF, 0.5F * strength));

        float spin = observation.skyTime * 2.0F;
        // Four arcs 90 degrees apart, each 0.9 rad long, at 0.55 of the glow size.
        float halo = scale * 0.55F;
        for (int arm = 0; arm < 4; arm++) {
            float angle = spin + arm * (float) Math.PI * 0.5F;
            brush.arc(from[0], from[1], halo, angle, angle + 0.9F, 2.0F, Ui.alpha(called.tint(), strength));
        }
    }

    // === The rifts themselves ===

    /** The screen size of a rift's bloom. */
    static float size(Rift rift, SkyView view) {
        // 1.3 times the rift's angular size in screen pixels; also the base for drawRift's
        // off-screen margin and radius.
        return rift.degrees() * view.pixelsPerDegree() * 1.3F;
    }

    private void drawRift(Rift rift) {
        if (!hunt.opened(rift)) {
            return;
        }
        Vector3f bearing = rift.direction();
        float availability = painter.seen(bearing);
        if (availability <= 0.0F || !view.project(bearing, from)) {
            return;
        }
        float x = from[0];
        float y = from[1];
        float size = size(rift, view);
        // Culls rifts more than 1.5 sizes off screen.
        if (!view.onScreen(x, y, size * 1.5F)) {
            return;
        }

        Long openedAt = hunt.openedAt.get(rift.id());
        // A rift with no opening time counts as 10 s old, past both the 1.8 s bloom and the 3.4 s
        // arrival.
        float openAge = openedAt == null ? 10.0F : (now - openedAt) / 1000.0F;
        // The bloom grows over an eased opening curve.
        float expand = Ui.easeOut(Mth.clamp(openAge / 1.8F, 0.0F, 1.0F));
        // A 2% size pulse, phased by azimuth so rifts do not pulse in step.
        int radius = Math.round(size * expand * (1.0F + 0.02F * Mth.sin(observation.skyTime * 1.3F + rift.azimuth())));

        // The arrival itself: a fading glow and a white ring spreading outward.
        if (openAge < 3.4F) {
            float fade = Math.max(0.0F, 1.0F - openAge / 3.4F);
            brush.centered("observatory/glow", x, y, Math.round(size * (1.2F + (1.0F - fade) * 1.6F)),
                Ui.alpha(rift.tint(), fade * availability));
            float wave = Ui.easeOut(Mth.clamp(openAge / 1.4F, 0.0F, 1.0F));
            brush.arc(x, y, size * (0.4F + wave * 2.0F), 0.0F, (float) (Math.PI * 2.0), 3.0F,
                Ui.alpha(0xFFFFFFFF, (1.0F - wave) * 0.8F * availability));
        }

        // Checked after the arrival so the arrival still shows while the bloom is tiny.
        if (radius < 2) {
            return;
        }

        // Halo alpha breathes between 0.27 and 0.43.
        float breathe = 0.35F + 0.08F * Mth.sin(observation.skyTime * 2.1F + rift.azimuth());
        brush.centered("observatory/glow", x, y, Math.round(radius * 1.5F), Ui.alpha(rift.tint(), breathe * availability));

        // The rift's own artwork.
        brush.centered("observatory/rift/" + rift.id(), x, y, radius, Ui.alpha(0xFFFFFFFF, availability));

        if (rift.id().equals("eye")) {
            // The pupil follows the view's centre by a limited amount, contracts as the centre
            // closes in, and wobbles slowly in size on its own.
            float slackX = radius * 0.18F;
            float slackY = radius * 0.18F;
            // Seen is 1 with the view's centre on the rift and 0 at 0.7 radii away.
            float seen = Mth.clamp(1.0F - Mth.length(view.centerX() - x, view.centerY() - y) / (radius * 0.7F), 0.0F, 1.0F);
            // The pupil moves a tenth of the way toward the centre, clamped to 18% of the radius
            // on each axis.
            float pupilX = x + Mth.clamp((view.centerX() - x) * 0.1F, -slackX, slackX);
            float pupilY = y + Mth.clamp((view.centerY() - y) * 0.1F, -slackY, slackY);
            // The pupil shrinks from 0.30 to 0.21 of the radius as seen rises, plus a wobble of
            // 0.012.
            float pupilScale = (0.30F - 0.09F * Ui.easeInOut(seen))
                + 0.012F * Mth.sin(observation.skyTime * 2.6F);
            brush.centered("observatory/rift/eye_pupil", pupilX, pupilY,
                Math.round(radius * pupilScale), Ui.alpha(0xFFFFFFFF, availability));
        }

        // Scaling by expand fades the motes in with the opening bloom.
        drawMotes(rift, x, y, radius, availability * expand);
    }

    /** Sparks drifting outward around an open rift on their own slow paths. */
    private void drawMotes(Rift rift, float x, float y, int radius, float availability) {
        int tint = Ui.mix(rift.tint(), 0xFFFFFFFF, 0.45F);
        for (int mote = 0; mote < MOTES; mote++) {
            // Each mote's phase is shifted 0.618 of a cycle from the previous one, so motes do not
            // move together.
            float cycle = Mth.positiveModulo(observation.skyTime * 0.21F + mote * 0.618F + rift.azimuth() * 0.01F, 1.0F);
            float angle = mote * 2.399F + rift.azimuth() + cycle * 0.9F;
            // Distance eases from 0.4 to 0.74 of the radius across one cycle.
            float distance = radius * (0.4F + Ui.easeOut(cycle) * 0.34F);
            // The sine is zero at both ends of a cycle, so each mote fades in and out; those at
            // 0.03 or below are skipped.
            float shown = Mth.sin(cycle * (float) Math.PI) * availability;
            if (shown > 0.03F) {
                brush.centered("observatory/spark", x + Mth.cos(angle) * distance, y + Mth.sin(angle) * distance, 9,
                    Ui.alpha(tint, 0.85F * shown));
            }
        }
    }
}
