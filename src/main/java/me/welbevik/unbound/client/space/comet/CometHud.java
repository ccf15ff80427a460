/*
 * Draws the comet part of the space HUD each frame and then any pending comet toast. When the
 * level is the solar-system dimension and a current comet exists, draw measures the eye-to-comet
 * distance. Beyond 260 blocks it hands off to marker, which draws a sky marker or an edge arrow;
 * closer, nucleus draws vent marks, the heart mark, a status column, a beam prompt and jet
 * warnings. Layout space is shared with the rest of the HUD through ShipHud.taken, SpacePanels and
 * HudLayout, so other layers can push these labels aside. The toasts step runs even when no comet
 * is drawn.
 */
package me.welbevik.unbound.client.space.comet;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.EventBanner;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.ShipJumpClient;
import me.welbevik.unbound.client.space.ShipTargets;
import me.welbevik.unbound.client.space.SkyLabels;
import me.welbevik.unbound.client.space.SpaceEye;
import me.welbevik.unbound.client.space.SpacePanels;
import me.welbevik.unbound.client.space.anomaly.AnomalyHud;
import me.welbevik.unbound.client.space.cockpit.CockpitSignals;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipJump;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.comet.CometNucleus;
import me.welbevik.unbound.space.comet.CometShape;
import me.welbevik.unbound.space.comet.Comets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Comet layer of the space HUD. Two different jobs: a sky marker while the comet is
 * still far away, and the nucleus panel with each vent's readout once you are close.
 */
public final class CometHud {
    /**
     * Translation-key prefix for comet strings; SHIP below is the prefix for strings shared with
     * the ship HUD.
     */
    private static final String KEY = "comet.unbound.hud.";
    private static final String SHIP = "ship.unbound.hud.";
    /**
     * Default comet colour; marker and label text switch to gold once the comet is aimed at or is
     * the jump target.
     */
    private static final int ICE = 0xFF9FE8FF;

    private CometHud() {
    }

    /**
     * The comet layer: the sky marker or the nucleus panel for the current comet,
     * then the comet toasts.
     */
    public static void draw(GuiGraphicsExtractor graphics, Ui.View view, SkyView panorama,
            ShipEntity ship) {
        // No level means nothing to draw, not even toasts.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Comets are only looked up in the solar-system dimension; elsewhere comet stays null and
        // only the toasts are drawn.
        Comet comet = SpaceMap.SOLAR_SYSTEM.equals(level.dimension()) ? Comet.current(level) : null;
        if (comet != null) {
            float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // The partial tick is added to the game time so the comet position moves smoothly
            // between ticks.
            double now = level.getGameTime() + partial;
            Vec3 eye = SpaceEye.position();
            Vec3 cometPosition = comet.position(now);
            double distance = eye.distanceTo(cometPosition);
            // The 260-block split picks the far or near view: for example, at 300 blocks the
            // marker is drawn, and at 200 the nucleus panel is drawn.
            if (distance > 260.0) {
                marker(graphics, view, panorama, ship, comet, cometPosition, eye, distance, now);
            } else {
                nucleus(graphics, view, panorama, ship, comet, cometPosition, eye, now);
            }
        }
        toasts(graphics, view, ship);
    }

    private static void marker(GuiGraphicsExtractor graphics, Ui.View view, SkyView panorama,
            ShipEntity ship, Comet comet, Vec3 cometPosition, Vec3 eye,
            double distance, double now) {
        Vec3 toward = cometPosition.subtract(eye);
        // Dividing by distance gives a unit direction, and distance is above 260 here, so it is
        // never zero.
        Vector3f direction = new Vector3f(
                (float) (toward.x / distance), (float) (toward.y / distance), (float) (toward.z / distance));
        float[] screen = new float[2];
        MutableComponent name = Component.translatable(KEY + "name", comet.number());
        SpaceMap.Body aimed = ShipTargets.aimed();
        boolean locked = aimed != null && Comets.isComet(aimed)
                || ship.jumpTarget() != null && Comets.isComet(ship.jumpTarget());
        int color = locked ? Ui.GOLD : ICE;
        // If the direction projects inside the view, with a 12-pixel allowance past the edge, a
        // marker is drawn in place; otherwise the code falls through to the edge arrow below.
        if (panorama.project(direction, screen) && panorama.onScreen(screen[0], screen[1], -12.0F)) {
            float ex = screen[0];
            float ey = screen[1];
            // SkyLabels can veto the comet label, for example when it is crowded out, and then
            // nothing at all is drawn for the comet this frame.
            if (!SkyLabels.show(SkyLabels.Kind.COMET, cometPosition, ex, ey, locked)) {
                return;
            }
            SkyLabels.label("comet", ex, ey, 850, locked);
            double coma = comet.coma(now);
            // Angular size of half the coma at this distance, turned into screen pixels.
            float degrees = (float) (Math.toDegrees(Math.atan(coma * 0.5 / distance))
                    * panorama.pixelsPerDegree());
            // Tiny comae still get a 13-pixel bracket (clamp 9 plus 4), and huge ones stop at 50.
            float radius = Mth.clamp(degrees, 9.0F, 46.0F) + 4.0F;
            float pulse = 0.5F + 0.5F * Mth.sin(Util.getMillis() / 380.0F);
            Ui.corners(graphics, ex, ey, radius + pulse * 1.5F, Ui.alpha(color, 0.9F));
            // Three readout lines (name, distance, phase): try right, left, below and above
            // the marker for a spot that stays on screen and clear of other labels.
            int rightX = Math.round(ex + radius + 6.0F);
            int y = Math.round(ey - 18.0F);
            // If a block assumed to be 150 pixels wide would run past the right edge, the first
            // choice flips to the left side, sized from the name with a 120-pixel minimum.
            if (rightX + 150 > view.width()) {
                rightX = Math.round(ex - radius - 6.0F) - Math.max(Ui.width(name, 1), 120);
            }
            int width = Math.max(Math.max(Ui.width(name, 1), Ui.width(phase(comet, now), 1)), 120);
            int height = 36;
            List<int[]> claimed = ShipHud.taken();
            // Candidates in order are right, left, below and above. If none passes, the first
            // entry, right or flipped-left, is kept anyway.
            int[][] spots = {
                    {rightX, y},
                    {Math.round(ex - radius - 6.0F) - width, y},
                    {Math.round(ex - width / 2.0F), Math.round(ey + radius + 6.0F)},
                    {Math.round(ex - width / 2.0F), Math.round(ey - radius - 6.0F) - height}
            };
            int placedX = rightX;
            int placedY = y;
            for (int[] spot : spots) {
                // A spot must keep a 4-pixel margin from the left, top and right edges. Its padded
                // box must also not touch any claimed rectangle, read as left, top, right, bottom,
                // the same order used when this block is added.
                boolean ok = spot[0] >= 4 && spot[1] >= 4
                        && spot[0] + width <= view.width() - 4;
                for (int[] rect : claimed) {
                    ok = ok && !(spot[0] - 4 <= rect[2] && spot[0] + width + 5 >= rect[0]
                            && spot[1] - 3 <= rect[3] && spot[1] + height + 1 >= rect[1]);
                }
                if (ok) {
                    placedX = spot[0];
                    placedY = spot[1];
                    break;
                }
            }
            y = placedY;
            rightX = placedX;
            // The chosen box is added to the shared list so that later labels in the frame avoid
            // it.
            claimed.add(new int[] {rightX - 4, y - 3,
                    rightX + width + 5, y + height + 1});
            // Backdrop behind the three lines so they stay a readable block.
            graphics.fill(rightX - 4, y - 3 - Ui.headroom(caps(name), 1, 3),
                    rightX + Math.max(Ui.width(name, 1), Ui.width(phase(comet, now), 1)) + 5, y + height + 1,
                    Ui.alpha(0xFF050814, 0.5F));
            Ui.text(graphics, caps(name), rightX, y, color, 1);
            Ui.text(graphics, distance(distance), rightX, y + 12, Ui.TEXT_DIM, 1);
            Ui.text(graphics, phase(comet, now), rightX, y + 24, Ui.alpha(Ui.TEXT, 0.85F), 1);
            // Jump feedback only shows while a comet is aimed at. A running charge draws an arc
            // that closes as charge goes from 0 to 1. With no charge, no current jump target and a
            // jump judged worthwhile, a key hint is drawn under the three lines.
            if (aimed != null && Comets.isComet(aimed)) {
                if (aimed == ShipJumpClient.charging() && ShipJumpClient.charge() > 0.0F) {
                    Ui.arc(graphics, ex, ey, radius + 6.0F, 0.0F,
                            (float) (Math.PI * 2.0) * ShipJumpClient.charge(), 2.0F, Ui.GOLD);
                } else if (ship.jumpTarget() == null && ShipJump.worth(ship.position(), aimed)) {
                    KeyHint.draw(graphics, Component.translatable(SHIP + "jump_hint",
                            ModKeys.name(ModKeys.SHIP_JUMP)), rightX, y + 36, Ui.GOLD);
                }
            }
            return;
        }
        float[] arrow = new float[2];
        // Off-screen case: the panorama gives a 2D direction, and an arrow is placed on a ring of
        // 36% of the smaller view side around the centre.
        panorama.toward(direction, arrow);
        float cx = view.width() / 2.0F;
        float cy = view.height() / 2.0F;
        float reach = Math.min(view.width(), view.height()) * 0.36F;
        float ax = cx + arrow[0] * reach;
        // The arrow is kept at least 92 pixels above the bottom edge so it stays clear of the
        // lower HUD.
        float ay = Math.min(view.height() - 92.0F, cy + arrow[1] * reach);
        Ui.arrow(graphics, ax, ay, arrow[0], arrow[1], Ui.alpha(color, 0.9F));
        // Name and distance sit 20 pixels back from the arrow toward the centre, so they stay
        // inside the view.
        int by = Math.round(ay - arrow[1] * 20.0F);
        Ui.textCentered(graphics, caps(name),
                Math.round(ax - arrow[0] * 20.0F), by - 4, Ui.alpha(color, 0.9F), 1);
        Ui.textCentered(graphics, distance(distance),
                Math.round(ax - arrow[0] * 20.0F), by + 8, Ui.TEXT_DIM, 1);
    }

    /**
     * Picks one of three countdowns from game ticks, and divides by 20 ticks per second to get
     * seconds: to start plus 3600 ticks while approaching, to perihelion while active, and to the
     * end afterwards.
     */
    private static Component phase(Comet comet, double now) {
        if (comet.approaching(now)) {
            return Component.translatable(KEY + "phase_approach",
                    clock((comet.start() + 3600.0 - now) / 20.0));
        }
        if (now < comet.perihelionTick()) {
            return Component.translatable(KEY + "phase_active",
                    clock((comet.perihelionTick() - now) / 20.0));
        }
        return Component.translatable(KEY + "phase_leaving", clock((comet.end() - now) / 20.0));
    }

    private static void nucleus(GuiGraphicsExtractor graphics, Ui.View view, SkyView panorama,
            ShipEntity ship, Comet comet, Vec3 cometPosition, Vec3 eye, double now) {
        // The vent and heart layout comes from the comet's shape seed, while the mined state comes
        // from the client-side nucleus, which may be null.
        CometShape shape = CometShape.of(comet.shapeSeed());
        CometNucleus host = CometClient.nucleus();
        double activity = comet.activity(now);
        // Jets count as live only after the approach phase and at 32% activity or more. Otherwise
        // wait is set to -1 below, which rules out any imminent vent.
        boolean alive = !comet.approaching(now) && activity >= 0.32;
        // The ship's vertical middle is the reference point for jet hits, perch distance and heart
        // range.
        Vec3 center = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        double jetLength = comet.jetLength(now);
        int venting = 0;
        boolean danger = false;
        float[] screen = new float[2];
        // Vent and heart marks only show once the nucleus has been scanned.
        boolean clearShot = CometClient.scanned();
        long millis = Util.getMillis();
        for (int index = 0; index < shape.vents().length; index++) {
            // Mined vents are skipped entirely: no count, no danger check and no mark.
            if (host != null && host.mined(shape.vents()[index])) {
                continue;
            }
            Vector3d normal = shape.ventNormal(index);
            double length = comet.jet(normal, index, now);
            double wait = alive ? comet.untilJet(normal, index, now) : -1.0;
            // The rotated vent normal is compared with the unit vector from the comet position
            // back toward the world origin; a dot product of at least 0.1 counts as facing.
            boolean facingYou = comet.toWorld(normal.x, normal.y, normal.z, now)
                    .dot(cometPosition.normalize().scale(-1.0)) >= 0.1;
            if (length > 0.0) {
                venting++;
            }
            // Imminent means a facing vent will fire within 50 ticks (2.5 s). Danger is set if the
            // jet at that future tick would reach a body of the ship's form width centred on the
            // ship.
            boolean imminent = alive && facingYou && wait >= 0.0 && wait < 50.0;
            if (imminent && Comets.inJet(comet, shape, index, center, now + wait,
                    jetLength, ship.form().width()) > 0.0) {
                danger = true;
            }
            if (!clearShot) {
                continue;
            }
            // The mark wears the vent's reading: lit while it blows, amber when it is
            // about to, dim between blasts.
            Vector3d local = CometShape.local(shape.vents()[index]);
            // The mark sits one unit out along the normal from the vent's local point, so it rests
            // just above the surface.
            Vec3 ventPosition = cometPosition.add(comet.toWorld(
                    local.x + normal.x, local.y + normal.y, local.z + normal.z, now));
            if (!Ui.project(panorama, ventPosition, eye, screen)) {
                continue;
            }
            int mark = length > 0.0 ? Ui.RED : imminent ? Ui.GOLD : ICE;
            float pulse = length > 0.0 ? 0.6F + 0.4F * Mth.sin(millis / 120.0F)
                    : imminent ? 0.6F + 0.4F * Mth.sin(millis / 120.0F) : 0.85F;
            Ui.ring(graphics, screen[0], screen[1], 4.0F, 5.5F, Ui.alpha(mark, pulse), 1);
            if (imminent) {
                // Seconds are rounded up with a floor of 1: a 21-tick wait shows 2, and a 0-tick
                // wait shows 1.
                Ui.text(graphics, Component.translatable(KEY + "vent_in",
                        Math.max(1, (int) Math.ceil(wait / 20.0))),
                        Math.round(screen[0]) + 9, Math.round(screen[1]) - 4,
                        Ui.alpha(mark, 0.95F), 1);
            }
        }
        // The heart of the nucleus: marked until it is mined.
        Vec3 heart = null;
        // heart stays null when the nucleus is unscanned, has no heart (index below zero) or the
        // heart is mined; that null also suppresses the beam prompt further down. A heart that
        // fails to project still sets heart, so the prompt can appear while the mark is off
        // screen.
        if (clearShot && shape.heart() >= 0 && (host == null || !host.mined(shape.heart()))) {
            Vector3d heartLocal = CometShape.local(shape.heart());
            heart = cometPosition.add(comet.toWorld(
                    heartLocal.x, heartLocal.y, heartLocal.z, now));
            if (Ui.project(panorama, heart, eye, screen)) {
                float pulse = 0.5F + 0.5F * Mth.sin(millis / 300.0F);
                Ui.diamond(graphics, screen[0], screen[1], 5.0F + pulse, 1.5F, Ui.alpha(Ui.GOLD, 0.95F));
                if (Quality.glow()) {
                    Ui.diamond(graphics, screen[0], screen[1], 9.0F + pulse * 2.0F, 1.5F,
                            Ui.alpha(Ui.GOLD, 0.3F));
                }
                long range = Math.round(center.distanceTo(heart));
                MutableComponent tag = Component.translatable(
                        "ship.unbound.ux.comet.heart_mark", range);
                int hx = Math.round(screen[0]) + 8;
                int hy = Math.round(screen[1]) - 6;
                graphics.fill(hx, hy, hx + 6 + Ui.width(tag, 1), hy + 12,
                        Ui.alpha(0xFF050814, 0.5F));
                Ui.text(graphics, tag, hx + 3, hy + 2, Ui.GOLD, 1);
            }
        }
        Component number = caps(Component.translatable(KEY + "nucleus", comet.number()));
        MutableComponent status = Component.translatable(KEY + "activity",
                Math.round(activity * 100.0));
        // Before the comet is alive, the asleep or cold wording depends on whether it is still
        // approaching; once alive, the line counts the vents blowing this frame.
        MutableComponent stateLine = !alive
                ? Component.translatable(KEY + (comet.approaching(now)
                ? "jets_asleep" : "jets_cold"))
                : venting > 0
                ? Component.translatable(KEY + "jets_on", venting)
                : Component.translatable(KEY + "jets_off");
        boolean matched = CometFlight.matched() > 0.5F;
        MutableComponent perch = center.distanceTo(cometPosition) < 32.0
                ? Component.translatable("ship.unbound.ux.comet.no_perch") : null;
        MutableComponent scanHint = clearShot ? null
                : Component.translatable(KEY + "scan_hint", ModKeys.name(ModKeys.SHIP_SCAN));
        // The column is at least 96 pixels wide to match the activity bar. Its base height of 46
        // covers the three fixed lines (17 + 17 + 12), and each optional line adds 12.
        int columnWidth = Math.max(96, Math.max(Ui.width(number, 1),
                Math.max(Ui.width(status, 1), Ui.width(stateLine, 1))));
        int columnHeight = 46;
        if (matched) {
            columnWidth = Math.max(columnWidth, Ui.width(
                    Component.translatable(KEY + "matched"), 1));
            columnHeight += 12;
        }
        if (perch != null) {
            columnWidth = Math.max(columnWidth, Ui.width(perch, 1));
            columnHeight += 12;
        }
        if (scanHint != null) {
            columnWidth = Math.max(columnWidth, KeyHint.width(scanHint));
            columnHeight += 12;
        }
        // A null slot means the panel gets no room and nothing is drawn. A compact slot squeezes
        // number, activity and state onto one line joined by middle dots.
        SpacePanels.Slot column = SpacePanels.place(view, SpacePanels.Side.LEFT,
                "comet", 20, columnHeight, 14, columnWidth);
        if (column != null && column.compact()) {
            Ui.text(graphics, number.copy().append(" \u00b7 ").append(status)
                            .append(" \u00b7 ").append(stateLine),
                    column.x(), column.y(), Ui.alpha(ICE, column.alpha()), 1);
        } else if (column != null) {
            int left = column.x();
            int top = column.y();
            float strength = column.alpha();
            Ui.text(graphics, number, left, top, Ui.alpha(ICE, strength), 1);
            graphics.fill(left, top + 12, left + 96, top + 13, Ui.alpha(ICE, 0.5F * strength));
            top += 17;
            Ui.text(graphics, status, left, top, Ui.alpha(Ui.TEXT, strength), 1);
            graphics.fill(left, top + 11, left + 96, top + 13, Ui.alpha(Ui.SLATE, 0.8F * strength));
            // The bar fills in proportion to activity, so 0.5 fills 48 of 96 pixels, and it turns
            // gold above 0.7.
            graphics.fill(left, top + 11, left + Math.round(96.0F * (float) activity), top + 13,
                    Ui.alpha(activity > 0.7 ? Ui.GOLD : ICE, strength));
            top += 17;
            Ui.text(graphics, stateLine, left, top,
                    Ui.alpha(venting > 0 ? Ui.GOLD : Ui.TEXT_DIM, strength), 1);
            top += 12;
            if (matched) {
                Ui.text(graphics, Component.translatable(KEY + "matched"), left, top,
                        Ui.alpha(Ui.CYAN, strength), 1);
                top += 12;
            }
            if (perch != null) {
                Ui.text(graphics, perch, left, top, Ui.alpha(Ui.TEXT_DIM, strength), 1);
                top += 12;
            }
            if (scanHint != null) {
                KeyHint.draw(graphics, scanHint, left, top, Ui.alpha(Ui.TEXT_FAINT, strength));
            }
        }
        // Beam prompt for the heart, shown to the pilot.
        if (heart != null && ShipHud.piloting(ship)) {
            int beamRange = ship.form().extras().beamRange();
            double heartDistance = center.distanceTo(heart);
            // Without a beam the prompt names the inventory key. Otherwise there is a 3-block
            // allowance: with range 20, a heart 22 away gets the beam prompt and one 24 away gets
            // the reach prompt.
            Component prompt = beamRange <= 0
                    ? Component.translatable("ship.unbound.ux.comet.heart_nobeam",
                    ModKeys.name(Minecraft.getInstance().options.keyInventory))
                    : heartDistance > beamRange + 3.0
                    ? Component.translatable("ship.unbound.ux.comet.heart_reach",
                    beamRange, Math.round(heartDistance))
                    : Component.translatable("ship.unbound.ux.comet.heart_beam",
                    ModKeys.name(ModKeys.SHIP_BEAM), Math.round(heartDistance));
            AnomalyHud.prompt(graphics, view, prompt, beamRange <= 0 ? Ui.GOLD : 0xFFFFE3A0);
        }
        // blink flips between 0 and 1 every 250 ms to flash the warnings.
        int blink = (int) (millis / 250L % 2L);
        // The cockpit signal gets 1 while inside a jet, 0.5 when only in danger and 0 otherwise.
        // Being in a jet also takes priority over the warning text.
        CockpitSignals.jet(CometFlight.inJet() > 0.15F ? 1.0F : danger ? 0.5F : 0.0F);
        if (CometFlight.inJet() > 0.15F) {
            HudLayout.line(graphics, HudLayout.Zone.BELOW, "comet jet", 1,
                    view.width() / 2, view.height() / 2 + 40,
                    Component.translatable(KEY + "in_jet"),
                    blink == 0 ? Ui.RED : Ui.alpha(Ui.RED, 0.6F));
        } else if (danger) {
            HudLayout.line(graphics, HudLayout.Zone.BELOW, "comet jet", 1,
                    view.width() / 2, view.height() / 2 + 40,
                    Component.translatable(KEY + "warn_jet"),
                    blink == 0 ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.6F));
        }
    }

    private static void toasts(GuiGraphicsExtractor graphics, Ui.View view, ShipEntity ship) {
        // The flag passed in is true only when no event banner is showing and no jump target is
        // set.
        CometClient.Toast toast = CometClient.current(
                !EventBanner.active() && ship.jumpTarget() == null);
        if (toast == null) {
            return;
        }
        long now = Util.getMillis();
        // span has a 1 ms floor so a zero-length toast cannot divide by zero. fade is the fraction
        // of the toast's life that has passed.
        float span = Math.max(1.0F, toast.until() - toast.from());
        float fade = (now - toast.from()) / span;
        // Fades in over the first eighth and out over the last fifth: fade 0.05 gives 0.4, 0.5
        // gives 1 and 0.9 gives 0.5. Before the start or after the end, alpha is 0 or below and
        // nothing is drawn.
        float alpha = Math.min(1.0F, fade * 8.0F) * Math.min(1.0F, (1.0F - fade) * 5.0F);
        if (alpha <= 0.0F) {
            return;
        }
        int cx = view.width() / 2;
        int baseY = Math.round(Math.max(HudTop.barsBottom() + 6.0F, 62.0F));
        int roomLeft = SpacePanels.room(view, baseY - 4, baseY + 46);
        // Titles too wide for the room drop to the small font; KeyHint-tagged titles keep
        // their own painter.
        boolean keyTagged = KeyHint.has(toast.title());
        // Double-size titles are used only when their half-width plus 10 fits in the room left;
        // sub-lines wrap to twice that room minus 20.
        int titleScale = keyTagged ? 1
                : Ui.width(toast.title(), 2) / 2 + 10 <= roomLeft ? 2 : 1;
        List<Component> subLines = toast.line() == null ? List.of()
                : KeyHint.split(toast.line(), 2 * roomLeft - 20);
        // half is the widest half-width plus 10 among the title and the wrapped lines; the
        // backdrop spans that much on each side of centre.
        int half = (keyTagged ? KeyHint.width(toast.title())
                : Ui.width(toast.title(), titleScale)) / 2 + 10;
        for (Component line : subLines) {
            half = Math.max(half, Ui.width(line, 1) / 2 + 10);
        }
        int line = titleScale == 2 ? 21 : 13;
        // Extra headroom above the title for tall glyphs.
        int rise = Math.max(0, (keyTagged ? KeyHint.rise(toast.title()) : Ui.rise(toast.title()) * titleScale) + 1 - 4);
        int height = rise + (subLines.isEmpty() ? line + 1 : line + subLines.size() * 12 + 1);
        // The toast is pushed below earlier toasts whose range reaches this one's right edge plus
        // 40.
        baseY = Math.max(baseY, HudTop.toastsBottom(view, cx + half + 40) + 6);
        // The claimed width includes the side rules, each up to 40 pixels and limited by the spare
        // room: with room 100 and half 80, spread is 20 and the width is 200. A null slot skips
        // the toast this frame.
        HudLayout.Slot mine = HudLayout.claim(HudLayout.Zone.TOP, "space toast",
                10, cx, baseY - 4, 2 * (half + Math.max(0, Math.min(40, roomLeft - half))), height + 4);
        if (mine == null) {
            return;
        }
        // Adding 4 undoes the -4 passed to claim, so baseY is again the top of the text block.
        baseY = mine.y() + 4;
        graphics.fill(cx - half, baseY - 4, cx + half, baseY + height, Ui.alpha(0xFF050814, 0.6F * alpha));
        int ruleY = baseY + rise;
        float open = Ui.easeOut(Math.min(1.0F, fade * 5.0F));
        // The side rules open with an ease-out over the first fifth of the toast's life.
        int spread = Math.round(Math.max(0, Math.min(40, roomLeft - half)) * open);
        graphics.fill(cx - half - spread, ruleY + 8, cx - half, ruleY + 9, Ui.alpha(toast.color(), 0.7F * alpha));
        graphics.fill(cx + half, ruleY + 8, cx + half + spread, ruleY + 9, Ui.alpha(toast.color(), 0.7F * alpha));
        if (keyTagged) {
            KeyHint.drawCentered(graphics, toast.title(), cx, ruleY, Ui.alpha(toast.color(), alpha));
        } else {
            Ui.textCentered(graphics, toast.title(), cx, ruleY, Ui.alpha(toast.color(), alpha),
                    titleScale);
        }
        for (int i = 0; i < subLines.size(); i++) {
            Ui.textCentered(graphics, subLines.get(i), cx, ruleY + line + i * 12,
                    Ui.alpha(Ui.TEXT, 0.9F * alpha), 1);
        }
    }

    private static Component caps(Component name) {
        // Flattens to plain text before uppercasing, so any styling from the translation is
        // dropped.
        return Component.literal(name.getString().toUpperCase(Locale.ROOT));
    }

    /** Minute:second for the phase countdowns. */
    private static String clock(double seconds) {
        // Negative times clamp to 0:00, and 125.4 s rounds to 125 and prints as 2:05.
        long whole = Math.max(0L, Math.round(seconds));
        return String.format(Locale.ROOT, "%d:%02d", whole / 60L, whole % 60L);
    }

    /** Metres up to ten kilometres, then kilometres. */
    private static Component distance(double metres) {
        // Rounding happens after the check, so 9999.6 m still prints as 10000 in metres. From
        // 10000 m up, the kilometre value, such as 12.345 for 12345 m, goes to Texts.decimal with
        // one decimal place.
        if (metres < 10000.0) {
            return Component.translatable(SHIP + "distance", Long.toString(Math.round(metres)));
        }
        return Component.translatable(SHIP + "distance_far", Texts.decimal(metres / 1000.0, 1));
    }

}
