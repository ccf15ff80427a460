package me.welbevik.unbound.client.space.aboard;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.space.ShipTargets;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The flight keys: engaging or dropping the autopilot, and the
 * manual-override latch.
 */
public final class DeckKeys {

	private DeckKeys() {}

	/** The course line the autopilot was last dropped on by flight input. */
	private static @Nullable String cancelled;

	/**
	 * @param ship the ship we're riding.
	 */
	public static void tick(ShipEntity ship) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Keys are read only while this player rides this ship.
		if (player == null || player.getVehicle() != ship) return;
		boolean helm = ship.pilot() == player;

		// Only the pilot may toggle the autopilot.
		while (ModKeys.SHIP_AUTOPILOT.consumeClick()) {
			// Clicks are drained even for passengers, so presses don't queue up and fire later.
			if (helm) toggle(ship, !me.welbevik.unbound.space.autopilot.Autopilot.active(ship));
		}
		// The aboard key: rescue handles it first, otherwise the server does.
		while (ModKeys.SHIP_ABOARD.consumeClick()) {
			if (!me.welbevik.unbound.client.space.rescue.RescueClient.aboardKey(ship)) {
				Services.NETWORK.sendToServer(me.welbevik.unbound.network.ShipAboardPayload.INSTANCE);
			}
		}

		if (!me.welbevik.unbound.space.autopilot.Autopilot.active(ship)) {
			// Cleared whenever the autopilot is off, so a later course on the same line can be
			// taken over again.
			cancelled = null;
			return;
		}
		// Grabbing the stick is a takeover: the pilot's first flight input
		// drops the autopilot, once per course line.
		var in = player.input.keyPresses;
		boolean touched = in.forward() || in.backward() || in.left() || in.right() || in.jump() || in.shift();
		// Until the server drops the autopilot it still reads active, and cancelled stops the drop
		// request being resent every tick.
		if (helm && touched && !ship.voyageLine().equals(cancelled)) {
			cancelled = ship.voyageLine();
			toggle(ship, false);
		}
	}

	/**
	 * Engage or drop the autopilot. In space the target is the body the
	 * helm is aimed at; outside space it engages with no target.
	 *
	 * @param engage true to engage, false to disengage.
	 */
	public static void toggle(ShipEntity ship, boolean engage) {
		SpaceMap.Body target = null;
		if (engage) {
			// Outside space: engage with no target and no sound.
			if (!SpaceMap.isSpace(ship.level())) {
				Services.NETWORK.sendToServer(new me.welbevik.unbound.network.ShipAutopilotPayload(
						true, "", ship.position(), ship.getDeltaMovement(),
						ship.getYRot(), ship.getXRot(), ship.level().getGameTime()));
				return;
			}
			// With nothing aimed at, the engage request is sent with an empty target.
			target = ShipTargets.aimed();
		}
		Services.NETWORK.sendToServer(new me.welbevik.unbound.network.ShipAutopilotPayload(
				engage, target == null ? "" : target.id(), ship.position(), ship.getDeltaMovement(),
				ship.getYRot(), ship.getXRot(), ship.level().getGameTime()));
		// The sound plays locally at once, without waiting for the server to confirm.
		Minecraft.getInstance().player.playSound(engage
				? me.welbevik.unbound.registry.ModSounds.of("act.ship.autopilot.on")
				: me.welbevik.unbound.registry.ModSounds.of("act.ship.autopilot.off"), 0.35f, engage ? 1.6f : 1.3f);
	}
}
