package me.welbevik.unbound.client.observe;

import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.Vent;

import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Vector3f;

/**
 * paints the vent hunt over the sky: the rising ember rain, the opened vents and their crusts,
 * the tolled vent, the echoes, the expanding pings, the magma anomalies, and the bubble with
 * whatever it caught.
 */
final class VentPainter {

    static final int MAGMA = 0xFFFF9A38;
    static final int HOT = 0xFFFFF0C0;
    private static final int MOTES = 8;

    private final SkyBrush brush;
    private final SkyView view;
    private final Observation observation;
    private final VentHunt hunt;
    private final SkyPainter painter;
    /**
     * Read once when the painter is built, so every fade and age in one paint() works from the
     * same instant. A painter kept across frames would freeze everything timed by now, but not
     * what is timed by skyTime.
     */
    private final long now = Util.getMillis();

    private final float[] hot = new float[2];
    private final float[] tail = new float[2];

    VentPainter(SkyBrush brush, SkyView view, Observation observation, VentHunt hunt, SkyPainter painter) {
        this.brush = brush;
        this.view = view;
        this.observation = observation;
        this.hunt = hunt;
        this.painter = painter;
    }

    void paint() {
        drawEmbers();
        brush.layer();
        for (Vent vent : SkyMap.VENTS) {
            // The crust is drawn after the aperture so a falling crust covers it.
            drawVent(vent);
            drawCrust(vent);
        }
        brush.layer();
        drawToll();
        drawEchoes();
        drawPings();
        new MagmaAnomalyPainter(brush, view, observation, hunt, painter).paint();
        brush.layer();
        drawBubble();
        hunt.deep.paint(brush, view, painter, now);
    }

    private static final int EMBERS = 90;
    private static final int RING = 56;

    /** a steady rain of sparks rising over the whole sky. */
    private void drawEmbers() {
        float time = observation.skyTime;
        // skip embers outside the cone the screen can show
        float clear = Mth.cos(Math.min(Mth.PI, (float) Math.hypot(view.centerX(), view.centerY()) / view.pixelsPerDegree() * Mth.DEG_TO_RAD * 1.15F));
        float[] head = this.hot;
        float[] last = this.tail;
        for (int seed = 0; seed < EMBERS; seed++) {
            // each ember has its own rising speed and phase along its climb
            float rise = 0.011F + (seed % 7) * 0.003F;
            // The 0.618034 step per seed staggers the phases so the embers don't rise in waves.
            float climb = Mth.positiveModulo(time * rise + seed * 0.618034F, 1.0F);
            Vector3f at = ember(seed, climb);
            if (at.dot(view.aim()) < clear) continue;

            // sin(climb·π) is zero at both ends of the climb, so an ember wrapping from the top
            // back to the bottom is never seen jumping.
            float alive = Mth.sin(climb * Mth.PI) * painter.seen(at);
            if (alive <= 0.03F || !view.project(at, head) || !view.onScreen(head[0], head[1], 12)) continue;

            int color = Ui.mix(MAGMA, HOT, (seed % 5) / 5.0F);
            // The tail point is where the ember stood 0.6 time units earlier; near the start of
            // its climb this can dip just below -80°.
            if (view.project(ember(seed, climb - rise * 0.6F), last)) {
                // a thin tail behind it, so it reads as travelling rather than blinking
                brush.line(last[0], last[1], head[0], head[1], 1.5F, Ui.alpha(color, 0.4F * alive));
            }
            brush.centered("observatory/glow", head[0], head[1], 16, Ui.alpha(color, 0.35F * alive));
            brush.centered("observatory/ember", head[0], head[1], seed % 3 == 0 ? 11 : 7, Ui.alpha(color, alive));
            // Fires at seeds 39 and 79, splitting the embers into batches of 40, 40 and 10.
            if (seed % 40 == 39) brush.layer();
        }
    }

    /** rising from below the horizon, swaying a little in azimuth as it climbs. */
    private static Vector3f ember(int seed, float climb) {
        // 137.508° steps spread the 90 azimuths evenly without repeats; the sway adds at most
        // ±3.5°.
        float azimuth = seed * 137.508F % 360.0F + Mth.sin(climb * 7.0F + seed) * 3.5F;
        // Altitude runs from -80° at climb 0 to +32° at climb 1.
        return SkyFrame.direction(azimuth, -80.0F + climb * 112.0F);
    }

    /**
     * each ping: an expanding ring, fading as it goes, plus a short burst at its origin.
     */
    private void drawPings() {
        for (VentHunt.Ping ping : hunt.pings) {
            float reach = ping.radius(now);
            float spread = reach / 42.0F;
            // Fades as the square root of what is left, reaching zero at reach 42; at reach 21 the
            // strength is about 0.71.
            float ring = spread < 1.0F ? (float) Math.pow(1.0F - spread, 0.5) : 0.0F;
            if (ring > 0.0F) {
                ring(ping.origin(), reach, 3.0F, Ui.alpha(HOT, 0.9F * ring));
                // The trailing rings lag the main one and are clamped at 0; ring() then skips them
                // while they are below 0.3.
                ring(ping.origin(), Math.max(0.0F, reach - 2.5F), 6.0F, Ui.alpha(MAGMA, 0.35F * ring));
                ring(ping.origin(), Math.max(0.0F, reach - 6.0F), 1.5F, Ui.alpha(MAGMA, 0.4F * ring));
            }

            float lived = (now - ping.start()) / 1000.0F;
            if (lived < 0.5F && view.project(ping.origin(), hot)) {
                // The origin burst grows from 40 to 100 px and fades out over its first half
                // second.
                brush.centered("observatory/glow", hot[0], hot[1], Math.round(40.0F + lived * 120.0F),
                        Ui.alpha(HOT, 0.7F * (1.0F - lived / 0.5F)));
            }
        }
    }

    /**
     * a circle at the given angular radius around the origin, traced in angle so it stays a true
     * circle on the sky. only segments with an end near the screen are drawn.
     */
    private void ring(org.joml.Vector3f origin, float angle, float width, int color) {
        if (angle < 0.3F) return; // still a point from here
        boolean open = false;
        float lastX = 0.0F;
        float lastY = 0.0F;
        // Taking step up to RING inclusive gives 57 points, so the last one lands on the first and
        // closes the circle.
        for (int step = 0; step <= RING; step++) {
            org.joml.Vector3f at = Rift.offset(origin, Mth.TWO_PI * step / RING, angle);
            if (!view.project(at, tail)) {
                // A point that won't project breaks the trace, so no segment is ever drawn across
                // it.
                open = false;
                continue;
            }
            // A segment is kept if either end is within 40 px of the screen, so a segment that
            // crosses the edge isn't lost.
            if (open && (view.onScreen(tail[0], tail[1], 40.0F) || view.onScreen(lastX, lastY, 40.0F))) {
                brush.line(lastX, lastY, tail[0], tail[1], width, color);
            }
            lastX = tail[0];
            lastY = tail[1];
            open = true;
        }
    }

    /**
     * an echo: a soft glow in its vent's tint, sized by how blurred the estimate is, with rings
     * spreading out of it. its edges sharpen as the blur shrinks.
     */
    private void drawEchoes() {
        for (VentHunt.Echo echo : hunt.echoes) {
            float bloom = (now - echo.start()) / 1000.0F / 2.2F; // 0..1 over its life
            // Fades in over the first tenth of the 2.2 s life and then fades out linearly. Past
            // the end the value goes negative and the echo is skipped.
            float opacity = Mth.clamp(bloom * 10.0F, 0.0F, 1.0F) * (1.0F - bloom) * painter.seen(echo.where());
            if (opacity <= 0.0F || !view.project(echo.where(), hot)) continue;

            float span = echo.blur() * view.pixelsPerDegree();
            if (!view.onScreen(hot[0], hot[1], span * 2.0F)) continue;

            // how sharp the estimate already is, 0..1
            float certain = Mth.clamp(1.0F - (echo.blur() - 3.0F) / 11.0F, 0.0F, 1.0F);
            int body = echo.vent().tint();

            // the body: dimmer, a little larger when unsure
            brush.centered("observatory/glow", hot[0], hot[1], Math.round(span * 2.6F), Ui.alpha(body, (0.35F + 0.3F * certain) * opacity));
            brush.centered("observatory/glow", hot[0], hot[1], Math.round(span * (1.4F - 0.6F * certain)),
                    Ui.alpha(Ui.mix(body, 0xFFFFFFFF, 0.5F), (0.3F + 0.5F * certain) * opacity));

            // two rings spreading outward
            for (int i = 0; i < 2; i++) {
                // The two rings are half a cycle apart and make 2.4 laps over the echo's life.
                float frac = Mth.positiveModulo(bloom * 2.4F + i * 0.5F, 1.0F);
                brush.arc(hot[0], hot[1], 4.0F + frac * span, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(body, (1.0F - frac) * 0.7F * opacity));
            }
        }
    }

    /**
     * the tolled vent: a glow in its tint that fades in and out over eight seconds, with arcs
     * running around it.
     */
    private void drawToll() {
        Vent vent = hunt.tolled;
        if (vent == null) return;

        float fade = (now - hunt.tolledAt) / 1000.0F / 8.0F; // 0..1
        // Fades in over the first second and out over the last two. After eight seconds it is zero
        // and nothing is drawn, even though tolled is still set.
        float bright = Mth.clamp(fade * 8.0F, 0.0F, 1.0F) * Mth.clamp((1.0F - fade) * 4.0F, 0.0F, 1.0F);

        org.joml.Vector3f at = vent.direction();
        float opacity = painter.seen(at) * bright;
        if (opacity <= 0.0F || !view.project(at, hot)) return;

        // a slow swell on top of the fade, so it isn't a flat beacon
        float beat = 0.85F + 0.15F * Mth.sin(observation.skyTime * 4.0F);
        int span = Math.round(vent.degrees() * view.pixelsPerDegree() * 2.2F * beat);
        brush.centered("observatory/glow", hot[0], hot[1], span, Ui.alpha(vent.tint(), 0.7F * opacity));
        brush.centered("observatory/glow", hot[0], hot[1], span / 2, Ui.alpha(0xFFFFFFFF, 0.5F * opacity));

        // and four arcs chasing around the rim
        float run = -observation.skyTime * 2.0F;
        float radius = span * 0.55F;
        for (int arc = 0; arc < 4; arc++) {
            // The four 0.9 rad arcs are a quarter turn apart.
            float start = run + arc * (Mth.HALF_PI);
            brush.arc(hot[0], hot[1], radius, start, start + 0.9F, 2.0F, Ui.alpha(vent.tint(), opacity));
        }
    }

    /** the on-screen size of a vent. */
    static float size(Vent vent, SkyView view) {
        return vent.degrees() * view.pixelsPerDegree() * 1.3F;
    }

    /**
     * a vent still under its crust: the crust sprite, a crack-net that grows with each strike
     * landed, the beat rings, and the flashes of recent strikes. once the vent opens, the crust
     * grows and fades out over 0.6 seconds.
     */
    private void drawCrust(Vent vent) {
        Long broke = hunt.openedAt.get(vent.id());
        float fallen = broke == null ? -1.0F : (now - broke) / 1000.0F;
        // Drawn while crusted, or for 0.6 s after opening while it falls. A vent with no open time
        // that isn't crusted gets fallen = -1 and is skipped.
        if (!hunt.crusted(vent) && (fallen < 0.0F || fallen > 0.6F)) return;

        org.joml.Vector3f at = vent.direction();
        // fades in after the vent is found
        Long noticed = hunt.foundAt.get(vent.id());
        // With no found time, the crust counts as fully exposed.
        float exposed = noticed == null ? 1.0F : Mth.clamp((now - noticed) / 1000.0F / 0.7F, 0.0F, 1.0F);
        float dropping = fallen < 0.0F ? 0.0F : fallen / 0.6F;
        float opacity = painter.seen(at) * exposed * (1.0F - dropping);
        if (opacity <= 0.0F || !view.project(at, hot)) return;

        float cx = hot[0];
        float cy = hot[1];
        // while it's falling it also grows a little
        float scale = size(vent, view) * (1.0F + dropping * 0.35F);
        if (!view.onScreen(cx, cy, scale * 1.6F)) return;

        float seconds = hunt.seconds(now);
        // how close the vent is to its beat, 1 on the beat down to 0 at 0.22s away
        float iron = Math.max(0.0F, 1.0F - Math.abs(vent.toBeat(seconds)) / 0.22F);
        float pulse = iron;
        int done = SkyNotes.struck(vent);
        float progress = (float) done / vent.strikes();

        // the glow brightens as strikes land
        brush.centered("observatory/glow", cx, cy, Math.round(scale * (1.5F + 0.15F * pulse)),
                Ui.alpha(vent.tint(), (0.25F + 0.2F * progress + 0.25F * pulse) * opacity));
        brush.centered("observatory/vent/" + vent.id() + "_crust", cx, cy, Math.round(scale), Ui.alpha(0xFFFFFFFF, opacity));

        // fork the cracks from the vent's middle; two cracks per strike landed
        int forks = done * 2;
        int gold = Ui.mix(vent.tint(), 0xFFFFFFFF, 0.25F);
        for (int i = 0; i < forks; i++) {
            // Stepping by 2.39996 rad spreads the forks around the centre without stacking them;
            // the azimuth offsets the pattern for each vent.
            float base = i * 2.39996F + vent.azimuth();
            float px = cx + Mth.cos(base) * scale * 0.05F;
            float py = cy + Mth.sin(base) * scale * 0.05F;
            for (int seg = 1; seg <= 3; seg++) {
                // The jitter depends only on i and seg, so the cracks hold still from frame to
                // frame. Three segments reach out to 0.425 of the scale.
                float a = base + Mth.sin(i * 7.3F + seg * 2.1F) * 0.32F;
                float r = scale * (0.05F + seg * 0.125F);
                float nx = cx + Mth.cos(a) * r;
                float ny = cy + Mth.sin(a) * r;
                brush.line(px, py, nx, ny, 5.0F, Ui.alpha(gold, (0.25F + 0.2F * iron) * opacity));
                brush.line(px, py, nx, ny, 1.8F, Ui.alpha(HOT, (0.75F + 0.25F * iron) * opacity));
                px = nx;
                py = ny;
            }
        }

        // A falling crust keeps its cracks but loses its beat rings and strike flashes.
        if (dropping > 0.0F) return; // nothing left to time once it's falling

        float ring = scale * 0.5F;
        // the ring lights up while the vent is on its beat
        brush.arc(cx, cy, ring, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(gold, 0.55F * opacity));
        if (iron > 0.0F) {
            brush.arc(cx, cy, ring, 0.0F, Mth.TWO_PI, 4.0F, Ui.alpha(HOT, iron * opacity));
        }
        for (int lap = 0; lap < 4; lap++) {
            float due = vent.upcoming(seconds, lap);
            // Up to four beats due within 1.1 s are shown, each ring closing in from 2.2 times the
            // ring size as its beat nears. This stops at the first beat that is too far away.
            if (due > 1.1F) break;
            float age = due / 1.1F;
            float fade = (float) Math.pow(1.0F - age, 0.7);
            brush.arc(cx, cy, ring * (1.0F + age * 1.1F), 0.0F, Mth.TWO_PI, 2.5F, Ui.alpha(gold, fade * 0.9F * opacity));
        }

        // recent strikes: a bright flash where one landed, a red shake where one missed
        for (VentHunt.Strike strike : hunt.strikes) {
            if (strike.vent() != vent) continue;
            float age = (now - strike.start()) / 1000.0F;
            float left = Math.max(0.0F, 1.0F - age / 0.7F);
            if (strike.hit()) {
                brush.centered("observatory/glow", cx, cy, Math.round(scale * (1.2F + age)), Ui.alpha(HOT, 0.7F * left * opacity));
                brush.arc(cx, cy, ring * (1.0F + Ui.easeOut(age / 0.7F) * 0.5F), 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(0xFFFFFFFF, left * opacity));
            } else {
                // The miss shake swings about 9.5 times a second, up to ±4 px, and settles over
                // 0.7 s.
                float thrown = Mth.sin(age * 60.0F) * 4.0F * left;
                brush.arc(cx + thrown, cy, ring, 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(Ui.RED, left * opacity));
            }
        }
    }

    private void drawVent(Vent vent) {
        if (!hunt.opened(vent)) return;

        org.joml.Vector3f at = vent.direction();
        float opacity = painter.seen(at);
        if (opacity <= 0.0F || !view.project(at, hot)) return;

        float cx = hot[0];
        float cy = hot[1];

        float scale = size(vent, view);
        if (!view.onScreen(cx, cy, scale * 1.5F)) return;

        Long since = hunt.openedAt.get(vent.id());
        // With no open time the vent is treated as long open: fully opened, with no burst.
        float age = since == null ? 10.0F : (now - since) / 1000.0F;
        float openness = Ui.easeOut(Mth.clamp(age / 1.8F, 0.0F, 1.0F));
        // the aperture breathes slightly in size
        int span = Math.round(scale * openness * (1.0F + 0.02F * Mth.sin(observation.skyTime * 1.3F + vent.azimuth())));
        // The opening glow swells from 1.2 to 2.8 times the scale over 3.4 s. Its ring runs out
        // from 0.4 to 2.4 times the scale in 1.4 s.
        if (age < 3.4F) {
            float lit = Math.max(0.0F, 1.0F - age / 3.4F);
            brush.centered("observatory/glow", cx, cy, Math.round(scale * (1.2F + (1.0F - lit) * 1.6F)), Ui.alpha(vent.tint(), lit * opacity));
            // and a ring flung outward as the crust parts
            float ring = Ui.easeOut(Mth.clamp(age / 1.4F, 0.0F, 1.0F));
            brush.arc(cx, cy, scale * (0.4F + ring * 2.0F), 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(HOT, (1.0F - ring) * 0.8F * opacity));
        }
        // Early in the opening the aperture is too small to draw.
        if (span < 2) return;

        float breath = 0.4F + 0.1F * Mth.sin(observation.skyTime * 2.1F + vent.azimuth());
        brush.centered("observatory/glow", cx, cy, Math.round(span * 1.5F), Ui.alpha(vent.tint(), breath * opacity));
        brush.centered("observatory/vent/" + vent.id(), cx, cy, span, Ui.alpha(0xFFFFFFFF, opacity));

        // embers rising out of the aperture for as long as it's open
        int over = Ui.mix(vent.tint(), 0xFFFFFFFF, 0.4F);
        for (int mote = 0; mote < MOTES; mote++) {
            float cycle = Mth.positiveModulo(observation.skyTime * 0.24F + mote * 0.618F + vent.azimuth() * 0.01F, 1.0F);
            // Stepping by 0.381966 scatters the motes across ±0.35 of the span.
            float spread = (Mth.positiveModulo(mote * 0.381966F, 1.0F) - 0.5F) * span * 0.7F
                    + Mth.sin(cycle * 6.0F + mote) * span * 0.04F;
            float alive = Mth.sin(cycle * Mth.PI) * opacity * openness;
            if (alive > 0.03F) {
                brush.centered("observatory/ember", cx + spread, cy - span * (0.1F + cycle * 0.75F), 9,
                        Ui.alpha(over, 0.85F * alive));
            }
        }
    }

    private void drawBubble() {
        VentHunt.Bubble bubble = hunt.bubble;
        if (bubble != null) {
            float frac = bubble.progress(now);
            org.joml.Vector3f at = bubble.at(frac);
            float opacity = painter.seen(at);
            if (frac >= 0.0F && frac <= 1.0F && opacity > 0.0F && view.project(at, hot)) {
                // Fades in over the first eighth of the path and grows past 0.8, reaching about
                // 1.4 times its size at the end.
                float fade = Mth.clamp(frac * 8.0F, 0.0F, 1.0F) * opacity;
                float grow = 1.0F + Math.max(0.0F, frac - 0.8F) * 2.0F + 0.06F * Mth.sin(now * 0.02F);
                // Scales with the square root of the zoom; at zoom 4 the bubble is about 60 px.
                int diameter = Math.round(30.0F * Mth.sqrt(observation.zoom) * grow);
                brush.centered("observatory/glow", hot[0], hot[1], diameter * 2, Ui.alpha(MAGMA, 0.55F * fade));
                brush.centered("observatory/bubble", hot[0], hot[1], diameter, Ui.alpha(0xFFFFFFFF, fade));
            }
        }

        // A negative caughtAt means nothing has been caught.
        if (hunt.caughtAt >= 0L && view.project(hunt.caughtWhere, hot)) {
            float age = (now - hunt.caughtAt) / 1000.0F / 0.7F;
            float fade = Math.max(0.0F, 1.0F - age);
            brush.centered("observatory/glow", hot[0], hot[1], Math.round(40.0F + Ui.easeOut(age) * 70.0F), Ui.alpha(MAGMA, fade));
            brush.arc(hot[0], hot[1], 8.0F + Ui.easeOut(age) * 34.0F, 0.0F, Mth.TWO_PI, 2.0F, Ui.alpha(HOT, fade));
            for (int spark = 0; spark < 6; spark++) {
                // Six sparks 60° apart, turned by 0.4 rad; an angle of 0 points straight up on
                // screen.
                float angle = spark * Mth.TWO_PI / 6.0F + 0.4F;
                float reach = 10.0F + Ui.easeOut(age) * 46.0F;
                brush.centered("observatory/ember", hot[0] + Mth.sin(angle) * reach, hot[1] - Mth.cos(angle) * reach, 9, Ui.alpha(HOT, fade));
            }
        }

    }
}
