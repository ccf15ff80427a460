/*
 * Draws the ship's salvage HUD each frame, choosing one of three modes from the kit's rescue
 * status string: a "C" capture in progress, a "T"/"t" tow link, or otherwise the aim reticle with
 * capture, haul and boarding hints. Capture and aim both call frame, which projects the target
 * onto the sky view, sizes corner brackets to its angular span, stores a label anchor in lastFrame
 * and reserves a box in ShipHud.taken(). The capture label reads lastFrame after frame has written
 * it. The overlay method draws the pending ASK box from RescueClient or the fading last answer,
 * and probe builds tooltip lines for a pointed-at ship.
 */
package me.welbevik.unbound.client.space.rescue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.observe.SkyView;
import me.welbevik.unbound.client.space.ShipCamera;
import me.welbevik.unbound.client.space.ShipHints;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.rescue.Salvages;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The salvage HUD: a reticle over anything in your sights the tow beam can touch, with
 * a range gate that says "closer" while the ship is still out of reach; a towed/towing lamp;
 * the cargo readout; and the recovery ASK handshake overlay.
 */
public final class RescueHud {
    /**
     * Prefix joined to every key passed to text, so text("hud.cargo") looks up the translation
     * under this prefix.
     */
    private static final String KEY = "rescue.unbound.";
    /** Screen anchor above the last drawn target frame, used by the capture label. */
    private static final float[] lastFrame = new float[2];

    private RescueHud() {}

    private static Component text(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    /** The transfer/tow HUD lines and the aim reticle. */
    public static void draw(GuiGraphicsExtractor g, Ui.View ui, SkyView sky, ShipEntity ship) {
        var mc = Minecraft.getInstance();
        // Skips all salvage lines while the cinematic camera blend is above 0.2 or there is no
        // local player.
        if (ShipCamera.cinema() > 0.2f || mc.player == null) return;
        int sw = ui.width(), sh = ui.height();
        boolean piloting = ship.pilot() == mc.player;
        String rescue = ship.kit().rescue();
        var beamKey = ModKeys.name(ModKeys.SHIP_BEAM);
        int rowY = sh - 20 - 60;
        // The first letter of the rescue string picks the mode: "C" is a capture, "T" means this
        // ship tows (hud.towing), "t" means it is towed (hud.towed), anything else shows the aim
        // reticle.
        if (rescue.startsWith("C")) {
            capture(g, sky, ship, rescue, sw, sh);
        } else if (rescue.startsWith("T") || rescue.startsWith("t")) {
            // A tow partner that cannot be resolved shows as a dash; ships use their class name,
            // salvage uses its salvage name, and anything else its display name.
            Entity tow = rope(ship, rescue);
            Component who = tow instanceof ShipEntity s ? shipName(s)
                    : tow == null ? Component.literal("—")
                    : Salvages.of(tow) != null ? Salvages.of(tow).salvageName() : tow.getDisplayName();
            // The accent colour is forced fully opaque by OR-ing in 0xFF000000.
            ShipHints.add(45, ShipHudCaps.caps(rescue.startsWith("T")
                    ? text("hud.towing", who) : text("hud.towed", who)),
                    0xFF000000 | ship.form().extras().accent());
            // A towed ship always gets the release hint; a towing ship gets it only when the local
            // player is the pilot.
            if (piloting || rescue.startsWith("t")) ShipHints.add(40, text("hint.release", beamKey), Ui.TEXT_DIM);
        } else {
            Entity target = RescueClient.aimed(ship);
            if (target != null) frame(g, sky, target, ship, 0f, false);
            ShipEntity close = RescueClient.boardable(ship);
            // Beyond 24 blocks of gap the hint asks to close in, e.g. a gap of 31.6 shows 32 and
            // 24; within range, players get the haul hint and other targets the capture hint.
            Component hint = target == null ? null
                    : RescueClient.aimedGap > 24.0
                    ? text("hint.closer", Math.round(RescueClient.aimedGap), Math.round(24.0))
                    : target instanceof Player
                    ? text("hint.haul", beamKey)
                    : text("hint.capture", beamKey);
            // A boardable ship other than the target adds the boarding hint, alone or after the
            // target hint with a separator.
            if (close != null && close != target)
                hint = (hint == null ? text("hint.board", ModKeys.name(ModKeys.SHIP_ABOARD), shipName(close))
                        : hint.copy().append("  ·  ").append(text("hint.board",
                        ModKeys.name(ModKeys.SHIP_ABOARD), shipName(close))));
            else if (close != null)
                 hint = hint.copy().append("  ·  ").append(text("hint.board",
                         ModKeys.name(ModKeys.SHIP_ABOARD), shipName(close)));
            if (hint != null) ShipHints.add(40, hint, Ui.TEXT_DIM);
        }

        // Cargo readout: the speed penalty from ships carried as cargo (halved for haulers).
        int cargo = ship.kit().cargoShips();
        if (cargo > 0 && piloting) {
            // Each cargo ship costs 15% speed (7.5% for a hauler), floored at 40% efficiency; two
            // ships on a non-hauler give 0.7, shown as a 30% penalty, and four or more reach the
            // 60% cap.
            float eff = Math.max(0.4f, 1f - 0.15f * cargo * (ship.base().role().equals("hauler") ? 0.5f : 1f));
            ShipHints.add(50, text("hud.cargo", cargo,
                    Math.round((1f - eff) * 100f)), Ui.TEXT_FAINT);
        }
    }

    private static Component shipName(ShipEntity s) {
        // Names read as the ship item's translation plus "-" and the class letter, wrapped with
        // the owner's name when one is set.
        Component n = Component.translatable("item." + "unbound." + s.base().item())
                .copy().append("-" + s.kit().classLetter());
        return s.kit().ownerName().isEmpty() ? n : text("of", n, s.kit().ownerName());
    }

    private static Entity rope(ShipEntity ship, String rescue) {
        // Drops the mode letter and parses the rest as an entity id; a non-numeric id yields null.
        try { return ship.level().getEntity(Integer.parseInt(rescue.substring(1))); }
        catch (NumberFormatException e) { return null; }
    }

    /** The capture progress label, with its ring drawn at the target. */
    private static void capture(GuiGraphicsExtractor g, SkyView sky, ShipEntity ship, String rescue,
                                int sw, int sh) {
        // C[eid,gameTicks,tow,q] capture, where q = still waiting in the question phase.
        String[] parts = rescue.substring(1).split(",");
        // A capture string with fewer than four comma-separated fields draws nothing.
        if (parts.length < 4) return;
        Entity target = ship.level().getEntity(Integer.parseInt(parts[0]));
        boolean tow = parts[2].equals("t");
        boolean question = parts[3].equals("1");
        // Progress is elapsed game ticks over 120, clamped to 0..1; 60 ticks in gives 0.5, shown
        // as 50%. While waiting on the question it stays at 0.
        float p = Mth.clamp((question ? 0f : ship.level().getGameTime() - Long.parseLong(parts[1])) / 120f,
                0f, 1f);
        if (target != null) frame(g, sky, target, ship, p, true);
        Component line = question ? text("hud.waiting")
                : text(tow ? "hud.capture_tow" : "hud.capture_hold", Math.round(p * 100f));
        // The waiting line blinks every 400 ms between full gold and gold at 60% alpha.
        int col = question ? (System.currentTimeMillis() / 400 % 2 == 0 ? Ui.GOLD : Ui.alpha(Ui.GOLD, 0.6f))
                : (0xFF000000 | ship.form().extras().accent());
        // Drawn above the target's frame label.
        Ui.textCentered(g, ShipHudCaps.caps(line), Math.round(lastFrame[0]), Math.round(lastFrame[1]), col, 1);
    }

    private static void frame(GuiGraphicsExtractor g, SkyView sky, Entity target, ShipEntity ship,
                              float progress, boolean holding) {
        var cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Direction runs from the camera to the target's bounding-box centre.
        Vec3 dir = target.getBoundingBox().getCenter().subtract(cam);
        double dist = dir.length();
        // Targets within half a block of the camera are skipped, so the direction is never
        // normalised from a near-zero length.
        if (dist < 0.5) return;
        float[] xy = new float[2];
        Vec3 u = dir.scale(1.0 / dist);
        // Nothing is drawn when the unit direction does not project onto the screen.
        if (!sky.project(new Vector3f((float) u.x, (float) u.y, (float) u.z), xy)) return;
        var def = Salvages.of(target);
        // Targets without a salvage definition use a reach of one block.
        double span = def == null ? 1.0 : def.salvageReach();
        // Brackets follow the target's angular size, kept between a visible minimum and a cap.
        float px = Math.max(14f, (float) Math.toDegrees(Math.atan2(span, dist)) * sky.pixelsPerDegree());
        px = net.minecraft.util.Mth.clamp(px, 14f, 180f);
        // An out-of-range aim turns the brackets red; a capture in progress keeps the salvage
        // colour, or cyan for non-salvage targets.
        int amber = (!holding && RescueClient.aimedGap > 24.0) ? Ui.RED
                : (def == null ? Ui.CYAN : 0xFF000000 | def.salvageColour());
        // Tick arms are 30% of the bracket offset, at least 5 px.
        float tick = Math.max(5f, px * 0.3f);
        int col = Ui.alpha(amber, holding ? 0.95f : 0.7f);
        // Each sign pair places one corner, and both arms point back toward the centre.
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) { // four corner brackets
            float cx = xy[0] + sx * px, cy = xy[1] + sy * px;
            Ui.line(g, cx, cy, cx - sx * tick, cy, 1f, col);
            Ui.line(g, cx, cy, cx, cy - sy * tick, 1f, col);
        }
        if (holding) { // the transfer ring
            // A faint full circle sits under the progress arc, which sweeps progress times a full
            // turn.
            Ui.arc(g, xy[0], xy[1], px + 6f, 0f, (float) (Math.PI * 2), 1f, Ui.alpha(amber, 0.25f));
            Ui.arc(g, xy[0], xy[1], px + 6f, 0f, (float) (Math.PI * 2) * progress, 2f, amber);
        }
        Component label;
        if (target instanceof ShipEntity other) {
            label = shipName(other);
            if (other.kit().wrecked()) label = label.copy().append(" · ").append(text("hud.wrecked"));
        } else if (target instanceof Player p2) {
            label = text("hud.swimmer", p2.getDisplayName());
        } else {
            label = def == null ? target.getDisplayName() : def.salvageName();
            if (def != null && def.salvageAdrift()) label = label.copy().append(" · ").append(text("hud.derelict"));
        }
        // Distance left to the target's reach edge.
        Component range = Component.literal(String.format(java.util.Locale.ROOT, "%d",
                Math.round(Math.max(0, dist - span)))).append(text("hud.blocks"));
        Ui.textCentered(g, ShipHudCaps.caps(label), Math.round(xy[0]), Math.round(xy[1] - px - 16), col, 1);
        Ui.textCentered(g, range, Math.round(xy[0]), Math.round(xy[1] + px + 6), Ui.alpha(Ui.TEXT_DIM, 0.8f), 1);
        // Reserve the frame's label/range band so other HUD elements keep clear of it.
        lastFrame[0] = xy[0]; lastFrame[1] = xy[1] - px - 18 - 12;
        int fhw = Ui.width(label, 1) / 2 + 4;
        // Reserved box spans from that anchor to 32 px below the lower brackets, half as wide as
        // the label plus 4 px.
        ShipHud.taken().add(new int[]{Math.round(xy[0]) - fhw, Math.round(xy[1] - px - 18 - 12),
                Math.round(xy[0]) + fhw, Math.round(xy[1] + px + 8 + 24)});
    }

    // ---- handshake overlay ----------------------------------------------------
    /** Draws the centre-top ASK box or the fading answer line. True when there was something to show. */
    public static boolean overlay(GuiGraphicsExtractor g) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.gui.hud.isHidden()) return false;
        long now = mc.level.getGameTime();
        // An answer stays visible for 30 game ticks after it arrived.
        boolean would = RescueClient.answered != null
                && now - RescueClient.answeredAt < 30L;
        if (RescueClient.ASKS.isEmpty() && !would) return false;
        var ui = Ui.begin(g, 0, 0);
        int sw = ui.width();
        // Sit below the top HUD stack and its bars.
        int tw = Math.max(HudTop.stackTop(), Math.round(HudTop.barsBottom()) + 6) + 4;
        if (RescueClient.ASKS.isEmpty()) { // only the recent answer is left to show
            HudLayout.Slot sl0 = HudLayout.claim(HudLayout.Zone.TOP, "rescue ask",
                    12, sw / 2, tw - 1, Ui.width(RescueClient.answered, 1) + 8, 12);
            // When the layout has no room, nothing is drawn but true is still returned.
            if (sl0 == null) { Ui.end(g); return true; }
            int ay = sl0.y() + 1;
            Ui.textCentered(g, RescueClient.answered, sw / 2, ay,
                    Ui.alpha(Ui.TEXT, 1f - (now - RescueClient.answeredAt) / 30f), 1);
            Ui.end(g);
            return true;
        }
        // Keeps the last value in the map's iteration order.
        var ask = RescueClient.ASKS.values().stream().reduce((a, b) -> b).orElseThrow(); // the last entry
        long left = Math.max(0, ask.until() - now);
        // Ticks divided by 20 give seconds, so 250 ticks left reads 0:12.
        var head = text("ask.head", String.format(java.util.Locale.ROOT, "0:%02d", left / 20));
        // The box is at least 220 px wide plus 40 px of padding.
        int w = Math.max(Ui.width(ask.line(), 1), 220) + 40;
        // Pulse swings between 0 and 1 with game time and drives the top edge's alpha.
        float pulse = 0.5f + 0.5f * net.minecraft.util.Mth.sin(now * 0.3f);
        HudLayout.Slot sl = HudLayout.claim(HudLayout.Zone.TOP, "rescue ask",
                12, sw / 2, tw - 6, w, 46);
        if (sl == null) { Ui.end(g); return true; }
        int y = sl.y() + 6;
        int accent = Ui.GOLD, cream = Ui.TEXT;
        g.fill(sw / 2 - w / 2, y - 6, sw / 2 + w / 2, y + 36 + 4, Ui.alpha(Ui.SPACE, 0.72f));
        Ui.line(g, sw / 2 - w / 2f, y - 6f, sw / 2 + w / 2f, y - 6f, 1, Ui.alpha(accent, 0.5f + 0.4f * pulse));
        Ui.textCentered(g, head, sw / 2, y, Ui.alpha(accent, 0.9f), 1);
        Ui.textCentered(g, ask.line(), sw / 2, y + 12, cream, 1);
        KeyHint.drawCentered(g, text("ask.keys", ModKeys.name(ModKeys.SHIP_ABOARD),
                ModKeys.name(ModKeys.SHIP_JETTISON)), sw / 2, y + 24 + 2, Ui.TEXT_DIM);
        // Countdown bar for the time left to answer.
        g.fill(sw / 2 - w / 2, y + 36 + 3, Math.round(sw / 2 - w / 2 + w * (left / 300f)),
                y + 36 + 4, Ui.alpha(accent, 0.8f));
        Ui.end(g);
        return true;
    }

    // ---- probe wording ------------------------------------------------------------------
    /** Extra probe lines for a ship the cursor points at. */
    public static List<Component> probe(ShipEntity ship) {
        List<Component> lines = new ArrayList<>();
        var me = Minecraft.getInstance().player;
        UUID owner = ship.kit().owner();
        // A ship with no owner counts as the player's own.
        boolean mine = owner == null || me != null && owner.equals(me.getUUID());
        if (owner != null) lines.add(Component.translatable("probe.unbound.ship.owner",
                ship.kit().ownerName()).withStyle(ChatFormatting.GRAY));
        if (ship.kit().wrecked()) {
            lines.add(Component.translatable("probe.unbound.ship.wrecked").withStyle(ChatFormatting.RED));
            // Wrecks the player owns show the take-own line in green; others show the take-ask
            // line in yellow.
            lines.add(Component.translatable("probe.unbound" + (mine ? ".ship.take_own" : ".ship.take_ask"))
                    .withStyle(mine ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        if (ship.kit().cargoShips() > 0) lines.add(
                Component.translatable("probe.unbound.ship.cargo", ship.kit().cargoShips())
                        .withStyle(ChatFormatting.GOLD));
        // When both towing and towed are true, only the towing line is added.
        if (Rescue.towing(ship) || Rescue.towed(ship)) lines.add(Component.translatable(
                "probe.unbound" + (Rescue.towing(ship) ? ".ship.towing" : ".ship.towed"))
                .withStyle(ChatFormatting.AQUA));
        return lines;
    }

    private static final class ShipHudCaps {
        static Component caps(Component component) {
            // Flattens the component to its plain string in upper case, so any styling it carried
            // is dropped.
            return Component.literal(component.getString().toUpperCase(Locale.ROOT));
        }
    }

}
