package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.AnomalyCodexScreen;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.BlindFx;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.anomaly.Merger;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.SkySigns;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Signed anomalies in the sky: their marks in the telescope view, the lenses
 * they bend the backdrop with, arrows toward those off screen, the tooltip
 * for the sign under the aim, and the black hole merger's chirp readout.
 */
public final class AnomalySights {

    private static final String KEY = "anomaly.unbound.sign.";

    /** When this client recorded catching each of its own observations. */
    private static final Map<String, Long> CAUGHT = new HashMap<>();

    /**
     * These are shared scratch arrays that every projection overwrites. Copy a result out before
     * the next project call into the same array, as paint does with x and y.
     */
    private static final float[] POINT = new float[2];
    private static final float[] TAIL = new float[2];

    /** Chirps caught in the current merger, as the server last reported. */
    private static int chirps;
    /** Start tick of the merger the chirp state belongs to. */
    private static long chirpStart = Long.MIN_VALUE;
    private static boolean chirpDone;
    /** The last crest whose sound was played. */
    private static double soundedCrest = -1.0;

    private AnomalySights() {}

    /** The signs the current telescope can show. */
    static List<SkySigns.Sign> visible(Observation observation) {
        List<SkySigns.Sign> out = new ArrayList<>();
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // Without a level, or with a telescope that doesn't see stars, no signs are shown.
        if (level == null || observation.tier.sky() != TelescopeTier.Sky.STARS) return out;
        for (Anomaly anomaly : SkySigns.SIGNED) {
            if (!observation.tier.reaches(SkySigns.tier(anomaly))) continue;
            // The blind spot and tabby need their own reveal on top of the telescope tier.
            if (anomaly == Anomaly.BLIND_SPOT
                    && !BlindFx.signShown(BlindSpots.Realm.SOLAR)) continue;
            if (anomaly == Anomaly.TABBY && !TabbyView.shown()) continue;
            SkySigns.Sign sign = SkySigns.sign(anomaly, level);
            if (sign != null) out.add(sign);
        }
        return out;
    }

    // ----- the world's lenses ---------------------------------------------

    /** Lenses the signs bend the backdrop with: the dark cloud's blobs, the
     * wormhole's throat, and the merger's orbiting pair. */
    static void lenses(Observation observation, List<SkyBackdrop.Lens> out) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (SkySigns.Sign sign : visible(observation)) {
            Anomaly anomaly = sign.anomaly();
            if (anomaly == Anomaly.DARK_CLOUD) {
                // These hash seeds (361, 362, 363) and the angle formula must match the dark cloud
                // blobs in paint, or the lenses will bend the sky away from where the blobs are
                // drawn.
                for (int k = 0; k < 6; k++) {
                    double angle = PlanetNine.hash(k, 361) * Math.PI * 2
                            + observation.skyTime * 0.004 * (k % 2 == 0 ? 1 : -1);
                    float dist = (float) (0.5 + 1.6 * PlanetNine.hash(k, 362));
                    out.add(new SkyBackdrop.Lens(
                            beside(sign.direction(), dist, angle),
                            (float) (0.4 + 0.5 * PlanetNine.hash(k, 363)), false));
                }
                continue;
            }
            if (anomaly == Anomaly.WORMHOLE) {
                // The throat bends the sky around it, growing with its strength.
                out.add(new SkyBackdrop.Lens(sign.direction(), 2.2f * (0.6f
                        + 0.4f * sign.strength())));
                continue;
            }
            if (anomaly != Anomaly.MERGER) continue;
            Long start = Merger.start(level);
            if (start == null) continue;
            double dt = level.getGameTime() - start;
            // arc shrinks from 1 at the start to a floor of 0.05 at the merge and after, so the
            // pair never fully meets. If merge() were 1200, at dt 600 arc would be 0.5 and each
            // body 0.45 degrees off center.
            double arc = Mth.clamp(1 - dt / Merger.merge(), 0.05, 1);
            // The turn rate rises from 0.04 toward 0.29 as arc closes, so the pair whirls faster
            // near the merge.
            double spin = dt * (0.04 + 0.25 * (1 - arc));
            out.add(new SkyBackdrop.Lens(beside(sign.direction(),
                    (float) (0.9 * arc), spin), 0.5f));
            // The second body sits opposite the first (+π) and bends the sky a little less.
            out.add(new SkyBackdrop.Lens(beside(sign.direction(),
                    (float) (0.9 * arc), spin + Math.PI), 0.42f));
        }
    }

    /** A direction offset by {@code angleDegrees} along a phase of the circle.*/
    private static Vector3f beside(Vector3f dir, float angleDegrees, double phase) {
        // This vector is perpendicular to dir in the horizontal plane. When dir points straight up
        // or down it collapses to zero, so it falls back to the x axis.
        Vector3f side = new Vector3f(dir.z(), 0, -dir.x());
        if (side.lengthSquared() < 1.0e-6f) side.set(1, 0, 0);
        side.normalize();
        Vector3f up = new Vector3f(dir).cross(side).normalize();
        // Adding tan(angle) of the tangent basis and then normalizing tilts dir by exactly that
        // angle. At 0.9 degrees tan is about 0.0157.
        float tan = (float) Math.tan(Math.toRadians(angleDegrees));
        return new Vector3f(dir)
                .add(side.mul((float) Math.cos(phase) * tan))
                .add(up.mul((float) Math.sin(phase) * tan)).normalize();
    }

    // ----- the drawing ------------------------------------------------------

    static void paint(SkyPainter painter, SkyBrush brush, SkyView view, Observation observation, long now) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (SkySigns.Sign sign : visible(observation)) {
            if (!view.project(sign.direction(), POINT)) continue;
            float fade = painter.seen(sign.direction());
            // The 120-pixel margin keeps large glows drawn while their center is just off screen.
            if (fade <= 0 || !view.onScreen(POINT[0], POINT[1], 120)) continue;
            float x = POINT[0];
            float y = POINT[1];
            float ppd = view.pixelsPerDegree();
            // color() supplies only RGB, so full alpha is forced here.
            int color = 0xFF000000 | sign.anomaly().color();

            Long caught = CAUGHT.get(sign.anomaly().id());
            // flare runs from 1 at the catch to 0 after 1500 ms. At 750 ms it is 0.5 and the glow
            // spans ppd * 6 * 2.2.
            float flare = caught == null ? 0
                    : Math.max(0, 1 - (now - caught) / 1500f);
            if (flare > 0) {
                brush.centered("observatory/glow", x, y,
                        Math.round(ppd * 6 * (1.2f + (1 - flare) * 2)),
                        Ui.alpha(Ui.GOLD, flare * fade));
            }

            // ----- wanderer ---------------------------------------------------
            //
            // Grows and brightens with its strength; the short cross appears
            // only once it is strong enough to be observed.

            Anomaly anomaly = sign.anomaly();
            if (anomaly == Anomaly.WANDERER) {
                float want = sign.strength();
                float size = ppd * (0.5f + 2.6f * want);
                brush.centered("observatory/glow", x, y, Math.round(size * 2.6f),
                        Ui.alpha(0xFF9CC0FF, 0.5f * want * fade));
                brush.centered("observatory/star_large", x, y,
                        Math.round(Math.max(5, size)),
                        Ui.alpha(0xFFFFFFFF, (0.45f + 0.55f * want) * fade));
                // The 0.8 threshold matches the one in primary. The cross shows exactly when a
                // click would count.
                if (want >= 0.8f) {
                    float s = ppd * 3.5f * want;
                    brush.line(x - s, y, x + s, y, 1.5f,
                            Ui.alpha(0xFFE8F0FF, 0.8f * fade));
                    brush.line(x, y - s, x, y + s, 1.5f,
                            Ui.alpha(0xFFE8F0FF, 0.8f * fade));
                }
                continue;
            }

            // ----- visitor: trail, prediction, head -------------------------
            //
            // A trail back to where it was, a dashed line to where it is
            // headed, and a pulsing head.

            if (anomaly == Anomaly.VISITOR) {
                // The trail point comes from signAt at -7200 and the prediction from +3600. Both
                // reuse TAIL, so the prediction overwrites the trail after it is drawn.
                Vector3f tail = SkySigns.signAt(anomaly, level, -7200);
                if (tail != null && view.project(tail, TAIL)) {
                    brush.line(TAIL[0], TAIL[1], x, y, 2f, Ui.alpha(color, 0.35f * fade));
                    brush.dashes(TAIL[0], TAIL[1], x, y, 1.5f,
                            Ui.alpha(0xFFFFF0E0, 0.6f * fade), 6f, 5f,
                            observation.skyTime * 14f);
                }
                Vector3f ahead = SkySigns.signAt(anomaly, level, 3600);
                if (ahead != null && view.project(ahead, TAIL)) {
                    brush.dashes(x, y, TAIL[0], TAIL[1], 1f,
                            Ui.alpha(color, 0.3f * fade), 2f, 6f,
                            -observation.skyTime * 10f);
                }
                // pulse swings between 0.55 and 1.0. The head never shrinks below 26 pixels of
                // glow.
                float pulse = 0.55f + 0.45f * Math.abs(Mth.sin(observation.skyTime * 0.8f));
                brush.centered("observatory/glow", x, y,
                        Math.round(Math.max(26f, ppd * 2.4f) * pulse),
                        Ui.alpha(color, 0.7f * fade));
                brush.centered("observatory/star_large", x, y,
                        Math.round(Math.max(9f, ppd * 0.9f) * (0.7f + 0.3f * pulse)),
                        Ui.alpha(0xFFFFF0E0, fade));
                continue;
            }

            // ----- dark cloud -----------------------------------------------
            //
            // A breathing glow and six hash-placed blobs with drifting arcs;
            // the hash keeps the layout the same for everyone.

            if (anomaly == Anomaly.DARK_CLOUD) {
                // breath swings between 0.5 and 1.0.
                float breath = 0.75f
                        + 0.25f * Mth.sin(observation.skyTime * 0.7f);
                brush.centered("observatory/glow", x, y,
                        Math.round(ppd * sign.degrees() * 1.6f),
                        Ui.alpha(color, 0.14f * breath * fade));
                // This uses the same seeds and formula as the dark cloud lenses, so each blob sits
                // on its lens.
                for (int k = 0; k < 6; k++) {
                    double angle = PlanetNine.hash(k, 361) * Math.PI * 2
                            + observation.skyTime * 0.004 * (k % 2 == 0 ? 1 : -1);
                    float dist = (float) (0.5 + 1.6 * PlanetNine.hash(k, 362));
                    if (!view.project(beside(sign.direction(), dist, angle), TAIL)) {
                        continue;
                    }
                    float blobSize = ppd * (float) (0.4
                            + 0.5 * PlanetNine.hash(k, 363));
                    for (int s = 0; s < 4; s++) {
                        // Each streak orbits its blob at its own radius and
                        // drifts in alternating directions.
                        float turn = (float) (PlanetNine.hash(k * 5L + s, 364)
                                * Math.PI * 2)
                                + observation.skyTime * 0.12f * (s % 2 == 0 ? 1f : -0.8f);
                        float orbit = blobSize * (0.9f + 0.28f * s);
                        brush.arc(TAIL[0], TAIL[1], orbit, turn,
                                turn + 0.5f + 0.25f * s, 1.5f,
                                Ui.alpha(s % 2 == 0 ? 0xFFF0E8FF : color,
                                        (0.75f - 0.12f * s) * fade));
                    }
                }
                continue;
            }

            // ----- wormhole ---------------------------------------------------

            if (anomaly == Anomaly.WORMHOLE) {
                wormhole(brush, x, y, ppd, sign, fade, observation.skyTime);
                continue;
            }

            // ----- black hole merger ------------------------------------------

            if (anomaly == Anomaly.MERGER) {
                merger(brush, view, x, y, ppd, sign, fade, level);
                continue;
            }

            // ----- the tabby --------------------------------------------------

            if (anomaly == Anomaly.TABBY) {
                TabbyView.paint(brush, x, y, ppd, sign, fade, observation);
                continue;
            }

            // ----- blind spot -------------------------------------------------
            //
            // A dark haze, two broken arcs and glints that fade in turn.

            if (anomaly == Anomaly.BLIND_SPOT) {
                float size = ppd * sign.degrees() * 0.5f;
                // Void: layered dark haze.
                for (int k = 0; k < 3; k++) {
                    // The haze radii are 3, 2.4 and 1.8 times size, each more opaque, so the
                    // center is darkest.
                    float r = size * (3 - 0.6f * k);
                    brush.centered("observatory/glow", x, y, Math.round(r),
                            Ui.alpha(0xFF020108, (0.6f + 0.15f * k) * fade));
                }
                // Two broken arcs at slightly different radii.
                brush.arc(x, y, size * 0.92f, 3.3f, 5.0f, 2f, Ui.alpha(color, 0.85f * fade));
                brush.arc(x, y, size * 0.92f + 2, 3.7f, 4.6f, 1.5f,
                        Ui.alpha(0xFFDCE4FF, 0.7f * fade));
                // Eight glints around the spot, each fading out on its own cycle.
                for (int k = 0; k < 8; k++) {
                    double angle = PlanetNine.hash(k, 381) * Math.PI * 2;
                    float rad = size * (0.8f + 0.55f * (float) PlanetNine.hash(k, 382));
                    float life = observation.skyTime * 0.1f + (float) PlanetNine.hash(k, 383);
                    // life % 1 cycles every 10 units of sky time. The glint fades to zero by two
                    // thirds of the cycle and stays dark for the last third.
                    float twinkle = Math.max(0, 1 - (life % 1) * 1.5f);
                    brush.centered("observatory/star_large",
                            x + (float) Math.cos(angle) * rad,
                            y + (float) Math.sin(angle) * rad,
                            Math.round(Math.max(4, ppd * 0.4f)),
                            Ui.alpha(0xFFFFFFFF, twinkle * fade));
                }
            }
        }
    }

    /** The wormhole: a dark throat, swirling glints and two rings; it
     * flickers until fully open. */
    private static void wormhole(SkyBrush brush, float x, float y, float ppd,
                                 SkySigns.Sign sign, float fade, float time) {
        boolean open = sign.strength() >= 1f;
        // While not open, life flickers between 0.15 and 0.75. Once strength reaches 1 it holds at
        // 1.
        float life = open ? 1 : 0.45f + 0.3f * Mth.sin(time * 5)
                * Mth.sin(time * 1.7f);
        float size = ppd * 2.2f * (open ? 1 : 0.7f);
        int indigo = 0xFF000000 | sign.anomaly().color();

        // Glints hashed from the pass index, so every player sees the same swirl.
        brush.disc(x, y, size * 0.92f, Ui.alpha(0xFF0A1028, 0.9f * life * fade));
        // Without a pass the seed is 0, so every such wormhole shares one glint layout.
        long seed = sign.pass() == null ? 0 : sign.pass().index();
        for (int i = 0; i < 14; i++) {
            double a = PlanetNine.hash(seed * 17 + i, 371) * Math.PI * 2
                    + time * 0.02;
            // The square root pushes radii outward, so glints spread over the disc instead of
            // bunching at the center.
            float r = size * 0.85f * (float) Math.sqrt(PlanetNine.hash(seed * 17 + i, 372));
            float glint = 0.6f + 0.4f * Mth.sin(time * 2 + i);
            brush.centered("observatory/star_large",
                    x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r,
                    Math.round(3 + 4 * (float) PlanetNine.hash(seed * 17 + i, 373)),
                    Ui.alpha(i % 3 == 0 ? 0xFFFFC890 : 0xFFFFE8C0, glint * life * fade));
        }
        brush.centered("observatory/glow", x, y, Math.round(size * 3.2f),
                Ui.alpha(indigo, 0.35f * life * fade));
        // An inner white ring and an outer ring in the anomaly's color.
        brush.arc(x, y, size, 0, (float) (Math.PI * 2), 2.5f,
                Ui.alpha(0xFFFFFFFF, 0.9f * life * fade));
        brush.arc(x, y, size * 1.12f, 0, (float) (Math.PI * 2), 1.5f,
                Ui.alpha(indigo, 0.6f * life * fade));
    }

    /** The merger's glow, and a ring spreading for 40 ticks after each crest. */
    private static void merger(SkyBrush brush, SkyView view, float x, float y, float ppd,
                               SkySigns.Sign sign, float fade,
                               net.minecraft.client.multiplayer.ClientLevel level) {
        Long start = Merger.start(level);
        if (start == null) return;
        double dt = level.getGameTime() - start;
        int body = 0xFF000000 | sign.anomaly().color();
        brush.centered("observatory/glow", x, y, Math.round(ppd * 3f),
                Ui.alpha(body, 0.5f * fade));

        // The ring from the most recent crest, widening and fading.
        double crest = Merger.nearestCrest(dt);
        double ring = dt - crest;
        // The ring lives 40 ticks after a crest. At 20 ticks its radius is ppd * 62 and it is at
        // half alpha.
        if (crest >= 0 && ring >= 0 && ring < 40) {
            float r = ppd * (float) (2 + ring * 3);
            float alive = (float) (1 - ring / 40);
            brush.arc(x, y, r, 0, (float) (Math.PI * 2), 3f,
                    Ui.alpha(0xFFFFFFFF, 0.8f * alive * fade));
            brush.arc(x, y, r * 0.94f, 0, (float) (Math.PI * 2), 6f,
                    Ui.alpha(body, 0.4f * alive * fade));
        }
    }

    // ----- aiming and observing --------------------------------------------

    /** The sign under the aim, or null.
     * <p>
     * The merger is never aimed at; it is caught through its chirp in
     * {@link #primary}. */
    static SkySigns.@Nullable Sign atAim(Observation observation) {
        for (SkySigns.Sign sign : visible(observation)) {
            // The merger has no aim target. Clicks reach it only through the crest path in
            // primary.
            if (sign.anomaly() == Anomaly.MERGER) continue;
            // The aim radius is the larger of the tolerance and 60% of the sign's size. A 4-degree
            // sign catches within 2.4 degrees.
            if (SkyFrame.between(sign.direction(), observation.aim())
                    < Math.max(observation.tolerance(), sign.degrees() * 0.6f)
                    && observation.reachable(sign.direction())) {
                return sign;
            }
        }
        return null;
    }

    /** The merger's start tick while it can be heard, or null. */
    private static @Nullable Long merger(Observation observation) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null || observation.tier.sky() != TelescopeTier.Sky.STARS
                || !observation.tier.reaches(SkySigns.tier(Anomaly.MERGER))) {
            return null;
        }
        Long start = Merger.start(level);
        // It stays audible until shortly after the merge ends.
        return start == null || level.getGameTime() - start > Merger.merge() + 20
                ? null : start;
    }

    static boolean primary(Observation observation, long now) {
        SkySigns.Sign sign = atAim(observation);
        if (sign == null) {
            // With nothing aimed at, a click during the merger tries to catch
            // a crest.
            Long start = merger(observation);
            net.minecraft.client.multiplayer.ClientLevel level =
                    Minecraft.getInstance().level;
            // chirpStart is a long and start a Long, so == unboxes and compares values. This holds
            // while start is non-null, which the earlier test ensures.
            if (start == null || level == null || (chirpDone && chirpStart == start)
                    || observation.starAtAim() != null || observation.bodyAtAim() != null) {
                // Stars and bodies under the aim take the click instead.
                return false;
            }
            if (Merger.onCrest(level.getGameTime() - start)) {
                Services.NETWORK.sendToServer(new AnomalyActionPayload(
                        AnomalyActionPayload.Kind.OBSERVE, Anomaly.MERGER.id()));
                // CAUGHT is set only when a crest was hit and sent.
                CAUGHT.put(Anomaly.MERGER.id(), now);
            } else {
                observation.toasts.add(new Observation.Toast(Component.translatable(
                        KEY + "chirp_miss"), Ui.TEXT_DIM, now, 1.2f));
                Ui.play(ModSounds.of("act.sight.miss"), 0.6f, 0.5f);
            }
            // The click was answered either way.
            return true;
        }
        Anomaly anomaly = sign.anomaly();
        // An early tabby click still consumes the click, so nothing else reacts to it.
        if (anomaly == Anomaly.TABBY && TabbyView.early(observation, now)) {
            return true;
        }
        // The 0.8 threshold must stay equal to the one in paint that draws the wanderer's cross.
        if (anomaly == Anomaly.WANDERER && sign.strength() < 0.8f) {
            // Too faint yet to be observed.
            observation.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "wanderer.early"), Ui.TEXT_DIM, now, 2.2f));
            Ui.play(ModSounds.of("act.sight.early"), 0.7f, 0.4f);
            return true;
        }
        // The flare starts at the click, before the server has answered.
        CAUGHT.put(anomaly.id(), now);
        Services.NETWORK.sendToServer(new AnomalyActionPayload(
                AnomalyActionPayload.Kind.OBSERVE, anomaly.id()));
        Ui.play(ModSounds.of("act.sight.observe"), 0.9f, 0.9f);
        return true;
    }

    /** The server's answer to an observation, shown as toasts: -2 for a place
     * already known, another negative for a repeat, otherwise the progress
     * and whether the anomaly is now tracked. */
    public static void observed(Anomaly anomaly, int skyHits, int totalHits, boolean complete) {
        Observation o = Observation.current();
        if (o == null) return;
        long now = Util.getMillis();
        // -2 must be tested before the general negative case, which would otherwise swallow it.
        if (skyHits == -2) {
            o.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "place_known"), Ui.TEXT_DIM, now, 2.6f));
            return;
        }
        if (skyHits < 0) {
            o.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "again", AnomalyCodexScreen.span(totalHits)),
                    Ui.TEXT_DIM, now, 2.6f));
            return;
        }
        int color = 0xFF000000 | anomaly.color();
        MutableComponent name = Component.translatable(anomaly.text("name"));
        // A first sighting with zero total hits only reads as noticed, without counts.
        o.toasts.add(new Observation.Toast(complete
                ? Component.translatable(KEY + "tracked", name)
                : totalHits > 0
                        ? Component.translatable(KEY + "observed",
                                name, skyHits, totalHits)
                        : Component.translatable(KEY + "noticed", name),
                color, now, 3.6f));
        if (complete) {
            o.toasts.add(new Observation.Toast(Component.translatable(
                    KEY + "tracked_line"), Ui.GOLD, now + 500, 3.6f));
            Ui.play(ModSounds.of("act.sight.tracked"), 1.1f, 0.6f);
        }
    }

    // ----- the HUD ------------------------------------------------------------

    /** Arrows toward off-screen signs, the merger's chirp readout, and the
     * tooltip for the sign under the aim. */
    static void hud(ObservationHud hud, GuiGraphicsExtractor g, Ui.View view, SkyView sky,
                    Observation o) {
        Progress progress = ClientProgress.get();
        SkySigns.Sign sign = atAim(o);

        // Arrows only for reachable signs that are not yet known and not
        // already on screen.
        chirp(g, sky, o);
        for (SkySigns.Sign off : visible(o)) {
            Anomaly anomaly = off.anomaly();
            if (anomaly == Anomaly.MERGER) continue;
            // Blind spots are known from BlindFx and signs with a pass from their tracking.
            // Otherwise only a PLACE whose key is held counts as known, so other kinds always get
            // an arrow.
            boolean known = anomaly == Anomaly.BLIND_SPOT
                    ? BlindFx.signFound(BlindSpots.Realm.SOLAR)
                    : off.pass() != null
                            ? SkySigns.tracked(progress, anomaly, off.pass())
                            : anomaly.kind() == Anomaly.Kind.PLACE
                                    && progress.has(anomaly.key());
            if (known || off == sign) continue;
            if (sky.project(off.direction(), POINT) && sky.onScreen(POINT[0], POINT[1], -40)) {
                continue;
            }
            if (!o.reachable(off.direction())) continue;
            hud.drawArrow(off.direction(), 0xFF000000 | anomaly.color(),
                    progress.has(anomaly.key())
                            ? Component.translatable(anomaly.text("name"))
                            : Component.translatable(KEY + "arrow"));
        }
        if (sign == null) return;

        Anomaly anomaly = sign.anomaly();
        if (anomaly == Anomaly.TABBY) {
            // The tabby draws its own readout.
            TabbyView.hud(g, view, progress);
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("anomaly.unbound.sign." + anomaly.id() + ".what"));

        Passes.Pass pass = sign.pass();
        // Without a pass, this test checks dataKey(1), not the arrows' PLACE-and-key rule.
        boolean known = anomaly == Anomaly.BLIND_SPOT
                ? BlindFx.signFound(BlindSpots.Realm.SOLAR)
                : pass != null ? SkySigns.tracked(progress, anomaly, pass)
                        : progress.has(anomaly.dataKey(1));
        if (!known) {
            lines.add(Component.translatable(KEY + anomaly.id() + ".do",
                    Texts.ATTACK).withStyle(ChatFormatting.AQUA));
        } else if (pass == null) {
            lines.add(Component.translatable(KEY + "place_known")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (pass != null) {
            int needed = SkySigns.needed(anomaly);
            lines.add((known
                    ? Component.translatable(KEY + "tracked_short")
                    : Component.translatable(KEY + "progress",
                    SkySigns.observations(progress, anomaly, pass), needed))
                    .withStyle(ChatFormatting.GOLD));
        }

        MutableComponent title = progress.has(anomaly.key())
                ? Component.translatable(anomaly.text("name"))
                : Component.translatable(KEY + "unknown");
        int width = 230;
        int[] box = Ui.tooltipSize(title, lines, width);
        // The tooltip sits 46 pixels right of center but is pulled left to leave the right-hand
        // min(210, width / 4) + 24 clear. At width 960 with a 230-wide box, x is 496.
        int x = Math.min(view.width() - Math.min(210, view.width() / 4) - 24 - box[0],
                view.width() / 2 + 46);
        // The tooltip's bottom sits 30 pixels above center, but its top never goes above 6.
        int y = Math.max(6, view.height() / 2 - 30 - box[1]);
        Ui.tooltipAt(g, title, Ui.mix(0xFF000000 | anomaly.color(), 0xFFFFFFFF, 0.3f),
                lines, width, x, y);
    }

    /** The merger's HUD: a ring closing on the next crest, a flash at the
     * crest, the hint and the count of caught chirps. */
    private static void chirp(GuiGraphicsExtractor g, SkyView sky, Observation o) {
        Long start = merger(o);
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (start == null || level == null) return;
        // This compares by value after unboxing, and it is the only place the chirp state resets.
        // The reset happens only while the HUD draws a merger, so a new merger starts with zero
        // chirps, no done flag and no sounded crest.
        if (chirpStart != start) {
            // A new merger: the count starts over.
            chirpStart = start;
            chirps = 0;
            chirpDone = false;
            soundedCrest = -1;
        }
        // The partial tick keeps the closing ring smooth between game ticks.
        double now = level.getGameTime() - start
                + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float x = sky.width() / 2f;
        float y = sky.height() / 2f;
        int body = 0xFF000000 | Anomaly.MERGER.color();

        double next = Merger.nearestCrest(now);
        // The flash shows within 20 ticks either side of the nearest crest. A negative crest means
        // there is none.
        boolean onCrest = next >= 0 && Math.abs(now - next) <= 20.0;

        // Each crest sounds once, pitched higher as the merger goes on.
        if (next >= 0 && now >= next && next != soundedCrest) {
            soundedCrest = next;
            Ui.play(ModSounds.of("act.sight.chirp"),
                    0.5f + 1.5f * (float) (next / Merger.merge()), 0.7f);
        }
        // Once the server reports the merger done, only crest sounds continue. The ring, flash and
        // text stop.
        if (chirpDone) return;
        // Once the nearest crest has passed, the ring closes on the following one instead.
        double following = now < next ? next : Merger.nextCrest(now);
        if (following >= 0) {
            // A ring shrinking toward the center as the next crest nears.
            float toCrest = (float) (following - now);
            // The ring radius is 12 plus 1.6 pixels per tick to go, capped at 172. At 50 ticks
            // away it is 92, and alpha is 1.2 - 50/100 = 0.7.
            float fill = 12 + Math.min(160f, toCrest * 1.6f);
            Ui.ring(g, x, y, fill, fill + 2,
                    Ui.alpha(body, Mth.clamp(1.2f - toCrest / 100f, 0.25f, 0.9f)), 2);
        }
        if (onCrest) {
            // A flash at the center while the crest can be caught.
            Ui.ring(g, x, y, 10, 14,
                    Ui.alpha(0xFFFFFFFF, 0.5f + 0.5f * (1 - (float) (Math.abs(now - next)
                            / 20.0))), 2);
        }
        Ui.textCentered(g, Component.translatable(KEY + "black_hole_merger.do",
                Texts.ATTACK), Math.round(x), Math.round(y) + 30,
                Ui.alpha(Ui.mix(body, 0xFFFFFFFF, 0.5f), 0.95f), 1);
        Ui.textCentered(g, Component.translatable(KEY + "chirp", chirps,
                5), Math.round(x), Math.round(y) + 30 + 12 + 2,
                Ui.alpha(Ui.GOLD, 0.95f), 1);
    }

    /** The server's word on a crest: how many chirps were caught and whether
     * the merger is now recorded. */
    public static void chirped(int received, int total, boolean done) {
        // The server's counts replace the local ones outright. Nothing is added locally.
        chirps = received;
        chirpDone = done;
        Observation o = Observation.current();
        long now = Util.getMillis();
        // Every crest sounds, not only the last one.
        Ui.play(ModSounds.of("act.sight.crest"), 0.8f + 0.25f * received, 0.9f);
        if (done && o != null) {
            o.toasts.add(new Observation.Toast(Component.translatable(KEY
                    + "chirp_done"), Ui.GOLD, now, 4.0f));
            // This is staggered 600 ms behind the first toast.
            o.toasts.add(new Observation.Toast(Component.translatable(KEY
                    + "chirp_done_line"), Ui.TEXT, now + 600, 4.0f));
            Ui.play(ModSounds.of("act.sight.chirp.done"), 1.1f, 0.6f);
        }
    }

    /** A toast in the current observation that is not an anomaly's.
     * True when one could be shown. */
    public static boolean toast(Component message, int color) {
        Observation o = Observation.current();
        // This returns false when no observation is open, so the caller can show the message
        // another way.
        if (o == null) return false;
        o.toasts.add(new Observation.Toast(message, color, Util.getMillis(), 3.6f));
        return true;
    }

}
