package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.space.far.FarCourse;
import me.welbevik.unbound.client.space.stellar.StarCourse;
import me.welbevik.unbound.network.ShipJumpPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.stellar.Magnetar;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the ship's jump: charges while the jump key is held on a
 * target and asks the server for the jump once the gauge is full.
 */
public final class ShipJumpClient {

    public static final int CHARGE = 30;

    private ShipJumpClient() {
    }

    /** Miss distance, scaled by zoom, within which the charged body stays the target. */
    private static final double STICKY = 0.5;

    private static float charge;
    /** When the jump request was sent, or -1 while none is pending. */
    private static long sentAt = -1;
    /** The body the gauge is charging toward. */
    private static SpaceMap.@Nullable Body charging;
    /** Jump held from elsewhere than the jump key. */
    private static boolean held;

    public static float charge() {
        return charge;
    }

    /** The body being charged toward, or null while the gauge is empty. */
    public static SpaceMap.@Nullable Body charging() {
        // The body is kept after the gauge drains, so a quick re-press resumes on it; it is only
        // hidden while the gauge is empty.
        return charge > 0 ? charging : null;
    }

    /** Holds the jump as if the jump key were down. */
    public static void hold(boolean down) {
        held = down;
    }

    static void tick(ShipEntity ship) {
        // A far course holding the jump leaves nothing to charge here.
        if (!ship.jumping() && FarCourse.holdsJump(ship)) {
            charge = 0;
            sentAt = -1;
            return;
        }
        // Once the jump is under way, the gauge shows full and the pending request is settled.
        if (ship.jumping()) {
            charge = 1;
            sentAt = -1;
            return;
        }
        // While a request is pending, the gauge stays frozen. If the ship has not started jumping
        // within 2000 ms, the gauge is reset so charging can begin again.
        if (sentAt >= 0) {
            if (Util.getMillis() - sentAt > 2000) {
                sentAt = -1;
                charge = 0; // no jump followed the request
            }
            return;
        }
        SpaceMap.Body aim = ship.inSpace() ? ShipTargets.aimed() : null;
        boolean down = ModKeys.SHIP_JUMP.isDown() || held;
        // Stay on the body being charged while the aim is still close to it.
        if (down && charge > 0 && charging != null && aim != null && aim != charging
            && !aim.id().equals(charging.id())) {
            double away = ShipTargets.missOf(charging);
            // A negative miss never counts as close. At magnification 2, the aim stays on the
            // charged body while the miss is under 0.25.
            if (away >= 0 && away < STICKY / SpaceZoom.magnification()) aim = charging;
        }

        // A stellar target under a magnetar's jamming is requested at once, without charging.
        if (down && aim != null && StarPlaces.isTarget(aim)
            && StarCourse.worth(ship, aim) && Magnetar.jammed(ship)) {
            charge = 0;
            charging = aim;
            Services.NETWORK.sendToServer(new ShipJumpPayload(aim.id()));
            sentAt = Util.getMillis();
            return;
        }
        // Charge toward the aimed body and request the jump once full.
        if (down && aim != null && StarCourse.worth(ship, aim)) {
            // A new target starts the gauge over.
            if (charging != aim) {
                charge = 0;
                charging = aim;
            }
            // The gauge rises by 1/chargeTicks each tick and is capped at 1. If chargeTicks gives
            // 40, each tick adds 0.025 and the request goes out on the 40th held tick.
            charge = Math.min(1, charge + 1f / StarCourse.chargeTicks(aim));
            if (charge >= 1) {
                Services.NETWORK.sendToServer(new ShipJumpPayload(aim.id()));
                sentAt = Util.getMillis();
            }
        } else {
            // Nothing to charge: drain the gauge gradually.
            charge = Math.max(0, charge - 0.08f);
        }
    }
}
