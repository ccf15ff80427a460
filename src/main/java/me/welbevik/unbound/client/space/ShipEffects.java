/*
 * Relays each client tick of the ship the local player rides to the flight subsystems in a fixed
 * order, and relays impacts to the flight telemetry.
 */
package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.space.aboard.DeckKeys;
import me.welbevik.unbound.client.space.cockpit.CockpitView;
import me.welbevik.unbound.client.space.far.FarCourse;
import me.welbevik.unbound.client.space.realm.RealmFx;
import me.welbevik.unbound.client.space.stellar.StarCourse;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.client.Minecraft;

/** Client per-tick hooks while the local player rides the ship. */
public final class ShipEffects {
    private ShipEffects() {
    }

    public static void tick(ShipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        // Other ships' ticks end here, so every hook below sees only the ridden craft.
        if (mc.player == null || mc.player.getVehicle() != ship) return;
        ShipControls.tick(ship);  // autopilot steering
        DeckKeys.tick(ship);
        FarCourse.tick(ship);
        StarCourse.tick(ship);
        ShipJumpClient.tick(ship);
        SpaceZoom.tick(ship);
        SkyLabels.tick(ship);
        PerchClient.tick(ship);
        ScanMarks.tick(ship);
        // These run before ShipFlight.update, which reads ShipJumpClient.charge() and
        // ShipShutter.amount() into the HUD telemetry.
        ShipShutter.tick(ship);
        ShipFlight.update(ship);
        CockpitView.tick(ship);
        RealmFx.tick(ship);
    }

    public static void impact(ShipEntity ship, float force) {
        // ShipFlight.hit caps the force at 1 and counts the impact only while a flight is
        // recorded.
        ShipFlight.hit(force);
    }
}
