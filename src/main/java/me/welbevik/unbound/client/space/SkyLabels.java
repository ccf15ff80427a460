package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.comet.CometNucleus;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The marks-mode logic: which of the sky's marks are worth printing, and which should share one badge.
 */
public final class SkyLabels {
    private static final String KEY = "ship.unbound.ux.marks.";

    /** the sort of thing a mark stands for, which decides whether a mode keeps it */
    public enum Kind { BODY, SITE, STATION, ANOMALY, COMET, SCAN, NEAR, LOOT, COURSE, DANGER }

    /** how many marks the sky may carry: everything known, only what matters, nothing */
    public enum Mode { ALL, IMPORTANT, HIDDEN }

    /// how close two marks have to be on screen to count as one cloud
    private static final float SPREAD_X = 64f;
    private static final float SPREAD_Y = 26f;

    /** the legacy look: every mark shown, no grouping, no occlusion, no badges */
    public static boolean legacy;

    /**
     * Starts far in the past so the 2200 ms mode toast never shows before the first change.
     */
    private static Mode mode = Mode.ALL;
    private static long modeAt = -100_000L;
    /**
     * Filled by label() during a frame and consumed by the next begin(), so grouping always lags
     * one frame behind.
     */
    private static List<Anchor> anchors = new ArrayList<>();
    private static Map<String, Integer> heads = Map.of();
    private static Set<String> members = Set.of();
    private static List<AABB> occluders = List.of();
    private static List<double[]> globes = List.of();
    private static int frames;
    private static Vec3 eye = Vec3.ZERO;

    private SkyLabels() {}

    public static Mode mode() {
        return mode;
    }

    /** cycles the mode on each press of the marks key while in space */
    static void tick(ShipEntity ship) {
        // Drains every queued press; presses made outside space are used up without changing the
        // mode.
        while (ModKeys.SHIP_MARKS.consumeClick()) {
            if (!ship.inSpace()) continue;
            // Cycles in enum order: ALL, IMPORTANT, HIDDEN, then back to ALL.
            mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            modeAt = Util.getMillis();
            // The click's pitch rises with how many marks the new mode keeps.
            Ui.play(SoundEvents.UI_BUTTON_CLICK, mode == Mode.HIDDEN ? 0.8f : mode == Mode.IMPORTANT ? 1.1f : 1.4f, 0.35f);
        }
    }

    /** sets the mode directly */
    public static void set(Mode to) {
        mode = to;
        modeAt = Util.getMillis();
    }

    /**
     * What the marks signed up last frame: the heads of each cloud with how many more hang behind it, and which
     * marks were folded into another's cloud. Heavier marks are placed first; pinned marks are never folded.
     */
    static void begin(ClientLevel level, ShipEntity ship, Vec3 camera) {
        eye = camera;
        var gathered = new ArrayList<>(anchors);
        // Heaviest first, so heavier marks become heads. List.sort is stable, so equal weights
        // keep their registration order.
        gathered.sort(Comparator.comparingInt(Anchor::weight).reversed());
        var counts = new HashMap<String, Integer>();
        var shut = new HashSet<String>();
        var shown = new ArrayList<Anchor>();

        for (var anchor : gathered) {
            Anchor head = null;
            for (var kept : shown) {
                // The cloud test is a box, not a distance. Marks 50 px apart across and 20 px
                // apart down share a cloud, but 64 px across never does.
                if (Math.abs(kept.x() - anchor.x()) < SPREAD_X && Math.abs(kept.y() - anchor.y()) < SPREAD_Y) {
                    head = kept;
                    break;
                }
            }
            // Weight 100_000 and up (label() gives this to danger marks) always gets its own head,
            // even inside another cloud.
            if (head == null || anchor.weight() >= 100_000) {
                shown.add(anchor);
                // A head with nothing folded behind it keeps a count of 0, so more() returns 0 and
                // no badge is drawn.
                counts.putIfAbsent(anchor.id(), 0);
                continue;
            }
            shut.add(anchor.id());
            // A folded mark joins the first head found in placement order, which need not be the
            // nearest.
            counts.merge(head.id(), 1, Integer::sum);
        }
        heads = counts;
        members = shut;
        // A fresh list, so marks registered this frame cannot mix into the grouping just made.
        anchors = new ArrayList<>();

        // occluders and globes are refreshed every fourth frame
        if (frames++ % 4 == 0) {
            occluders = occluders(level, ship, camera);
            globes = globes(level, camera);
        }
    }

    /** the sky's bodies within reach, as round occluders for the mark ray */
    private static List<double[]> globes(ClientLevel level, Vec3 camera) {
        var out = new ArrayList<double[]>();
        for (var body : SpaceMap.bodies(level.dimension())) {
            var distance = body.center().distanceTo(camera);
            // Skips bodies that hold the eye or lie beyond 55 radii. A radius-100 body only counts
            // between 100 and 5500 away.
            if (body.radius() <= 0 || distance <= body.radius() || distance >= body.radius() * 55) continue;
            out.add(new double[] { body.center().x, body.center().y, body.center().z, body.radius() });
        }
        return out;
    }

    private static List<AABB> occluders(ClientLevel level, ShipEntity ship, Vec3 camera) {
        var out = new ArrayList<AABB>();
        var me = Minecraft.getInstance().player;
        var pad = 360.0;
        // A 720-unit cube centred on the camera.
        var near = new AABB(camera, camera).inflate(pad); // occluders are only gathered this far around the eye
        for (var entity : level.getEntities((Entity) null, near, e -> e != ship && e != me && (
            e instanceof ShipEntity
                || e instanceof DriftRock
                || e instanceof CometNucleus
                || e instanceof RaiderEntity
                || e instanceof Creature))) {
            var box = entity.getBoundingBox();
            // a comet's box is shrunk toward its core
            if (entity instanceof CometNucleus) {
                box = box.deflate(box.getXsize() * 0.2, box.getYsize() * 0.2, box.getZsize() * 0.2);
            }
            out.add(box);
        }
        // nearby stations, their boxes shrunk by 8 on every side
        for (var station : Stations.in(level.dimension())) {
            // Compared squared, so this is a 2500-unit radius.
            if (station.center().distanceToSqr(camera) < 2500 * 2500) out.add(station.box().deflate(8));
        }
        return out;
    }

    /** whether a body or an occluder box stands between the eye and the mark */
    public static boolean occluded(Vec3 point) {
        for (var globe : globes) {
            // a mark on or just above a body's surface is not hidden by that body
            var d = new Vec3(point.x - globe[0], point.y - globe[1], point.z - globe[2]);
            // 1.44 is 1.2 squared, so a mark within 1.2 radii of the centre ignores that body.
            if (d.lengthSqr() < globe[3] * globe[3] * 1.44) continue;
            var ray = point.subtract(eye);
            var length = ray.length();
            if (length < 1e-6) continue;
            // t is the body centre's distance along the ray. Only bodies strictly between the eye
            // and the mark can hide it.
            var t = ((globe[0] - eye.x) * ray.x + (globe[1] - eye.y) * ray.y + (globe[2] - eye.z) * ray.z) / length;
            if (t <= 0 || t >= length) continue;
            var px = (eye.x + ray.x / length * t) - globe[0];
            var py = (eye.y + ray.y / length * t) - globe[1];
            var pz = (eye.z + ray.z / length * t) - globe[2];
            // the ray's closest approach passes inside the body
            if (px * px + py * py + pz * pz < globe[3] * globe[3] * 0.94) return true;
        }
        if (occluders.isEmpty()) return false;
        var range = eye.distanceTo(point);
        for (var box : occluders) {
            // a mark inside or right next to the box, or an eye inside it, is not hidden by that box
            if (box.inflate(6).contains(point) || box.contains(eye)) continue;
            var hit = box.clip(eye, point);
            // A hit within 2 units of the mark does not count, so a surface the mark sits on does
            // not hide it.
            if (hit.isPresent() && hit.get().distanceTo(eye) < range - 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Should this mark be shown right now? DANGER marks always, everything else per the mode; while zoomed only the
     * kinds and screen area {@link SpaceZoom} keeps. Marks the zoom already knows skip the zoom and occlusion tests.
     */
    public static boolean show(Kind kind, @org.jspecify.annotations.Nullable Vec3 where, float sx, float sy, boolean zoomKnows) {
        // DANGER marks and legacy mode skip the mode, zoom and occlusion tests alike.
        if (kind == Kind.DANGER || legacy) return true;
        if (mode == Mode.HIDDEN) return false;
        var standing = zoomKnows;
        // IMPORTANT keeps only COURSE and NEAR marks, plus marks the zoom already knows.
        if (mode == Mode.IMPORTANT && !standing && kind != Kind.COURSE && kind != Kind.NEAR) return false;
        if (SpaceZoom.active() && !standing && (!SpaceZoom.passes(kind) || !SpaceZoom.inside(sx, sy))) {
            return false;
        }
        // A mark with no world point cannot be tested for occlusion and is shown.
        return standing || where == null || !occluded(where);
    }

    /** a mark registers its screen spot for the next grouping; true when its text should be drawn this frame */
    public static boolean label(String id, float sx, float sy, int weight, boolean danger) {
        // Danger marks get weight 100_000 so begin() never folds them into another cloud.
        anchors.add(new Anchor(id, sx, sy, danger ? 100_000 : weight));
        // Decided from last frame's members. Past half zoom every label is drawn, and badge() is
        // hidden to match.
        return legacy || danger || SpaceZoom.amount() > 0.5f || !members.contains(id);
    }

    /** how many more marks hang behind this cloud head -- the badge's number ('+N') */
    public static int more(String id) {
        return heads.getOrDefault(id, 0);
    }

    /** paints the head's '+N' badge */
    public static void badge(GuiGraphicsExtractor g, String id, int x, int y) {
        var count = more(id);
        if (count <= 0 || legacy || SpaceZoom.amount() > 0.5f) return;
        var text = Component.literal("+" + count);
        var width = Ui.width(text, 1) + 6;
        g.fill(x, y - 1, x + width, y + 9, Ui.alpha(0xFF0A1020, 0.75f));
        g.fill(x, y - 1, x + width, y, Ui.alpha(Ui.GOLD, 0.6f));
        Ui.text(g, text, x + 3, y, Ui.alpha(Ui.GOLD, 0.95f), 1);
    }

    /** the status line: the current mode and the key that changes it */
    static Component hint() {
        return Component.translatable(KEY + "hint", ModKeys.name(ModKeys.SHIP_MARKS), Component.translatable(KEY + mode.name().toLowerCase(Locale.ROOT)));
    }

    /** the toast after a keypress: which mode you're in, and a note on danger marks outside ALL */
    static void drawMode(GuiGraphicsExtractor g, Ui.View view) {
        var passed = Util.getMillis() - modeAt;
        if (passed > 2200) return;
        // Fades in over 120 ms and out over the last 400 ms. At 2000 ms the fade is 200/400 = 0.5.
        var fade = Math.min(1f, passed / 120f) * Math.min(1f, (2200 - passed) / 400f);
        var name = Component.translatable(KEY + "now", Component.translatable(KEY + mode.name().toLowerCase(Locale.ROOT)));
        var amber = mode == Mode.ALL ? null : Component.translatable(KEY + "danger");
        var cx = view.width() / 2;
        var y = view.height() / 2 + 24;
        // This is a half-width: the box spans cx - width to cx + width.
        var width = Math.max(Ui.width(name, 1), amber == null ? 0 : Ui.width(amber, 1)) / 2 + 8;
        g.fill(cx - width, y - 3, cx + width, y + (amber == null ? 11 : 23), Ui.alpha(0xFF050814, 0.6f * fade));
        Ui.textCentered(g, name, cx, y, Ui.alpha(Ui.CYAN, fade), 1);
        if (amber != null) Ui.textCentered(g, amber, cx, y + 12, Ui.alpha(Ui.TEXT_DIM, fade), 1);
        // report the toast's box to the top row
        HudTop.report(new HudTop.Box("marks mode", cx - width, y - 3, 2 * width, amber == null ? 14 : 26));
        // the three modes as dots: which one you are standing in, at a glance
        for (var i = 0; i < 3; i++) {
            // Three dots, one per Mode; the lit dot is the one matching the current mode's
            // ordinal.
            Ui.disc(g, cx - 10 + i * 10, y + (amber == null ? 16 : 28), 1.6f, Ui.alpha(i == mode.ordinal() ? Ui.GOLD : Ui.SLATE, fade), 1);
        }
    }

    /**
     * A summary of the current state: the mode, the occluder count, the heads with how many more hang behind them,
     * and how many marks were folded away.
     */
    public static String describe() {
        var out = new StringBuilder("mode=" + mode + " occluders=" + occluders.size() + " heads=");
        // Heads with nothing folded are left out, and the rest are sorted by id so the output is
        // stable.
        heads.entrySet().stream().filter(entry -> entry.getValue() > 0).sorted(Map.Entry.comparingByKey()).forEach(entry -> out.append(entry.getKey()).append("+").append(entry.getValue()).append(' '));
        out.append("members=").append(members.size());
        return out.toString();
    }

    /** the occlusion test at a world point with this frame's occluders */
    public static boolean test(Vec3 point) {
        return occluded(point);
    }

    private record Anchor(String id, float x, float y, int weight) {}
}
