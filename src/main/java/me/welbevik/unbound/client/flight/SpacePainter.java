package me.welbevik.unbound.client.flight;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.rocket.Fuel;
import me.welbevik.unbound.rocket.Route;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/// The space leg of a crossing, drawn: a parallax starfield, motion streaks, the world left
/// behind shrinking away while the destination grows into view, and the ship itself. Pure
/// drawing of the shared [SpaceScene]; other routes are [PassagePainter], the chrome [FlightHud].
final class SpacePainter {
    /**
     * Seconds of scene time for the crossing to ease from start to arrival. Both the planets in
     * draw and the progress bar in captions run on this one timeline.
     */
    private static final float JOURNEY = 9;
    private static final int SPRITE = 128;

    /**
     * Fixed seeds keep both starfields identical from one run to the next.
     */
    private static final Starfield FAR = new Starfield(4401L, 1000, 600, 7, 3);
    private static final Starfield NEAR = new Starfield(4402L, 1000, 600, 2.5f, 0);

    /// One motion streak: where it sits across the band, its phase, speed, length and color.
    private record Streak(float x, float y, float speed, float length, int color) {
    }

    private static final Streak[] STREAKS = new Streak[26];

    static {
        // A fixed seed keeps the streak set the same every run, so the same 26 streaks always come
        // back.
        RandomSource rng = RandomSource.create(4403L);
        for (int i = 0; i < STREAKS.length; i++) {
            STREAKS[i] = new Streak(
                    rng.nextFloat(),
                    rng.nextFloat(),
                    0.25f + rng.nextFloat() * 0.5f,
                    14 + rng.nextFloat() * 30,
                    rng.nextInt(3) == 0 ? Ui.CYAN : Ui.TEXT
            );
        }
    }

    private SpacePainter() {
    }

    static void draw(GuiGraphicsExtractor g, Ui.View v, SpaceScene s) {
        // Non-space routes are handed off whole, so nothing below runs for them.
        if (s.tier().route() != Route.SPACE) {
            PassagePainter.draw(g, v, s);
            return;
        }
        int w = v.width();
        int h = v.height();
        float t = s.seconds();
        float rush = t * 20;
        // Past JOURNEY the ease keeps creeping up by 0.004 per second, so the lerps below
        // extrapolate slightly and the scene never freezes. At t = 9 ease is 1; at t = 34 it is
        // 1.1.
        float ease = Ui.easeInOut(Mth.clamp(t / JOURNEY, 0, 1)) + Math.max(0, t - JOURNEY) * 0.004f;

        // The opaque background goes down first because both starfields draw over it.
        g.fill(0, 0, w, h, Ui.SPACE);
        FAR.draw(g, 0, 0, w, h, t * 9, -t * 7, rush, 0.9f);
        Ui.layer(g);
        NEAR.draw(g, 0, 0, w, h, t * 34, -t * 26, rush, 1);
        Ui.layer(g);

        // A glow in the upper-left corner.
        Ui.centered(g, "space/glow", w * 0.08f, h * 0.14f, 384, Ui.alpha(0xFFFFE9B0, 0.6f));
        // A smaller, brighter core on the same centre as the wide tinted glow.
        Ui.centered(g, "observatory/glow", w * 0.08f, h * 0.14f, 96, 0xFFFFFFFF);
        Ui.layer(g);
        // The world you left shrinks away toward the bottom-left, still turning.
        float behindSize = Mth.lerp(ease, h * 0.78f, h * 0.045f);
        // The departed world starts centred below the bottom edge (h * 1.12) and rises to h * 0.84
        // as it shrinks.
        PlanetBall.of(s.from().id(), "behind", 512).light(-0.55f, 0.55f, 0.62f)
                .draw(g, Mth.lerp(ease, w * 0.22f, w * 0.10f), Mth.lerp(ease, h * 1.12f, h * 0.84f),
                        behindSize, t * 0.012f);

        // The destination grows from a speck in the upper-right.
        Ui.layer(g);
        // Squaring the ease keeps the destination a speck for longer. At ease 0.5 it has covered
        // only a quarter of its growth.
        float aheadSize = Mth.lerp(ease * ease, 3, h * 0.74f);
        PlanetBall.of(s.to().id(), "ahead", 512).light(-0.55f, 0.55f, 0.62f)
                .draw(g, Mth.lerp(ease * ease, w * 0.82f, w * 0.80f), Mth.lerp(ease * ease, h * 0.20f, -h * 0.02f),
                        aheadSize, 0.3f + t * 0.01f);

        Ui.layer(g);
        streaks(g, w, h, t);

        Ui.layer(g);
        rocket(g, s, w, h, t);
    }

    /// Speed lines running down and to the left, cycling so they enter at one edge and leave
    /// past the other, fading in and out along the way.
    private static void streaks(GuiGraphicsExtractor g, int w, int h, float t) {
        // The streaks' direction; they are spread across it and travel along it.
        float fx = -0.79f;
        float fy = 0.62f;
        for (Streak s : STREAKS) {
            // The phase wraps 0..1. With speeds of 0.25..0.75 per second, one pass takes between
            // 1.33 and 4 seconds. y() only offsets where each streak starts.
            float phase = Mth.positiveModulo(s.y() + t * s.speed(), 1);
            // Maps x from 0..1 to -1..1, the side-to-side offset across the band.
            float across = s.x() * 2 - 1;
            // (-fy, fx) is perpendicular to the travel direction, so streaks spread ±0.75 w across
            // it. Along it they move from 0.65 w behind the centre at phase 0 to 0.65 w ahead at
            // phase 1. Both axes scale by w.
            float cx = w * 0.5f + across * w * 0.75f * -fy - fx * (0.5f - phase) * w * 1.3f;
            float cy = h * 0.5f + across * w * 0.75f * fx - fy * (0.5f - phase) * w * 1.3f;
            // Alpha is 0 at phase 0 and 1 and peaks at 0.5 halfway, so the wrap from 1 back to 0
            // is never visible.
            float alpha = 0.5f * Mth.sin(phase * Mth.PI);
            Ui.line(g, cx, cy, cx + fx * s.length(), cy + fy * s.length(), 1, Ui.alpha(s.color(), alpha));
        }
    }

    /// The ship sprite, cycling three frames and swaying gently, over a drive glow tinted by its fuel.
    private static void rocket(GuiGraphicsExtractor g, SpaceScene s, int w, int h, float t) {
        // The frame comes from the wall clock, not scene time: 110 ms per frame, so the
        // three-frame loop repeats every 330 ms.
        int frame = (int) (Util.getMillis() / 110 % 3);
        float x = w * 0.5f + Mth.sin(t * 0.9f) * 5;
        float y = h * 0.54f + Mth.sin(t * 1.3f + 1) * 4;
        // On-screen size in pixels. The whole 128 px sprite (SPRITE) is stretched to this, so it
        // draws at twice its size.
        int extent = 256;
        // A drive glow under the hull — the ship is thrusting between worlds.
        int flame = s.tier().fuel() == Fuel.HELIUM ? 0xFF70D0F8 : 0xFFFFAC30;
        Ui.centered(g, "observatory/glow", x - extent * 0.2f, y + extent * 0.16f, 110, Ui.alpha(flame, 0.45f));
        g.blit(
                RenderPipelines.GUI_TEXTURED,
                ModCommon.id("textures/space/" + s.tier().id() + "_" + frame + ".png"),
                Math.round(x - extent / 2f),
                Math.round(y - extent / 2f),
                0,
                0,
                extent,
                extent,
                SPRITE,
                SPRITE,
                SPRITE,
                SPRITE
        );
    }

    /// The captions only (the layers are [FlightHud]'s): from → to over the top, the distance
    /// (or the passage's name) near the bottom, and the progress bar beneath it.
    static void captions(GuiGraphicsExtractor g, Ui.View v, SpaceScene s) {
        int w = v.width();
        int h = v.height();
        // Clamped here, unlike in draw, so the bar stops at its right end after JOURNEY while the
        // planets keep drifting.
        float t = Mth.clamp(s.seconds() / JOURNEY, 0, 1);
        float ease = Ui.easeInOut(t);
        Ui.textCentered(g, Component.translatable("flight.unbound.route",
                Texts.world(s.from()), Texts.world(s.to())), w / 2, 16, Ui.GOLD, 2);
        // Only the space route shows a distance. Other routes show "through.<route id>", and the
        // vent route adds ".home" when it is not sinking.
        Ui.textCentered(g, s.tier().route() == Route.SPACE
                        ? Texts.distance(s.from().kilometres(s.to()))
                        : Texts.map("through." + s.tier().route().id()
                        + (s.tier().route() == Route.VENT && !PassagePainter.sinking(s) ? ".home" : "")),
                w / 2, h - 30, Ui.TEXT_DIM, 1);

        // The crossing bar: how far the ship has come.
        int left = w / 2 - 150;
        int right = w / 2 + 150;
        // The bar is 300 px wide, centred, 12 px above the bottom edge.
        int bar = h - 12;
        g.fill(left, bar, right, bar + 1, Ui.alpha(Ui.SLATE, 0.8f));
        int at = Math.round(Mth.lerp(Mth.clamp(ease, 0, 1), left, right));
        g.fill(left, bar, at, bar + 1, Ui.CYAN);
        // The marker is 4 px wide and 5 px tall, straddling the 1 px bar.
        g.fill(at - 2, bar - 2, at + 2, bar + 3, Ui.GOLD);
    }
}
