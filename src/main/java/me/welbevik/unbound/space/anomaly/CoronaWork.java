package me.welbevik.unbound.space.anomaly;

import java.util.function.Consumer;

import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The solar corona: heat, fuel scooping and burnt modules close to the sun.
 */
public final class CoronaWork {

	private static final Anomaly SELF = Anomaly.CORONA;

	/** Altitude of the corona's rim above the sun's surface. */
	static final double EDGE = 1_600.0;
	/** Within this altitude the corona is noticed. */
	static final double NOTICE = 6_000.0;

	// --- the turbulence -------------------------------------------------------

	/** Heat per second at full depth. */
	private static final float RISE = 0.09F;
	/** Heat shed per second inside at the rim, fading with depth; and outside. */
	private static final float COOL_INSIDE = 0.035F;
	private static final float COOL_OUTSIDE = 0.07F;
	/** From HOT the hull takes damage; from BURN a module burns every five seconds. */
	public static final float HOT = 1.0F;
	public static final float BURN = 1.25F;
	private static final float MAX = 1.4F;

	// --- the harvest ----------------------------------------------------------

	private static final double FUEL_NEAR = 120.0;
	private static final double FUEL_FAR = 10.0;

	private CoronaWork() {}

	static double altitude(Vec3 at) {
		return at.distanceTo(SpaceMap.SUN.center()) - SpaceMap.SUN.radius();
	}

	/** 0 at the rim, 1 at altitude 350 and below, linear between. */
	public static double depth(Vec3 at) {
		double near = 350.0;
		// Example: altitude 975 gives 1 - 625/1250 = 0.5. At 1600 and above it is 0; at 350 and
		// below it is 1.
		return Mth.clamp(1.0 - (altitude(at) - near) / (EDGE - near), 0.0, 1.0);
	}

	// --- mechanics ------------------------------------------------------------

	/** Visits inside the rim, notices within NOTICE. */
	static void codex(ServerLevel level, ServerPlayer player) {
		double altitude = altitude(player.position());
		// Below 1600 it is a visit; from 1600 to 6000 only a notice.
		if (altitude < CoronaWork.EDGE) Anomalies.visit(player, SELF);
		else if (altitude < NOTICE) Anomalies.notice(player, SELF);
	}

	/** The lowest heat factor among the fitted modules. */
	static float shield(ShipEntity ship) {
		// Starts at 1, so empty slots and modules without a heat value never raise heat, and
		// factors above 1 have no effect.
		float s = 1.0F;
		for (String id : ship.kit().moduleIds()) {
			ShipCatalog.Module m = id.isEmpty() ? null : ShipCatalog.module(id);
			if (m != null) s = Math.min(s, m.value("heat", 1.0F));
		}
		return s;
	}

	/** The highest scoop factor among the fitted modules. */
	public static float scoop(ShipEntity ship) {
		// Starts at 1, so factors below 1 never cut the scoop.
		float s = 1.0F;
		for (String id : ship.kit().moduleIds()) {
			ShipCatalog.Module m = id.isEmpty() ? null : ShipCatalog.module(id);
			if (m != null) s = Math.max(s, m.value("scoop", 1.0F));
		}
		return s;
	}

	/** Per tick: inside the rim, or outside while heat remains. */
	static void tick(ServerLevel level, ShipEntity ship, ServerPlayer player,
					 Anomalies.Pass pass, long gameTime) {
		// Altitude is measured from the ship's vertical centre.
		Vec3 at = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
		boolean in = CoronaWork.altitude(at) < EDGE;
		// Outside with no heat left, nothing below runs.
		if (!in && pass.heat <= 0.0F) return;

		// Heat rises with depth and sheds toward the rim and outside.
		double depth = in ? CoronaWork.depth(at) : 0.0;
		// Rates are per second and are divided by 20 per tick. At depth 0.5 with no shield:
		// 0.09×0.25 − 0.035×0.5 = +0.005/s. At depth 1: +0.09/s, reaching HOT in about 11 seconds.
		float rateIn = in ? (float) (RISE * depth * depth) * shield(ship) : 0.0F;
		float rateOut = in ? (float) (COOL_INSIDE * (1.0 - depth)) : COOL_OUTSIDE;
		// Capped at MAX. Outside, heat falls 0.07/s, so 1.4 clears in 20 seconds.
		pass.heat = Mth.clamp(pass.heat + (rateIn - rateOut) / 20.0F, 0.0F, MAX);

		// Scooping fuel while moving inside, more the deeper in.
		if (in) {
			double speed = ship.getDeltaMovement().length();
			// Scoops only above 30% of cruise speed and below 40 per tick.
			if (speed > ship.form().space().cruisePerTick() * 0.3 && speed < 40.0) {
				// Example: depth 0.5 gives 10 + 110×0.25 = 37.5 per second.
				double perSecond = FUEL_FAR + (FUEL_NEAR - FUEL_FAR) * depth * depth;
				// The crown sail scoops half again as much.
				if (ship.base().id().equals("crown_sail")) perSecond *= 1.5;
				perSecond *= scoop(ship);
				ShipKit kit = ship.kit();
				float ceiling = ship.form().tank() * 1000.0F;
				// With a full tank there is no scooping and no scoop deed.
				if (kit.fuel() < ceiling) {
					kit.setFuel((float) Math.min(ceiling, kit.fuel()
							+ perSecond / 20.0));
					// Syncs the kit at most every 10 ticks. Fuel gained in between is server-side
					// until the next sync.
					if (gameTime - pass.scoopAt >= 10) {
						pass.scoopAt = gameTime;
						ship.syncKit(true);
					}
					if (depth > 0.2) Anomalies.deed(player, SELF, "scoop");
				}
			}
		}

		// Hull damage once a second while hot.
		if (pass.heat >= HOT && gameTime % 20 == 0) {
			// Damage is 2 at HOT and 2 + 6×0.4 = 4.4 at MAX.
			ShipUpkeep.damage(level, ship,
					2.0F + 6.0F * (pass.heat - HOT));
		}
		// Warns once at 1.15 and rearms only after dropping below HOT, so hovering between 1.0 and
		// 1.15 does not warn again.
		if (pass.heat >= 1.15F && !pass.burnWarned) {
			pass.burnWarned = true;
			Notice.send(player, Notice.Kind.WARN,
					Anomalies.message("heat_modules"));
		} else if (pass.heat < HOT) pass.burnWarned = false;

		// Past BURN, one fitted module burns every five seconds.
		if (pass.heat >= BURN && gameTime - pass.burnAt >= 100) {
			// 100 ticks is five seconds between burns.
			pass.burnAt = gameTime;
			burn(level, ship, player, at);
		}
	}

	private static void burn(ServerLevel level, ShipEntity ship, ServerPlayer player, Vec3 at) {
		SimpleContainer modules = ship.kit().modules();
		// Picks uniformly among non-empty slots, whatever their stack sizes.
		int slots = 0;
		for (int i = 0; i < modules.getContainerSize(); i++) {
			if (!modules.getItem(i).isEmpty()) slots++;
		}
		if (slots == 0) return;
		int pick = level.getRandom().nextInt(slots);
		for (int i = 0; i < modules.getContainerSize(); i++) {
			ItemStack stack = modules.getItem(i);
			if (stack.isEmpty()) continue;
			if (pick-- > 0) continue;
			// Copied before shrinking so the name survives if the stack empties.
			ItemStack lost = stack.copyWithCount(1);
			stack.shrink(1);
			modules.setChanged();
			ship.syncKit(false);
			Notice.send(player, Notice.Kind.WARN,
					Anomalies.message("module_burnt", lost.getHoverName()));
			Anomalies.cue(level, new AnomalyCuePayload(AnomalyCuePayload.Kind.BURN,
					CoronaWork.SELF.id(), at.x, at.y, at.z, 0, 0, 0, 1, lost), 128);
			return;
		}
	}

	// --- sighting -------------------------------------------------------------

	/** Within 2000 of the surface, records the sector of the sun the scan
	 *  is taken from. */
	static void scan(ServerLevel level, ServerPlayer player, Vec3 producerAt,
					 Consumer<ScanMark> marks) {
		// Beyond altitude 2000 nothing is recorded. The sector is taken around the sun's centre
		// with +Y as up.
		if (CoronaWork.altitude(producerAt) > 2_000.0) return;
		Anomalies.record(player, SELF, Anomalies.sector(SpaceMap.SUN.center(), producerAt,
				new Vec3(0, 1, 0)));
	}

}
