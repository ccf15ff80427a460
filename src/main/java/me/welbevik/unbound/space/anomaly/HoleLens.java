/*
 * Rewards a ship that sits on the far side of the Planet Nine center from a chosen sky direction
 * while its pilot looks at the center, one reward per focus. Each Focus defines a line through the
 * center, and holds tests the ship's position against it. look checks the index, position and
 * gaze, records the focus as progress, pays stardust and sends a client cue. seen counts recorded
 * foci, and that count triggers a bonus once every entry in ALL is recorded.
 */
package me.welbevik.unbound.space.anomaly;

import java.util.List;

import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class HoleLens {

	public record Focus(String id, Vec3 toward, int color) {
		/**
		 * The point lies DISTANCE past the center on the side opposite toward.
		 */
		public Vec3 point() { return PlanetNine.CENTER.subtract(toward.scale(DISTANCE)); }

		/**
		 * Angle in radians between the center-to-world vector and the reversed toward direction,
		 * so 0 means world lies exactly on the focus line behind the center. The dot quotient is
		 * clamped to [-1, 1] so rounding cannot push acos out of range.
		 */
		public double offset(Vec3 world) {
			Vec3 from = world.subtract(PlanetNine.CENTER);
			double near = from.length();
			// At the center the direction is undefined, and returning PI makes holds fail.
			if (near < 1e-6) return Math.PI;
			return Math.acos(Math.max(-1, Math.min(1, -from.dot(toward) / near)));
		}

		public boolean holds(Vec3 world) {
			double dist = world.distanceTo(PlanetNine.CENTER);
			return dist >= NEAR && dist <= FAR && offset(world) < ALIGN;
		}
	}

	public static final double DISTANCE = 420;
	public static final double NEAR = 260;
	public static final double FAR = 700;
	public static final double ALIGN = Math.toRadians(4);
	public static final double AIM = Math.toRadians(5);

	public static final List<Focus> ALL = List.of(
		new Focus("sun",      SpaceMap.SUN.center().subtract(PlanetNine.CENTER).normalize(), 0xFFD27A),
		new Focus("sgr_a",    new Vec3(-0.62, -0.28, 0.73).normalize(),                      0xFF9A50),
		new Focus("cygnus",   new Vec3(0.52, 0.71, 0.47).normalize(),                        0x8CC8FF),
		new Focus("ark",      PlanetNine.AXIS.scale(-1),                                     0x5CE0E8)
	);

	private HoleLens() {}

	public static String key(Focus focus) {
		return Anomaly.PLANET_NINE.deedKey("lens/" + focus.id());
	}

	public static int seen(Progress progress) {
		int found = 0;
		for (Focus f : ALL) if (progress.has(key(f))) found++;
		return found;
	}

	/**
	 * A gaze within AIM * 1.6 (8 degrees) of the center counts. The hull midpoint must be 260 to
	 * 700 from the center and within 4 degrees of the line.
	 */
	static void look(ServerLevel level, ShipEntity ship, ServerPlayer player, int index) {
		if (index < 0 || index >= ALL.size()) return;
		Focus focus = ALL.get(index);

		Vec3 hull = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
		Vec3 eye = player.getEyePosition();
		Vec3 sight = PlanetNine.CENTER.subtract(eye).normalize();
		if (!focus.holds(hull) || sight.dot(player.getViewVector(1)) < Math.cos(AIM * 1.6)) return;

		// The reward and cue run only when grant returns true for this focus key.
		if (!ProgressManager.grant(player, key(focus))) return;
		Anomalies.give(player, ModItems.STARDUST.get(), 3);

		PlanetNineWork.step(player, "lens");
		// With the four entries of ALL, recording the fourth distinct focus adds 8 stardust to the
		// 3.
		if (seen(ProgressManager.of(player)) == ALL.size()) {
			Anomalies.give(player, ModItems.STARDUST.get(), 8);
		}

		Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.LENS, Anomaly.PLANET_NINE.id(),
			hull.x, hull.y, hull.z, index));
	}
}
