package me.welbevik.unbound.space.anomaly;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.event.EventSchedule;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipStats;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Black hole merger event: a run of gravitational-wave crests that come closer together
 * toward the final merge. Ships jumping on a crest get the jump's fuel back. The running
 * merger is also mirrored into the overworld as a sky event (see {@link #mirror}).
 */
public final class Merger {

	/** Half-width in ticks of a crest window. */
	public static final double CREST_HALF = 20;

	private Merger() {}

	/** Crest offsets in ticks from the merger start, closing in toward the merge. */
	private static final double[] CRESTS;
	/** Jumps (ship UUID / fire tick) already paid, so a jump is never paid twice. */
	private static final Set<String> PAID = new HashSet<>();

	static {
		List<Double> list = new ArrayList<>();
		// Crests start at 400. The gap is 320 * frac^0.8, never under 50, so the first gap is
		// about 289 and the gaps shrink to 50 near 3400. Math.max(0, frac) keeps pow from getting
		// a negative base.
		for (double offset = 400; offset < 3420; ) {
			list.add(offset);
			double frac = 1 - offset / 3400.0;
			offset += Math.max(50, 320 * Math.pow(Math.max(0, frac), 0.8));
		}
		CRESTS = list.stream().mapToDouble(Double::doubleValue).toArray();
	}

	public static int crests() { return CRESTS.length; }
	public static double crest(int index) { return CRESTS[index]; }

	/** Next crest strictly after the given offset, or -1 past the last crest. */
	public static double nextCrest(double sinceStart) {
		for (double crest : CRESTS) if (crest > sinceStart) return crest;
		return -1;
	}

	/** Index of the crest closest to the offset. */
	public static int index(double sinceStart) {
		int best = 0;
		for (int i = 1; i < CRESTS.length; i++) {
			// The strict comparison keeps the earlier crest on ties.
			if (Math.abs(CRESTS[i] - sinceStart) < Math.abs(CRESTS[best] - sinceStart)) best = i;
		}
		return best;
	}

	/** The final crest — the merge itself. */
	public static double merge() { return CRESTS[CRESTS.length - 1]; }

	/** Sky direction the merger's chirps come from; deterministic per start time. */
	public static Vec3 source(long startTime) {
		double azimuth = PlanetNine.hash(startTime, 131) * Math.PI * 2;
		// If hash is 0..1, elevation spans 0.25 ± 0.35 rad, about -0.1 to 0.6.
		double elevation = 0.25 + (PlanetNine.hash(startTime, 132) - 0.5) * 0.7;
		return new Vec3(Math.cos(azimuth) * Math.cos(elevation), Math.sin(elevation),
			Math.sin(azimuth) * Math.cos(elevation));
	}

	/** Start time of the running merger, or null. The solar system reads the merger event
		itself, every other dimension its sky mirror. */
	public static @Nullable Long start(Level level) {
		var event = Events.find(level, level.dimension().equals(SpaceMap.SOLAR_SYSTEM)
			? "black_hole_merger" : "black_hole_merger_sky");
		return event == null ? null : event.start();
	}

	/** Crest nearest to the offset, or -1 if there is none. */
	public static double nearestCrest(double sinceStart) {
		double best = -1;
		double dist = Double.MAX_VALUE;
		// Walks the same sequence as CRESTS. Gaps never exceed 320, so once a crest is over 400
		// ticks ahead, no later one can be nearer.
		for (double c = 400; c < 3420; c += Math.max(50, 320 * Math.pow(1 - c / 3400.0, 0.8))) {
			double d = Math.abs(c - sinceStart);
			if (d < dist) { dist = d; best = c; }
			if (c > sinceStart + 400) break;
		}
		return best;
	}

	public static float swell(double sinceStart) {
		double crest = nearestCrest(sinceStart);
		if (crest < 0) return 0;
		double away = Math.abs(sinceStart - crest);
		// Each crest is a sharp bloom over ~±18 ticks.
		float local = (float) Math.exp(-(away * away) / 648);
		// And the whole wash brightens as the spiral tightens into the end.
		if (crest > 3300) return Math.min(1, local * 1.6f);
		// Scales from 0.55 toward 1 across the run. The first crest, at 400, gives about 0.60.
		return local * (0.55f + 0.45f * (float) (crest / 3400.0));
	}

	public static boolean onCrest(double sinceStart) {
		double crest = nearestCrest(sinceStart);
		// A crest window is ±CREST_HALF (20) ticks.
		return crest >= 0 && Math.abs(sinceStart - crest) <= CREST_HALF;
	}

	// --- the dimension mirror ----------------------------------------------------
	// While a merger runs, its sky event is mirrored into the overworld; once it ends,
	// the mirror is stopped.

	private static long mirrored = Long.MIN_VALUE;

	/** Mirror the running merger into the overworld, stop the mirror when it ends. */
	static void mirror(ServerLevel flight, @Nullable Long started, long now) {
		if (started == null) {
			// A non-sentinel value means a merger just ended. The 200-tick poll also stops a sky
			// event left behind with no record here.
			if (mirrored != Long.MIN_VALUE || now % 200 == 0) {
				mirrored = Long.MIN_VALUE;
				ServerLevel over = flight.getServer().overworld();
				if (Events.find(over, "black_hole_merger_sky") != null) {
					EventSchedule.stop(over, "black_hole_merger_sky");
				}
			}
			return;
		}
		// The value is recorded only when mirroring succeeds, so a failed mirror is retried on the
		// next tick.
		if (mirrored == started) return;
		if (EventSchedule.mirror(flight.getServer().overworld(),
			"black_hole_merger_sky", started)) mirrored = started;
	}

	/**
	 * Per-tick pilot check: a ship whose jump fired on a crest gets the jump's fuel back.
	 */
	static void tick(ServerLevel level, long now) {
		Long started = start(level);
		mirror(level, started, now);
		// Paid keys only matter within one merger.
		if (started == null) { if (!PAID.isEmpty()) PAID.clear(); return; }
		for (ServerPlayer player : level.players()) {
			// Only the pilot of a jumping ship is checked.
			if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player || !ship.jumping()) continue;
			double phase = ship.jumpProgress(0);
			// Back-date to the tick the jump fired, so each jump is paid once.
			long fireTick = now - Math.round(phase * 80);
			String key = ship.getUUID() + "/" + fireTick;
			// Only the start of a jump (phase ≤ 0.1, about the first 8 of 80 ticks) is considered.
			if (phase > 0.1 || PAID.contains(key)) continue;
			if (!onCrest(fireTick - started)) continue;
			PAID.add(key);
			// Caps memory at 64 keys, and keeps the current key so this jump is not paid again
			// next tick.
			if (PAID.size() > 64) { PAID.clear(); PAID.add(key); }
			ShipKit kit = ship.kit();
			float regained = ShipStats.jumpCost(ship.form(), ship.form().jump());
			// The refund cannot push fuel past a full tank (tank * 1000).
			kit.setFuel(Math.min(ship.form().tank() * 1000f, kit.fuel() + regained));
			ship.syncKit(true);
			Anomalies.record(player, Anomaly.MERGER, 1);
			if (Anomalies.deed(player, Anomaly.MERGER, "wave")) {
				Anomalies.give(player, ModItems.STARDUST.get(), 4);
			}
			Vec3 at = ship.position();
			Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.CREST, Anomaly.MERGER.id(), at.x, at.y, at.z, 1));
		}
	}
}
