package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.moment.MomentOverlay;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.aboard.AutopilotHud;
import me.welbevik.unbound.client.space.anomaly.AnomalyHud;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.combat.CombatHud;
import me.welbevik.unbound.client.space.combat.StormFx;
import me.welbevik.unbound.client.space.comet.CometHud;
import me.welbevik.unbound.client.space.far.FarHud;
import me.welbevik.unbound.client.space.mystery.WowHud;
import me.welbevik.unbound.client.space.rescue.RescueHud;
import me.welbevik.unbound.client.space.research.ModuleHud;
import me.welbevik.unbound.client.space.stellar.StarJump;
import me.welbevik.unbound.client.space.stellar.StellarHud;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.BeltFlight;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.focus.SewnRoads;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.realm.RealmTravel;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The ship's flight HUD: sky markers, reticle and live flight readouts.
 */
public final class ShipHud {
    private static final String KEY = "ship.unbound.hud.";

    private ShipHud() {}

    /**
     * When the ship last left the ground, tracked on the client; -1 until
     * the first takeoff or airborne frame.
     */
    private static long airborneSince = -1L;

    /** Start the airborne clock and remember where the ship lifted off. */
    static void rememberTakeoff(ShipEntity s) {
        airborneSince = Util.getMillis();
        var body = SpaceMap.bodyOf(s.level().dimension());
        // One site per body: a later takeoff from the same body replaces the earlier pin. Takeoffs
        // from a dimension with no body only restart the clock.
        if (body != null) SITES.put(body.id(), new double[]{s.getX(), s.getZ()});
    }

    /**
     * Takeoff sites, keyed by the body lifted from, valued as the ship's
     * x and z on that body's surface.
     */
    private static final Map<String, double[]> SITES = new HashMap<>();

    public static boolean active() {
        var p = Minecraft.getInstance().player;
        // Keeps drawing while the shutter is still closing.
        return p != null && p.getVehicle() instanceof ShipEntity
                || ShipShutter.amount() > 0f;
    }

    public static void draw(GuiGraphicsExtractor g) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        // One view for the whole frame; every layer below draws through it.
        Ui.View view = Ui.begin(g, 0, 0);
        // A hidden HUD skips every ship layer, but the transition overlays and shutter below still
        // draw.
        if (p != null && p.getVehicle() instanceof ShipEntity s && !mc.gui.hud.isHidden()) {
            SkyView sky = new SkyView(view);
            if (s.inSpace()) {
                // A fault, a storm dropout or a star's breath blanks the
                // sky markers.
                boolean blind = AnomalyHud.diving() || StormFx.dropout() || StarJump.dark(0);

                // Fresh exclusion frame: the space panels claim first, then
                // the boxes the HUD layout last placed.
                TAKEN.clear();
                // Panels begin before any slot is placed this frame; the label layer begins before
                // markers ask it to show or label anything.
                SpacePanels.begin(view, CockpitView.panelInView());
                for (HudTop.Box b : HudLayout.lastBoxes()) TAKEN.add(new int[]{b.x(), b.y(), b.right(), b.bottom()});

                if (s.level() instanceof ClientLevel cl) SkyLabels.begin(cl, s, SpaceEye.position());
                SpaceZoom.backdrop(g, view, sky);
                if (!blind) {
                    markers(g, view, sky, s);
                    // The scanner's contacts.
                    ScanMarks.draw(g, view, sky, s);
                }
                if (!StarJump.dark(0)) AnomalyHud.draw(g, view, sky, s);
                if (!StarJump.dark(0)) WowHud.draw(g, view, sky, s);
                if (!StarJump.dark(0)) ModuleHud.draw(g, view, sky, s);
                if (!blind) CometHud.draw(g, view, sky, s);
                StellarHud.draw(g, view, sky, s);
                FarHud.draw(g, view, sky, s);
            }
            Ui.layer(g);

            if (!StarJump.dark(2)) reticle(g, view, sky, s);
            CombatHud.draw(g, view, sky, s);
            RescueHud.draw(g, view, sky, s);
            ConvoyClient.draw(g, view, sky, s);
            if (!StarJump.dark(3)) readouts(g, view, s);
            if (s.inSpace() && !StarJump.dark(1)) {
                SpaceZoom.draw(g, view, sky, s);
                SkyLabels.drawMode(g, view);
            }
            if (!StarJump.dark(1)) AutopilotHud.draw(g, view, s);
            // Hints are flushed last, after every widget has added its own.
            ShipHints.flush(g, view);
        }
        // Transition overlays sit above the ship readouts and draw even
        // when the HUD is hidden.
        Ui.layer(g);
        StellarHud.overlay(g, view);
        WayfarerFx.overlay(g, view);
        FarHud.overlay(g, view);
        // The shutter covers everything else.
        ShipShutter.draw(g, view);
        Ui.end(g);
    }

    /**
     * Screen boxes already claimed this frame, as {x0, y0, x1, y1}; labels
     * check against it and add their own. Rebuilt at the top of {@code draw}.
     */
    private static final java.util.List<int[]> TAKEN = new java.util.ArrayList<>();

    /** The shared exclusion frame, by reference. */
    public static java.util.List<int[]> taken() { return TAKEN; }

    /** Whether the local player is flying this ship. */
    public static boolean piloting(ShipEntity s) {
        // Reference comparison with the local player; false whenever there is no pilot.
        return s.pilot() == Minecraft.getInstance().player;
    }

    private static void markers(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity me) {
        Vec3 pos = SpaceEye.position();
        SpaceMap.Body aimed = ShipTargets.aimed();
        SpaceMap.Body target = me.jumpTarget();
        // Closing speed in blocks per second, for the ETA.
        double closing = me.getDeltaMovement().length() * 20.0;
        // Bodies this viewer may not see yet are dropped.
        List<SpaceMap.Body> visible = new ArrayList<>(SpaceMap.bodies(me.level().dimension()));
        visible.removeIf(b -> RealmSpaces.concealed(b,
                ModCommon.client().progress(), pos));
        // Sorts by distance to the surface, not the centre, so a large body can outrank a nearer
        // small one; inside a body the key goes negative. The later sort by labelled-first only
        // reorders between its two groups, and List.sort is stable, so nearest-first holds within
        // each group.
        visible.sort(Comparator.comparingDouble(b -> b.center().distanceTo(pos) - b.radius()));
        Set<SpaceMap.Body> lit = new HashSet<>();
        Set<SpaceMap.Body> headline = new HashSet<>();
        // The two nearest are always labelled; so are stars, landable
        // bodies and the aimed, targeted or locked body.
        for (int i = 0; i < Math.min(2, visible.size()); i++) { lit.add(visible.get(i)); headline.add(visible.get(i)); }
        for (SpaceMap.Body b : visible) {
            if (b.star() || SpaceMap.landable(b, me.pilot()) || b == aimed || b == target || b == ShipTargets.locked())
                lit.add(b);
        }
        // Labelled bodies go first so they get first pick of label space.
        visible.sort(Comparator.comparingInt(b -> lit.contains(b) ? 0 : 1));
        List<int[]> taken = TAKEN;
        CombatHud.reserve(sky, me, taken);
        // Labels must end at least 72 px above the bottom edge, keeping them off the speed
        // readout, whose number sits at h - 60.
        int bottomCap = view.height() - 72;
        // Order of claims matters: combat reservations, then site labels, then station marks all
        // take space before any body label, so those win on overlap.
        sites(g, sky, pos, taken);
        if (me.level() instanceof ClientLevel cl)
            StationSky.hud(g, sky, pos, cl, taken);
        // The jump key hint shows on the aimed body when no jump is set
        // and the jump would be worth it.
        boolean offerCharge = aimed != null && target == null && piloting(me)
                && (aimed != ShipJumpClient.charging() || ShipJumpClient.charge() <= 0f)
                && ShipJump.worth(me.position(), aimed);
        net.minecraft.network.chat.MutableComponent offer = Component.translatable(
                KEY + "jump_hint", ModKeys.name(ModKeys.SHIP_JUMP));
        if (offerCharge) {
            // Reserve the hint's box above the aimed body's label anchor
            // before any label is placed.
            Vec3 to = aimed.center().subtract(pos);
            double d = to.length();
            float[] sp = new float[2];
            if (sky.project(new Vector3f((float) (to.x / d), (float) (to.y / d), (float) (to.z / d)), sp) && sky.onScreen(sp[0], sp[1], -12)) {
                // Angular radius in degrees, with asin clamped at 1 so a viewer inside the radius
                // gets 90 rather than NaN. Radius 1000 at distance 2000 gives asin(0.5) = 30
                // degrees, scaled to pixels by pixelsPerDegree.
                float r = (float) Math.toDegrees(Math.asin(Math.min(1.0, aimed.radius() / d))) * sky.pixelsPerDegree();
                // Must match the anchor formula in the label loop, or the reserved hint box and
                // the drawn hint drift apart. The box spans ay - 26 to ay - 10, which holds the
                // hint drawn at ly - 22.
                float ax = sp[0], ay = r > 40f ? Math.max(24f, sp[1] - Math.min(r, view.height() * 0.3f) - 10f) : sp[1];
                int ow = KeyHint.width(offer) / 2 + 4;
                // Claimed before any body label is placed, so no label can take the space the hint
                // will use.
                taken.add(new int[]{Math.round(ax) - ow, Math.round(ay) - 26, Math.round(ax) + ow, Math.round(ay) - 10});
            }
        }
        SpaceMap.Body held = ShipTargets.locked();
        for (SpaceMap.Body b : visible) {
            boolean major = lit.contains(b);
            Vec3 to = b.center().subtract(pos);
            double dist = to.length();
            double gap = Math.max(0, dist - b.radius());
            Vector3f dir = new Vector3f((float) (to.x/dist), (float) (to.y/dist), (float) (to.z/dist));
            boolean locked = b == aimed || b == target || b == held;
            int col = locked ? Ui.GOLD : major ? Ui.CYAN : Ui.alpha(Ui.TEXT_DIM, 0.7f);
            MutableComponent name = Component.translatable("space.unbound.body." + b.id());
            float[] s = new float[2];
            if (sky.project(dir, s) && sky.onScreen(s[0], s[1], -12)) {
                float x = s[0], y = s[1];
                // The label anchor rises above the dot by the body's
                // angular radius, clamped to stay on screen.
                float px = (float) Math.toDegrees(Math.asin(Math.min(1.0, b.radius() / dist))) * sky.pixelsPerDegree();
                float ly = px > 40f ? Math.max(24f, y - Math.min(px, view.height() * 0.30f) - 10) : y;
                if (!SkyLabels.show(SkyLabels.Kind.BODY, b.center(), x, ly, locked)) continue;
                Ui.diamond(g, x, ly, locked ? 6f : (major ? 4.5f : 3f), 1.5f, Ui.alpha(col, 0.95f));
                if (!major) continue;
                // A focused body hidden behind something gets no label.
                if (!locked || !SkyLabels.occluded(b.center())) {
                    // Stars first, then the nearest, then landable
                    // bodies; farther bodies rank lower.
                    int prio = (b.star() ? 900 : headline.contains(b) ? 800
                                    : SpaceMap.landable(b, me.pilot()) ? 600 : 300)
                            - (int) Math.min(250, gap / 2000);
                    String id = "body:" + b.id();
                    if (SkyLabels.label(id, x, ly, prio, locked)) {
                        // Distance under the name, with the ETA for
                        // focused bodies.
                        Component sub = distance(gap);
                        // Both guards keep the ETA finite: no division by a near-zero speed, and
                        // no ETA once at or inside the surface.
                        if (locked && closing > 1 && gap > 0) {
                            sub = Component.literal(sub.getString() + " · " + eta(gap / closing).getString());
                        }
                        // Names double in size once zoom passes halfway; the distance line stays
                        // at scale 1.
                        int ts = SpaceZoom.amount() > 0.5f ? 2 : 1;
                        int lineH = ts == 2 ? 20 : 12;
                        // Half the wider of the two lines plus 4 px padding on each side.
                        int w = Math.max(Ui.width(name, ts), Ui.width(sub, 1)) / 2 + 4;
                        // Stack below, nudged to a free rung if a claimed
                        // box sits there; drop the label if none is free.
                        int rowH = lineH + 12;
                        // Rungs tried in order: just below the dot, just above it, one row further
                        // below, one row further above.
                        int py = Math.round(ly) + 9, alt = Math.round(ly) - 9 - rowH;
                        for (int yy : new int[]{py, alt, py + rowH + 2, alt - rowH - 2}) {
                            // Rungs that would start within 8 px of the top or end below bottomCap
                            // are skipped; if all four fail, the name and distance are not drawn.
                            if (yy < 8 || yy + rowH > bottomCap) continue;
                            int[] box = {Math.round(x) - w, yy, Math.round(x) + w, yy + rowH};
                            if (!Ui.overlaps(taken, box)) {
                                taken.add(box);
                                // Only the two outer rungs get a leader; the first two already sit
                                // against the dot.
                                if (yy != py && yy != alt) {
                                    // Bumped off the dot: a faint leader from the
                                    // label back to the body it names.
                                    int ny0 = yy > ly ? Math.round(ly) + 8 : yy + rowH;
                                    int ny1 = yy > ly ? yy : Math.round(ly) - 8;
                                    g.fill(Math.round(x), ny0, Math.round(x) + 1, ny1, Ui.alpha(col, 0.45f));
                                }
                                Ui.textCentered(g, name, Math.round(x), yy, col, ts);
                                Ui.textCentered(g, sub, Math.round(x), yy + lineH, Ui.TEXT_DIM, 1);
                                SkyLabels.badge(g, id, Math.round(x) + Ui.width(name, ts) / 2 + 3, yy + (ts == 2 ? 5 : 0));
                                break;
                            }
                        }
                    }
                    // A charge arc fills round the body while the jump
                    // charges; otherwise the aimed body carries the jump hint.
                    if (b == ShipJumpClient.charging() && ShipJumpClient.charge() > 0f) {
                        // The sweep is 2π times the charge, so a charge of 0.25 fills a quarter
                        // turn.
                        Ui.arc(g, x, ly, 12f, 0f, Mth.TWO_PI * ShipJumpClient.charge(), 2f, Ui.GOLD);
                    } else if (b == aimed && offerCharge) {
                        KeyHint.drawCentered(g, offer, Math.round(x), Math.round(ly) - 22, Ui.GOLD);
                    }
                }
                // On-screen bodies never reach the edge-arrow code, even when their label found no
                // room.
                continue;
            }
            // Off screen: an edge arrow toward stars, the nearest and
            // focused bodies, with the name beside it.
            if (!major || (!b.star() && !headline.contains(b) && !locked)
                    || !SkyLabels.show(SkyLabels.Kind.BODY, null, -1f, -1f, locked)) continue;
            float[] dp = new float[2];
            sky.toward(dir, dp);
            float hw = view.width() / 2f, hh = view.height() / 2f;
            // Arrows ride a circle of 40% of the shorter side; on a 480 by 270 view that is 108 px
            // from centre.
            float rr = Math.min(view.width(), view.height()) * 0.40f;
            // Only the arrow's y is clamped, so bodies low behind the viewer stay above bottomCap
            // - 10.
            float ax = hw + dp[0] * rr, ay = Math.min(bottomCap - 10f, hh + dp[1] * rr);
            Ui.arrow(g, ax, ay, dp[0], dp[1], Ui.alpha(col, 0.8f));
            // The name sits just inward of the arrow.
            int lxp = Math.round(ax - dp[0] * 18), lyp = Math.round(ay - dp[1] * 18) - 4;
            int nw = Ui.width(name, 1) / 2 + 4;
            int[] nb = {lxp - nw, lyp, lxp + nw, lyp + 12};
            // The arrow is drawn regardless; only its name is dropped when the space is taken.
            if (!Ui.overlaps(taken, nb)) {
                taken.add(nb);
                Ui.textCentered(g, name, lxp, lyp, Ui.alpha(col, 0.85f), 1);
            }
        }
    }

    /**
     * Pins for the remembered takeoff sites on their bodies' surfaces,
     * each with a label and the distance to it.
     */
    private static void sites(GuiGraphicsExtractor g, SkyView view, Vec3 pos, List<int[]> taken) {
        float[] s = new float[2];
        for (var e : SITES.entrySet()) {
            var b = SpaceMap.byId(e.getKey());
            if (b == null) continue;
            Vec3 mine = Orbit.direction(e.getValue()[0], e.getValue()[1], Orbit.span(b));
            Vec3 to = b.center().add(mine.scale(b.radius())).subtract(pos);
            // A site faces away when the eye-to-site vector points along the outward normal. A
            // radius under 3% of the distance means the body spans under about 1.7 degrees.
            double d = to.length();
            // Skip sites on the far side of the body, and bodies too
            // small on screen to pin.
            if (to.dot(mine) >= 0
                    || b.radius() / b.center().distanceTo(pos) < 0.03) continue;
            if (!view.project(new Vector3f((float) (to.x / d), (float) (to.y / d), (float) (to.z / d)), s)
                    || !view.onScreen(s[0], s[1], -12)) continue;
            float x = s[0], y = s[1];
            int c = Ui.alpha(Ui.VIOLET, 0.95f);
            Vec3 at = b.center().add(mine.scale(b.radius()));
            if (!SkyLabels.show(SkyLabels.Kind.SITE, at, x, y, false)) continue;
            Ui.ring(g, x, y, 3f, 4.5f, c, 1);
            // A stem rises from the ring; the label floats above it.
            Ui.line(g, x, y - 5f, x, y - 11f, 1.5f, c);
            Component nm = Component.translatable(KEY + "site");
            // Subtracts the margin between entry() and the radius: with entry 1500, radius 1000
            // and d 3000 the readout is 2500, floored at 0.
            Component dl = distance(Math.max(0, d - (b.entry() - b.radius())));
            // The two-row, 24 px label box ends 13 px above the pin centre, just over the stem's
            // top at y - 11.
            int ly = Math.round(y) - 13 - 24;
            int w = Math.max(Ui.width(nm, 1), Ui.width(dl, 1)) / 2 + 4;
            int[] box = {Math.round(x) - w, ly, Math.round(x) + w, ly + 24};
            // The ring and stem are already drawn; a clash only drops the text.
            if (Ui.overlaps(taken, box)) continue;
            taken.add(box);
            Ui.textCentered(g, nm, Math.round(x), ly, c, 1);
            Ui.textCentered(g, dl, Math.round(x), ly + 12, Ui.TEXT_DIM, 1);
        }
    }

    private static void reticle(GuiGraphicsExtractor g, Ui.View view, SkyView sky, ShipEntity s) {
        // No reticle during the cinematic camera.
        if (ShipCamera.cinema() > 0.2f) return;
        float cx = sky.centerX();
        float cy = sky.centerY();
        int c = Ui.alpha(Ui.CYAN, 0.7f);
        Ui.line(g, cx - 7, cy, cx - 3, cy, 1, c);
        Ui.line(g, cx + 3, cy, cx + 7, cy, 1, c);
        Ui.line(g, cx, cy - 7, cx, cy - 3, 1, c);
        Ui.line(g, cx, cy + 3, cx, cy + 7, 1, c);

        // A ring where the ship's nose points, 400 blocks ahead.
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Aimed from the ship's mid-height but projected from the camera, so away from first
        // person the ring shows where the nose points instead of sitting at the crosshair.
        Vec3 muzzle = s.position().add(0, s.form().height() * 0.5, 0)
                .add(Vec3.directionFromRotation(s.getXRot(), s.getYRot()).scale(400));
        Vec3 dir = muzzle.subtract(eye).normalize();
        float[] drift = new float[2];
        if (sky.project(new Vector3f((float) dir.x, (float) dir.y, (float) dir.z), drift)) {
            Ui.ring(g, drift[0], drift[1], 4, 5.5f, Ui.alpha(Ui.GOLD, 0.8f), 1);
        }
    }

    private static void readouts(GuiGraphicsExtractor g, Ui.View view, ShipEntity s) {
        int w = view.width();
        int h = view.height();
        // Movement is per tick; times 20 ticks a second gives blocks per second, so 0.5 per tick
        // reads 10.
        double speed = s.getDeltaMovement().length() * 20.0;
        ShipForm.Flight f = s.form().flight(s.inSpace());
        boolean boosting = s.engine() == 2;

        // Speed and the throttle bar, unless the live cockpit panel
        // already shows them.
        int y = h - 34;
        boolean dash = CockpitView.panelLive();
        if (!dash) {
            Component num = Component.literal(Integer.toString((int) Math.round(speed)));
            Ui.textCentered(g, num, w / 2, y - 26, boosting ? Ui.GOLD : Ui.TEXT, 2);
            Ui.text(g, Component.translatable(KEY + "unit"), w / 2 + Ui.width(num, 2) / 2 + 4, y - 14, Ui.TEXT_DIM, 1);
            int x0 = w / 2 - 90, x1 = w / 2 + 90;
            g.fill(x0, y, x1, y + 2, Ui.alpha(Ui.SLATE, 0.8f));
            float frac = (float) Mth.clamp(speed / f.boost(), 0.0, 1.0);
            // The cruise mark as a fraction of boost speed: cruise 40 with boost 60 puts the tick
            // 2/3 along the 180 px bar, 120 px in. Cyan fills to the lesser of speed and cruise,
            // gold past it.
            float cruise = f.cruise() / f.boost();
            g.fill(x0, y, x0 + Math.round((x1 - x0) * Math.min(frac, cruise)), y + 2, Ui.CYAN);
            if (frac > cruise) g.fill(x0 + Math.round((x1 - x0) * cruise), y, x0 + Math.round((x1 - x0) * frac), y + 2, Ui.GOLD);
            int cx = x0 + Math.round((x1 - x0) * cruise);
            g.fill(cx, y - 3, cx + 1, y + 5, Ui.alpha(Ui.TEXT, 0.6f));
            if (boosting) Ui.textCentered(g, Component.translatable(KEY + "boost"), w / 2, y + 6, Ui.GOLD, 1);
        }

        ShipStatusHud.draw(g, w, y, s, !dash);
        corners(g, w, h);

        // Uplink: model, class and location, all uppercase.
        SpaceMap.Body sited = SpaceMap.bodyOf(s.level().dimension());
        Component place = s.inSpace()
                ? Component.translatable("space.unbound." + s.level().dimension().identifier().getPath())
                : sited == null ? Component.literal("—") : Component.translatable("space.unbound.body." + sited.id());
        Component who = Component.translatable("ship.unbound.form." + s.form().id());
        Component line = caps(Component.translatable(KEY + "uplink", who, s.kit().classLetter(), place));
        // The race line for the pilot, or the convoy line when no race runs.
        Component raceLine = !piloting(s) ? null : RaceClient.line();
        int raceTone = RaceClient.tone();
        if (raceLine == null && piloting(s)) {
            raceLine = ConvoyClient.line(s);
            raceTone = ConvoyClient.tone();
        }
        if (raceLine != null) {
            raceLine = caps(raceLine);
            // In space the line takes a left panel slot; on the ground
            // it sits at a fixed row.
            SpacePanels.Slot race = s.inSpace() ? SpacePanels.place(view, SpacePanels.Side.LEFT, "race", 1,
                            12, 12, Ui.width(raceLine, 1)) : null;
            // With no left slot free in space, nothing is drawn; on the ground the line sits at
            // the fixed row 68.
            int ry = race != null ? race.y() : 68;
            if (race != null || !s.inSpace()) {
                g.fill(22, ry - 3 - Ui.headroom(raceLine, 1, 3), 30 + Ui.width(raceLine, 1), ry + 12 - 1, Ui.alpha(0xFF050814, 0.55f));
                Ui.text(g, raceLine, 26, ry, raceTone, 1);
            }
        }
        // Second channel line: landed state, or the time aloft.
        Component up;
        if (s.landed()) {
            up = Component.translatable(KEY + (s.inSpace() ? "perched" : "grounded"));
        } else {
            if (airborneSince < 0) airborneSince = Util.getMillis();
            up = Component.translatable(KEY + "clock", clock(Util.getMillis() - airborneSince));
        }
        HudLayout.lines(g, HudLayout.Zone.TOP_LEFT, "ship channel", 2, 26, 20,
                new Component[]{line, up},
                new int[]{Ui.alpha(Ui.CYAN, 0.9f), Ui.TEXT_DIM});

        // Right: altitude above ground, or what you're headed for.
        List<Component> right = new ArrayList<>();
        List<Integer> rightCol = new ArrayList<>();
        if (!s.inSpace()) {
            right.add(caps(Component.translatable(KEY + "altitude", Math.max(0, (int) Math.floor(height(s))))));
            rightCol.add(Ui.TEXT);
            // Blocks left to the exit into space, while still under the sky.
            if (ShipTravel.leadsToSpace(s.level())) {
                int togo = ShipTravel.exitHeight(s.level()) - (int) Math.floor(s.getY());
                // Shown only while the sky altitude is above zero and blocks remain to the exit
                // height.
                if (ShipSky.altitude((ClientLevel) s.level(), s.getY()) > 0f && togo > 0) {
                    right.add(caps(Component.translatable(KEY + "to_space", togo)));
                    rightCol.add(Ui.CYAN);
                }
            }
        } else {
            // The jump target, or else the aimed body, with distance and ETA.
            SpaceMap.Body check = s.jumpTarget() != null ? s.jumpTarget() : ShipTargets.aimed();
            if (check == null) {
                right.add(Component.translatable(KEY + "free"));
                rightCol.add(Ui.TEXT_DIM);
            } else {
                Component dest = SpaceMap.name(check);
                right.add(caps(Component.translatable(KEY + "target", dest)));
                rightCol.add(Ui.GOLD);
                // Measured from the eye position to the surface, floored at 0 inside the body.
                double gap = Math.max(0, SpaceEye.position().distanceTo(check.center()) - check.radius());
                // Star targets read their distance from the stellar HUD.
                Component rich = StarPlaces.isTarget(check) ? StellarHud.far(s, check)
                        : distance(gap);
                // Above 1 block a second only, so the ETA never divides by a standstill.
                if (speed > 1) rich = Component.literal(rich.getString() + " · " + eta(gap / speed).getString());
                right.add(caps(rich));
                rightCol.add(Ui.TEXT_DIM);
            }
        }
        Component realm = RealmTravel.hint(s);
        if (realm != null) {
            right.add(caps(realm));
            rightCol.add(Ui.CYAN);
        }
        Component belt = s.inSpace() ? BeltFlight.hint(s) : null;
        if (belt != null) {
            right.add(caps(belt));
            rightCol.add(Ui.CYAN);
        }
        // Shifted down while a moment title is shown.
        int off = MomentOverlay.told() ? 14 : 0;
        int ry = 20 + off;
        // In space the rows take a right panel slot sized to fit them.
        if (s.inSpace()) {
            int tw = 0;
            for (Component c : right) tw = Math.max(tw, Ui.width(c, 1));
            SpacePanels.Slot band = SpacePanels.place(view, SpacePanels.Side.RIGHT, "target", 0,
                    right.size() * 12 + off, right.size() * 12 + off, tw);
            // The slot's height already includes off; off is added again to push the first row
            // down. Without a slot the rows start at 20 + off.
            ry = (band == null ? 20 : band.y()) + off;
        }
        for (int i = 0; i < right.size(); i++) {
            Component c = right.get(i);
            Ui.text(g, c, w - 26 - Ui.width(c, 1), ry + i * 12, rightCol.get(i), 1);
        }

        // Bottom right: the ship's block coordinates.
        MutableComponent coords = Component.translatable(KEY + "coords",
                (int) Math.floor(s.getX()), (int) Math.floor(s.getY()), (int) Math.floor(s.getZ()));
        HudLayout.line(g, HudLayout.Zone.BOTTOM_RIGHT, "ship coords", 5,
                w - 26, h - 20 - 12, coords, Ui.TEXT_FAINT);

        // While the drive spools: to where, and how far along the charge is.
        SpaceMap.Body spooling = s.jumpTarget();
        if (spooling != null) {
            Component dest = SpaceMap.name(spooling);
            var jc = HudLayout.claim(HudLayout.Zone.TOP, "ship jump", 0, w / 2, 26, 240, 28);
            if (jc != null) {
                // Offset from the default top of 26, so a claim placed lower moves the title and
                // bar down together.
                int jy = jc.y() - 26;
                Ui.textCentered(g, Component.translatable(KEY + "jumping", dest), w / 2, 28 + jy, Ui.GOLD, 2);
                // The partial tick smooths the bar between game ticks.
                float prog = s.jumpProgress(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
                g.fill(w / 2 - 120, 52 + jy, w / 2 + 120, 53 + jy, Ui.alpha(Ui.SLATE, 0.8f));
                // The bar is 240 px; a progress of 0.5 fills 120.
                g.fill(w / 2 - 120, 52 + jy, w / 2 - 120 + Math.round(240 * prog), 53 + jy, Ui.GOLD);
            }
        }

        // Why the body ahead can't be entered, blinking twice a second.
        SpaceMap.Body blocked = s.inSpace() ? s.barred() : null;
        if (blocked != null) {
            // Toggles every 500 ms: lit for 0 to 499, dim for 500 to 999 of each second.
            boolean lit = (Util.getMillis() / 500) % 2 == 0;
            String shutKey = KEY + "closed." + blocked.id();
            // Fitted modules get their own wording.
            if ("crucible".equals(blocked.id())
                    && s.kit().moduleIds().stream().anyMatch(m -> m.contains("crucible_jacket")))
                shutKey = shutKey + ".jacket";
            if ("loom_fold".equals(blocked.id()) && s.kit().moduleIds().stream()
                    .anyMatch(m -> m.contains("spindle_keel")))
                shutKey = shutKey + ".keel";
            // A ready focus road (or sewn roads) opens these two bodies,
            // and the toll is shown beneath.
            if (("crucible".equals(blocked.id()) || "loom_fold".equals(blocked.id())) && s.pilot() != null) {
                String fr = "crucible".equals(blocked.id()) ? "fire" : "dark";
                // Operator precedence groups this as (road is fr and ready) or sewn roads open, so
                // open sewn roads switch the wording even when the focus road is a different one
                // or not ready.
                if (fr.equals(Focus.road(s)) && Focus.ready(s.pilot(), s, fr) || SewnRoads.open(s.pilot())) {
                    // This replaces any jacket or keel suffix chosen above; an open road outranks
                    // a fitted module.
                    shutKey = KEY + "closed.focus." + fr;
                    HudLayout.line(g, HudLayout.Zone.BELOW, "ship barred toll", 1,
                            w / 2, h / 2 + 52, Focus.tollLine(fr), Ui.alpha(Ui.TEXT, 0.85f));
                }
            }
            // Falls back to the generic line when no specific key exists.
            MutableComponent closedLine = Component.translatable(blocked.star() ? KEY + "sun"
                    : Language.getInstance().has(shutKey) ? shutKey : KEY + "closed");
            HudLayout.line(g, HudLayout.Zone.BELOW, "ship barred", 0, w / 2, h / 2 + 40,
                    closedLine, lit ? Ui.RED : Ui.alpha(Ui.RED, 0.6f));
        }

        // Entry prompt for a nearby landable body.
        if (s.inSpace() && blocked == null) {
            SpaceMap.Body body = SpaceMap.nearest(s.level().dimension(), s.position());
            if (body != null && body.world() != null && SpaceMap.landable(body, s.pilot())) {
                Vec3 toBody = body.center().subtract(s.position());
                // Only when within 700 blocks of the surface and heading toward it.
                boolean aimed = Vec3.directionFromRotation(s.getXRot(), s.getYRot())
                        .dot(toBody.normalize()) > 0.5;
                if (toBody.length() - body.radius() < 700 && aimed) {
                    MutableComponent enter = Component.translatable(KEY + "enter",
                            Component.translatable("space.unbound.body." + body.id()));
                    // Fuel needed to take off again from that world.
                    float need = ShipStats.takeoffCost(s.form(), body.world().gravity());
                    // Warn, blinking, when the tank couldn't lift off again.
                    if (!s.freeLift() && s.fuel() < need) {
                        boolean lit2 = (Util.getMillis() / 500) % 2 == 0;
                        HudLayout.lines(g, HudLayout.Zone.BELOW, "ship enter", 10, w / 2, h / 2 + 78,
                                new Component[]{enter, Component.translatable(KEY + "enter_fuel",
                                Texts.decimal(need / 1000f, 2), Texts.decimal(s.fuel() / 1000f, 2))},
                                new int[]{Ui.alpha(Ui.CYAN, 0.9f), lit2 ? Ui.RED : Ui.alpha(Ui.RED, 0.6f)});
                    } else HudLayout.line(g, HudLayout.Zone.BELOW, "ship enter", 10, w / 2, h / 2 + 78,
                            enter, Ui.alpha(Ui.CYAN, 0.9f));
                }
            }
        }

        // Contextual key hint: mend or leave a wreck, leave or take off
        // when landed, or land when low.
        Component note = null;
        Options options = Minecraft.getInstance().options;
        Component leave = ModKeys.name(options.keyShift);
        if (s.kit().wrecked() && !Rescue.towed(s)) {
            Component mend = ModKeys.name(options.keyUse);
            note = s.inSpace() && !s.landed()
                    ? Component.translatable(KEY + "wreck_mend", mend)
                    : Component.translatable(KEY + "wreck_leave", leave, mend);
        } else if (s.landed()) {
            note = Component.translatable(KEY + "leave", leave);
            if (s.pilot() == Minecraft.getInstance().player) {
                note = note.copy().append("  ·  ")
                        .append(Component.translatable(KEY + "takeoff", ModKeys.name(options.keyJump)));
            }
        } else if ((!s.inSpace() || (s.getY() > s.level().getMinY() && s.getY() < s.level().getMaxY())) && height(s) < 24 && piloting(s)) {
            // In space the hint needs the ship inside the level's vertical bounds as well as under
            // 24 blocks up.
            note = Component.translatable(KEY + "land", leave);
        }
        if (note != null) ShipHints.add(0, note, Ui.TEXT_DIM);

        // Beam hint, lit in the form's accent while beaming.
        int beamRange = s.form().extras().beamRange();
        if (beamRange > 0 && piloting(s))
            ShipHints.add(20, Component.translatable(KEY + "beam", ModKeys.name(ModKeys.SHIP_BEAM), beamRange),
                    s.kit().beaming() ? 0xFF000000 | s.form().extras().accent() : Ui.TEXT_FAINT);
        if (s.inSpace() && piloting(s)) {
            // Zoom key and the label mode hint.
            ShipHints.add(60, Component.translatable("ship.unbound.ux.zoom.hint", SpaceZoom.keyName()).copy()
                    .append("  ·  ").append(SkyLabels.hint()), Ui.TEXT_FAINT);
        }
    }

    private static void corners(GuiGraphicsExtractor g, int w, int h) {
        // Four L-brackets in the screen corners.
        int m = 12;
        int len = 30;
        int c = Ui.alpha(Ui.CYAN, 0.45f);
        int r = w - m;
        int b = h - m;
        g.fill(m, m, m + len, m + 1, c);
        g.fill(m, m, m + 1, m + len, c);
        g.fill(r - len, m, r, m + 1, c);
        g.fill(r - 1, m, r, m + len, c);
        g.fill(m, b - 1, m + len, b, c);
        g.fill(m, b - len, m + 1, b, c);
        g.fill(r - len, b - 1, r, b, c);
        g.fill(r - 1, b - len, r, b, c);
    }

    /** Uppercase for the uplink voice. */
    static Component caps(Component c) {
        // Flattens to a plain literal, dropping styles and click events. Locale.ROOT keeps casing
        // the same whatever the system locale.
        return Component.literal(c.getString().toUpperCase(Locale.ROOT));
    }

    /** mm:ss.d from milliseconds. */
    private static String clock(long ms) {
        // Tenths of a second: 83 456 ms gives 834, shown as 01:23.4. Minutes do not wrap and widen
        // past 99.
        long t = ms / 100;
        return String.format(Locale.ROOT, "%02d:%02d.%d", t / 600, (t / 10) % 60, t % 10);
    }

    /**
     * A distance in blocks, digit-grouped under 10 000, otherwise in
     * thousands to one decimal.
     */
    static Component distance(double blocks) {
        // 9876 reads as "9 876", while 12 345 reads as 12.3 in thousands.
        if (blocks < 10000)
            return Component.translatable(KEY + "distance", group(Math.round(blocks)));
        return Component.translatable(KEY + "distance_far",
                Texts.decimal(blocks / 1000.0, 1));
    }

    /** Seconds (at least one) under two minutes, minutes beyond. */
    static Component eta(double seconds) {
        // The test is on the raw seconds, so 119.6 still shows as 120 seconds. Beyond two minutes
        // it rounds, so 150 s reads 3 minutes.
        if (seconds < 120)
            return Component.translatable(KEY + "eta", Math.max(1, Math.round(seconds)));
        return Component.translatable(KEY + "eta_long", Math.round(seconds / 60.0));
    }

    /** The number with its digits grouped in threes by spaces. */
    private static String group(long n) {
        String digits = Long.toString(n);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before each digit that starts a group of three from the right: 1234567
            // becomes "1 234 567". Callers here pass only non-negative values.
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    private static double height(ShipEntity s) {
        // Reuse the flight's own altitude when it tracks this ship in
        // atmosphere; otherwise measure down to the floor.
        var flight = ShipFlight.current();
        // The flight's altitude is used only for this same ship outside space.
        if (flight != null && flight.ship == s && !flight.space) return flight.altitude;
        // Floored at 0 so sitting at or below the floor never reads negative.
        return Math.max(0, s.getY() - SpaceMap.floor(s.level(), s.position()).y());
    }
}
