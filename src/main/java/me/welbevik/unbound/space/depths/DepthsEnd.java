package me.welbevik.unbound.space.depths;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.block.crucible.Crucible;
import me.welbevik.unbound.event.hook.depths.MoltenRain;
import me.welbevik.unbound.life.ClimatePlaces;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDepthsEnd;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.worldgen.GeodeShape;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class DepthsEnd {

	/* Climate inside the geodes and under the molten rain. */
	private static final float GEODE_SHELTER = 0.15f;
	/**
	 * The cold geode replaces the base temperature outright. The great geode keeps base and only
	 * changes the second value, to 0.15.
	 */
	private static final float COLD_GEODE = -0.8f;
	private static final float RAIN_HEAT = 0.45f;

	public static final String GREAT_VISITED = "geode/great", COLD_VISITED = "geode/cold";

	private DepthsEnd() {
	}

	/**
	 * Calling this loads the class, which runs the static block that registers climates and the
	 * scan source.
	 */
	public static void init() {
	}

	/**
	 * Weak keys drop players that are gone without explicit cleanup. Value n means shaded so far
	 * during flare n. -n - 1 means exposed during it. Example: flare 3 stores 3 or -4, which never
	 * collide.
	 */
	private static final Map<ServerPlayer, Long> SHADED = new WeakHashMap<>();
	private static final String PLACE = "space.unbound.place.";

	public static void tick(ServerLevel level) {
		if (!RealmSpaces.DEPTHS.equals(level.dimension())) {
			// Sampled once a second. The windows below use multiples of 20, so each boundary is
			// hit exactly.
			if (LowSun.is(level) && level.getGameTime() % 20 == 0) {
				final long time = level.getGameTime();
				final int until = LowSun.untilFlare(time);
				for (final ServerPlayer player : level.players()) {
					/* Landing and carrying suncoal count toward the fifth echo. */
					if (player.onGround() && !player.isPassenger()) {
						grant(player, Worlds.LOW_SUN.landingId());
						grant(player, "anomaly/fifth_echo/visited");
						grant(player, "anomaly/fifth_echo/landed");
					}
					if (player.getInventory().countItem(ModDepthsEnd.SUNCOAL.get()) > 0)
						grant(player, "anomaly/fifth_echo/suncoal");
					/* Around a flare, anyone left exposed burns. Through its peak each
					 * player is remembered as exposed or shaded for that flare; staying
					 * shaded the whole time and living earns the flare record. */
					if (until <= -20 && until > -340 && !player.isCreative() && !player.isSpectator()
							&& !player.isPassenger() && LowSun.exposure(player) > 0)
						player.igniteForSeconds(2);
					// The remove in the else branch empties the entry, so later samples past -300
					// cannot grant the record twice.
					if (until <= -60 && until > -300) {
						final long number = LowSun.flareNumber(time);
						if (LowSun.exposure(player) > 0)
							SHADED.put(player, -number - 1); /* once exposed, later shade does not count */
						else if (!Long.valueOf(-number - 1).equals(SHADED.get(player)))
							SHADED.put(player, number);
					} else if (until <= -300 && Long.valueOf(LowSun.flareNumber(time)).equals(SHADED.remove(player))
							&& player.isAlive())
						grant(player, "anomaly/fifth_echo/flare");
				}
			}
			// Outside the Depths only the low-sun checks run.
			return;
		}
		// These run every tick, ahead of the once-a-second gate.
		GeodeSong.tick(level);
		TheRising.tick(level);
		if (level.getGameTime() % 20 != 0)
			return;
		/* Every second, record which geode each player is in. */
		for (final ServerPlayer player : level.players()) {
			final GeodeShape geode = DepthsPlaces.geodeAt(player.getX(), player.getEyeY(), player.getZ());
			// Riders are skipped, matching the low-sun checks.
			if (geode == null || player.isPassenger())
				continue;
			grant(player, geode.cold() ? COLD_VISITED : GREAT_VISITED);
			if (geode.cold()) {
				grant(player, "anomaly/cold_spot/visited");
				grant(player, "anomaly/cold_spot/entered");
				if (player.getInventory().countItem(ModDepthsEnd.SHADOW_CLOT.get()) > 0)
					grant(player, "anomaly/cold_spot/clot");
			}
		}
	}

	/**
	 * Called every second, so it checks has() first and only grants ids not yet held.
	 */
	private static void grant(ServerPlayer player, String id) {
		if (!ProgressManager.of(player).has(id))
			ProgressManager.grant(player, id);
	}

	static {
		/* In the Depths: the crucible's own climate first, then the geodes,
		 * otherwise the heat of the molten rain. */
		ClimatePlaces.add(RealmSpaces.DEPTHS, (player, base) -> {
			// Crucible climate takes precedence over geodes and rain.
			final ClimatePlaces.Local crucible = Crucible.climate(player, base);
			if (crucible != null)
				return crucible;
			final GeodeShape geode = DepthsPlaces.geodeAt(player.getX(), player.getEyeY(), player.getZ());
			if (geode == null)
				return new ClimatePlaces.Local(base + RAIN_HEAT * MoltenRain.exposure(player), 1f);
			return geode.cold()
					? new ClimatePlaces.Local(COLD_GEODE, 1f)
					: new ClimatePlaces.Local(base, GEODE_SHELTER);
		});

		/* On the low sun, a flare heats whoever it reaches. */
		ClimatePlaces.add(Worlds.LOW_SUN.dimension(), (player, base) -> {
			final float flare = LowSun.flare(player.level().getGameTime(), 0f);
			// A flare can only raise the temperature, never lower it below base.
			return new ClimatePlaces.Local(flare <= 0f ? base : Math.max(base, flare * LowSun.exposure(player)), 1f);
		});

		ScanSources.register(RealmSpaces.DEPTHS, DepthsEnd::scan);
	}

	/* The Depths' places on a scan; the ones not yet known only show up close by. */
	private static void scan(ServerLevel level, ServerPlayer player, Vec3 origin, double radius, Consumer<ScanMark> sink) {
		final Progress here = ProgressManager.of(player);
		// The great geode is always treated as known, so it shows at full scan radius.
		mark(sink, origin, radius, true, DepthsPlaces.GREAT_GEODE.x(), DepthsPlaces.GREAT_GEODE.y(), DepthsPlaces.GREAT_GEODE.z(),
				"great_geode", 96f);
		mark(sink, origin, radius, here.has("anomaly/cold_spot") || here.has("geode/cold"),
				DepthsPlaces.COLD_GEODE.x(), DepthsPlaces.COLD_GEODE.y(), DepthsPlaces.COLD_GEODE.z(),
				"cold_geode", 56f);
		mark(sink, origin, radius, here.has("anomaly/heartbeat") || here.has("threshold/crucible"),
				DepthsPlaces.THRESHOLD.x, DepthsPlaces.THRESHOLD.y, DepthsPlaces.THRESHOLD.z, "crucible_threshold", 16f);
		final BlockPos warden = TheRising.active(level);
		if (warden != null)
			mark(sink, origin, radius, here.has("anomaly/wandering_heat") || here.has("anomaly/wandering_heat/rising"),
					warden.getX(), warden.getY(), warden.getZ(), "the_rising", 21f);
	}

	/* A named place mark; unknown places are capped at 400 blocks of range. */
	private static void mark(Consumer<ScanMark> sink, Vec3 origin, double radius, boolean owned,
			double x, double y, double z, String place, float intensity) {
		// Example: a 1000-block scan finds an unknown place only within 400 blocks.
		final double range = owned ? radius : Math.min(radius, 400);
		if (origin.distanceToSqr(x, y, z) <= range * range)
			sink.accept(new ScanMark(ScanMark.Kind.OTHER, x, y, z,
					PLACE + place, PLACE + place + ".scan", intensity));
	}
}
