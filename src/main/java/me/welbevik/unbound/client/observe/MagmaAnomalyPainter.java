package me.welbevik.unbound.client.observe;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.sky.MagmaAnomaly;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.space.anomaly.Anomaly;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Vector3f;

/**
 * Paints the magma anomalies in the sky while a sounding is active, and the
 * goals list that names them.
 *
 * Every sign is alpha-gated by the sky painter's sight and placed at the
 * anomaly's position from MagmaAnomalies.
 */
final class MagmaAnomalyPainter {
    private static final int RING = 72;

    private final SkyBrush brush;
    private final SkyView view;
    private final Observation observation;
    private final VentHunt hunt;
    private final MagmaAnomalies anomalies;
    private final SkyPainter painter;
    /**
     * Every age and phase below is measured from this one reading, so a painter must be built
     * fresh each frame; a kept instance would freeze every animation.
     */
    private final long now = Util.getMillis();
    /**
     * Two scratch buffers: "from" holds a sign's projected centre while "to" is reused by ring()
     * and the relay nodes, so drawing those never overwrites the centre still in use.
     */
    private final float[] from = new float[2];
    private final float[] to = new float[2];

    MagmaAnomalyPainter(SkyBrush brush, SkyView view, Observation observation, VentHunt hunt, SkyPainter painter) {
        this.brush = brush;
        this.view = view;
        this.observation = observation;
        this.hunt = hunt;
        this.anomalies = hunt.anomalies;
        this.painter = painter;
    }

    void paint() {
        if (!anomalies.active()) {
            return;
        }
        drawHeartWaves();
        drawCold();
        drawBlind();
        brush.layer();
        drawBearings();
        drawAnswers();
        brush.layer();
        for (MagmaAnomaly anomaly : MagmaAnomaly.ALL) {
            drawSign(anomaly);
        }
    }

    /** The heart's beats as rings spreading across the sky. */
    private void drawHeartWaves() {
        MagmaAnomaly anomaly = MagmaAnomaly.HEARTBEAT;
        if (anomalies.recorded(anomaly)) {
            return;
        }
        Vector3f origin = anomalies.where(anomaly);
        float seconds = hunt.seconds(now);
        float period = 0.0F;
        for (float beat : anomaly.beats()) {
            period += beat;
        }
        // Where the current beat train is in its period, and so where each of
        // its waves has reached.
        float phase = seconds - (float) Math.floor(seconds / period) * period;
        float offset = 0.0F;
        for (int i = 0; i < anomaly.beats().length; i++) {
            // Shift -period also draws the previous train's waves that are still spreading. Only
            // one earlier period is checked, so with a period under 2.2 s, waves from two trains
            // back are cut off early.
            for (float shift : new float[]{0.0F, -period}) {
                // In the example above, the first wave is 1.0 s old and the second, 0.3 s behind,
                // is 0.7 s old. The previous train's waves are 2.5 s and 2.2 s old and are
                // skipped.
                float age = phase - offset - shift;
                if (age < 0.0F || age >= 2.2F) {
                    continue;
                }
                // Each wave lives 2.2 s, and its radius grows from 4 to 99 as t goes from 0 to 1.
                float t = age / 2.2F;
                // The first beat of each train is drawn stronger than the rest.
                float strength = (float) Math.pow(1.0F - t, 1.4) * (i == 0 ? 0.42F : 0.28F);
                if (Quality.glow()) {
                    ring(origin, 4.0F + t * 95.0F, 22.0F, Ui.alpha(anomaly.tint(), strength * 0.35F));
                }
                // A band with a brighter crest.
                ring(origin, 4.0F + t * 95.0F, 9.0F, Ui.alpha(anomaly.tint(), strength));
                ring(origin, 4.0F + t * 95.0F, 2.5F, Ui.alpha(0xFFFFF0C0, Math.min(1.0F, strength * 1.6F)));
                // A flash at the source as each wave leaves it.
                if (age < 0.5F && view.project(origin, from)) {
                    brush.centered("observatory/glow", from[0], from[1],
                            Math.round(view.pixelsPerDegree() * (26.0F + age * 40.0F)),
                            Ui.alpha(anomaly.tint(), (1.0F - age / 0.5F) * (i == 0 ? 0.5F : 0.34F)));
                }
            }
            // offset is where beat i starts within the period, so beat i's waves are that much
            // younger.
            offset += anomaly.beats()[i];
        }
    }

    /** The cold spot darkens as pings sweep over it; thuds leave a fading dark ring. */
    private void drawCold() {
        MagmaAnomaly anomaly = MagmaAnomaly.COLD_SPOT;
        if (anomalies.recorded(anomaly)) {
            return;
        }
        Vector3f centre = anomalies.where(anomaly);
        float strength = 0.0F;
        for (VentHunt.Ping ping : hunt.pings) {
            float radius = ping.radius(now);
            // Pings past 48 no longer darken the spot.
            if (radius > 48.0F) {
                continue;
            }
            // Strength is 1 when a ping's front sits exactly on the centre and falls to 0 at 11.7
            // away. A ping 30 away with radius 25 gives 1 - 5/11.7 ≈ 0.57. Negative values lose to
            // the starting 0.
            strength = Math.max(strength, 1.0F - Math.abs(SkyFrame.between(ping.origin(), centre) - radius) / 11.7F);
        }
        if (strength > 0.0F && view.project(centre, from)) {
            // A dark patch where a ping passes over the cold spot.
            float size = 9.0F * view.pixelsPerDegree();
            brush.disc(from[0], from[1], size * 0.92F, Ui.alpha(0xFF100608, 0.55F * strength));
            brush.disc(from[0], from[1], size * 0.6F, Ui.alpha(0xFF0A0408, 0.5F * strength));
            brush.arc(from[0], from[1], size, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(anomaly.tint(), 0.35F * strength));
        }
        for (MagmaAnomalies.Thud thud : anomalies.thuds) {
            // Each thud expands and fades.
            float age = (now - thud.start()) / 900.0F;
            if (view.project(thud.where(), from)) {
                brush.disc(from[0], from[1], 10.0F + age * 26.0F, Ui.alpha(0xFF0C0810, 0.6F * (1.0F - age)));
                brush.arc(from[0], from[1], 10.0F + age * 26.0F, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(anomaly.tint(), 0.6F * (1.0F - age)));
            }
        }
    }

    /**
     * The blind anomaly: a dark knot of shifting lobes with sparks falling into
     * it, and five relay nodes around it that light up.
     */
    private void drawBlind() {
        if (!anomalies.blindShown()) {
            return;
        }
        Vector3f centre = anomalies.blindCentre();
        float seen = painter.seen(centre);
        if (seen <= 0.0F || !view.project(centre, from)) {
            return;
        }
        float x = from[0];
        float y = from[1];
        float pp = view.pixelsPerDegree();
        float size = 7.5F * pp;
        // Skip when it is well off screen.
        if (!view.onScreen(x, y, size * 2.6F)) {
            return;
        }
        boolean found = anomalies.blindFound();
        // Wrapped to a 600 s cycle so the float keeps sub-second precision. Raw milliseconds as
        // float seconds would step in whole minutes.
        float time = (now % 600_000L) / 1000.0F;

        // x and y were copied out of "from" above, so the node projections into "to" below cannot
        // disturb the centre.
        float r = 4.6F * pp;
        int warm = 0xFFFFD070;
        int cool = 0xFF8A7CFF;
        // Three lobes crossing through the centre.
        for (int k = 0; k < 3; k++) {
            // The three lines are π/3 apart, so their six ends spread evenly around the centre.
            float angle = 1.0471976F * k + 0.3F + 0.06F * Mth.sin(time * 0.5F + k * 2.0F);
            float dx = Mth.cos(angle) * r * 0.8F;
            float dy = Mth.sin(angle) * r * 0.8F;
            brush.line(x - dx, y - dy, x + dx, y + dy, r * 1.15F, Ui.alpha(0xFF050208, 0.72F * seen));
        }
        // The dark core, and the knots that keep wandering inside it.
        brush.disc(x, y, r * 0.9F, Ui.alpha(0xFF030106, 0.88F * seen));
        for (int k = 0; k < 9; k++) {
            // 0.698 is about 2π/9, spacing the nine knots evenly before their wobble.
            float angle = k * 0.698F + 0.25F * Mth.sin(time * 0.31F + k * 1.7F);
            float orbit = r * (0.78F + 0.2F * Mth.sin(time * 0.43F + k * 2.3F));
            float dot = r * (0.34F + 0.12F * Mth.sin(k * 3.1F + time * 0.27F));
            brush.disc(x + Mth.cos(angle) * orbit, y + Mth.sin(angle) * orbit, dot, Ui.alpha(0xFF040107, 0.8F * seen));
        }
        // Faint rims.
        brush.arc(x, y, r * 1.32F, 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(0xFF4A32A0, 0.3F * seen));
        brush.arc(x, y, r * 1.48F, 0.0F, Mth.TWO_PI, 2.0F, Ui.alpha(0xFF4A32A0, 0.16F * seen));
        // Sparks falling in toward it.
        for (int k = 0; k < 16; k++) {
            // life runs 0 to 1 and wraps, so each spark falls inward on a loop. k % 3 picks one of
            // three speeds, and k * 0.37 staggers the start times.
            float life = (time * (0.2F + (k % 3) * 0.04F) + k * 0.37F) % 1.0F;
            float angle = k * 0.47F + 0.2F * Mth.sin(k * 1.9F);
            float inner = r * (3.4F - 2.2F * life);
            float outer = inner + r * (0.3F + 0.35F * life);
            float cos = Mth.cos(angle);
            float sin = Mth.sin(angle);
            // Sparks fade in over the first eighth of their life and out over the last sixth.
            float fade = (0.25F + 0.75F * life) * Math.min(1.0F, life * 8.0F) * Math.min(1.0F, (1.0F - life) * 6.0F) * seen;
            brush.line(x + cos * inner, y + sin * inner, x + cos * outer, y + sin * outer, 2.0F, Ui.alpha(0xFFFF9A38, 0.9F * fade));
            brush.disc(x + cos * inner, y + sin * inner, 1.8F, Ui.alpha(0xFFFFE0A0, fade));
        }
        // Two partial arcs, brighter once found.
        brush.arc(x, y, r * 1.12F, 2.5F, 4.4F, 1.5F, Ui.alpha(cool, (found ? 0.85F : 0.45F) * seen));
        brush.arc(x, y, r * 1.12F + 2.0F, 2.9F, 4.0F, 1.0F, Ui.alpha(0xFFFFFFFF, (found ? 0.5F : 0.2F) * seen));

        // Five relay nodes around it, lit as they glow.
        int nodes = 5;
        float[] nx = new float[nodes];
        float[] ny = new float[nodes];
        float[] lit = new float[nodes];
        for (int n = 0; n < nodes; n++) {
            // -1 marks a node that did not project. The edge loop's Math.min takes the minimum, so no edge touches
            // it, and the found beams' lit[n] > 0 check skips it. Its nx/ny stay unused.
            lit[n] = -1.0F;
            if (!view.project(anomalies.blindNode(centre, n), to)) {
                continue;
            }
            nx[n] = to[0];
            ny[n] = to[1];
            // Once found, every node burns at full glow.
            float glow = found ? 1.0F : anomalies.blindGlow(n, now);
            lit[n] = glow;
            if (glow <= 0.0F) {
                brush.disc(to[0], to[1], 1.5F, Ui.alpha(cool, 0.3F * seen));
            } else {
                float pulse = (4.0F + 5.0F * glow) * (0.82F + 0.18F * Mth.sin(time * 9.0F + n * 2.1F));
                brush.disc(to[0], to[1], pulse, Ui.alpha(warm, 0.22F * glow * seen));
                brush.line(to[0] - pulse * 1.9F, to[1], to[0] + pulse * 1.9F, to[1], 1.5F, Ui.alpha(warm, 0.9F * glow * seen));
                brush.line(to[0], to[1] - pulse * 1.9F, to[0], to[1] + pulse * 1.9F, 1.5F, Ui.alpha(warm, 0.9F * glow * seen));
                brush.disc(to[0], to[1], 2.2F, Ui.alpha(0xFFFFFFFF, Math.min(1.0F, glow * 1.6F) * seen));
            }
        }
        // Lines between neighbouring lit nodes.
        for (int n = 0; n < nodes; n++) {
            int next = (n + 1) % nodes;
            float edge = Math.min(lit[n], lit[next]);
            if (edge > 0.0F) {
                brush.line(nx[n], ny[n], nx[next], ny[next], 1.0F, Ui.alpha(warm, 0.55F * edge * seen));
            }
        }
        // Once found: beams from the lit nodes to the centre, and a flare.
        if (found) {
            float pulse = 0.7F + 0.3F * Mth.sin(time * 2.4F);
            for (int n = 0; n < nodes; n++) {
                if (lit[n] > 0.0F) {
                    brush.line(nx[n], ny[n], x, y, 1.0F, Ui.alpha(warm, 0.3F * pulse * seen));
                }
            }
            // A found time of 0 counts as an old flare, so none is drawn.
            float foundAge = anomalies.blindFoundAt == 0L ? 1.0F : (now - anomalies.blindFoundAt) / 1400.0F;
            if (foundAge < 1.0F) {
                brush.arc(x, y, size * (0.4F + foundAge * 2.2F), 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(warm, (1.0F - foundAge) * seen));
                brush.arc(x, y, size * (0.2F + foundAge * 1.5F), 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(0xFFFFFFFF, (1.0F - foundAge) * seen));
            }
        }
        // A fading thud mark, if one is recent.
        float thud = (now - anomalies.blindThudAt) / 900.0F;
        if (thud >= 0.0F && thud < 1.0F && view.project(anomalies.blindThud, to)) {
            brush.disc(to[0], to[1], 8.0F + thud * 22.0F, Ui.alpha(0xFF08040E, 0.6F * (1.0F - thud)));
            brush.arc(to[0], to[1], 8.0F + thud * 22.0F, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(cool, 0.7F * (1.0F - thud)));
        }
    }

    /** Bearing rings, fading as they age. */
    private void drawBearings() {
        int tint = MagmaAnomaly.FIFTH_ECHO.tint();
        for (MagmaAnomalies.Bearing bearing : anomalies.bearings) {
            // age is in units of 16 s, the bearing's full lifetime.
            float age = (now - bearing.start()) / 1000.0F / 16.0F;
            // Fades in over the first 1/12 of its life (about 1.3 s), then decays. At 8 s, fade is
            // 1 * 0.5^0.6 ≈ 0.66.
            float fade = Mth.clamp(age * 12.0F, 0.0F, 1.0F) * (float) Math.pow(1.0F - age, 0.6);
            ring(bearing.origin(), bearing.radius(), 4.5F, Ui.alpha(tint, 0.16F * fade));
            ring(bearing.origin(), bearing.radius(), 1.6F, Ui.alpha(tint, 0.75F * fade));
            if (view.project(bearing.origin(), from)) {
                brush.arc(from[0], from[1], 5.0F, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(tint, 0.8F * fade));
                brush.centered("observatory/ember", from[0], from[1], 9, Ui.alpha(tint, fade));
            }
        }
    }

    /**
     * Answers flash where they were heard: hollow ones as spreading rings, the
     * others as a glow sized by their blur, and all are gone within a few seconds.
     */
    private void drawAnswers() {
        for (MagmaAnomalies.Answer answer : anomalies.answers) {
            // age is in units of 2.2 s. Strength ramps up over the first 0.22 s and reaches 0 at
            // 2.2 s, after which the answer is skipped.
            float age = (now - answer.start()) / 1000.0F / 2.2F;
            float strength = Mth.clamp(age * 10.0F, 0.0F, 1.0F) * (1.0F - age) * painter.seen(answer.where());
            if (strength <= 0.0F || !view.project(answer.where(), from)) {
                continue;
            }
            int tint = answer.anomaly().tint();
            if (answer.hollow()) {
                // Two spreading rings and a faint glow.
                for (int i = 0; i < 2; i++) {
                    // age * 2.2 is seconds, so each ring spreads over 1 s and the second starts
                    // 0.32 s after the first.
                    float ramp = Mth.clamp(age * 2.2F - i * 0.32F, 0.0F, 1.0F);
                    if (ramp > 0.0F) {
                        brush.arc(from[0], from[1], 6.0F + ramp * 46.0F, 0.0F, Mth.TWO_PI, 2.0F, Ui.alpha(tint, (1.0F - ramp) * 0.9F));
                    }
                }
                brush.centered("observatory/glow", from[0], from[1], 26, Ui.alpha(tint, 0.3F * strength));
                continue;
            }
            // A glow as wide as the blur, brighter the sharper it is, with thin
            // rings walking outward across it.
            float blurSize = answer.blur() * view.pixelsPerDegree();
            // sharp is 1 for a blur of 3 or less and 0 for 14 or more. A blur of 8.5 gives 0.5.
            float sharp = Mth.clamp(1.0F - (answer.blur() - 3.0F) / 11.0F, 0.0F, 1.0F);
            brush.centered("observatory/glow", from[0], from[1], Math.round(blurSize * 2.6F), Ui.alpha(tint, (0.35F + 0.3F * sharp) * strength));
            for (int i = 0; i < 2; i++) {
                // Rings repeat every 1.1 s, the second 0.22 of a cycle behind the first.
                float cycle = Mth.positiveModulo(age * 2.0F + i * 0.22F, 1.0F);
                brush.arc(from[0], from[1], 4.0F + cycle * blurSize, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(tint, (1.0F - cycle) * 0.7F * strength));
            }
        }
    }

    private void drawSign(MagmaAnomaly anomaly) {
        if (!anomalies.located(anomaly)) {
            return;
        }
        Vector3f centre = anomalies.where(anomaly);
        Long found = anomalies.foundAt.get(anomaly.id());
        // A sign with no found time shows at once; otherwise it fades in over 700 ms.
        float appear = found == null ? 1.0F : Mth.clamp((now - found) / 700.0F, 0.0F, 1.0F);
        float visible = painter.seen(centre) * appear;
        if (visible <= 0.0F || !view.project(centre, from)) {
            return;
        }
        float x = from[0];
        float y = from[1];
        // Drawn somewhat larger than its true size.
        float size = anomaly.degrees() * view.pixelsPerDegree() * 1.3F;
        // Skip when it is well off screen.
        if (!view.onScreen(x, y, size * 2.2F)) {
            return;
        }
        int tint = anomaly.tint();
        boolean listening = anomalies.listening(anomaly);
        float seconds = hunt.seconds(now);

        // How close the next beat is, for the swell.
        float toBeat = anomaly.toBeat(seconds);
        float beatGlow = listening && !anomaly.silent()
                ? Math.max(0.0F, 1.0F - Math.abs(toBeat) / 0.22F) : 0.0F;
        float progress = anomalies.hits(anomaly) / (float) anomaly.strikes();

        // The body, drawn first so rings pass over it.
        float halfSize = size * 0.5F;
        // The body is drawn first so the rings below pass over it.
        body(anomaly, x, y, size, visible, beatGlow, progress, listening);

        // A bright flare after the anomaly is recorded, which then passes.
        Long recorded = anomalies.recordedAt.get(anomaly.id());
        if (recorded != null) {
            float age = (now - recorded) / 1000.0F / 3.0F;
            if (age < 1.0F) {
                float pulse = 1.0F - age;
                brush.centered("observatory/glow", x, y, Math.round(size * (1.4F + age * 1.8F)), Ui.alpha(0xFFFFF0C0, 0.8F * pulse * visible));
                brush.arc(x, y, halfSize * (1.0F + Ui.easeOut(age) * 2.4F), 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(0xFFFFFFFF, pulse * visible));
            }
        }

        // This returns before beats and strikes, so a sign that is not listening never shows
        // strike bursts or upcoming beats.
        if (!listening) {
            // Not listening: a quiet ring with four ticks.
            brush.arc(x, y, halfSize, 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(tint, 0.35F * visible));
            for (int i = 0; i < 4; i++) {
                float start = i * (Mth.HALF_PI) + 0.3F;
                brush.arc(x, y, halfSize * 1.18F, start, start + 0.5F, 1.5F, Ui.alpha(tint, 0.5F * visible));
            }
            return;
        }

        // A soft halo under the ring.
        if (Quality.glow()) {
            brush.arc(x, y, halfSize, 0.0F, Mth.TWO_PI, 7.0F, Ui.alpha(tint, 0.16F * visible));
        }

        // The listening ring.
        brush.arc(x, y, halfSize, 0.0F, Mth.TWO_PI, 2.5F, Ui.alpha(tint, 0.7F * visible));

        // Marks for strikes already landed.
        for (int i = 0; i < anomalies.hits(anomaly); i++) {
            // The outer ring is split into strikes() equal arcs, one filled per hit, with a 0.06
            // rad gap at each end.
            float start = Mth.TWO_PI * i / anomaly.strikes();
            brush.arc(x, y, halfSize * 1.14F, start + 0.06F, start + Mth.TWO_PI / anomaly.strikes() - 0.06F,
                    4.5F, Ui.alpha(0xFFFFF0C0, 0.95F * visible));
            brush.arc(x, y, halfSize * 1.14F, start + 0.06F, start + Mth.TWO_PI / anomaly.strikes() - 0.06F,
                    1.5F, Ui.alpha(0xFFFFFFFF, 0.8F * visible));
        }

        // On the beat itself, the ring flares.
        if (beatGlow > 0.0F) {
            brush.arc(x, y, halfSize, 0.0F, Mth.TWO_PI, 5.0F, Ui.alpha(0xFFFFF0C0, beatGlow * visible));
            brush.centered("observatory/glow", x, y, Math.round(size * 2.6F), Ui.alpha(tint, 0.3F * beatGlow * visible));
        }

        // Upcoming beats as rings closing in on the ring, and decoy beats in orange.
        int mix = Ui.mix(tint, 0xFFFFFFFF, 0.25F);
        // At most four upcoming beats. The break at the loop's end stops after the first one more than
        // 3.1 s away, once its decoys are drawn.
        for (int i = 0; i < 4; i++) {
            float upcoming = anomaly.upcoming(seconds, i);
            // Silent anomalies show no real beat rings, only their decoys.
            if (!anomaly.silent() && upcoming <= 1.1F) {
                // A ring starts at 2.1 times the sign's radius 1.1 s before its beat and closes
                // onto the ring as the beat arrives.
                float pulse = upcoming / 1.1F;
                float alpha = (float) Math.pow(1.0F - pulse, 0.7) * visible;
                if (anomaly.decoys().length > 0) {
                    // With decoys about, the real beat is a thin double ring.
                    brush.arc(x, y, halfSize * (1.0F + pulse * 1.1F), 0.0F, Mth.TWO_PI, 1.5F, Ui.alpha(mix, 0.75F * alpha));
                    brush.arc(x, y, halfSize * (1.0F + pulse * 1.1F) + 4.0F, 0.0F, Mth.TWO_PI, 1.0F, Ui.alpha(mix, 0.45F * alpha));
                } else {
                    brush.arc(x, y, halfSize * (1.0F + pulse * 1.1F), 0.0F, Mth.TWO_PI, 2.5F, Ui.alpha(mix, 0.9F * alpha));
                }
            }
            for (float decoy : anomaly.decoys()) {
                // A decoy lands "decoy" seconds before the real beat. It closes in like a beat,
                // then flashes on the ring for 0.2 s after it lands.
                float gap = upcoming - decoy;
                if (gap >= 0.0F && gap <= 1.1F) {
                    float pulse = gap / 1.1F;
                    brush.arc(x, y, halfSize * (1.0F + pulse * 1.1F), 0.0F, Mth.TWO_PI, 3.5F,
                            Ui.alpha(0xFFFF9A38, (float) Math.pow(1.0F - pulse, 0.7) * 0.95F * visible));
                } else if (gap < 0.0F && gap > -0.2F) {
                    brush.arc(x, y, halfSize, 0.0F, Mth.TWO_PI, 4.0F, Ui.alpha(0xFFFF9A38, (1.0F + gap / 0.2F) * visible));
                }
            }
            if (upcoming > 3.1F) {
                break;
            }
        }

        // Strikes at it: a burst when hit, a shake when missed.
        for (MagmaAnomalies.Strike strike : anomalies.strikes) {
            if (strike.anomaly() != anomaly) {
                continue;
            }
            float age = (now - strike.start()) / 1000.0F;
            // Strike effects last 0.7 s.
            float fade = Math.max(0.0F, 1.0F - age / 0.7F);
            if (strike.hit()) {
                brush.centered("observatory/glow", x, y, Math.round(size * (1.6F + age * 2.0F)), Ui.alpha(0xFFFFF0C0, 0.85F * fade * visible));
                brush.arc(x, y, halfSize * (1.0F + Ui.easeOut(age / 0.7F) * 0.7F), 0.0F, Mth.TWO_PI, 4.0F, Ui.alpha(0xFFFFFFFF, fade * visible));
                int count = Quality.count(10);
                for (int i = 0; i < count; i++) {
                    // start % 7 gives each strike its own fixed turn of 0 to 6 rad, so the bursts
                    // do not all share the same angles.
                    float angle = i * Mth.TWO_PI / count + strike.start() % 7L;
                    float radius = halfSize * (1.05F + Ui.easeOut(age / 0.7F) * 1.3F);
                    brush.centered("observatory/ember", x + Mth.cos(angle) * radius, y + Mth.sin(angle) * radius, 9, Ui.alpha(0xFFFFF0C0, fade * visible));
                }
            } else {
                // About 9.5 shakes a second, 4 px at most, damping with the fade.
                float wobble = Mth.sin(age * 60.0F) * 4.0F * fade;
                brush.arc(x + wobble, y, halfSize, 0.0F, Mth.TWO_PI, 3.0F, Ui.alpha(Ui.RED, fade * visible));
            }
        }
    }

    /** Draws the anomaly's own body beneath its rings, different for each kind. */
    private void body(MagmaAnomaly anomaly, float x, float y, float size, float visible, float beatGlow, float progress, boolean listening) {
        int tint = anomaly.tint();
        float skyTime = observation.skyTime;
        // Not listening dims the glows, but the dark discs are not dimmed, so the body keeps its
        // shape.
        float dim = listening ? 1.0F : 0.45F;

        if (anomaly == MagmaAnomaly.FIFTH_ECHO) {
            // A dark disc in a soft glow, with two thin rims.
            brush.centered("observatory/glow", x, y, Math.round(size * 1.7F), Ui.alpha(tint, (0.22F + 0.2F * progress + 0.2F * beatGlow) * visible * dim));
            brush.disc(x, y, size * 0.42F, Ui.alpha(0xFF160804, 0.8F * visible));
            brush.arc(x, y, size * 0.42F, 0.0F, Mth.TWO_PI, 2.0F, Ui.alpha(tint, 0.7F * visible * dim));
            brush.arc(x, y, size * 0.33F, 0.0F, Mth.TWO_PI, 1.0F, Ui.alpha(tint, 0.4F * visible * dim));
            // A flickering core, brighter on the beat.
            float flicker = 0.6F + 0.4F * Mth.sin(skyTime * 2.3F);
            brush.centered("observatory/glow", x, y, Math.round(size * 0.5F), Ui.alpha(0xFFFFF4C8, (0.5F + 0.4F * beatGlow) * flicker * visible * dim));
            brush.centered("observatory/ember", x, y, 11, Ui.alpha(0xFFFFFFFF, visible * dim));
        } else if (anomaly == MagmaAnomaly.HEARTBEAT) {
            // Two lobes that push apart on the beat.
            float split = size * 0.1F * (1.0F + beatGlow);
            brush.centered("observatory/glow", x - split, y, Math.round(size * (1.2F + 0.25F * beatGlow)), Ui.alpha(tint, (0.5F + 0.3F * beatGlow) * visible * dim));
            brush.centered("observatory/glow", x + split, y, Math.round(size * (1.05F + 0.25F * beatGlow)), Ui.alpha(tint, (0.45F + 0.3F * beatGlow) * visible * dim));
            brush.centered("observatory/glow", x, y, Math.round(size * 0.55F), Ui.alpha(0xFFFFF0C0, (0.35F + 0.5F * beatGlow + 0.2F * progress) * visible * dim));
            brush.disc(x, y, size * 0.12F, Ui.alpha(0xFF2A0604, 0.7F * visible));
        } else if (anomaly == MagmaAnomaly.WANDERING_HEAT) {
            // Loose and bright, with a tight core, and sparks drifting upward.
            float swell = 1.0F + 0.08F * Mth.sin(skyTime * 3.1F);
            brush.centered("observatory/glow", x, y, Math.round(size * 2.2F * swell), Ui.alpha(0xFFFF9A38, 0.45F * visible * dim));
            brush.centered("observatory/glow", x, y, Math.round(size * 1.2F * swell), Ui.alpha(tint, (0.6F + 0.2F * beatGlow) * visible * dim));
            brush.centered("observatory/glow", x, y, Math.round(size * 0.55F), Ui.alpha(0xFFFFFFFF, (0.55F + 0.3F * progress) * visible * dim));
            for (int i = 0; i < 6; i++) {
                float cycle = Mth.positiveModulo(skyTime * 0.5F + i * 0.618F, 1.0F);
                // 2.39996 is the golden angle in radians and 0.618 the golden ratio fraction.
                // Together they keep the six embers from lining up in angle or phase.
                float angle = i * 2.39996F + skyTime * 0.2F;
                float radius = size * (0.3F + cycle * 0.9F);
                // The drift path is flattened to 0.6 height and lifted as it goes. The fade is 0
                // at both ends of each loop.
                brush.centered("observatory/ember", x + Mth.cos(angle) * radius, y + Mth.sin(angle) * radius * 0.6F - cycle * size * 0.3F, 9,
                        Ui.alpha(0xFFFFF0C0, Mth.sin(cycle * (float) Math.PI) * visible * dim));
            }
        } else {
            // The cold spot: a dark eye with only a faint glow.
            brush.disc(x, y, size * 0.5F, Ui.alpha(0xFF0C0810, 0.75F * visible));
            brush.disc(x, y, size * 0.3F, Ui.alpha(0xFF05040A, 0.7F * visible));
            brush.centered("observatory/glow", x, y, Math.round(size * 1.3F), Ui.alpha(tint, (0.16F + 0.2F * progress) * visible * dim));
            // Short cracks radiating from the centre.
            for (int i = 0; i < 6; i++) {
                float angle = i * Mth.TWO_PI / 6.0F + 0.26F;
                float inner = size * 0.14F;
                float outer = size * (0.3F + 0.08F * Mth.sin(skyTime * 1.1F + i * 1.9F));
                brush.line(x + Mth.cos(angle) * inner, y + Mth.sin(angle) * inner, x + Mth.cos(angle) * outer, y + Mth.sin(angle) * outer, 1.5F,
                        Ui.alpha(Ui.mix(tint, 0xFFFFFFFF, 0.5F), 0.7F * visible * dim));
            }
        }
    }

    /** Whether the current sounding has active anomalies, which opens the goals. */
    static boolean heard(Observation observation) {
        VentHunt hunt = observation.sounding();
        return hunt != null && hunt.anomalies().active();
    }

    private static boolean noticed(MagmaAnomalies anomalies, MagmaAnomaly anomaly) {
        return ClientProgress.get().has(anomaly.key()) || anomalies.foundAt.containsKey(anomaly.id());
    }

    /** One anomaly's goal line: its clue until noticed, then its progress. */
    private static Component clue(MagmaAnomalies anomalies, MagmaAnomaly anomaly) {
        Anomaly known = Anomaly.byId(anomaly.id());
        // An id with no known anomaly reads as 0 collected out of 3.
        int collected = known == null ? 0 : known.collected(ClientProgress.get());
        int total = known == null ? 3 : known.data();
        // Tracked overrides every other state.
        if (MagmaAnomalies.tracked(anomaly)) {
            return Texts.sky("anomaly.goal.tracked");
        }
        if (!noticed(anomalies, anomaly)) {
            return Texts.sky("anomaly." + anomaly.id() + ".clue");
        }
        if (anomalies.recorded(anomaly)) {
            return Texts.sky("anomaly.goal.today", collected, total);
        }
        return Texts.sky("anomaly.goal.beat", anomalies.hits(anomaly), anomaly.strikes(), collected, total);
    }

    /** The height the goals list takes at this width. */
    static int goalsHeight(Observation observation, int width) {
        if (!heard(observation)) {
            return 0;
        }
        MagmaAnomalies anomalies = observation.sounding().anomalies();
        // 26 matches the header in goals(): a 1 px rule, then 8, then 18. Each entry matches 12 +
        // paragraph + 5. Both methods must change together, or the list will overflow or leave a
        // gap.
        int y = 26;
        for (MagmaAnomaly anomaly : MagmaAnomaly.ALL) {
            y += 12 + Ui.paragraphHeight(clue(anomalies, anomaly), width - 14, 1) + 5;
        }
        return y;
    }

    /**
     * Draws the goals list: a count of noticed anomalies, then each one with its
     * colour and name once noticed, or hidden until then, and its clue.
     */
    static void goals(GuiGraphicsExtractor graphics, Observation observation, int x, int y, int width, float visible) {
        // Requires an active sounding: the sounding is used without a null check, so callers check
        // heard() first. goalsHeight() returns 0 when it is false.
        MagmaAnomalies anomalies = observation.sounding().anomalies();
        int found = 0;
        for (MagmaAnomaly anomaly : MagmaAnomaly.ALL) {
            found += noticed(anomalies, anomaly) ? 1 : 0;
        }
        graphics.fill(x, y, x + width, y + 1, Ui.alpha(0xFF333C66, visible));
        y += 8;
        Component goals = Texts.sky("anomaly.goals", found, MagmaAnomaly.ALL.size());
        Ui.text(graphics, goals, x, y, Ui.alpha(Ui.GOLD, visible), 1);
        y += 18;
        for (MagmaAnomaly anomaly : MagmaAnomaly.ALL) {
            boolean heard = noticed(anomalies, anomaly);
            Ui.disc(graphics, x + 4.0F, y + 4.0F, 3.5F, Ui.alpha(heard ? anomaly.tint() : Ui.SLATE, visible), 1);
            Ui.text(graphics, heard ? MagmaAnomalies.name(anomaly) : Component.literal("???"), x + 14, y,
                    Ui.alpha(heard ? Ui.TEXT : Ui.TEXT_FAINT, visible), 1);
            y += 12;
            y += Ui.paragraph(graphics, clue(anomalies, anomaly), x + 14, y, width - 14, Ui.alpha(Ui.TEXT_DIM, visible), 1) + 5;
        }
    }

    private void ring(Vector3f origin, float distance, float width, int color) {
        // Rings outside 0.3 to 179 are not drawn.
        if (distance < 0.3F || distance > 179.0F) {
            return;
        }
        boolean any = false;
        float px = 0.0F;
        float py = 0.0F;
        // i runs to RING inclusive, so the last point repeats the first and the ring closes in 72
        // segments of 5° each.
        for (int i = 0; i <= RING; i++) {
            Vector3f point = Rift.offset(origin, Mth.TWO_PI * i / RING, distance);
            if (!view.project(point, to)) {
                // A point that does not project breaks the line, so no segment bridges the gap.
                any = false;
                continue;
            }
            // A segment is drawn if either end is within 40 px of the screen.
            if (any && (view.onScreen(to[0], to[1], 40.0F) || view.onScreen(px, py, 40.0F))) {
                brush.line(px, py, to[0], to[1], width, color);
            }
            px = to[0];
            py = to[1];
            any = true;
        }
    }
}
