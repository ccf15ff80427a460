/*
 * Runs a timed course through GATES rings laid out on an inward spiral around the Planet Nine
 * center. tick is called with the ship's per-player Pass state and advances surfNext when the
 * ship's last movement passes through the current gate. It fails the run on leaving the zone or
 * exceeding LIMIT ticks. On the last gate it grades the time against thresholds scaled by
 * handicap, records a new best as a progress key and pays stardust. best reads those keys back.
 */
package me.welbevik.unbound.space.anomaly;

import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.util.Num;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class HoleSurf {

	public static final int GATES = 10;
	public static final double RADIUS = 17;
	public static final int LIMIT = 1800;
	public static final int GOLD = 240;
	public static final int SILVER = 400;
	private static final double REFERENCE_BOOST = 240;
	static final double ZONE = 270;

	static double handicap(ShipEntity ship) {
		double boost = Math.max(1, ship.form().space().boost());
		// Slower ships get more time. A boost of 240 gives 1, a boost of 120 gives 2^2.8 ≈ 6.96,
		// clamped to 3.3. The factor never drops below 1.
		return Mth.clamp(Math.pow(REFERENCE_BOOST / boost, 2.8), 1, 3.3);
	}

	private static final String BEST = "surf/best/";

	/**
	 * Parses every key carrying the best-time prefix and keeps the smallest number. It returns
	 * Integer.MAX_VALUE when none exist, so any first finish counts as fresh.
	 */
	public static int best(Progress progress) {
		String prefix = Anomaly.PLANET_NINE.deedKey(BEST);
		int top = Integer.MAX_VALUE;
		for (String key : progress.all()) {
			if (!key.startsWith(prefix)) continue;
			try { top = Math.min(top, Integer.parseInt(key.substring(prefix.length()))); }
			catch (NumberFormatException ignored) {}
		}
		return top;
	}

	private HoleSurf() {}

	public static double angle(int index) { return Math.toRadians(30 * index); }
	/**
	 * Gate 0 sits at radius 190 and angle 0. Gate 9 sits at radius 127 and 270 degrees, all 12
	 * units up the axis.
	 */
	public static double reach(int index) { return 190 - 7 * index; }

	public static Vec3 gate(int index) {
		double angle = angle(index);
		double radius = reach(index);
		return PlanetNine.CENTER
			.add(PlanetNine.U.scale(Math.cos(angle) * radius))
			.add(PlanetNine.V.scale(Math.sin(angle) * radius))
			.add(PlanetNine.AXIS.scale(12));
	}

	public static Vec3 heading(int index) {
		Vec3 spot = gate(index);
		Vec3 next = gate(Math.min(GATES - 1, index + 1));
		// Last gate: heading is the tangent of the arc.
		if (index >= GATES - 1) {
			double angle = angle(index);
			return PlanetNine.V.scale(Math.cos(angle)).subtract(PlanetNine.U.scale(Math.sin(angle))).normalize();
		}
		return next.subtract(spot).normalize();
	}

	static void tick(ServerLevel level, ShipEntity ship, ServerPlayer player,
					 Anomalies.Pass passage, Vec3 position, double gap, long now) {
		// Leaving the zone mid-run fails the run.
		if (gap > ZONE) {
			if (passage.surfNext > 0) fail(player, passage, position);
			return;
		}
		// surfStart is set only when gate 0 is passed, so the limit applies only mid-run.
		if (passage.surfNext > 0 && now - passage.surfStart > LIMIT) {
			fail(player, passage, position);
			return;
		}
		Vec3 previous = position.subtract(ship.getDeltaMovement());
		Vec3 mark = gate(passage.surfNext);
		// The distance is measured to the segment swept since last tick, so a fast ship cannot
		// skip over a gate between ticks.
		if (Num.segment(previous, position, mark) > RADIUS + ship.getBbWidth() * 0.5) return;
		if (passage.surfNext == 0) passage.surfStart = now;

		if (passage.surfNext < GATES - 1) {
			passage.surfNext++;
			Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.GATE, Anomaly.PLANET_NINE.id(),
				mark.x, mark.y, mark.z, passage.surfNext - 1));
			return;
		}

		int duration = (int) (now - passage.surfStart);
		passage.surfNext = 0;
		double grace = handicap(ship);
		// With grace 1, 200 ticks gives gold (3), 300 silver (2) and 450 bronze (1).
		int tier = duration < GOLD * grace ? 3 : duration < SILVER * grace ? 2 : 1;
		Progress progress = ProgressManager.of(player);
		boolean fresh = duration < best(progress);
		if (fresh) ProgressManager.grant(player, Anomaly.PLANET_NINE.deedKey(BEST + duration));
		PlanetNineWork.step(player, "surf");

		int stars = 0;
		String[] label = {"bronze", "silver", "gold"};
		// Each tier up to the earned one is tried. Bronze and silver add 2 each and gold adds 4,
		// only when grant returns true.
		for (int t = 0; t < tier; t++) {
			if (ProgressManager.grant(player, Anomaly.PLANET_NINE.deedKey("surf/" + label[t]))) {
				stars += t == 0 ? 2 : t == 1 ? 2 : 4;
			}
		}
		Anomalies.give(player, ModItems.STARDUST.get(), stars);
		Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.SURF, Anomaly.PLANET_NINE.id(),
			mark.x, mark.y, mark.z, tier, fresh ? 1 : 0, stars, duration, ItemStack.EMPTY));
	}

	/**
	 * A gate index of -1 in the cue marks the run as failed.
	 */
	private static void fail(ServerPlayer player, Anomalies.Pass passage, Vec3 position) {
		passage.surfNext = 0;
		Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.GATE, Anomaly.PLANET_NINE.id(),
			position.x, position.y, position.z, -1));
	}
}
