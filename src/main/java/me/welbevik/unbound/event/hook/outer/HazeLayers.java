package me.welbevik.unbound.event.hook.outer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The haze layers event. Each cycle a sheet descends from {@link #TOP} to the surface; a player it
 *  crosses under open sky and outside this cycle's clear-air holes is caught. When the descent
 *  ends, finds settle on the ground around each player, never inside a hole. */
public final class HazeLayers {
	public static final String ID = "haze_layers";
	public static final int PERIOD = 400;
	/** Ticks of each cycle during which the sheet descends. */
	public static final int DESCENT = 320;
	private static final int FIRST = 60;
	public static final double TOP = 20.0;
	public static final int CELL = 10;
	public static final double HOLE = 1.7;
	private static final int DUST_CAP = 12;
	private static final int BLUE = 0x6FA8FF;

	private static final class State {
		final Map<UUID, Integer> dust = new HashMap<>();
		final Map<UUID, Long> caught = new HashMap<>();
		long run = Long.MIN_VALUE;
	}

	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

	private HazeLayers() {}

	/** The cycle number at {@code time}, or -1 before the first. */
	public static long cycle(long start, long time) {
		// Nothing happens for the first 60 ticks of a run: time start + 59 is cycle -1, and start
		// + 460 is cycle 1.
		long elapsed = time - start - FIRST;
		return elapsed < 0 ? -1 : elapsed / PERIOD;
	}

	/** The sheet's height above the surface at {@code time}: the top at onset, falling toward the
	 *  ground over the descent. -1 outside a descent. */
	public static double height(long start, long time) {
		long elapsed = time - start - FIRST;
		if (elapsed < 0) return -1.0;
		long phase = elapsed % PERIOD;
		if (phase >= DESCENT) return -1.0;
		// For example, phase 160 gives 20 * (1 - 0.5) = 10. Phases 320 to 399 are the quiet part
		// of each cycle.
		return TOP * (1.0 - phase / (double) DESCENT);
	}

	/** This cycle's clear-air window centre, a deterministic jitter inside its grid cell. */
	public static Vec3 hole(long start, long cycle, double x, double z) {
		int cellX = Mth.floor(x / CELL), cellZ = Mth.floor(z / CELL);
		// The same start, cycle and cell always give the same hole, so holes need no storage and
		// still move every cycle and every run.
		long hash = Outer.mix(start * 131 + cycle * 2654435761L + cellX * 1663821227L + cellZ * 2232777461L);
		// If Outer.unit stays within 0..1, the centre lands 2 to 8 blocks into the cell.
		double offsetX = 2.0 + Outer.unit(hash) * (CELL - 4.0);
		double offsetZ = 2.0 + Outer.unit(hash + 1) * (CELL - 4.0);
		return new Vec3(cellX * (double) CELL + offsetX, 0, cellZ * (double) CELL + offsetZ);
	}

	/** True inside any of the 3x3 cell windows nearest {@code (x, z)} — holes jitter near a cell
	 *  edge, so the point may border several. */
	public static boolean inHole(long start, long cycle, double x, double z) {
		// Offsetting by whole cells probes the point's own cell and its eight neighbours.
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
			Vec3 hole = hole(start, cycle, x + dx * CELL, z + dz * CELL);
			// Only horizontal distance counts; squared lengths avoid a square root.
			if ((hole.x - x) * (hole.x - x) + (hole.z - z) * (hole.z - z) <= HOLE * HOLE) return true;
		}
		return false;
	}

	/** Whether a spot is safe from the haze: inside this cycle's clear air, or not under open sky. */
	public static boolean safe(Level level, long start, long cycle, double x, double y, double z) {
		return inHole(start, cycle, x, z) || !Pelting.open(level, BlockPos.containing(x, y, z));
	}

	public static void tick(ServerLevel level, float scale, List<ServerPlayer> players) {
		Events.Active active = Events.find(level, ID);
		if (active == null) return;
		State state = STATES.computeIfAbsent(level, l -> new State());
		// A new run start drops the previous run's stardust counts and catches. Since run begins
		// at Long.MIN_VALUE, the first tick always resets.
		if (state.run != active.start()) {
			state.run = active.start();
			state.dust.clear();
			state.caught.clear();
		}
		long start = active.start();
		long time = level.getGameTime();
		long cycle = cycle(start, time);
		if (cycle < 0) return;
		long phase = (time - start - FIRST) % PERIOD;
		RandomSource random = level.getRandom();

		if (phase == 0) {
			for (ServerPlayer player : players) Outer.sound(level,
					player.getEyePosition().add(0, TOP * 0.5, 0), ModSounds.of("act.event.haze"), 1.0f, 0.6f);
		}
		// height is -1 from this phase on, so finds settle exactly once per cycle, on the tick the
		// descent ends.
		if (phase == DESCENT) {
			for (ServerPlayer player : players) settle(level, state, start, cycle, player, scale, random);
			return;
		}
		// On a cycle's first tick the previous tick lies outside any descent, so both heights must
		// be valid before crossings are tested.
		double now = height(start, time), before = height(start, time - 1);
		if (now < 0 || before < 0) return;

		for (ServerPlayer player : players) {
			if (player.isSpectator() || player.getAbilities().invulnerable) continue;
			// The sheet reaches the player when it passes the player's mid-body height above the surface this tick.
			double surface = Outer.top(level, player.getBlockX(), player.getBlockZ());
			// The last descent tick leaves the sheet at 20 / 320 = 0.0625. A player whose value is
			// at or below that, such as one standing underground, is never crossed.
			double sheet = player.getY() + 0.9 - surface;
			// The strict crossing test fires on at most one tick per descent, so a player is
			// caught at most once per cycle.
			if (before > sheet && now <= sheet) {
				if (!safe(level, start, cycle, player.getX(), player.getEyeY(), player.getZ())) catchPlayer(level, state, player, time);
			}
		}
	}

	/** Caught by the sheet: blindness, slowness, chill and a little freeze damage. */
	private static void catchPlayer(ServerLevel level, State state, ServerPlayer player, long time) {
		state.caught.put(player.getUUID(), time);
		player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
		Outer.chill(player, 80, 0.15f);
		player.hurtServer(level, level.damageSources().freeze(), 2.0f);
		ModCommon.LOGGER.debug("Haze layer catches {}", player.getScoreboardName());
		Vec3 chest = player.position().add(0, 1, 0);
		Outer.emit(level, Outer.fx(BossParticle.Kind.MIST, BLUE, 2.4f), chest.x, chest.y, chest.z,
				6, 0.8, 0.4, 0.8, 0.02);
		Outer.emit(level, Outer.fx(BossParticle.Kind.FROST, 0xDCEBFF, 1.2f), chest.x, chest.y, chest.z,
				10, 0.5, 0.6, 0.5, 0.06);
		Outer.sound(level, chest, ModSounds.of("act.event.haze.caught"), 1.0f, 0.8f);
	}

	/** The sheet settles around the player: one or two finds on nearby ground outside the holes,
	 *  with stardust capped per player. */
	private static void settle(ServerLevel level, State state, long start, long cycle, ServerPlayer player, float scale, RandomSource random) {
		// scale is the chance of a second try; at 1 or above there are always two.
		int tries = random.nextFloat() < scale ? 2 : 1, placed = 0;
		for (int i = 0; i < tries; i++) {
			BlockPos surface = Outer.around(level, player, 3.0f, 10.0f, 4, random);
			// A missing spot, or one inside a hole, uses up its try, so zero finds can settle
			// while the sound still plays.
			if (surface == null) continue;
			if (inHole(start, cycle, surface.getX() + 0.5, surface.getZ() + 0.5)) continue;
			UUID owner = player.getUUID();
			int count = state.dust.getOrDefault(owner, 0);
			// Stardust drops out of the pick once the player's cap is reached.
			String id = Outer.pick(random, "stardust", count < DUST_CAP ? 40 : 0, "tholin_crust", 35, "nitrogen_ice", 25);
			if (id.equals("stardust")) state.dust.put(owner, count + 1);
			Vec3 at = Vec3.atBottomCenterOf(surface).add(0, 0.2, 0);
			Outer.pop(level, at, id, 1, new Vec3(0, 0.05, 0));
			placed++;
			Outer.emit(level, Outer.fx(BossParticle.Kind.GLEAM, 0xFFE2C8, 1.2f), at.x, at.y + 0.2, at.z,
					5, 0.2, 0.2, 0.2, 0.03);
		}
		Outer.sound(level, player.position(), ModSounds.layer(SoundEvents.POWDER_SNOW_PLACE), 0.7f, 0.6f);
		ModCommon.LOGGER.debug("Haze layer settles {} find(s) by {}", placed, player.getScoreboardName());
	}

	/** The nearest current hole to the player, at surface height. */
	static Vec3 nearestHole(ServerLevel level, ServerPlayer player) {
		Events.Active active = Events.find(level, ID);
		// With no active event this falls back to start 0 and cycle 0, so a hole is always
		// returned.
		long start = active == null ? 0 : active.start();
		long cycle = Math.max(0, cycle(start, level.getGameTime()));
		Vec3 best = hole(start, cycle, player.getX(), player.getZ());
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
			Vec3 hole = hole(start, cycle, player.getX() + dx * CELL, player.getZ() + dz * CELL);
			if (hole.distanceToSqr(player.getX(), 0, player.getZ()) < best.distanceToSqr(player.getX(), 0, player.getZ())) best = hole;
		}
		return new Vec3(best.x, Outer.top(level, Mth.floor(best.x), Mth.floor(best.z)), best.z);
	}

	/** Inspector surface: the sheet state at {@code player}'s spot. */
	static String describe(ServerLevel level, ServerPlayer player) {
		Events.Active active = Events.find(level, ID);
		if (active == null) return "no haze";
		long time = level.getGameTime();
		long cycle = cycle(active.start(), time);
		return String.format(Locale.ROOT, "cycle %d sheet %.1f safe %s hole %s",
				cycle, height(active.start(), time),
				safe(level, active.start(), cycle, player.getX(), player.getEyeY(), player.getZ()),
				nearestHole(level, player));
	}
}
