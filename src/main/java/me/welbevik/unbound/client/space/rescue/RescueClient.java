package me.welbevik.unbound.client.space.rescue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.network.RescueActionPayload;
import me.welbevik.unbound.network.RescueAskPayload;
import me.welbevik.unbound.network.RescueHoldPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.rescue.Salvages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Client side of ship rescue: aiming the beam, boarding other ships and answering asks.
 */
public final class RescueClient {

    private RescueClient() { }

    public static void tick(final ShipEntity ship) {
        // This runs before the rider check, so every ticking ship is tracked whether or not the
        // player is aboard.
        if (ship.kit().rescue().isEmpty()) ACTIVE.remove(ship);
        else ACTIVE.put(ship, Boolean.TRUE);

        final var mc = Minecraft.getInstance();
        final var player = mc.player;
        if (player == null || player.getVehicle() != ship) return;

        final boolean pilot = ship.pilot() == player;
        final boolean down = ModKeys.SHIP_BEAM.isDown() && mc.gui.screen() == null;
        // Edge detection: pressed is true only on the tick the key goes down. beamDown is updated
        // before any early return so an edge is never replayed.
        final boolean pressed = down && !beamDown;
        beamDown = down;

        // While towing as pilot or being towed, targets are cleared and a fresh beam press is sent for this ship.
        if ((Rescue.towing(ship) && pilot) || Rescue.towed(ship)) {
            aimed = -1; boardable = -1; claimed = false;
            if (pressed) Services.NETWORK.sendToServer(RescueActionPayload.of(3, ship.getId()));
            return;
        }

        final var pick = pick(ship, player, pilot);
        aimed = pilot && pick.salvage != null ? pick.salvage.getId() : -1;
        // Any rider can board, not only the pilot.
        boardable = pick.ship != null ? pick.ship.getId() : -1;
        if (!pilot) { claimed = false; return; } // only the pilot runs the beam

        // The claim is sent once on the press edge and then kept while the key stays down, even if
        // the aim moves away.
        if (down && !claimed && aimed >= 0 && pressed) {
            claimed = true;
            Services.NETWORK.sendToServer(RescueActionPayload.of(1, aimed));
        } else if (!down && claimed) {
            claimed = false;
            Services.NETWORK.sendToServer(RescueActionPayload.of(2, -1));
        }
    }

    /** Whether the beam holds the ship's input: a claim, an active tow, or the beam key held on a target. */
    public static boolean claims(final ShipEntity ship) {
        // && binds tighter than ||, so the held key only counts while a target is aimed.
        return claimed || Rescue.towing(ship) || Rescue.towed(ship) || aimed >= 0 && ModKeys.SHIP_BEAM.isDown();
    }

    /** Best salvage target for the beam and best ship to board. */
    private record Pick(@Nullable Entity salvage, @Nullable ShipEntity ship) { }

    /** Diagnostic line of the candidates seen by the last pick, each with its gap and its angle off the view. */
    private static final StringBuilder seen = new StringBuilder();
    static double aimedGap;

    private static Pick pick(final ShipEntity helm, final LocalPlayer player, final boolean piloting) {
        // Measured from the camera position.
        seen.setLength(0);
        final var eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        final var look = player.getViewVector(1);
        final boolean space = SpaceMap.isSpace(helm.level());
        // Both bests start at 1.0, matching the frac >= 1 cut, so only targets inside their cone
        // can win.
        Entity salvage = null; double best = 1.0; ShipEntity ship = null; double bestShip = 1.0;
        final double range = 40;
        for (final var e : helm.level().getEntities(helm, helm.getBoundingBox().inflate(range),
                e -> e != player && !e.isPassengerOfSameVehicle(player))) {
            final var salv = Salvages.of(e);
            // In space, players that ride nothing also count as targets.
            final boolean p = space && e instanceof Player pl
                    && !pl.isPassenger() && !pl.isSpectator();
            if (salv == null && !p) continue;
            final double reach = salv != null ? salv.salvageReach() : 1;
            final var at = e.getBoundingBox().getCenter();
            final var toIt = at.subtract(eye);
            final double dist = toIt.length();
            // Approximate surface-to-surface distance. For example, centres 20 apart, reach 1 and
            // helm width 6 give a gap of 20 - 1 - 3 = 16, which is just close enough to board.
            final double gap = helm.getBoundingBox().getCenter().distanceTo(at) - reach - helm.form().width() * 0.5;
            // Half-angle of the target's hull seen from the camera, with the distance floored at
            // 1. For example, reach 1 at 35 blocks gives atan2(3.5, 35) ≈ 5.7°, so the cone is
            // about 15.7° wide.
            final double halfHull = Math.atan2(reach + 2.5, Math.max(1, dist));
            final double wide = halfHull + Math.toRadians(10);
            // Rounding can push the dot product just outside [-1, 1], where acos returns NaN, so
            // it is clamped; the 0.001 floor keeps the normalising scale finite when the target
            // sits at the camera.
            final double off = Math.acos(Math.max(-1, Math.min(1, toIt.scale(1 / Math.max(0.001, dist)).dot(look))));
            final double frac = off / wide;
            // Debug line, capped in length.
            if (seen.length() < 160)
                seen.append(String.format(Locale.ROOT, " %s:gap=%.1f,deg=%.0f/%.0f",
                        e.getType().toShortString(), gap, Math.toDegrees(off), Math.toDegrees(wide)));
            // Targets outside the cone are still written to the debug line above.
            if (frac >= 1) continue;
            // Beam target: closest to the view centre within range, pilot only.
            if (piloting && gap <= range && frac < best) { best = frac; salvage = e; aimedGap = gap; }
            // Boarding target: a ship whose gap is at most 16.
            if (e instanceof ShipEntity s && gap <= 16 && frac < bestShip) { bestShip = frac; ship = s; }
        }
        return new Pick(salvage, ship);
    }

    /** The aimed salvage entity, or null. */
    static @Nullable Entity aimed(final ShipEntity ship) {
        return aimed < 0 ? null : ship.level().getEntity(aimed);
    }

    /** The ship that can be boarded right now, or null. */
    static @Nullable ShipEntity boardable(final ShipEntity ship) {
        // The entity may be gone or no longer a ship; then the result is null.
        return boardable >= 0 && ship.level().getEntity(boardable) instanceof ShipEntity s ? s : null;
    }

    /**
     * Handles the aboard key: answers the newest ask with yes, otherwise boards the picked ship.
     * Returns whether the key was used.
     */
    public static boolean aboardKey(final ShipEntity ship) {
        // An open ask takes priority over boarding.
        if (answer(true)) return true;
        final var hull = boardable(ship);
        if (hull != null) {
            Services.NETWORK.sendToServer(RescueActionPayload.of(5, hull.getId()));
            Minecraft.getInstance().player.playSound(
                    ModSounds.of("act.rescue.transfer"), 0.4f, 1.7f);
            return true;
        }
        return false;
    }

    // ─── hailing ───

    /** An open ask: its line, when it was opened and when it expires. */
    record Ask(int id, Component line, long opened, long until) { }

    static final Map<Integer, Ask> ASKS = new LinkedHashMap<>();
    static @Nullable Component answered; static long answeredAt; // last answer given and when

    public static void ask(final RescueAskPayload payload) {
        final var mc = Minecraft.getInstance();
        final long now = mc.level == null ? 0 : mc.level.getGameTime();
        // A non-positive duration closes the ask without a sound.
        if (payload.ticks() <= 0) { ASKS.remove(payload.id()); return; }
        ASKS.put(payload.id(), new Ask(payload.id(), payload.line(), now, now + payload.ticks()));
        if (mc.player != null)
            mc.player.playSound(ModSounds.of("act.rescue.ask"), 0.7f, 1.6f);
    }

    /** Answers the newest ask; the aboard key says yes, the jettison key says no. */
    private static boolean answer(final boolean yes) {
        if (ASKS.isEmpty()) return false;
        // LinkedHashMap keeps first-insertion order, and re-putting an existing id does not move
        // it, so the last entry is the most recently opened ask.
        final var ask = new ArrayList<>(ASKS.values()).getLast();
        ASKS.remove(ask.id());
        Services.NETWORK.sendToServer(new RescueActionPayload(4, yes ? 1 : 0, ask.id(), ""));
        answered = Rescue.message(yes ? "answer_yes" : "answer_no");
        final var mc = Minecraft.getInstance();
        answeredAt = mc.level == null ? 0 : mc.level.getGameTime();
        if (mc.player != null)
            mc.player.playSound(yes ? ModSounds.of("act.rescue.yes")
                    : ModSounds.of("act.rescue.no"), 0.6f, yes ? 1.6f : 0.8f);
        return true;
    }

    // ─── shared state ───

    /** Ships carrying a rescue kit, weakly held; cleared when the world is gone. */
    static final Map<ShipEntity, Boolean> ACTIVE = new WeakHashMap<>();

    /** Entity id of the aimed salvage (-1 = none). */
    private static int aimed = -1;
    /** Entity id of the ship that can be boarded (-1 = none). */
    private static int boardable = -1;
    /** Whether a beam claim is held, and the beam key's state on the last tick. */
    private static boolean claimed, beamDown;

    public static void clientTick() {
        final var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) { ASKS.clear(); ACTIVE.clear(); RescueFx.clear(); return; }
        final long now = mc.level.getGameTime();
        // Drops expired asks, and also asks opened more than 200 ticks after the current game
        // time.
        ASKS.values().removeIf(a -> now > a.until() || now < a.opened() - 200);

        // Answer keys only act while an ask is open and no screen is up; aboard answers only when not riding a ship.
        if (ASKS.isEmpty() || mc.gui.screen() != null) return;
        while (ModKeys.SHIP_JETTISON.consumeClick()) answer(false);
        // The loops drain every queued click; once no asks remain, further clicks are consumed
        // without effect.
        if (!(mc.player.getVehicle() instanceof ShipEntity)) while (ModKeys.SHIP_ABOARD.consumeClick()) answer(true);
    }

    public static @Nullable RescueHoldPayload hold(final int container) {
        // The stored hold is returned only for the container it names.
        return hold != null && hold.container() == container ? hold : null;
    }
    private static @Nullable RescueHoldPayload hold;

    public static void hold(final RescueHoldPayload payload) { hold = payload; }

    public static boolean asking() { return !ASKS.isEmpty(); }

    /** Debug summary of the rescue state. */
    public static String state() {
        return "aimed=" + aimed + " boardable=" + boardable + " claimed=" + claimed
                + " asks=" + ASKS.size() + " active=" + ACTIVE.size() + " hold=" + (hold == null ? "-" : hold.cargo().size())
                + " seen=[" + seen + "]";
    }
}
