package me.welbevik.unbound.client.space.anomaly;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.AnomalySights;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.ShipJumpClient;
import me.welbevik.unbound.client.space.ShipTargets;
import me.welbevik.unbound.client.space.SkyLabels;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.SpacePanels;
import me.welbevik.unbound.client.space.SpaceZoom;
import me.welbevik.unbound.client.space.aboard.DeckView;
import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.anomaly.GammaBurst;
import me.welbevik.unbound.space.anomaly.Merger;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.SolarStorm;
import me.welbevik.unbound.space.station.Station;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class AnomalyHud {
    private static final String KEY = "anomaly.unbound.hud.";
    private static final int VIOLET = 0xFFC49AFF;
    private static final int HEAT = 0xFFFF9A3C;

    private record Toast(Component title, Component line, int color, long at) {}

    private static final List<Toast> TOASTS = new ArrayList<>();
    /**
     * Toast lifetime in milliseconds, measured against Util.getMillis().
     */
    private static final long TOAST = 3_600;

    // vertical anchors of the top-zone cards: the alarm band, the prompt
    // and the side column
    static final int ALARM_Y = 104;
    static final int PROMPT_Y = 126;
    static final int SIDE_Y = 144;

    private static int alarmBottom;

    private AnomalyHud() {}

    /** A one-off notice: a card in the cockpit, an overlay card on foot */
    public static void toast(Component title, Component line, int color) {
        Minecraft client = Minecraft.getInstance();
        // In the cockpit the notice goes to the ship's own card feed instead of the on-foot list.
        if (client.player != null && client.player.getVehicle() instanceof ShipEntity) {
            CometClient.post(title, line, color, TOAST);
            return;
        }
        // When the sights view takes the notice, nothing is queued here.
        if (AnomalySights.toast(title, color)) { return; }
        long at = Util.getMillis();
        // Only one overlay toast is kept: a new notice replaces the previous one instead of
        // stacking, so TOASTS holds at most one entry.
        TOASTS.clear();
        TOASTS.add(new Toast(title, line, color, at));
    }

    /** Blinking alert band in the top zone. The text is drawn large when it
     *  fits beside the side panels, otherwise small and wrapped */
    public static void alarm(GuiGraphicsExtractor g, Ui.View view, Component text, int color) {
        // The band blinks on for 400 ms and off for 400 ms.
        boolean on = Util.getMillis() / 400 % 2 == 0;
        int cx = view.width() / 2;
        // width the right-hand panels leave free at the band's height
        int room = SpacePanels.room(view, ALARM_Y - 3, ALARM_Y + 24);
        // Large text is used only when its double-size width plus 60 is under half the screen and
        // its half-width plus padding fits the free room. Room is compared with a half-width, so
        // wrapping uses twice the room less 8 px padding on each side.
        int scale = Ui.width(text, 2) + 60 < view.width() / 2 && Ui.width(text, 2) / 2 + 8 <= room ? 2 : 1;
        List<Component> lines = scale == 2 ? List.of(text)
            : KeyHint.split(text, room * 2 - 2 * 8);
        // One large line takes 18 px; wrapped lines take 12 each less 1, so three lines take 35.
        int textH = scale == 2 ? 18 : 12 * lines.size() - 1;
        int half = 0;
        // room above the first line for tall glyphs
        int lift = Ui.headroom(lines.getFirst(), scale, 3);
        for (var l : lines) { half = Math.max(half, Ui.width(l, scale) / 2 + 8); }
        // claim a slot in the top zone; the priority decides who gets it
        HudLayout.Slot slot = HudLayout.claim(HudLayout.Zone.TOP, "anomaly alarm", 15,
            cx, ALARM_Y - 3, half * 2, textH + 3 + lift);
        // When the slot is refused, nothing is drawn and alarmBottom is left as it was.
        if (slot == null) { return; }
        int ty = slot.y() + 3 + lift;
        g.fill(cx - half, ty - 3 - lift, cx + half, ty + textH, Ui.alpha(0xFF050814, 0.6f));
        for (int i = 0; i < lines.size(); i++) {
            Ui.textCentered(g, lines.get(i), cx, ty + i * 12,
                on ? color : Ui.alpha(color, 0.6f), scale);
        }
        // remembered for this frame so prompts can stack underneath
        alarmBottom = Math.max(alarmBottom, ty + textH);
    }

    /** Bottom of what the alarm band drew this frame, for whatever has to stack
     *  under it */
    public static int alarmBottom() {
        return alarmBottom;
    }

    /** A key prompt in the top zone, below whatever alarm drew this frame */
    public static void prompt(GuiGraphicsExtractor g, Ui.View view, Component text, int color) {
        int cx = view.width() / 2;
        // The prompt sits at PROMPT_Y, or 6 px below the lowest alarm drawn this frame if that is
        // lower.
        int top = Math.max(PROMPT_Y, alarmBottom + 6);
        List<Component> lines = KeyHint.split(text, 2 * SpacePanels.room(view, top - 4, top + 36) - 16);
        int half = 0;
        for (Component l : lines) { half = Math.max(half, KeyHint.width(l) / 2 + 8); }
        int h = lines.size() * 12 + 3;
        var slot = HudLayout.claim(HudLayout.Zone.TOP, "anomaly prompt", 16,
            cx, top - 4, half * 2, h + 4);
        if (slot == null) { return; }
        int ty = slot.y() + 4;
        g.fill(cx - half, ty - 4, cx + half, ty + h - 4 + 4, Ui.alpha(0xFF050814, 0.55f));
        for (int i = 0; i < lines.size(); i++) {
            KeyHint.drawCentered(g, lines.get(i), cx, ty + i * 12, color);
        }
    }

    /** The cockpit's anomaly readouts, in the solar system only */
    public static void draw(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity ship) {
        if (!SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension())) { return; }
        Vec3 eye = SpaceEye.position();
        // Reset before any alarm can draw this frame, since heat() calls alarm() further down and
        // prompts read the value afterwards; several alarms in one frame keep the lowest bottom.
        alarmBottom = 0;
        // a dive or a tunnel passage takes the screen alone, with no marks and
        // no readouts drawn over it
        if (HoleHud.dive(g, view, sky, ship)) { return; }
        if (WormClient.tunnel(g, view, ship)) { return; }
        // tint the screen with the anomaly flash when post effects aren't drawing it
        float flash = AnomalyEffects.flash();
        if (flash > 0.01f && !Quality.post()) {
            var screen = AnomalyEffects.screen();
            // Entries 5..7 of the screen array are taken as red, green and blue in 0..1; for
            // example, 0.5 becomes 128. Shifts bind tighter than |, so each channel lands in its
            // own byte.
            int tint = 0xFF000000 | Math.round(screen[5]*255) << 16
                | Math.round(screen[6]*255) << 8 | Math.round(screen[7]*255);
            g.fill(0, 0, view.width(), view.height(), Ui.alpha(tint, 0.55f * flash));
        }
        marker(g, view, sky, eye);
        panel(g, view, ship);
        heat(g, view, ship);
        storm(g, view, ship);
        events(g, view, ship);
        HoleHud.draw(g, view, sky, ship, eye);
        WormClient.draw(g, view, ship, ship.position());
        CloudClient.draw(g, view, ship, ship.position().add(0, ship.getBbHeight() * 0.5, 0));
        VisitorClient.draw(g, view, ship, ship.position().add(0, ship.getBbHeight() * 0.5, 0));
    }

    /** True while a black hole dive or a wormhole passage is under way */
    public static boolean diving() {
        return HoleClient.diving() || WormClient.passing();
    }

    /** Gamma burst and merger status lines for the right-hand column */
    private static void events(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship) {
        var level = ship.level();
        long now = level.getGameTime();
        Vec3 me = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        boolean on = Util.getMillis() / 350 % 2 == 0;
        List<Component> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        Long start = GammaBurst.start(level);
        if (start != null) {
            long age = now - start;
            // countdown to the burst, then the wave passing
            int count = 1200, wave = 600;
            if (age < count + wave) {
                lines.add(age < count
                    ? Component.translatable("anomaly.unbound.hud.burst_count",
                        (count - age + 19) / 20)
                    : Component.translatable("anomaly.unbound.hud.burst_wave",
                        (count + wave - age + 19) / 20));
                colors.add(age < count && !on ? Ui.GOLD : Ui.RED);
                // a body between the ship and the source shades it
                var body = GammaBurst.shelter(me, GammaBurst.source(start));
                lines.add(body != null
                    ? Component.translatable("anomaly.unbound.hud.storm_shade", SpaceMap.name(body))
                    : Component.translatable("anomaly.unbound.hud.burst_open"));
                colors.add(body != null ? 0xFF8CF0B8 : Ui.GOLD);
            }
        }
        Long merged = Merger.start(level);
        if (merged != null) {
            double age = now - merged;
            boolean crest = Merger.onCrest(age);
            Component status;
            if (crest) {
                status = Component.translatable("anomaly.unbound.hud.crest",
                    ModKeys.name(ModKeys.SHIP_JUMP));
            } else {
                double next = Merger.nextCrest(age);
                status = next < 0
                    ? Component.translatable("anomaly.unbound.hud.merged")
                    : Component.translatable("anomaly.unbound.hud.waves",
                        Math.max(1, Math.round((next - age) / 20)));
            }
            lines.add(status);
            colors.add(crest ? (on ? Ui.GOLD : 0xFFFFF4C0) : 0xFF7AE8D0);
        }
        side(g, view, "events", 12, lines, colors);
    }

    /** One column of status lines down the cockpit's right edge, placed among
     *  the other right-hand panels by priority */
    private static void side(GuiGraphicsExtractor g, Ui.View view, String id, int priority,
                             List<Component> lines, List<Integer> colors) {
        // An empty list claims no slot.
        if (lines.isEmpty()) { return; }
        int w = 0;
        for (Component l : lines) { w = Math.max(w, KeyHint.width(l)); }
        var slot = SpacePanels.place(view, SpacePanels.Side.RIGHT, id, priority,
            lines.size() * 12, 12, w);
        if (slot == null) { return; }
        // a compact slot keeps only the first line
        int n = slot.compact() ? 1 : lines.size();
        for (int i = 0; i < n; i++) {
            Component l = lines.get(i);
            KeyHint.draw(g, l, slot.x() - KeyHint.width(l), slot.y() + i * 12,
                Ui.alpha(colors.get(i), slot.alpha()));
        }
    }

    /** Solar storm countdown and where to take cover from it */
    private static void storm(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship) {
        var level = ship.level();
        Long start = SolarStorm.start(level);
        if (start == null) { return; }
        long now = level.getGameTime();
        Vec3 me = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double range = me.distanceTo(SpaceMap.SUN.center());
        double front = SolarStorm.front(now, start);
        // A front already past the ship means the storm has gone by, and nothing is shown.
        if (front > range) { return; }
        // under way: seconds until this ship is reached
        long s = Math.max(0, Math.round((front < 0
            ? 1200L - (now - start) + (range - SpaceMap.SUN.radius())
                / 30.0
            : (range - front) / 30.0) / 20));
        boolean on = Util.getMillis() / 350 % 2 == 0;
        Component clock = Component.translatable(
            KEY + (front < 0 ? "storm_flare" : "storm_front"), s);
        var shell = SolarStorm.shelter(me);
        // A dock is looked up only when no body already gives shade.
        Station dock = shell != null ? null : SolarStorm.dock(level.dimension(), me);
        Component third;
        int thirdColor;
        if (shell != null) {
            third = Component.translatable("anomaly.unbound.hud.storm_shade",
                SpaceMap.name(shell));
            thirdColor = 0xFF8CF0B8;
        } else if (dock != null) {
            third = Component.translatable("space.unbound.combat.storm_dock");
            thirdColor = 0xFF8CF0B8;
        } else {
            // otherwise point to the nearest surface to hide behind
            SpaceMap.Body nearest = null;
            double best = Double.MAX_VALUE;
            for (var body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
                // Stars are not offered as cover. The distance is to the surface and can go
                // negative inside a body, so it is clamped where it is shown.
                if (body.star()) { continue; }
                double d = me.distanceTo(body.center()) - body.radius();
                if (d < best) { best = d; nearest = body; }
            }
            third = nearest == null
                ? Component.translatable("anomaly.unbound.hud.storm_open")
                : Component.translatable("anomaly.unbound.hud.storm_hide",
                    SpaceMap.name(nearest), distance(Math.max(0, best)));
            // Blinks red in the last 15 s. The clock line below blinks red from 10 s.
            thirdColor = s < 15 && on ? Ui.RED : Ui.GOLD;
        }
        side(g, view, "storm", 14, List.of(clock, third),
            List.of(s < 10 && on ? Ui.RED : HEAT, thirdColor));
    }

    private static void marker(GuiGraphicsExtractor g, Ui.View view, SkyView sky, Vec3 eye) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { return; }
        for (var point : Anomalies.jumpPoints(level)) {
            mark(g, view, sky, eye, point);
        }
    }

    /** One marker per jump point: brackets and a label once the anomaly is
     *  noticed, a turning tremor ring otherwise. Planet Nine shows from much
     *  farther away than the rest */
    private static void mark(GuiGraphicsExtractor g, Ui.View view, SkyView sky, Vec3 eye,
                             Anomalies.JumpPoint point) {
        var anomaly = point.anomaly();
        Vec3 to = point.center().subtract(eye);
        double distance = to.length();
        boolean noticed = AnomalyClient.knows(anomaly);
        boolean planet = anomaly == Anomaly.PLANET_NINE;
        // Too close for a marker: inside 2500 for Planet Nine and inside 1600 for the rest.
        if (distance < (planet ? 2500.0 : 1600.0)) { return; }
        // An anomaly not yet noticed gets the tremor ring only if it is Planet Nine within
        // 120,000.
        if (!noticed && !(planet && distance <= 120_000)) { return; }
        var dir = new Vector3f((float) (to.x / distance), (float) (to.y / distance),
            (float) (to.z / distance));
        float[] s = new float[2];
        if (!sky.project(dir, s) || !sky.onScreen(s[0], s[1], -8)) { return; }
        float x = s[0], y = s[1];
        long now = Util.getMillis();
        int color = 0xFF000000 | anomaly.color();

        // the body currently aimed at
        var target = ShipTargets.aimed();
        // a visitor is aimed at through the body it is marked on
        var rider = anomaly == Anomaly.VISITOR && Minecraft.getInstance().level != null
            ? AnomalyClient.guestMark(Minecraft.getInstance().level) : null;
        // Aiming counts only once the anomaly is noticed. For a visitor the match is against the
        // body it is marked on.
        boolean aimed = noticed && target != null
            && target.id().equals((rider != null ? rider : point.body()).id());
        if (rider != null && noticed) {
            lead(g, sky, eye, x, y, rider, aimed);
        }

        if (!SkyLabels.show(SkyLabels.Kind.ANOMALY, point.center(), x, y, aimed)) { return; }
        if (noticed) {
            // bracket reach from the apparent size; Planet Nine uses a fixed 110
            double scale = planet ? 110.0 : point.size();
            float reach = Mth.clamp((float) (Math.toDegrees(Math.atan(scale / distance))
                * sky.pixelsPerDegree()), 10.0f, 60.0f) + 4;
            float pulse = 0.5f + 0.5f * Mth.sin(now / 400f);
            Ui.corners(g, x, y, reach + pulse * 1.5f, Ui.alpha(color, 0.85f));

            var name = Component.translatable(anomaly.text("name"));
            // Other anomalies measure to their edge; Planet Nine measures to its centre.
            Component range = distance(distance - point.size() * (planet ? 0 : 1));
            // the jump hint, with the current key binding, only while aimed at
            var gate = !planet && aimed
                ? Component.translatable(KEY + (anomaly == Anomaly.SUPERNOVA
                    ? "light_jump" : "mark_jump"),
                    ModKeys.name(ModKeys.SHIP_JUMP)) : null;
            // Without a label slot the brackets stay drawn, but no text is placed.
            if (!SkyLabels.label("anomaly:" + anomaly.id(), x, y, planet ? 520 : 420, aimed)) { return; }
            int w = Math.max(Math.max(Ui.width(name, 1), Ui.width(range, 1)),
                gate == null ? 0 : KeyHint.width(gate));
            // Two lines give 25 px and three lines give 37 px; the third line is the jump hint.
            int block = (gate == null ? 2 : 3) * 12 + 1;

            // candidate label spots: both flanks first
            int r = Math.round(reach);
            List<int[]> spots = new ArrayList<>();
            // The left flank ends 6 px left of the brackets, so the label's right edge mirrors the
            // right flank's gap.
            int rx = Math.round(x) + r + 6, lx = Math.round(x) - r - 6 - w;
            int ay = Math.round(y) - 12;
            spots.add(new int[]{rx, ay});
            spots.add(new int[]{lx, ay});
            // then stacked above and below the marker, deeper when zoomed in
            int fb = SpaceZoom.amount() > 0.5f ? 4 : 2;
            for (int g2 = 0; g2 < fb; g2++) {
                spots.add(new int[]{Math.round(x) - w / 2, Math.round(y) - r - 4 - block - g2 * (block + 2)});
                spots.add(new int[]{Math.round(x) - w / 2, Math.round(y) + r + 4 + g2 * (block + 2)});
            }
            for (int dy : new int[]{-(block + 2), block + 2}) {
                spots.add(new int[]{rx, ay + dy});
                spots.add(new int[]{lx, ay + dy});
            }
            // pick the spot overlapping least with what the HUD already drew
            var taken = ShipHud.taken();
            // ties keep the first in preference order — flanks before stacks
            int[] best = spots.get(0);
            // The overlap area is summed as a long. The strict < keeps the earlier spot on ties,
            // and a zero-overlap spot ends the search at once. If every spot is rejected for
            // leaving the screen, best stays the right flank.
            long bestLoss = Long.MAX_VALUE;
            for (int[] spot : spots) {
                int[] rect = {spot[0] - 2, spot[1] - 1, spot[0] + w + 2, spot[1] + block};
                // stay on screen and clear of the bottom band
                if (rect[0] < 0 || rect[2] > view.width()
                    || rect[1] < 0 || rect[3] > view.height() - 72) {
                    continue;
                }
                long hit = 0;
                for (int[] t : taken) {
                    hit += (long) Math.max(0, Math.min(rect[2], t[2]) - Math.max(rect[0], t[0]))
                        * Math.max(0, Math.min(rect[3], t[3]) - Math.max(rect[1], t[1]));
                }
                if (hit < bestLoss) { bestLoss = hit; best = spot; }
                if (hit == 0) { break; }
            }
            // Recorded so that labels drawn later in the frame steer around this one.
            taken.add(new int[]{best[0] - 2, best[1] - 1, best[0] + w + 2, best[1] + block});
            // Only the stacked spots use this x, so the thread is drawn for labels placed above or
            // below the marker, never for flank labels.
            if (best[0] == Math.round(x) - w / 2) {
                // drawn above or below, a thread ties the label to the brackets
                if (best[1] > Math.round(y) + r + 4 + 1) {
                    g.fill(Math.round(x), Math.round(y) + r + 2, Math.round(x) + 1,
                        best[1] - 1, Ui.alpha(color, 0.45f));
                } else if (best[1] + block < Math.round(y) - r - 4 - 1) {
                    g.fill(Math.round(x), best[1] + block + 1,
                        Math.round(x) + 1, Math.round(y) - r - 2, Ui.alpha(color, 0.45f));
                }
            }
            Ui.text(g, name, best[0], best[1], color, 1);
            SkyLabels.badge(g, "anomaly:" + anomaly.id(), best[0] + Ui.width(name, 1) + 4, best[1]);
            Ui.text(g, range, best[0], best[1] + 12, Ui.TEXT_DIM, 1);
            if (gate != null) {
                KeyHint.draw(g, gate, best[0], best[1] + 24 + 1, Ui.alpha(Ui.GOLD, 0.9f));
            }
            return;
        }
        // not yet noticed: an eight-pip ring turning where the mass is, with
        // the notice progress drawn around it
        float held = AnomalyEffects.noticeHold();
        for (int i = 0; i < 8; i++) {
            // Each pip is a 0.42-radian arc, and the ring turns one radian every 1.6 s.
            float a = (float) (Math.PI * 2 * i / 8) + now / 1600f;
            Ui.arc(g, x, y, 9, a, a + 0.42f, 1.2f, Ui.alpha(VIOLET, 0.55f));
        }
        if (held > 0) {
            Ui.arc(g, x, y, 13, -(float) Math.PI / 2,
                -(float) Math.PI / 2 + (float) (Math.PI * 2) * held, 2, VIOLET);
        }
        Ui.text(g, Component.translatable("anomaly.unbound.hud.tremor"),
            Math.round(x + 16), Math.round(y - 6), Ui.alpha(VIOLET, 0.8f), 1);
    }

    /** A dashed line from the marker to the body a visitor is marked on, a
     *  diamond on that body, and the jump charge around it */
    private static void lead(GuiGraphicsExtractor g, SkyView sky, Vec3 eye, float ox, float oy,
                             SpaceMap.Body body, boolean aimed) {
        Vec3 to = body.center().subtract(eye);
        double distance = to.length();
        // Under 1 unit away, the direction cannot be normalised reliably, so nothing is drawn.
        if (distance < 1) { return; }
        float[] to2 = new float[2];
        var d = new Vector3f((float)(to.x / distance), (float)(to.y / distance),
            (float)(to.z / distance));
        if (!sky.project(d, to2) || !sky.onScreen(to2[0], to2[1], -8)) { return; }
        int color = aimed ? Ui.GOLD : 0xFFFFB48C;
        int solidColor = Ui.alpha(color, 0.9f);
        int fade = Ui.alpha(solidColor, 0.6f);
        Ui.dashes(g, ox, oy, to2[0], to2[1], 1, fade, 5, 4, Util.getMillis() / 60f);
        // a diamond on the body, larger while aimed at
        float arm = aimed ? 6 : 4.5f;
        float dx = to2[0], dy = to2[1];
        Ui.line(g, dx - arm, dy, dx, dy - arm, 1.5f, solidColor);
        Ui.line(g, dx, dy - arm, dx + arm, dy, 1.5f, solidColor);
        Ui.line(g, dx + arm, dy, dx, dy + arm, 1.5f, solidColor);
        Ui.line(g, dx, dy + arm, dx - arm, dy, 1.5f, solidColor);
        // the charge reads ON the object it is for, not across the screen
        if (body == ShipJumpClient.charging() && ShipJumpClient.charge() > 0) {
            Ui.arc(g, to2[0], to2[1], 11, 0, (float) (Math.PI * 2) * ShipJumpClient.charge(),
                2, Ui.GOLD);
        }
    }

    /** Flash tint and toast cards for a player who is not flying a ship.
     *  Returns whether anything was drawn */
    public static boolean overlay(GuiGraphicsExtractor g) {
        Minecraft c = Minecraft.getInstance();
        // in the cockpit the ship's own HUD shows these
        if (c.player == null || c.player.getVehicle() instanceof ShipEntity || c.gui.hud.isHidden()) {
            return false;
        }
        float flash = AnomalyEffects.flash();
        // with post effects on, the solar system shows the flash itself unless
        // the deck view is up
        if (Quality.post() && c.level != null
            && SpaceMap.SOLAR_SYSTEM.equals(c.level.dimension()) && !DeckView.active()) {
            flash = 0;
        }
        long now = Util.getMillis();
        // Expired toasts go first, so an old toast alone never keeps the overlay drawing.
        TOASTS.removeIf(t -> now - t.at() > TOAST);
        if (flash <= 0.01f && TOASTS.isEmpty()) { return false; }
        var view = Ui.begin(g, 0, 0);
        if (flash > 0.01f) {
            var screen = AnomalyEffects.screen();
            int tint = 0xFF000000 | Math.round(screen[5]*255) << 16
                | Math.round(screen[6]*255) << 8 | Math.round(screen[7]*255);
            g.fill(0, 0, view.width(), view.height(), Ui.alpha(tint, 0.6f * flash));
        }
        // stack downward, below the top-centre cards
        int toastY = toastTop(view);
        for (Toast t : TOASTS) {
            float age = (now - t.at()) / (float) TOAST;
            // Fades in over the first eighth of the lifetime (450 ms of 3600) and out over the
            // last fifth (720 ms).
            float alpha = Math.min(1, age * 8) * Math.min(1, (1 - age) * 5);
            int half = Math.max(Ui.width(t.title(), 2), Ui.width(t.line(), 1)) / 2 + 10;
            // Pushed below the top-centre toast cards wherever they overlap this card's width.
            int ty = Math.max(toastY, HudTop.toastsBottom(view, view.width() / 2 + half + 8) + 6);
            int lift = Ui.headroom(t.title(), 2, 4);
            g.fill(view.width() / 2 - half, ty - 4, view.width() / 2 + half, ty + 32 + lift,
                Ui.alpha(0xFF050814, 0.55f * alpha));
            Ui.textCentered(g, t.title(), view.width() / 2, ty + lift, Ui.alpha(t.color(), alpha), 2);
            Ui.textCentered(g, t.line(), view.width() / 2, ty + 20 + lift, Ui.alpha(Ui.TEXT, 0.9f * alpha), 1);
            toastY = ty + 34 + lift;
        }
        // Matches Ui.begin above; the early returns happen before begin, so they need no end.
        Ui.end(g);
        return true;
    }

    /** Planet Nine readouts within 1200 of its centre: horizon, pull, time
     *  dilation, ergosphere and disk */
    private static void panel(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship) {
        Vec3 eye = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double distance = eye.distanceTo(PlanetNine.CENTER);
        if (distance > 1_200) { return; }
        List<Component> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        lines.add(caps(Component.translatable(Anomaly.PLANET_NINE.text("name"))));
        colors.add(VIOLET);
        double t = HoleHud.secondsToHorizon(ship, eye, distance);
        // The horizon distance is the distance to the centre less 10, clamped at 0. The countdown
        // shows only under 12 s, rounded up and at least 1.
        lines.add(t < 12
            ? Component.translatable("anomaly.unbound.hud.horizon_time",
                Math.round(Math.max(0, distance - 10)), Math.max(1, (int) Math.ceil(t)))
            : Component.translatable("anomaly.unbound.hud.horizon",
                Math.round(Math.max(0, distance - 10))));
        colors.add(t < 6 ? Ui.RED : t < 12 ? Ui.GOLD : Ui.TEXT);
        // Multiplied by 20 to turn the per-tick fall into a per-second pull.
        double fall = AnomalyFlight.fall().length() * 20;
        // row index of the pull line, which gets a pip bar
        int bar = -1;
        if (fall > 0.5) {
            bar = lines.size();
            lines.add(Component.translatable("anomaly.unbound.hud.pull", Math.round(fall)));
            colors.add(fall > 60 ? Ui.RED : fall > 25 ? Ui.GOLD : Ui.TEXT_DIM);
        }
        if (distance < 70) {
            lines.add(Component.translatable("anomaly.unbound.hud.well",
                Texts.decimal(PlanetNine.dilation(eye), 2),
                // the ship's clock first, then the world's
                clock(AnomalyEffects.shipSeconds()), clock(AnomalyEffects.worldSeconds())));
            colors.add(Ui.CYAN);
        }
        if (PlanetNine.inErgosphere(eye)) {
            lines.add(Component.translatable("anomaly.unbound.hud.ergosphere",
                ModKeys.name(ModKeys.SHIP_JETTISON)));
            colors.add(Ui.GOLD);
        } else if (distance < 102) {
            lines.add(Component.translatable("anomaly.unbound.hud.ergosphere_near"));
            colors.add(Ui.TEXT_DIM);
        }
        if (PlanetNine.inDisk(eye)) {
            lines.add(Component.translatable("anomaly.unbound.hud.disk",
                AnomalyClient.plasma(), 12));
            colors.add(HEAT);
        }
        int w = 0;
        for (Component l : lines) { w = Math.max(w, KeyHint.width(l)); }
        var slot = SpacePanels.place(view, SpacePanels.Side.RIGHT, "hole", 20,
            lines.size() * 12 + 2, 12, w + 40);
        if (slot == null) { return; }
        if (slot.compact()) {
            // compact: the name and the horizon line on one line
            var one = lines.get(0).copy().append(" · ").append(lines.get(1));
            KeyHint.draw(g, one, slot.x() - KeyHint.width(one), slot.y(),
                Ui.alpha(colors.get(1), slot.alpha()));
            return;
        }
        int y = slot.y();
        // a backing plate that fades in as the ship closes in
        float plate = (float) Mth.clamp((370 - distance) / 160, 0, 1);
        if (plate > 0.01f) {
            int pw = 0;
            for (Component l : lines) { pw = Math.max(pw, KeyHint.width(l)); }
            g.fill(view.width() - 26 - pw - 40, y - 4, view.width() - 20,
                y + lines.size() * 12 + 2, Ui.alpha(0xFF050814, 0.6f * plate));
        }
        for (int i = 0; i < lines.size(); i++) {
            Component l = lines.get(i);
            int x = view.width() - 26 - KeyHint.width(l);
            KeyHint.draw(g, l, x, y + i * 12, colors.get(i));
            // five pips, lit left to right as the pull climbs
            if (i == bar) {
                // A pull of 100 or more lights all five pips. A pip lights once p*5 passes its
                // index plus 0.5, so a pull of 30 (p 0.3) lights one pip.
                float p = Mth.clamp((float) (fall / 100), 0, 1);
                int by = y + i * 12 + 1;
                for (int s = 0; s < 5; s++) {
                    int bx = x - 8 - (5 - s) * 5;
                    g.fill(bx, by, bx + 4, by + 6, p * 5 > s + 0.5f
                        ? colors.get(i) : Ui.alpha(Ui.SLATE, 0.8f));
                }
            }
        }
    }

    /** Hull heat gauge, with the scoop rate while in the corona and an alarm
     *  from 0.7 up */
    private static void heat(GuiGraphicsExtractor g, Ui.View view, ShipEntity ship) {
        float heat = AnomalyClient.heat();
        float corona = AnomalyEffects.corona();
        if (heat <= 0.01f && corona <= 0) { return; }
        int w = 120;
        int x = view.width() - 26 - w;
        Component storm = Component.translatable("anomaly.unbound.hud.heat",
            Math.round(heat * 100));
        int colorHeat = heat >= 1 ? Ui.RED : heat >= 0.7f ? Ui.GOLD : HEAT;
        // the scoop rate, shown while in the corona
        Component scoop = corona > 0
            ? Component.translatable("anomaly.unbound.hud.scoop",
                Texts.decimal(AnomalyEffects.scoopRate(), 2)) : null;
        int wing = 18 + (scoop == null ? 0 : 12);
        var slot = SpacePanels.place(view, SpacePanels.Side.RIGHT, "heat", 10, wing, wing,
            Math.max(w, Math.max(Ui.width(storm, 1),
                scoop == null ? 0 : Ui.width(scoop, 1))));
        // A missing slot does not end the method: y = -1000 pushes the gauge and text off screen,
        // so the overheat alarm below still fires even when the right column has no room for the
        // gauge.
        int y = slot == null ? -1000 : slot.y();
        // a backing plate while in the corona or running hot
        if (corona > 0 || heat > 0.3f) {
            int pw = Math.max(w, Math.max(Ui.width(storm, 1),
                scoop == null ? 0 : Ui.width(scoop, 1)));
            // The plate is fully opaque while above 0.3 heat; otherwise it follows corona depth
            // and reaches full at 0.5.
            float plate = Math.max(Math.min(1, corona * 2), heat > 0.3f ? 1 : 0);
            g.fill(view.width() - 26 - pw - 6, y - 4, view.width() - 20,
                y + (scoop == null ? 2 : 3) * 12 + 6, Ui.alpha(0xFF050814, 0.5f * plate));
        }
        Ui.text(g, storm, view.width() - 26 - Ui.width(storm, 1), y, colorHeat, 1);

        // the gauge runs to 1.4, with ticks at 0.7, 1.0 and 1.25
        int bx = x, by = y + 12 + 2, bh = 3;
        g.fill(bx, by, bx + w, by + bh, Ui.alpha(Ui.SLATE, 0.7f));
        g.fill(bx, by, bx + Math.round(w * Mth.clamp(heat / 1.4f, 0, 1)), by + bh, colorHeat);
        for (float mark : new float[]{0.7f, 1, 1.25f}) {
            int mx = bx + Math.round(w * mark / 1.4f);
            g.fill(mx, by - 2, mx + 1, by + bh + 2, Ui.alpha(Ui.TEXT, 0.7f));
        }
        if (scoop != null) {
            Ui.text(g, scoop, view.width() - 26 - Ui.width(scoop, 1), by + bh + 3,
                Ui.alpha(Ui.CYAN, 0.9f), 1);
        }
        if (heat >= 0.7f) {
            boolean on = Util.getMillis() / 300 % 2 == 0;
            // Message by level: overheat from 0.7, burning from 1, modules from 1.15.
            alarm(g, view, Component.translatable(KEY +
                (heat >= 1.15f ? "modules" : heat >= 1 ? "burning" : "overheat")), Ui.RED);
        }
    }

    /** Toasts start at least a fifth of the way down the screen */
    private static int toastTop(Ui.View view) {
        // Example: a 720-pixel-high screen gives 144.
        return Math.max(96, Math.round(view.height() * 0.2f));
    }

    private static Component caps(Component text) {
        // Uses the root locale so that upper-casing does not follow locale-specific letter rules.
        return Component.literal(text.getString().toUpperCase(java.util.Locale.ROOT));
    }

    /** Whole metres below 10 km, kilometres to one decimal above */
    private static Component distance(double m) {
        return m < 10_000
            ? Component.translatable("anomaly.unbound.hud.distance", Math.round(m))
            : Component.translatable("anomaly.unbound.hud.distance_far",
                Texts.decimal(m / 1000, 1));
    }

    /** Seconds as mm:ss */
    private static String clock(double seconds) {
        // Floored to whole seconds, with minutes not wrapped into hours: 125.7 gives 02:05 and
        // 3725 gives 62:05.
        long s = (long) Math.floor(seconds);
        return String.format(java.util.Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }
}
