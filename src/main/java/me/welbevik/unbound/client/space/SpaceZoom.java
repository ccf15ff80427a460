package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.QuadBatch;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.GammaBurst;
import me.welbevik.unbound.space.comet.Comets;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The star scope ({@link ModKeys#SHIP_ZOOM}). Held while piloting in space, it magnifies the sky inside a disc around the screen centre. Scrolling steps through the magnifications, use cycles the label filter, attack locks the hovered body, and a card beside the crosshair describes the hovered body: its kind, distance and ETA, and the jump verdict.
 *
 * <p>A locked body is marked with rotating brackets around its rim, or with an arrow and its name at the screen edge when it is off screen.
 *
 * <p>The filter ({@link #passes}) decides which kinds of sky labels show while the scope is in use. */
public final class SpaceZoom {

    private SpaceZoom() {}

    private static final String K = "ship.unbound.ux.";

    // ── tuning ──────────────────────────────────────────────────────────────────
    /** Magnification steps, scroll through them while held. */
    private static final float[] POWERS = {3, 6, 12};
    /** Fade rate of {@link #amount()}, per second. */
    private static final float DWELL = 5f;

    /** The scope key; falls back to vanilla pick-block while the scope key is unbound. */
    public static KeyMapping key() {
        return ModKeys.SHIP_ZOOM.isUnbound() ? Minecraft.getInstance().options.keyPickItem : ModKeys.SHIP_ZOOM;
    }

    public static Component keyName() {
        return ModKeys.name(key());
    }

    // ── state ───────────────────────────────────────────────────────────────────
    private static int power = 1;
    private static Filter filter = Filter.ALL;
    private static boolean holding, wasHolding;
    /** 0 closed … 1 fully seen through. */
    private static float amount;
    private static long lastFrame, changedAt;

    /** Holds the scope open as if its key were down. */
    private static boolean forced;

    public static void force(boolean on) { forced = on; }

    /** Sets the magnification step (clamped to the available steps) and the filter. */
    public static void set(int level, Filter to) {
        // Clamping keeps POWERS[power] in range for any caller value.
        power = Mth.clamp(level, 0, POWERS.length - 1);
        filter = to;
    }

    /** Which sky labels show while the scope is in use; see {@link #passes}. */
    public enum Filter { ALL, BODIES, STATIONS, ANOMALIES }

    // ── input ───────────────────────────────────────────────────────────────────

    /** Called from the {@link ShipHud} tick. Only looking at it in space, through the ship's own seat. */
    static void tick(ShipEntity ship) {
        var mc = Minecraft.getInstance();
        // only while piloting in space, with no screen open, not jumping, and the cinematic camera nearly out of the way
        holding = ship.inSpace() && ShipHud.piloting(ship) && mc.gui.screen() == null
                && !ship.jumping() && ShipCamera.cinema() < 0.2f
                && (key().isDown() || forced);
        // a sound as the scope opens or closes
        if (holding != wasHolding) Ui.play(holding ? ModSounds.of("act.zoom.on") : ModSounds.of("act.zoom.off"), 1f, 0.6f);
        // Updated after the sound, so it plays once per transition.
        wasHolding = holding;
    }

    /** Live read: leaving the ship (or having no player) releases the scope at once. */
    public static boolean holding() {
        var mc = Minecraft.getInstance();
        if (holding && (mc.player == null || !(mc.player.getVehicle() instanceof ShipEntity))) {
            holding = false;
            // Clearing wasHolding as well makes this release silent; otherwise the next tick would
            // see holding differ from wasHolding and play the closing sound.
            wasHolding = false;
        }
        return holding;
    }

    /** 0…1, following the key with inertia so it reads as an optic being screwed in, never a pop. */
    public static float amount() {
        long now = Util.getMillis();
        // Time advances at most once per millisecond, so the many amount() calls in one frame
        // share one step instead of each adding to the fade.
        if (now != lastFrame) {
            // the first frame counts no time, and each step is capped at 0.1 s
            float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
            lastFrame = now;
            // Refreshes the vehicle check before the field is read, so leaving the ship starts the
            // fade on this frame.
            holding();
            amount = holding ? Math.min(1, amount + dt * DWELL) : Math.max(0, amount - dt * DWELL * 1.4f);
        }
        return amount;
    }

    public static boolean active() {
        return amount() > 0.05f;
    }

    /** Eased magnification, 1 when the scope is shut. */
    public static float magnification() {
        // For example, at ×12 this gives 12 when fully open and 1 when shut.
        return 1 + (POWERS[power] - 1) * Ui.easeInOut(amount());
    }

    /** The field of view for this frame: the base divided by the magnification. */
    public static float fov(float baseDegrees) {
        // Near shut the base is returned unchanged rather than divided by a value close to 1.
        return amount() <= 0.001f ? baseDegrees : baseDegrees / magnification();
    }

    /** Mouse sensitivity factor, scaled down with the magnification. */
    public static double sensitivity() {
        // For example, ×12 slows the mouse to 1/12.
        return amount() <= 0.001f ? 1 : 1 / magnification();
    }

    /** Scroll: magnification while held. Returns whether the scope took the scroll. */
    public static boolean scroll(double delta) {
        // Returning false lets the scroll reach normal handling when the scope is not held.
        if (!holding() || delta == 0) return false;
        // Moves one step per scroll event whatever the delta. At either end the scroll is still
        // consumed.
        int to = Mth.clamp(power + (delta > 0 ? 1 : -1), 0, POWERS.length - 1);
        if (to != power) {
            power = to;
            changedAt = Util.getMillis();
            // Pitch rises with the step: 1.2, 1.4, 1.6.
            Ui.play(ModSounds.layer(SoundEvents.SPYGLASS_USE), 1.2f + 0.2f * power, 0.4f);
        }
        return true;
    }

    /** Use: cycles the filter while held. */
    public static boolean use() {
        if (!holding()) return false;
        // This cycles in enum declaration order and wraps back to ALL. The tab row uses the same
        // order, so reordering Filter changes both.
        filter = Filter.values()[(filter.ordinal() + 1) % Filter.values().length];
        changedAt = Util.getMillis();
        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3f, 0.35f);
        return true;
    }

    /** Attack: locks the hovered body while held; with nothing hovered the lock is cleared. */
    public static boolean attack() {
        if (!holding()) return false;
        var hit = ShipTargets.hovered();
        ShipTargets.lock(hit);
        // the lock sound when something was hovered, a plain click otherwise
        Ui.play(hit != null ? ModSounds.of("act.zoom.lock") : SoundEvents.UI_BUTTON_CLICK.value(), hit != null ? 1.6f : 0.7f, 0.5f);
        return true;
    }

    /** True while the player pilots a ship in space and the scope key is unbound, so that pick-block acts as the scope key. */
    public static boolean picks() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() instanceof ShipEntity ship
                && ship.inSpace() && ShipHud.piloting(ship) && ModKeys.SHIP_ZOOM.isUnbound();
    }

    // ── rendering ───────────────────────────────────────────────────────────────

    /** The current filter. */
    static Filter filter() {
        return filter;
    }

    /** Whether labels of this kind show under the current filter; danger and course labels show under every filter. */
    public static boolean passes(SkyLabels.Kind kind) {
        boolean shelved = switch (filter) {
            case ALL -> true;
            case BODIES -> kind == SkyLabels.Kind.BODY || kind == SkyLabels.Kind.SITE || kind == SkyLabels.Kind.COMET;
            case STATIONS -> kind == SkyLabels.Kind.STATION || kind == SkyLabels.Kind.SITE;
            case ANOMALIES -> kind == SkyLabels.Kind.ANOMALY || kind == SkyLabels.Kind.COMET || kind == SkyLabels.Kind.NEAR;
        };
        // DANGER and COURSE labels pass even when the filter shelves them.
        return shelved || kind == SkyLabels.Kind.DANGER || kind == SkyLabels.Kind.COURSE;
    }

    /** Whether a screen point lies within the scope's disc; every point counts as inside while the scope is shut. */
    public static boolean inside(float x, float y) {
        // A shut scope culls no labels.
        if (!active()) return true;
        // cx, cy and radius are written by backdrop, so backdrop must run earlier in the frame
        // than this and draw; until then they hold the previous frame's values.
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= radius * radius;
    }

    // ── card + tabs ─────────────────────────────────────────────────────────────
    /** Screen centre of the magnified disc (px) and its current radius. */
    private static float cx, cy, radius;

    /** The card's rect from the last frame it was drawn, with a 4 px margin. */
    private static int[] lastCard = new int[4];
    private static long lastCardAt;

    /** The dimmed field around the disc, laid down before the sky labels; also keeps the recent card's rect reserved in {@link ShipHud#taken()}. */
    static void backdrop(GuiGraphicsExtractor g, Ui.View ui, SkyView sky) {
        float t = Ui.easeInOut(amount());
        // The last card's rect stays reserved for 200 ms after it was last drawn, so other HUD
        // parts keep clear while the hover flickers. Each frame adds its own copy of the rect.
        if (t > 0.01f && Util.getMillis() - lastCardAt < 200) ShipHud.taken().add(lastCard.clone());
        cx = sky.centerX();
        cy = sky.centerY();
        // The disc shrinks as it opens, from 0.5632 of the short side at t = 0 to 0.44 at t = 1.
        // On a 1080 px high screen that is about 608 px down to 475 px. It is computed even when
        // shut, so inside() has a value.
        radius = Math.min(ui.width(), ui.height()) * 0.44f * (1.28f - 0.28f * t);
        // Centre and radius are kept even when nothing is drawn.
        if (t <= 0.01f) return;
        var b = QuadBatch.begin(g);
        b.vignette(ui, cx, cy, radius, Ui.alpha(0xFF02040A, 0.72f * t), 2);
        // Three 5 px bands inward from the rim, with alpha 0.16, 0.107 and 0.053 times t.
        for (int i = 1; i <= 3; i++) b.ring(cx, cy, radius - i * 5, radius - (i - 1) * 5, Ui.alpha(0xFF02040A, 0.16f * (4 - i) / 3f * t), 2);
        b.submit(g);
    }

    static void draw(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship) {
        // the lock marker is drawn even with the scope shut
        lock(g, ui, sky, ship);
        float t = Ui.easeInOut(amount());
        if (t <= 0.01f) return;
        long now = Util.getMillis();

        // ── reticle: rim ring plus a compass dial turning with the player's yaw ──
        int hair = Ui.alpha(Ui.CYAN, 0.75f * t);
        var b = QuadBatch.begin(g);
        b.ring(cx, cy, radius - 0.8f, radius + 0.8f, hair, 1);
        // outer glow rings
        if (Quality.glow()) {
            b.ring(cx + 1, cy, radius + 2.4f, radius + 3.2f, Ui.alpha(0xFFB070FF, 0.35f * t), 1);
            b.ring(cx, cy, radius + 6f, radius + 6.6f, Ui.alpha(Ui.CYAN, 0.22f * t), 1);
        }
        float yaw = Minecraft.getInstance().player == null ? 0 : Minecraft.getInstance().player.getYRot();
        // a tick every 5°, a longer one every 30°
        for (int i = 0; i < 72; i++) {
            // Angle 0 points up and runs clockwise; subtracting yaw turns the dial against the
            // player's turn.
            float a = (float) Math.toRadians(i * 5 - yaw);
            boolean deg10 = i % 6 == 0;
            float r0 = radius - (deg10 ? 11 : 5), r1 = radius - 1;
            b.line(cx + Mth.sin(a) * r0, cy - Mth.cos(a) * r0, cx + Mth.sin(a) * r1, cy - Mth.cos(a) * r1,
                    deg10 ? 1.5f : 1f, Ui.alpha(Ui.CYAN, (deg10 ? 0.8f : 0.45f) * t));
        }
        // a fading sweep circling inside the rim, skipped at low quality
        if (!Quality.low()) {
            // One revolution every 2.6 s. Six 0.09 rad segments trail behind it, each fainter.
            float spin = (now % 2600L) / 2600f * Mth.TWO_PI;
            for (int i = 0; i < 6; i++) b.arc(cx, cy, radius - 3, spin - i * 0.09f, spin - (i + 1) * 0.09f, 2f,
                    Ui.alpha(0xFFBFFFFF, 0.45f * (1 - i / 6f) * t));
        }
        // crosshair arms, leaving the centre clear
        int cross = Ui.alpha(Ui.CYAN, 0.5f * t);
        for (int s = -1; s <= 1; s += 2) {
            b.line(cx + s * radius * 0.1f, cy, cx + s * radius * 0.32f, cy, 1f, cross);
            b.line(cx, cy + s * radius * 0.1f, cx, cy + s * radius * 0.32f, 1f, cross);
            // small cross ticks along each arm
            for (int k = 1; k <= 4; k++) {
                // Ticks at 0.155, 0.21, 0.265 and 0.32 of the radius; the last sits at the arm's
                // end.
                float off = radius * (0.1f + 0.055f * k);
                b.line(cx + s * off, cy - 2, cx + s * off, cy + 2, 1f, cross);
                b.line(cx - 2, cy + s * off, cx + 2, cy + s * off, 1f, cross);
            }
        }
        b.submit(g);

        // ── magnification readout + filter + keys ─────────────────────────────
        boolean bumped = now - changedAt < 600;
        Ui.textCentered(g, Component.literal("×" + Math.round(POWERS[power])), Math.round(cx), Math.round(cy - radius) - 20,
                Ui.alpha(bumped ? 0xFFFFFFFF : Ui.GOLD, t), 2);
        // filter tabs, centred below the disc
        var labels = new ArrayList<Component>();
        int totalW = 0;
        for (var f : Filter.values()) {
            var l = Component.translatable(K + "zoom.filter." + f.name().toLowerCase(java.util.Locale.ROOT));
            labels.add(l);
            // Each tab counts its 10 px padding plus the 4 px gap drawn below. The total therefore
            // also includes a gap after the last tab.
            totalW += Ui.width(l, 1) + 14;
        }
        int fx = Math.round(cx) - totalW / 2;
        // below the disc, but no lower than 40 px above the bottom of the screen
        int fy = Math.min(ui.height() - 40, Math.round(cy + radius) + 8);
        for (int i = 0; i < labels.size(); i++) {
            var l = labels.get(i);
            // The tab index equals the filter's ordinal because the labels were built from
            // Filter.values() in order.
            boolean on = filter.ordinal() == i;
            int w = Ui.width(l, 1) + 10;
            // filled tabs, the active one brighter and underlined
            g.fill(fx, fy - 3, fx + w, fy + 10, Ui.alpha(on ? 0xFF2A2410 : 0xFF050814, (on ? 0.85f : 0.55f) * t));
            if (on) g.fill(fx, fy + 10, fx + w, fy + 11, Ui.alpha(Ui.GOLD, t));
            Ui.text(g, l, fx + 5, fy, Ui.alpha(on ? Ui.GOLD : Ui.TEXT_DIM, t), 1);
            fx += w + 4;
        }
        // help line naming the use and attack keys
        KeyHint.drawCentered(g, Component.translatable(K + "zoom.help",
                ModKeys.name(Minecraft.getInstance().options.keyUse),
                ModKeys.name(Minecraft.getInstance().options.keyAttack)),
                Math.round(cx), fy + 14, Ui.alpha(Ui.TEXT_FAINT, t));
        // 28 px tall covers the tabs from fy − 3 through the help line at fy + 14.
        HudTop.report(new HudTop.Box("zoom tabs", Math.round(cx) - totalW / 2, fy - 3, totalW, 28));

        card(g, ui, sky, ship, t);
    }

    // ── the card ────────────────────────────────────────────────────────────────

    private static void card(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship, float t) {
        var body = ShipTargets.hovered();
        if (body == null) return;

        // Distance to the surface, 0 when inside the body's radius.
        double gap = Math.max(0, SpaceEye.position().distanceTo(body.center()) - body.radius());
        var lines = new ArrayList<Component>();
        var colors = new ArrayList<Integer>();

        var title = SpaceMap.name(body);
        // each line carries its own colour, kept through the word wrap below
        lines.add(kind(body, ship));
        colors.add(Ui.TEXT_DIM);
        // distance to the surface and the ETA at cruise speed (per tick × 20 ticks per second)
        double cruise = ship.form().space().cruisePerTick() * 20;
        lines.add(Component.translatable(K + "card.far", ShipHud.distance(gap), ShipHud.eta(gap / Math.max(1, cruise))));
        colors.add(Ui.TEXT);

        var verdict = verdict(ship, body, gap);
        lines.add((Component) verdict[0]);
        colors.add((Integer) verdict[1]);

        // lock state and the keys that act on it
        boolean held = ShipTargets.locked() == body;
        lines.add(held ? Component.translatable(K + "card.locked", ModKeys.name(ModKeys.SHIP_JUMP), ModKeys.name(ModKeys.SHIP_AUTOPILOT))
                : Component.translatable(K + "card.pick", ModKeys.name(Minecraft.getInstance().options.keyAttack)));
        colors.add(held ? 0xFF8CF0B8 : Ui.TEXT_FAINT);

        // card width: the widest line, capped at 95% of the disc radius; longer lines wrap to it
        int cardW = Ui.width(title, 2);
        for (var line : lines) cardW = Math.max(cardW, KeyHint.width(line));
        cardW = Math.min(cardW, Math.round(radius * 0.95f));
        var physical = new ArrayList<Component>();
        var physicalColors = new ArrayList<Integer>();
        // Each wrapped piece keeps the colour of the line it came from.
        for (int i = 0; i < lines.size(); i++) for (var l : KeyHint.split(lines.get(i), cardW)) {
            physical.add(l);
            physicalColors.add(colors.get(i));
        }

        int cxp = Math.round(cx) + 28, restY = Math.round(cy) + 18;
        int press = Ui.headroom(title, 2, 4);
        // 22 px for the title band plus press, then 12 px per wrapped line and a 4 px foot.
        int cardH = 22 + press + physical.size() * 12 + 4;
        // flips to the left of the centre when it would run off the right edge
        if (cxp + cardW + 12 > ui.width() - 8) cxp = Math.round(cx) - 28 - cardW - 12;
        // slides up eight pixels into place as the scope opens
        int cyp = restY + Math.round((1 - Ui.easeOut(Math.min(1f, t * 1.3f))) * 8);
        g.fill(cxp, cyp, cxp + cardW + 12, cyp + cardH, Ui.alpha(0xFF050814, 0.9f * t));
        g.fill(cxp, cyp, cxp + 2, cyp + cardH, Ui.alpha(held ? 0xFF8CF0B8 : Ui.GOLD, t));
        // top edge, then a thin line from the crosshair to the card so the pair reads as one object
        g.fill(cxp, cyp, cxp + cardW + 12, cyp + 1, Ui.alpha(Ui.GOLD, 0.5f * t));
        Ui.line(g, cx + 7, cy + 7, cxp, cyp + 8, 1f, Ui.alpha(Ui.GOLD, 0.5f * t));
        Ui.text(g, title, cxp + 7, cyp + 4 + press, Ui.alpha(Ui.GOLD, t), 2);
        for (int i = 0; i < physical.size(); i++) KeyHint.draw(g, physical.get(i), cxp + 7, cyp + 24 + press + i * 12, Ui.alpha(physicalColors.get(i), t));
        HudTop.report(new HudTop.Box("zoom card", cxp, cyp, cardW + 12, cardH));
        // the card's own rect with a margin, reserved by the backdrop on the following frames
        lastCard = new int[] { cxp - 4, cyp - 4, cxp + cardW + 16, cyp + cardH + 4 };
        lastCardAt = Util.getMillis();
    }

    /** The card's first line: what kind of thing the body is. */
    private static Component kind(SpaceMap.Body body, ShipEntity ship) {
        String id = body.id();
        // The first matching test wins, so reordering these changes the label. A stellar course
        // target reads as such even if it is also a comet. Guest and anomaly are told apart by
        // comparing the displayed name with the translated visitor name.
        return Component.translatable(K + (StarPlaces.isTarget(body) ? "card.kind.star_course"
                : Comets.isComet(body) ? "card.kind.comet"
                : id.startsWith("mark:ark:") ? "card.kind.ark"
                : id.startsWith("mark:anomaly:") ? "card." + (SpaceMap.name(body).getString().equals(Component.translatable("anomaly.unbound.visitor.name").getString()) ? "kind.guest" : "kind.anomaly")
                : id.startsWith("mark:station:") || Stations.byMark(ship.level().dimension(), id) != null ? "card.kind.station"
                : SpaceMap.isMark(body) ? "card.kind.scan"
                : body.star() ? "card.kind.sun"
                : body.world() == null ? "card.kind.rock"
                : "card." + (SpaceMap.landable(body, ship.pilot()) ? "kind.land" : "kind.closed")));
    }

    /** The jump verdict for the card: the line and its colour. */
    private static Object[] verdict(ShipEntity ship, SpaceMap.Body body, double gap) {
        // no jump while being towed
        if (Rescue.towed(ship)) return new Object[] { Component.translatable(K + "card.jump.towed"), Ui.RED };
        // or while a gamma burst jams the drive
        if (GammaBurst.jamsJump(ship)) return new Object[] { Component.translatable(K + "card.jump.jammed"), Ui.RED };
        // a stellar course target
        if (StarPlaces.isTarget(body)) return new Object[] { Component.translatable(K + "card.jump.stellar", ModKeys.name(ModKeys.SHIP_JUMP)), 0xFF8CF0B8 };
        // bodies this large get their own verdict and are not priced
        if (body.radius() > 100000.0) return new Object[] { Component.translatable(K + "card.jump.vault"), Ui.GOLD };
        // too close to be worth a jump
        Vec3 from = ship.position();
        if (!ShipJump.worth(from, body)) return new Object[] { Component.translatable(K + "card.jump.near"), Ui.TEXT_DIM };
        // Only the first jump is priced. Its length is the distance to the arrival point for the
        // jump range as adjusted by Anomalies.
        double stop = ShipJump.arrival(from, body, Anomalies.jumpRange(ship.level(), from, body, ship.form().jump())).distanceTo(from);
        // number of jumps needed to cover the whole way at this ship's jump range
        int hops = Math.max(1, (int) Math.ceil(from.distanceTo(ShipJump.arrival(from, body, Double.MAX_VALUE)) / Math.max(1, ship.form().jump())));
        float need = ShipStats.jumpCost(ship.form(), stop);
        float fuel = ship.fuel();
        // shown in thousands, two decimals
        String cost = Texts.decimal(need / 1000f, 2), have = Texts.decimal(fuel / 1000f, 2);
        // not enough fuel for the first jump, with one unit of slack
        return fuel + 1 < need ? new Object[] { Component.translatable(K + "card.jump.fuel", cost, have), Ui.RED }
                : body.star() ? new Object[] { Component.translatable(K + "card.jump.sun", cost), Ui.GOLD }
                : new Object[] { hops > 1 ? Component.translatable(K + "card.jump.hops", hops, cost) : Component.translatable(K + "card.jump.yes", cost), 0xFF8CF0B8 };
    }

    // ── lock ────────────────────────────────────────────────────────────────────

    /** Four rotating brackets around the locked body's rim; off screen, an arrow at the edge pointing toward it, with its name. Nothing while jumping or with labels hidden. */
    private static void lock(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship) {
        var lock = ShipTargets.locked();
        // A set jumpTarget hides the marker for the whole jump.
        if (lock == null || ship.jumpTarget() != null || SkyLabels.mode() == SkyLabels.Mode.HIDDEN) return;
        Vec3 toIt = lock.center().subtract(SpaceEye.position());
        double d = toIt.length();
        // Within 1 block the direction cannot be normalised reliably, so nothing is drawn.
        if (d < 1) return;
        var dir = new Vector3f((float) (toIt.x / d), (float) (toIt.y / d), (float) (toIt.z / d));
        var xy = new float[2];
        // one turn every four seconds
        long now = Util.getMillis();
        // One turn every four seconds.
        float spin = (now % 4000L) / 4000f * Mth.TWO_PI;
        int locked = Ui.alpha(Ui.GOLD, 0.95f);

        if (sky.project(dir, xy) && sky.onScreen(xy[0], xy[1], -10)) {
            // bracket radius: the body's angular radius in pixels, clamped, plus a margin
            float rim = Mth.clamp((float) (Math.toDegrees(Math.asin(Math.min(1, lock.radius() / d))) * sky.pixelsPerDegree()), 9, 70) + 6;
            // four arcs a quarter turn apart
            for (int i = 0; i < 4; i++) {
                // Each arc spans 0.55 rad, about 31.5°.
                float ang = spin + i * (Mth.HALF_PI);
                Ui.arc(g, xy[0], xy[1], rim, ang, ang + 0.55f, 1.8f, locked);
            }
            return;
        }
        // off-screen: an arrow near the edge, toward where it hangs
        var to = new float[2];
        sky.toward(dir, to);
        // 42% of the short side, just inside the fully open disc's 44%.
        float edge = Math.min(ui.width(), ui.height()) * 0.42f;
        // The arrow tip is never lower than 90 px above the bottom of the screen.
        float ex = sky.centerX() + to[0] * edge, ey = Math.min(ui.height() - 90, sky.centerY() + to[1] * edge);
        float head = 10, wing = 6;
        // The arrowhead base sits 10 px back from the tip along the direction, with its wings 6 px
        // either side across it.
        float hx = ex - to[0] * head, hy = ey - to[1] * head;
        Ui.line(g, ex, ey, hx - to[1] * wing, hy + to[0] * wing, 2f, locked);
        Ui.line(g, ex, ey, hx + to[1] * wing, hy - to[0] * wing, 2f, locked);
        // The name is drawn 24 px behind the tip and raised 4 px.
        Ui.textCentered(g, SpaceMap.name(lock), Math.round(ex - to[0] * 24), Math.round(ey - to[1] * 24) - 4, locked, 1);
    }

    // ── probe surface ───────────────────────────────────────────────────────────

    public static String describe() {
        var hot = ShipTargets.hovered();
        var lock = ShipTargets.locked();
        // holding and amount are read as stored fields before magnification() runs, and that call
        // may update amount.
        return String.format(java.util.Locale.ROOT, "holding=%s amount=%.2f x%.1f filter=%s hovered=%s locked=%s",
                holding, amount, magnification(), filter, hot == null ? "-" : hot.id(), lock == null ? "-" : lock.id());
    }
}
