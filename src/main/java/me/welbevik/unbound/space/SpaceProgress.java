package me.welbevik.unbound.space;

import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.aboard.Aboard;
import me.welbevik.unbound.space.autopilot.Autopilot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Progress earned by flying: being aboard, reaching a space, using the autopilot, jumping, owning a ship class and
 * making a descent.
 */
public final class SpaceProgress {
	/**
	 * Ids ending in '/' are prefixes completed by a space, stage or class id; the rest are whole
	 * ids.
	 */
	public static final String SPACE = "space/", DESCENT = "descent/", ABOARD = "deck/aboard",
			AUTOPILOT = "deck/autopilot", JUMP = "jump/made", CLASS = "ship_class/";

	private SpaceProgress() {
	}

	public static void check(ServerPlayer player) {
		// Being aboard returns early, so no flight progress is granted on the same call.
		if (Aboard.is(player.level())) {
			grant(player, ABOARD);
			return;
		}

		if (!(player.getVehicle() instanceof ShipEntity ship)) return;

		if (SpaceMap.isSpace(ship.level()))
			grant(player, SPACE + ship.level().dimension().identifier().getPath());

		// Only the pilot earns autopilot and jump progress; other riders do not.
		if (ship.pilot() == player) {
			if (Autopilot.active(ship)) grant(player, AUTOPILOT);
			if (ship.jumping()) grant(player, JUMP);
		}

		int klass = ship.kit().shipClass();
		// Class 0 grants nothing, and only the kit's owner earns the class.
		if (klass > 0 && player.getUUID().equals(ship.kit().owner()))
			grant(player, CLASS + ShipCatalog.shipClass(klass).id());
	}

	/** Grants a descent stage to every player riding the ship. */
	public static void descended(ShipEntity ship, String beat) {
		for (Entity rider : ship.getPassengers())
			if (rider instanceof ServerPlayer player) grant(player, DESCENT + beat);
	}

	private static void grant(ServerPlayer player, String id) {
		// Checking first means repeated calls grant each id only once.
		if (!ProgressManager.of(player).has(id)) ProgressManager.grant(player, id);
	}
}
