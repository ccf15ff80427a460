/*
 * Draws the ship HUD overlays around the Planet Nine anomaly. The first entry point is dive(),
 * which shows a full-screen crate-catching countdown and returns true while a dive runs. The
 * second is draw(), which measures the ship centre's distance to PlanetNine.CENTER and passes it
 * to helpers for the progress panel, spark, lens, surf and jet markers, the sling zones, the alarm
 * and the bottom prompt. Two static fields are shared: deck, the screen-height cutoff that draw()
 * sets before any marker is projected, and beeped, the tick of the last alarm beep. Every placed
 * label also appends its box to ShipHud.taken(), so boxes placed later in the same frame steer
 * around it.
 */
package me.welbevik.unbound.client.space.anomaly;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.ScriptArt;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.SkyLabels;
import me.welbevik.unbound.client.space.SpacePanels;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.Script;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.HoleDive;
import me.welbevik.unbound.space.anomaly.HoleJet;
import me.welbevik.unbound.space.anomaly.HoleLens;
import me.welbevik.unbound.space.anomaly.HoleSurf;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.PlanetNineWork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class HoleHud {
    private static final String KEY = "anomaly.unbound.";
    private static final String HUD = KEY + "hud.";

    private static final int VIOLET = 0xFFC49AFF;
    private static final int TEAL = 0xFF5CE0E8;
    private static final int ICE = 0xFFB8D4FF;
    private static final int BACK = 0xFF050814;

    /**
     * Screen y at or below which projected markers are rejected. It is Float.MAX_VALUE (no cutoff)
     * unless the cockpit panel is in view, in which case draw() sets it to 62% of the view height.
     */
    private static float deck = Float.MAX_VALUE;

    private HoleHud() {
    }

    /**
     * Returns false at once when no dive is active so the caller can draw its normal HUD.
     * Otherwise t is the number of ticks since the dive began, floored at 0, measured against a
     * fixed 600-tick run with 6 crates.
     */
    static boolean dive(GuiGraphicsExtractor g, Ui.View v, SkyView sky, ShipEntity ship) {
        if (!HoleClient.diving()) return false;
        long now = ship.level().getGameTime();
        double t = Math.max(0, now - HoleClient.diveStart());
        int cx = v.width() / 2;
        int y0 = 26;
        int caught = HoleClient.caughtCount();
        // Remaining ticks are rounded and floored at 0. For example, t = 550 gives 50 ticks, which
        // is under 100, so the clock turns low and clock(2.5) shows "0:02".
        long leftTicks = Math.max(0, Math.round(600.0 - t));
        boolean low = leftTicks < 100L;
        // Flips every 300 ms of wall time, so the low-time colour alternates between red and gold.
        boolean blink = (Util.getMillis() / 300L) % 2L == 0L;

        g.fill(cx - 150, y0 - 6, cx + 150, y0 + 58, Ui.alpha(0xFF05030C, 0.60f));
        Ui.textCentered(g, Component.translatable(KEY + "dive.title"), cx, y0, 0xFFE8DCFF, 2);
        Ui.textCentered(
            g,
            Component.translatable(KEY + "dive.count", clock(leftTicks / 20.0)),
            cx,
            y0 + 20,
            low ? (blink ? Ui.RED : Ui.GOLD) : Ui.TEXT,
            1
        );

        int barY = y0 + 32;
        g.fill(cx - 100, barY, cx + 100, barY + 2, Ui.alpha(Ui.SLATE, 0.7f));
        // The fill width is 200 px scaled by the clamped fraction t/600. At t = 300 it spans 100
        // px, and at or after 600 it spans the full bar.
        g.fill(
            cx - 100,
            barY,
            cx - 100 + Math.round(200f * (float) Mth.clamp(t / 600.0, 0.0, 1.0)),
            barY + 2,
            low ? Ui.RED : VIOLET
        );

        // Only the pilot gets the how-to hint; other riders are told that only the pilot can
        // catch. Once all 6 crates are caught, both cases show the all-caught text instead.
        boolean pilot = ship.pilot() == Minecraft.getInstance().player;
        Component line = Component.translatable(KEY + "dive.crates", caught, 6)
            .append(" · ")
            .append(Component.translatable(KEY + (caught >= 6
                ? "dive.all"
                : pilot
                ? "dive.how"
                : "dive.pilot_only")));
        Ui.textCentered(g, line, cx, y0 + 40, caught >= 6 ? Ui.GOLD : TEAL, 1);

        // sx and sy are assigned inside the if condition, so onScreen receives the coordinates
        // that project just wrote.
        float sx;
        float sy;
        float[] screen = new float[2];
        int last = -1;
        // Caught crates are skipped for drawing, but the loop remembers the one with the latest
        // catch tick in last. Each uncaught crate is positioned from the dive seed, its index, the
        // elapsed time and the forward vector. Its bracket grows from 14 to 17 px as the aim hold
        // goes from 0 to 1, and a clockwise arc from the top shows the hold fraction.
        for (int i = 0; i < 6; i++) {
            if (HoleClient.caught(i)) {
                if (last < 0 || HoleClient.caughtAt(i) > HoleClient.caughtAt(last)) last = i;
                continue;
            }
            Vec3 c = HoleDive.crate(HoleClient.diveSeed(), i, t, HoleClient.diveForward());
            if (sky.project(new Vector3f((float) c.x, (float) c.y, (float) c.z), screen)
                && sky.onScreen(sx = screen[0], sy = screen[1], -6f)) {
                float aim = HoleClient.aimHold(i);
                float r = 14f + 3f * aim;
                Ui.corners(g, sx, sy, r, Ui.alpha(TEAL, 0.6f + 0.4f * aim));
                if (aim > 0f)
                    Ui.arc(g, sx, sy, 21f, -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * aim, 2.5f, 0xFFE8FFFF);
            }
        }

        // The glyph reveal lasts 100 ticks after the most recent catch. k stays at 1 until the
        // last 15 ticks and then fades; for example, an age of 90 gives k = 10/15 ≈ 0.67.
        if (last >= 0 && now - HoleClient.caughtAt(last) < 100L && !Script.glyphs().isEmpty()) {
            float age = now - HoleClient.caughtAt(last);
            float k = Mth.clamp((100f - age) / 15f, 0f, 1f);
            // The glyph list is copied so the pool can be indexed by position.
            List<Script.Glyph> pool = new ArrayList<>(Script.glyphs());
            int gy = y0 + 76;
            int size = 80;
            g.fill(cx - size * 3 / 2 - 8, gy - 16, cx + size * 3 / 2 + 8, gy + size + 4, Ui.alpha(0xFF05030C, 0.6f * k));
            Ui.textCentered(g, Component.translatable(KEY + "dive.glyphs"), cx, gy - 12, Ui.alpha(TEAL, 0.9f * k), 1);
            for (int n = 0; n < 3; n++) {
                // The hash of the seed, the caught index times 7 and n is scaled by the pool size
                // and reduced modulo that size, which keeps the index in range. With an unchanged
                // pool, the same catch picks the same three glyphs every frame.
                Script.Glyph glyph = pool.get((int) (PlanetNine.hash(HoleClient.diveSeed() + last * 7L + n, 231) * pool.size()) % pool.size());
                // Each glyph starts 5 ticks after the previous one and takes 18 ticks to trace
                // fully.
                float appear = Mth.clamp((age - n * 5f) / 18f, 0f, 1f);
                ScriptArt.trace(g, cx - size * 3 / 2 + n * size, gy, glyph.id(), appear, Ui.alpha(0xFFA8F4F8, k), true);
            }
        }
        return true;
    }

    /**
     * ship0 is the middle of the ship's bounding box, and every distance check in this class uses
     * it. The world markers need the anomaly to be known and the ship within 3000 blocks. The jet
     * entry marker is drawn regardless of both. When HoleClient.thrown reports true, the alarm and
     * prompt are skipped.
     */
    static void draw(GuiGraphicsExtractor g, Ui.View v, SkyView sky, ShipEntity ship, Vec3 cam) {
        Vec3 ship0 = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double dis = ship0.distanceTo(PlanetNine.CENTER);
        long now = ship.level().getGameTime();
        boolean near = dis <= 3000d;
        boolean unlocked = AnomalyClient.knows(Anomaly.PLANET_NINE);
        // This must run before any helper calls project(), because project() reads deck.
        deck = CockpitView.panelInView() ? v.height() * 0.62f : Float.MAX_VALUE;
        Progress progress = ClientProgress.get();
        boolean lensOn = HoleClient.lensOpen(now) > 0f;
        boolean jetActive = HoleJet.strength(ship.level()) > 0.05f && HoleJet.zone(ship0) > 0;

        if (unlocked && dis <= 3000d) {
            // Reserves a 500 px wide strip at y 100 to 138, centred, in the shared taken list, so
            // markers placed afterwards keep clear of the alarm area. steps() itself draws in a
            // left-side panel slot.
            ShipHud.taken().add(new int[]{v.width() / 2 - 250, 100, v.width() / 2 + 250, 138});
            HoleHud.steps(g, v, progress, dis);
        }
        if (unlocked && near && !lensOn) HoleHud.spark(g, sky, cam, dis, now);
        // The lens markers are hidden while the lens is open, while the ship is inside an active
        // jet, and once any jet has started.
        if (unlocked && near && !lensOn && !jetActive && HoleJet.start(ship.level()) == null) HoleHud.lens(g, v, sky, cam, ship0, dis);
        if (unlocked && near) {
            HoleHud.surf(g, sky, cam, dis);
            HoleHud.zones(g, sky, cam, dis, progress);
        }
        HoleHud.jetMark(g, sky, cam, ship0, ship, jetActive, now);
        if (HoleClient.thrown(now)) return;

        HoleHud.alarm(g, v, ship, ship0, dis);
        if (!lensOn) HoleHud.prompt(g, v, ship, ship0, dis, now, progress, unlocked, jetActive);
    }

    /**
     * Estimates the seconds until the ship reaches 10 blocks from the centre. The dot product
     * divided by dis is the inbound speed per tick, and multiplying by 20 turns it into blocks per
     * second. Beyond 3300 blocks, at the centre, or below 1 block per second inbound, the result
     * is Double.MAX_VALUE. For example, at dis = 110 while moving 0.5 blocks per tick straight
     * inward, radial = 10 and the result is 100 / 10 = 10 s.
     */
    static double secondsToHorizon(ShipEntity ship, Vec3 ship0, double dis) {
        if (dis > 3300d || dis < 1e-3) return Double.MAX_VALUE;
        double radial = ship.getDeltaMovement().dot(PlanetNine.CENTER.subtract(ship0)) / dis * 20.0;
        // The negated comparison also treats a NaN radial as "not approaching".
        if (!(radial > 1.0)) return Double.MAX_VALUE;
        return Math.max(0, dis - 10.0) / radial;
    }

    /**
     * Seconds-to-horizon thresholds: below ALERT the countdown alarm appears, and below URGENT it
     * turns red and beeps faster.
     */
    static final double ALERT = 12.0;
    static final double URGENT = 6.0;

    /**
     * Game tick of the last alarm beep, used to space out beeps.
     */
    private static long beeped;

    // Tries right, left, below, then above the anchor; the first spot clear of taken boxes wins.
    private static int[] place(float anchorX, float anchorY, int width, float margin) {
        List<int[]> used = ShipHud.taken();
        int height = 24;
        // Candidate boxes are 24 px tall, enough for the two 12 px text rows every caller draws.
        // The first two trials centre that box vertically on the anchor.
        int[][] trials = {
            {Math.round(anchorX + margin), Math.round(anchorY - 12)},
            {Math.round(anchorX - margin - width), Math.round(anchorY - 12)},
            {Math.round(anchorX - width / 2f), Math.round(anchorY + margin + 2)},
            {Math.round(anchorX - width / 2f), Math.round(anchorY - margin - 2 - height)},
        };
        int[] best = trials[0];
        for (int[] trial : trials) {
            // A trial must stay at least 4 px from the top-left edges. Boxes that only touch edges
            // still count as overlapping, because the tests are strict.
            boolean clear = trial[0] >= 4 && trial[1] >= 4;
            for (int[] rect : used)
                clear &= trial[0] > rect[2] || trial[0] + width < rect[0] || trial[1] > rect[3] || trial[1] + height < rect[1];
            if (clear) {
                best = trial;
                break;
            }
        }
        // If no trial is clear, the right-hand spot is used anyway. Either way the chosen box is
        // recorded, so the next label in the same frame avoids it.
        used.add(new int[]{best[0], best[1], best[0] + width, best[1] + height});
        return best;
    }

    /**
     * alert requires being at least 38 blocks out, under 12 s from the horizon, and holding no
     * spark. Without an alert, the message depends on distance: under 38 it shows the dive or
     * horizon-close warning, from 38 to 64 it depends on whether a spark is held, and from 64 to
     * 120 it shows a strain warning. Beyond 120 nothing is shown.
     */
    private static void alarm(GuiGraphicsExtractor g, Ui.View v, ShipEntity ship, Vec3 ship0, double dis) {
        double eta = HoleHud.secondsToHorizon(ship, ship0, dis);
        boolean alert = dis >= 38d && eta < HoleHud.ALERT && !HoleClient.hasSpark();
        if (!alert && dis < 38d) {
            boolean hasSpark = HoleClient.hasSpark();
            AnomalyHud.alarm(g, v,
                Component.translatable(HoleHud.HUD + (hasSpark ? "alarm_dive" : "horizon_close")),
                hasSpark ? 0xFFE8DCFF : Ui.RED
            );
            return;
        }
        // This is reached only when dis is at least 38, so the band runs from 38 to 64.
        if (!alert && dis < 64.0 && HoleClient.hasSpark()) {
            AnomalyHud.alarm(g, v, Component.translatable(HoleHud.HUD + "alarm_dive"), 0xFFE8DCFF);
            return;
        }
        if (!alert && dis < 64.0) {
            AnomalyHud.alarm(g, v, Component.translatable(HoleHud.HUD + "alarm_no_spark"), Ui.RED);
            return;
        }
        if (!alert && dis < 120.0)
            AnomalyHud.alarm(g, v, Component.translatable(HoleHud.HUD + "strain"), Ui.RED);
        if (!alert) return;

        boolean close = eta < HoleHud.URGENT;
        Component key = Minecraft.getInstance().options.keyDown.getTranslatedKeyMessage();
        AnomalyHud.alarm(g, v,
            Component.translatable(HoleHud.HUD + (close ? "horizon_seconds_now" : "horizon_seconds"), Math.max(1, (int) Math.ceil(eta)), key),
            close ? Ui.RED : Ui.GOLD
        );

        long beat = ship.level().getGameTime();
        // Beeps repeat every 8 ticks when urgent and every 20 otherwise. A game time lower than
        // the stored tick also triggers a beep and resets the timer, so a clock reset cannot
        // silence the alarm.
        if (beat - HoleHud.beeped >= (close ? 8L : 20L) || beat < HoleHud.beeped) {
            HoleHud.beeped = beat;
            ship.level().playLocalSound(
                ship.getX(), ship.getY(), ship.getZ(),
                ModSounds.of("act.hole.alarm"),
                SoundSource.PLAYERS,
                close ? 0.7f : 0.35f,
                close ? 1.9f : 1.2f,
                false
            );
        }
    }

    /**
     * Draws only between 70 and 1500 blocks. open holds at most three items: first the stages
     * still ahead of the current stage (stage 1 yields "visited" and "studied"), then unfinished
     * deeds until three are listed. Only the first open item gets tips, wrapped at 214 px with the
     * scan and jettison key names filled in.
     */
    private static void steps(GuiGraphicsExtractor g, Ui.View v, Progress p, double dis) {
        if (dis > 1500d || dis < 70d) return;
        int steps = PlanetNineWork.steps(p);
        List<String> open = new ArrayList<>();
        int stage = Anomaly.PLANET_NINE.stage(p);
        for (int s = stage; s < 3 && open.size() < 3; s++)
            open.add(new String[]{"noticed", "visited", "studied"}[s]);
        for (String deed : Anomaly.PLANET_NINE.deeds()) {
            if (open.size() >= 3) break;
            if (!p.has(Anomaly.PLANET_NINE.deedKey(deed))) open.add(deed);
        }
        Component head = Component.translatable(KEY + "steps.title", steps, PlanetNineWork.STEPS);
        List<Component> tips = open.isEmpty() ? List.of()
            : KeyHint.split(Component.translatable(Anomaly.PLANET_NINE.text("tip." + open.getFirst()),
                ModKeys.name(ModKeys.SHIP_SCAN), ModKeys.name(ModKeys.SHIP_JETTISON)), 214);
        int width = Ui.width(head, 1);
        for (Component tip : tips) width = Math.max(width, 10 + KeyHint.width(tip));
        for (String deed : open)
            width = Math.max(width, 10 + Ui.width(Component.translatable(Anomaly.PLANET_NINE.text("deed." + deed)), 1));

        float nose = HoleClient.feed();
        // The rows are the heading, one per open item, the wrapped tips, and a feed row when the
        // feed fraction exceeds 0.004.
        int rows = 1 + open.size() + tips.size() + (nose > 0.004f ? 1 : 0);
        int panelW = Math.max(width, 150) + 2;
        int panelH = rows * 13 + 4;
        // The left-side panel slot may be unavailable (null), in which case nothing is drawn. A
        // compact slot collapses the panel to the heading plus the first open item.
        SpacePanels.Slot slot = SpacePanels.place(v, SpacePanels.Side.LEFT, "steps", 10, panelH, 14, panelW);
        if (slot == null) return;
        int x = slot.x();
        int y = slot.y();
        float a = slot.alpha();
        int tone = steps >= PlanetNineWork.STEPS ? Ui.GOLD : VIOLET;
        if (slot.compact()) {
            Component line = open.isEmpty() ? head
                : head.copy().append(" · ").append(Component.translatable(Anomaly.PLANET_NINE.text("deed." + open.getFirst())));
            g.fill(x - 6, y - 4, x + Ui.width(line, 1) + 6, y + 12, Ui.alpha(BACK, 0.5f * a));
            Ui.text(g, line, x, y, Ui.alpha(tone, a), 1);
            return;
        }
        g.fill(x - 6, y - 4, x + panelW + 6, y + panelH, Ui.alpha(BACK, 0.5f * a));
        Ui.text(g, head, x, y, Ui.alpha(tone, a), 1);

        // Each step segment is 140 / STEPS px wide, clamped to 4 to 10 px. It is drawn 1 px
        // narrower, which leaves a gap between segments. Segments below the current step count are
        // filled violet.
        int seg = Math.max(4, Math.min(10, 140 / PlanetNineWork.STEPS));
        for (int n = 0; n < PlanetNineWork.STEPS; n++)
            g.fill(x + n * seg, y + 10, x + n * seg + seg - 1, y + 11,
                n < steps ? Ui.alpha(VIOLET, a) : Ui.alpha(Ui.SLATE, 0.8f * a));

        y += 15;
        for (int n = 0; n < open.size(); n++) {
            Ui.ring(g, x + 3, y + 4, 1.5f, 2.8f, Ui.alpha(VIOLET, 0.9f * a), 1);
            Ui.text(g, Component.translatable(Anomaly.PLANET_NINE.text("deed." + open.get(n))), x + 10, y, Ui.alpha(n == 0 ? 0xFFE8ECF8 : Ui.TEXT_DIM, a), 1);
            y += 13;
            // The wrapped tips are placed directly beneath the first open item only.
            if (n == 0) for (Component tip : tips) {
                KeyHint.draw(g, tip, x + 10, y, Ui.alpha(0xFFB8C4E8, a));
                y += 13;
            }
        }
        // The feed bar is 50 px wide and filled by the clamped fraction. For example, 0.4 shows
        // "40" and 20 px of gold.
        if (nose > 0.004f) {
            Component feed = Component.translatable(KEY + "hud.feed", Math.round(nose * 100f));
            Ui.text(g, feed, x, y, Ui.alpha(Ui.GOLD, 0.9f * a), 1);
            int bx = x + Ui.width(feed, 1) + 6;
            g.fill(bx, y + 3, bx + 50, y + 6, Ui.alpha(Ui.SLATE, 0.8f * a));
            g.fill(bx, y + 3, bx + Math.round(50f * Mth.clamp(nose, 0f, 1f)), y + 6, Ui.alpha(Ui.GOLD, a));
        }
    }

    /**
     * Looks only within 600 blocks, and not while a surf run or lens focus is active. Each flare
     * counts for 300 ticks after it starts. The marker goes to the nearest uncaught spark closer
     * than 600 blocks to the camera.
     */
    private static void spark(GuiGraphicsExtractor g, SkyView sky, Vec3 cam, double dis, long now) {
        if (dis > 600.0) return;
        if (HoleClient.surfNext() > 0 || HoleClient.lensFocus() >= 0) return;
        Vec3 best = null;
        double bd = 600.0;
        for (long n = PlanetNine.firstLiveFlare(now); n <= PlanetNine.lastFlare(now); n++) {
            double at = now - PlanetNine.flareStart(n);
            if (at < 0 || at >= 300.0) continue;
            for (int i = 0; i < PlanetNine.sparkCount(n); i++) {
                Vec3 p = PlanetNine.spark(n, i, at);
                double d = p.distanceTo(cam);
                if (d >= bd || AnomalyClient.caught(p, now)) continue;
                bd = d;
                best = p;
            }
        }
        float[] screen = new float[2];
        // No marker is drawn when no spark qualifies, when it projects off screen or below deck,
        // or when the near-label budget refuses the spot.
        if (best == null || !HoleHud.project(sky, cam, best, screen)
            || !SkyLabels.show(SkyLabels.Kind.NEAR, null, screen[0], screen[1], false))
            return;
        float sx;
        float sy;
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 180f);
        Ui.corners(g, sx = screen[0], sy = screen[1], 8f + pulse * 1.5f, 0xFFE8DCFF);
        Component line = Component.translatable(HoleHud.HUD + "spark");
        // The placement width is the wider of the label and distance lines, and the 13 px margin
        // clears the bracket.
        int[] at = HoleHud.place(sx, sy, Math.max(Ui.width(line, 1), Ui.width(HoleHud.distance(bd), 1)), 13f);
        Ui.text(g, line, at[0], at[1], 0xFFE8DCFF, 1);
        Ui.text(g, HoleHud.distance(bd), at[0], at[1] + 12, Ui.TEXT_DIM, 1);
    }

    /**
     * Shown between 200 and 2600 blocks and not during a surf run. Each unseen focus point at
     * least 40 blocks from the ship gets a ring and label. Once any focus is held, all markers are
     * skipped and only the hold arc is drawn.
     */
    private static void lens(GuiGraphicsExtractor g, Ui.View v, SkyView sky, Vec3 cam, Vec3 ship0, double dis) {
        if (dis < 200d || dis > 2600d) return;
        if (HoleClient.surfNext() > 0) return;
        float[] screen = new float[2];
        for (HoleLens.Focus spot : HoleLens.ALL) {
            if (HoleClient.lensSeen(spot) || HoleClient.lensFocus() >= 0) continue;
            Vec3 point = spot.point();
            double d = point.distanceTo(ship0);
            if (d < 40d || !HoleHud.project(sky, cam, point, screen)
                || !SkyLabels.show(SkyLabels.Kind.NEAR, null, screen[0], screen[1], false))
                continue;
            int color = 0xFF000000 | spot.color();
            // The colour value is ORed with 0xFF000000, which makes it fully opaque.
            float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 500f);
            Ui.ring(g, screen[0], screen[1], 3f, 4.5f + pulse, color, 1);
            Ui.disc(g, screen[0], screen[1], 1.2f, color, 1);
            Component line = Component.translatable(HoleHud.HUD + "lens_focus",
                Component.translatable(KEY + "lens." + spot.id()));
            int[] at = HoleHud.place(screen[0], screen[1], Math.max(Ui.width(line, 1), Ui.width(HoleHud.distance(d), 1)), 9f);
            Ui.text(g, line, at[0], at[1], color, 1);
            Ui.text(g, HoleHud.distance(d), at[0], at[1] + 12, Ui.TEXT_DIM, 1);
        }
        int focus = HoleClient.lensFocus();
        float hold = HoleClient.lensHold();
        if (focus < 0 || hold <= 0f) return;
        // The hold arc is centred on the screen and fills clockwise from the top in proportion to
        // the hold.
        Ui.arc(g, v.width() / 2f, v.height() / 2f, 22f, -Mth.HALF_PI, -Mth.HALF_PI + Mth.TWO_PI * hold, 2f, 0xFF000000 | HoleLens.ALL.get(focus).color());
    }

    /**
     * next is the upcoming gate index, where 0 means the start gate. The marker shows within 700
     * blocks during a run and within 400 before one. Before a run starts, an active lens focus
     * hides it.
     */
    private static void surf(GuiGraphicsExtractor g, SkyView sky, Vec3 cam, double dis) {
        int next = HoleClient.surfNext();
        double reach = next > 0 ? 700d : 400d;
        if (dis > reach) return;
        if (next == 0 && HoleClient.lensFocus() >= 0) return;
        float[] screen = new float[2];
        Vec3 gate = HoleSurf.gate(next);
        if (!HoleHud.project(sky, cam, gate, screen)
            || !SkyLabels.show(SkyLabels.Kind.NEAR, null, screen[0], screen[1], false))
            return;
        int color = next == 0 ? 0xFF8CE8FF : 0xFFE8FCFF;
        // The bracket half-size is the angular size of 17 blocks at the gate's distance, converted
        // to pixels; the distance is floored at 8. For example, at 170 blocks, atan(0.1) ≈ 5.7° is
        // multiplied by the pixels per degree, then clamped to 8–46 px and padded by 3.
        float half = (float) (Math.toDegrees(Math.atan(17.0 / Math.max(8, gate.distanceTo(cam)))) * sky.pixelsPerDegree());
        float size = Mth.clamp(half, 8f, 46f) + 3f;
        Ui.corners(g, screen[0], screen[1], size, Ui.alpha(color, 0.8f));
        Component line = next == 0
            ? Component.translatable(HoleHud.HUD + "surf_start")
            : Component.translatable(HoleHud.HUD + "surf_gate", next + 1, 10);
        int[] at = HoleHud.place(screen[0], screen[1], Math.max(Ui.width(line, 1), Ui.width(HoleHud.distance(gate.distanceTo(cam)), 1)), size + 5f);
        Ui.text(g, line, at[0], at[1], color, 1);
        Ui.text(g, HoleHud.distance(gate.distanceTo(cam)), at[0], at[1] + 12, Ui.TEXT_DIM, 1);
    }

    /**
     * The prompt follows a priority chain, and the first match wins. The order is: inside the jet;
     * out of range or not unlocked; surf run; recent surf failure; lens focus; mass feed hint;
     * then either the jet call-out or the slingshot gauge. A jet counts once it has existed for 40
     * ticks and the ship is within 8000 blocks. Its remaining seconds are (born + 2000 − now) /
     * 20, floored at 0.
     */
    private static void prompt(GuiGraphicsExtractor g, Ui.View v, ShipEntity ship, Vec3 ship0, double dis, long now, Progress progress, boolean unlocked, boolean jetActive) {
        Component text = null;
        int tone = Ui.TEXT;
        boolean blink = (Util.getMillis() / 300L) % 2L == 0L;
        Long born = HoleJet.start(ship.level());
        boolean jetTime = born != null && now - born >= 40L
            && dis < 8000.0;
        Component shoot = jetTime
            ? Component.translatable(HoleHud.HUD + "jet", (int) Math.max(0L, born + 2000L - now) / 20) : null;
        int surf = HoleClient.surfNext();
        if (jetTime && jetActive) {
            boolean core = HoleJet.zone(ship0) == 2;
            text = core
                ? Component.translatable(HoleHud.HUD + "jet_core")
                : Component.translatable(HoleHud.HUD + "jet_sheath",
                Math.max(1, (100 - HoleClient.jetTicks() + 19) / 20))
                .copy()
                .append(" · ")
                .append(HoleHud.nose(ship));
            tone = core ? (blink ? Ui.RED : Ui.GOLD) : 0xFF8CF0B8;
        } else if (!unlocked || dis > 3000d) {
            if (shoot != null) {
                text = Component.empty()
                    .append(shoot)
                    .append(" · ")
                    .append(Component.translatable(HoleHud.HUD + "jet_go"));
                tone = ICE;
            }
        } else if (surf > 0) {
            int ticks = (int) Math.max(0, now - HoleClient.surfStart());
            int best = HoleSurf.best(progress);
            text = best == Integer.MAX_VALUE
                ? Component.translatable(HoleHud.HUD + "surf_run", surf, 10, HoleClient.seconds(ticks))
                : Component.translatable(HoleHud.HUD + "surf_run_best", surf, 10, HoleClient.seconds(ticks), HoleClient.seconds(best));
            // The run timer turns red after 1700 ticks.
            tone = ticks > 1700 ? Ui.RED : 0xFF8CE8FF;
        } else if (now - HoleClient.surfFailAt() < 60L) {
            text = Component.translatable(HoleHud.HUD + "surf_fail");
            tone = Ui.RED;
        } else if (HoleClient.lensFocus() >= 0) {
            text = Component.translatable(HoleHud.HUD + (HoleClient.lensHold() > 0f ? "lens_hold" : "lens_turn"));
            tone = 0xFF000000 | HoleLens.ALL.get(HoleClient.lensFocus()).color();
        } else if (HoleClient.hasMass() && dis < 420.0 && dis >= 64.0
            && !PlanetNine.inErgosphere(ship0)) {
            text = Component.translatable(HoleHud.HUD + "feed_hint", ModKeys.name(ModKeys.SHIP_JETTISON));
            tone = Ui.GOLD;
        } else if (!HoleClient.arc() || dis >= 600.0 || dis < 40.0
            || ship.getDeltaMovement().length() <= ship.form().space().cruisePerTick() * 0.3
            || progress.has(Anomaly.PLANET_NINE.deedKey("slingshot"))) {
            if (shoot != null) {
                text = Component.empty()
                    .append(shoot)
                    .append(" · ")
                    .append(Component.translatable(HoleHud.HUD + "jet_go"));
                tone = ICE;
            }
        } else {
            gauge(g, v, ship);
            return;
        }
        if (text == null) return;
        AnomalyHud.prompt(g, v, text, tone);
    }

    /**
     * Picks the map body whose centre lies closest to the ship's facing within a 12° cone. The dot
     * product is clamped before acos so rounding cannot produce NaN. With no body in the cone, the
     * text reads nose_free.
     */
    private static Component nose(ShipEntity ship) {
        Vec3 ahead = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot());
        SpaceMap.Body aim = null;
        double seen = 12d;
        for (SpaceMap.Body b : SpaceMap.bodies(ship.level().dimension())) {
            double v = Math.toDegrees(Math.acos(Mth.clamp(b.center().subtract(ship.position()).normalize().dot(ahead), -1.0, 1.0)));
            if (v < seen) {
                seen = v;
                aim = b;
            }
        }
        return aim == null
            ? Component.translatable("ship.unbound.ux.jet.nose_free")
            : Component.translatable("ship.unbound.ux.jet.nose", SpaceMap.name(aim));
    }

    /**
     * The sling is ready only when all three hold: at least 50° turned, a closest approach of 40
     * to 260 blocks, and arc speed at least 55% of the boost speed per tick. For example, 32°
     * turned shows the "more" text with 18. The dial's slate arc spans 100° (1.745 rad) from the
     * top, and the green arc runs from there to the right.
     */
    private static void gauge(GuiGraphicsExtractor g, Ui.View v, ShipEntity ship) {
        double turned = HoleClient.arcTurn();
        double miss = HoleClient.arcNearest();
        double speed = HoleClient.arcSpeed() / Math.max(0.001, ship.form().space().boostPerTick());
        boolean swept = turned >= 50.0;
        boolean right = miss >= 40.0 && miss <= 260.0;
        boolean brisk = speed >= 0.55;

        Component head = swept && right && brisk
            ? Component.translatable("ship.unbound.ux.sling.ready")
            : Component.translatable("ship.unbound.ux.sling.more", Math.max(1, Math.round(50.0 - Math.min(50.0, turned))));
        Component far = Component.translatable(
            "ship.unbound.ux.sling." + (miss > 260.0 ? "far" : miss < 40.0 ? "near" : "close"),
            Math.round(miss)
        );
        Component push = Component.translatable("ship.unbound.ux.sling." + (brisk ? "fast" : "slow"), Math.round(speed * 100));

        int cx = v.width() / 2;
        // The panel sits below the alarm's bottom edge, but no higher than y = 126.
        int row = Math.max(126, AnomalyHud.alarmBottom() + 6);
        int width = Math.max(Ui.width(head, 1), Math.max(Ui.width(far, 1), Ui.width(push, 1))) + 14;
        int radius = 26;
        int panelW = width + radius * 2 + 12;
        int panelH = Math.max(44, radius + 14);
        int left = cx - panelW / 2;
        int top = row - 4;
        g.fill(left, top, left + panelW, top + panelH, Ui.alpha(BACK, 0.62f));
        g.fill(left, top, left + 2, top + panelH, swept && right && brisk ? 0xFF8CF0B8 : 0xFFFFE07A);

        float hcx = left + 8 + radius;
        // The dial pivot sits near the panel bottom. Its angles are measured from straight up via
        // sin and −cos, so −π/2 points left.
        float hcy = top + panelH - 4;
        float a0 = -Mth.HALF_PI;
        float a1 = a0 + 1.7453294f;
        float a2 = Mth.HALF_PI;
        Ui.arc(g, hcx, hcy, radius, a0, a1, 2f, Ui.alpha(Ui.SLATE, 0.95f));
        Ui.arc(g, hcx, hcy, radius, a1, a2, 3f, 0xFF8CF0B8);
        for (float tick : new float[]{a0, a1, a2}) {
            float ix = Mth.sin(tick);
            float iy = -Mth.cos(tick);
            Ui.line(g, hcx + ix * (radius + 2), hcy + iy * (radius + 2), hcx + ix * (radius + 6), hcy + iy * (radius + 6), 1.5f, Ui.alpha(Ui.TEXT, 0.8f));
        }
        // The needle maps 0–90° turned onto a half turn, capped at 90. 50° lands at a0 + π·50/90 =
        // a0 + 100°, exactly where the green arc begins.
        float sweep = a0 + Mth.PI * (float) Math.min(1.0, turned / 90.0);
        Ui.line(g, hcx, hcy, hcx + Mth.sin(sweep) * (radius - 3), hcy - Mth.cos(sweep) * (radius - 3), 2.5f, swept ? 0xFF8CF0B8 : 0xFFFFE07A);
        Ui.disc(g, hcx, hcy, 2.5f, Ui.TEXT, 1);
        Ui.textCentered(g, Component.literal(Math.round(turned) + "°"), Math.round(hcx), Math.round(hcy) - radius / 2 - 2, swept ? 0xFF8CF0B8 : 0xFFFFE07A, 1);

        int tx = left + 8 + radius * 2 + 8;
        Ui.text(g, head, tx, top + 4, swept && right && brisk ? 0xFF8CF0B8 : 0xFFFFE07A, 1);
        HoleHud.mark(g, tx - 7, top + 4 + 12, right);
        Ui.text(g, far, tx, top + 4 + 12, right ? Ui.TEXT : Ui.RED, 1);
        HoleHud.mark(g, tx - 7, top + 4 + 24, brisk);
        Ui.text(g, push, tx, top + 4 + 24, brisk ? Ui.TEXT : Ui.RED, 1);

        // Reports the panel bounds to the shared HUD top registry.
        HudTop.report(new HudTop.Box("anomaly sling gauge", left, top, panelW, panelH));
    }

    private static void mark(GuiGraphicsExtractor g, int x, int y, boolean done) {
        // Draws a 4 px square, green when the condition is met and red otherwise.
        g.fill(x, y + 2, x + 4, y + 6, done ? 0xFF8CF0B8 : Ui.RED);
    }

    /**
     * Hidden once the slingshot deed is done, outside 40 to 4000 blocks, or when sky labels are
     * hidden. The rings are drawn around the projected direction to the centre.
     */
    private static void zones(GuiGraphicsExtractor g, SkyView sky, Vec3 cam, double dis, Progress p) {
        if (p.has(Anomaly.PLANET_NINE.deedKey("slingshot"))) return;
        if (dis > 4000d || dis < 40d) return;
        if (SkyLabels.mode() == SkyLabels.Mode.HIDDEN) return;
        float[] screen = new float[2];
        Vec3 toward = PlanetNine.CENTER.subtract(cam);
        double far = toward.length();
        if (!sky.project(new Vector3f((float) (toward.x / far), (float) (toward.y / far), (float) (toward.z / far)), screen)) return;
        float spin = Util.getMillis() / 4000f;

        for (double band : new double[]{600.0, 260.0}) {
            // asin needs band/far below 1, so a ring is skipped when the camera is within its band
            // plus 10 blocks. It is also skipped when its screen radius would exceed 900 px.
            if (far <= band + 10d) continue;
            // For example, at far = 1200 the 600 band spans asin(0.5) = 30° of radius.
            float radius = (float) (Math.toDegrees(Math.asin(band / far)) * sky.pixelsPerDegree());
            if (radius > 900f) continue;
            int color = band > 300d ? Ui.alpha(0xFFFFE07A, 0.5f) : Ui.alpha(0xFF8CF0B8, 0.6f);
            int dash = 36;
            for (int n = 0; n < dash; n++) {
                // Each ring has 36 dashes, each filling 55% of its slot. The 600 ring turns one
                // way and the 260 ring turns the other.
                float a = Mth.TWO_PI * n / dash + (band > 300d ? spin : -spin);
                Ui.arc(g, screen[0], screen[1], radius, a, a + Mth.TWO_PI / dash * 0.55f, 1.2f, color);
            }
            Component label = Component.translatable("ship.unbound.ux.sling." + (band > 300d ? "zone" : "window"), Math.round(band));
            int ly = Math.round(screen[1] - radius) - 12 - 1;
            // The label goes 13 px above the ring top, but only when that stays below y = 30 and
            // at least 20 px above deck.
            if (ly > 30 && ly < HoleHud.deck - 20f)
                Ui.textCentered(g, label, Math.round(screen[0]), ly, color, 1);
        }
    }

    /**
     * Marks where to enter the jet. It needs a jet that has existed for at least 40 ticks, the
     * ship outside the jet, and the ship within 6000 blocks. The marker sits on the axis on the
     * ship's side, with the along-axis distance clamped to 150 to 1500. For example, along = −40
     * puts it 150 blocks out on the negative side.
     */
    private static void jetMark(GuiGraphicsExtractor g, SkyView sky, Vec3 cam, Vec3 ship0, ShipEntity ship, boolean live, long now) {
        Long born = HoleJet.start(ship.level());
        if (born == null || now - born < 40L) return;
        if (live) return;
        if (ship0.distanceTo(PlanetNine.CENTER) > 6000d) return;

        double reach = HoleJet.along(ship0);
        double side = reach >= 0 ? 1.0 : -1.0;
        double dis = Mth.clamp(Math.abs(reach), 150d, 1500d) * side;
        Vec3 gate = PlanetNine.CENTER.add(PlanetNine.AXIS.scale(dis));
        float[] screen = new float[2];
        if (!HoleHud.project(sky, cam, gate, screen) || !SkyLabels.show(SkyLabels.Kind.NEAR, null, screen[0], screen[1], false))
            return;

        double away = gate.distanceTo(cam);
        // The ring size is the angular size of three times the jet core radius at that point,
        // converted to pixels and clamped to 7–80 px. The red inner ring is a third of that, but
        // at least 2.5 px.
        float half = (float) (Math.toDegrees(Math.atan(HoleJet.core(dis) * 3.0 / away)) * sky.pixelsPerDegree());
        float size = Mth.clamp(half, 7f, 80f);
        float core = Math.max(2.5f, size / 3f);
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 200f);
        int edge = Ui.alpha(TEAL, 0.9f);
        int heart = Ui.alpha(Ui.RED, 0.9f);
        int glow = Ui.alpha(TEAL, 0.3f);

        Ui.ring(g, screen[0], screen[1], size - 1f, size + 0.8f + pulse, edge, 1);
        Ui.ring(g, screen[0], screen[1], core - 0.6f, core + 0.6f, heart, 1);
        if (Quality.glow()) Ui.ring(g, screen[0], screen[1], size + 3f, size + 4f + pulse * 2f, glow, 1);

        Component entry = Component.translatable("ship.unbound.ux.jet.entry");
        Component to = Component.translatable("ship.unbound.ux.jet.entry_line", HoleHud.distance(away));
        int[] at = HoleHud.place(screen[0], screen[1], Math.max(Ui.width(entry, 1), Ui.width(to, 1)), size + 6f);
        Ui.text(g, entry, at[0], at[1], TEAL, 1);
        Ui.text(g, to, at[0], at[1] + 12, Ui.TEXT_DIM, 1);
    }

    /**
     * Projects the unit direction from the camera. It returns false when the point coincides with
     * the camera, lies more than the 8 px margin off screen, or falls at or below deck.
     */
    private static boolean project(SkyView sky, Vec3 cam, Vec3 point, float[] screen) {
        Vec3 away = point.subtract(cam);
        double dis = away.length();
        if (dis < 1e-3) return false;
        return sky.project(new Vector3f((float) (away.x / dis), (float) (away.y / dis), (float) (away.z / dis)), screen)
            && sky.onScreen(screen[0], screen[1], -8f) && screen[1] < HoleHud.deck;
    }

    /**
     * Below 10000 blocks the distance is shown as whole blocks. From 10000 up it is shown in
     * thousands through HoleClient.decimal.
     */
    private static Component distance(double dis) {
        return dis < 10000d
            ? Component.translatable(HoleHud.HUD + "distance", Math.round(dis))
            : Component.translatable(HoleHud.HUD + "distance_far", HoleClient.decimal(dis / 1000.0));
    }

    /**
     * Floors to whole seconds and formats minutes and two-digit seconds, so 125.7 becomes "2:05".
     * Locale.ROOT keeps the format independent of the user's locale.
     */
    private static String clock(double seconds) {
        long s = (long) Math.floor(seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
