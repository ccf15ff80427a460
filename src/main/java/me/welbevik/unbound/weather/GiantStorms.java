package me.welbevik.unbound.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.GasGiantsHooks;
import me.welbevik.unbound.event.hook.GasGiantsSites;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Two storm events on gas giants: the Io current, a field of drifting beams that charge a worn
 * suit's tank or shock unprotected players, and the Wizard's Eye, a drifting cyclone that lifts
 * bodies in its core and swirls them along its wall.
 *
 * <p>Both are laid out on hash cells: each cell may hold one storm per lifetime, which drifts in
 * a straight line and fades in and out at both ends.</p>
 */
public final class GiantStorms {

	/**
	 * Event names passed to Weathers.find to look up the active current and Eye.
	 */
	public static final String IO = "io_current";
	public static final String EYE = "wizard_eye";

	/** A current beam: its position, strength, drift per tick and remaining ticks. */
	public record Beam(long id, double x, double z, float strength, double dx, double dz, long left) {}

	/** The Wizard's Eye: a drifting cyclone with a lifting core and a swirling wall. */
	public record Eye(long id, double x, double z, float strength, float radius, float spin,
	                  double dx, double dz, long left) {
		/** Radius of the core inside the wall. */
		public float core() {
			// A wall radius of 20 gives a core of 4.8 blocks; a radius of 29 gives 6.96.
			return radius * 0.24f;
		}
	}

	// --- Io current beams ---
	private static final int BEAM_CELL = 136;
	/**
	 * Ticks per lifetime; every 2400 ticks a cell draws a new id, and with it a new start point,
	 * heading and speed.
	 */
	private static final int BEAM_LIFE = 2400;
	/**
	 * Ticks of fade at each end: a beam is at full strength from age 160 to 2240.
	 */
	private static final int BEAM_FADE = 160;
	private static final float BEAM_SHARE = 0.6f;
	public static final float CORE = 1.7f;
	public static final float HALO = 4.5f;
	public static final int BEAM_HEIGHT = 140;

	/**
	 * Tank charge per call, scaled by beam strength and rounded: strength 0.5 gives 23 in the core
	 * and 4 in the halo.
	 */
	private static final int CHARGE_CORE = 45;
	private static final int CHARGE_HALO = 8;
	private static final float SHOCK = 2f;
	private static final int SHOCK_EVERY = 30;
	private static final int SULFUR_EVERY = 300;

	// --- The Eye ---
	private static final int EYE_CELL = 200;
	private static final int EYE_LIFE = 3600;
	private static final int EYE_FADE = 300;
	private static final float EYE_SHARE = 0.65f;
	private static final float EYE_WIND = 0.05f;
	private static final float LIFT = 0.11f;
	private static final float LIFT_SPEED = 0.6f;
	public static final int LIFT_HEIGHT = 46;

	/**
	 * Per level, the game time each player was last shocked or last inside a core; weak keys let
	 * an unloaded level's map be collected.
	 */
	private static final Map<Level, Map<UUID, Long>> SHOCKED = new WeakHashMap<>();
	private static final Map<Level, Map<UUID, Long>> LIFTED = new WeakHashMap<>();

	private GiantStorms() {}

	private interface CellVisitor {
		void visit(int cx, int cz);
	}

	// === the fields ===

	public static List<Beam> beams(Events.Active active, float strength, double x, double z,
	                               double reach, long time) {
		var out = new ArrayList<Beam>(3);
		// Seeding with the event's start keeps the layout fixed for one event and different from
		// the next.
		long base = active.start() * 31L + 0x10C0FFEEL;
		forCells(x, z, reach, BEAM_CELL, (cx, cz) -> {
			long h = Hashing.fmix(base ^ cx * 341873128712L + cz * 132897987541L);
			// The phase staggers lifetimes between cells so they do not all restart on the same
			// tick.
			long phase = Math.floorMod(h, (long) BEAM_LIFE);
			long slot = Math.floorDiv(time + phase, (long) BEAM_LIFE);
			// Mixing in the lifetime index gives each lifetime its own id, so every draw below
			// changes at each restart.
			long id = Hashing.fmix(h + slot * 0x9E3779B97F4A7C15L);
			// The share of lifetimes that hold a beam grows with event strength; at strength 0
			// none do.
			if (GasGiantsSites.unit(id, 0) >= BEAM_SHARE * strength) return;

			long age = Math.floorMod(time + phase, (long) BEAM_LIFE);
			// Each beam drifts along a fixed heading for its whole life and fades in and out at both ends.
			float fade = Math.min(1f, Math.min((float) age / BEAM_FADE, (float) (BEAM_LIFE - age) / BEAM_FADE));
			float dir = GasGiantsSites.unit(id, 1) * (float) (Math.PI * 2);
			float speed = 0.02f + 0.025f * GasGiantsSites.unit(id, 2);
			double dx = Mth.cos(dir) * speed;
			double dz = Mth.sin(dir) * speed;
			// Starts sit at least 16 blocks in from the cell's low edges; with unit values up to
			// 1, drift adds at most 0.045 × 2400 = 108 blocks, less than one cell.
			double fx = cx * (double) BEAM_CELL + 16 + GasGiantsSites.unit(id, 3) * (double) (BEAM_CELL - 32) + dx * age;
			double fz = cz * (double) BEAM_CELL + 16 + GasGiantsSites.unit(id, 4) * (double) (BEAM_CELL - 32) + dz * age;
			// Culled by a square of side 2 × reach, not by round distance.
			if (Math.abs(fx - x) > reach || Math.abs(fz - z) > reach) return;

			// Smoothstep eases the fade: age 80 gives fade 0.5 and strength 0.5, age 40 gives 0.25
			// and about 0.16.
			float str = fade * fade * (3f - 2f * fade);
			out.add(new Beam(id, fx, fz, str, dx, dz, BEAM_LIFE - age));
		});
		return out;
	}

	public static List<Eye> eyes(Events.Active active, float strength, double x, double z,
	                             double reach, long time) {
		var out = new ArrayList<Eye>(2);
		// A different multiplier and offset from the beams keep Eye cells apart from beam cells of
		// the same event.
		long base = active.start() * 37L + 0x2E7E5L;
		forCells(x, z, reach, EYE_CELL, (cx, cz) -> {
			long h = Hashing.fmix(base ^ cx * 341873128712L + cz * 132897987541L);
			long phase = Math.floorMod(h, (long) EYE_LIFE);
			long slot = Math.floorDiv(time + phase, (long) EYE_LIFE);
			long id = Hashing.fmix(h + slot * 0x9E3779B97F4A7C15L);
			if (GasGiantsSites.unit(id, 0) >= EYE_SHARE * strength) return;

			long age = Math.floorMod(time + phase, (long) EYE_LIFE);
			float fade = Math.min(1f, Math.min((float) age / EYE_FADE, (float) (EYE_LIFE - age) / EYE_FADE));
			float dir = GasGiantsSites.unit(id, 1) * (float) (Math.PI * 2);
			float speed = 0.015f + 0.02f * GasGiantsSites.unit(id, 2);
			double dx = Mth.cos(dir) * speed;
			double dz = Mth.sin(dir) * speed;
			// With unit values up to 1, drift adds at most 0.035 × 3600 = 126 blocks, less than
			// one 200-block cell.
			double fx = cx * (double) EYE_CELL + 40 + GasGiantsSites.unit(id, 3) * (double) (EYE_CELL - 80) + dx * age;
			double fz = cz * (double) EYE_CELL + 40 + GasGiantsSites.unit(id, 4) * (double) (EYE_CELL - 80) + dz * age;
			if (Math.abs(fx - x) > reach || Math.abs(fz - z) > reach) return;

			// Wall radius from 20 to 29 blocks for unit values from 0 to 1.
			float r = 20f + 9f * GasGiantsSites.unit(id, 5);
			float str = fade * fade * (3f - 2f * fade);
			// Every Eye spins the same way.
			out.add(new Eye(id, fx, fz, str, r, 1f, dx, dz, EYE_LIFE - age));
		});
		return out;
	}

	private static void forCells(double x, double z, double reach, int cell, CellVisitor visitor) {
		// One extra cell on each side catches storms that started in a cell outside the reach and
		// drifted into it.
		int x0 = Mth.floor((x - reach) / cell) - 1;
		int x1 = Mth.floor((x + reach) / cell) + 1;
		int z0 = Mth.floor((z - reach) / cell) - 1;
		int z1 = Mth.floor((z + reach) / cell) + 1;
		for (int cx = x0; cx <= x1; cx++)
			for (int cz = z0; cz <= z1; cz++)
				visitor.visit(cx, cz);
	}

	public static List<Beam> beams(Level level, double x, double z, double reach) {
		var active = Weathers.find(level, IO);
		long time = level.getGameTime();
		float s = active == null ? 0f : active.strength(time);
		// A missing or spent event yields an immutable empty list.
		return s <= 0 ? List.of() : beams(active, s, x, z, reach, time);
	}

	public static List<Eye> eyes(Level level, double x, double z, double reach) {
		var active = Weathers.find(level, EYE);
		long time = level.getGameTime();
		float s = active == null ? 0f : active.strength(time);
		return s <= 0 ? List.of() : eyes(active, s, x, z, reach, time);
	}

	/** The median surface height sampled around the Eye's radius and at its centre, skipping unloaded columns. */
	public static int base(Level level, Eye eye) {
		// Sixteen samples on the wall ring plus the centre at index 16.
		int[] heights = new int[17];
		int count = 0;
		for (int i = 0; i < 17; i++) {
			double r = i == 16 ? 0 : eye.radius();
			float angle = i * (float) (Math.PI * 2) / 16f;
			int x = Mth.floor(eye.x() + Mth.cos(angle) * r);
			int z = Mth.floor(eye.z() + Mth.sin(angle) * r);
			if (!Loaded.chunkAt(level, x, z)) continue;
			int surface = GasGiantsHooks.surface(level, x, z);
			// A surface at or within one block of the level's bottom counts as no ground and is
			// left out.
			if (surface > level.getMinY() + 1) heights[count++] = surface;
		}
		// With no usable sample, the centre column is used whether loaded or not.
		if (count == 0) return GasGiantsHooks.surface(level, Mth.floor(eye.x()), Mth.floor(eye.z()));
		Arrays.sort(heights, 0, count);
		// For an even count this takes the upper middle value: 60, 62, 64, 70 give 64.
		return heights[count / 2];
	}

	/**
	 * Moves a living body with the Eyes around it: inside a core it is lifted (up to
	 * {@code LIFT_HEIGHT} above the surface) and drawn slightly inward; near the wall it is
	 * swirled along the wall and pulled inward, strongest at the wall radius. {@code scale}
	 * multiplies the force.
	 */
	public static void push(Level level, LivingEntity entity, List<Eye> eyes, int scale) {
		// These bodies are not moved at all; the core lift below does not use hold, so roofing and
		// a worn suit do not weaken it.
		boolean sheltered = entity.isSpectator() || entity.isPassenger() || entity.isInWater() || entity.isInLava()
				|| (entity instanceof Player p && p.getAbilities().flying)
				|| entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 1;
		if (sheltered) return;
		float hold = Gusts.hold(entity);

		for (Eye eye : eyes) {
			double ex = entity.getX() - eye.x(), ez = entity.getZ() - eye.z();
			double dist = Math.sqrt(ex * ex + ez * ez);
			// The small-distance guard keeps the divisions by dist finite.
			if (dist > eye.radius() * 1.7 || dist < 1e-3) continue;
			int surface = GasGiantsHooks.surface(level, entity.getBlockX(), entity.getBlockZ());

			if (dist < eye.core()) {
				// The core lifts the body, weaker while crouching, capped in speed and height.
				Vec3 motion = entity.getDeltaMovement();
				float sink = entity.isShiftKeyDown() ? 0.3f : 1f;
				// The lift stops 46 blocks above the surface under the body and never raises
				// vertical speed past 0.6: at strength 1 and scale 2 the push is 0.22, cut to 0.1
				// if the body already rises at 0.5.
				if (entity.getY() < surface + LIFT_HEIGHT && motion.y < LIFT_SPEED) {
					double up = Math.min(LIFT * eye.strength() * sink * scale, LIFT_SPEED - motion.y);
					double inward = 0.01 * scale;
					entity.addDeltaMovement(new Vec3(-ex / dist * inward, up, -ez / dist * inward));
				}
				// A body in the core gets no wall push from the same Eye.
				continue;
			}
			if (hold <= 0) continue;

			// Bell curve around the wall: 1 at the wall radius, about 0.37 at 0.45 radii from it,
			// about 0.09 at the 1.7-radius cutoff.
			double shape = Math.exp(-Math.pow((dist - eye.radius()) / (eye.radius() * 0.45), 2));
			float onLand = entity.onGround() ? hold : 0.35f * hold;
			double force = EYE_WIND * eye.strength() * onLand * shape * scale;
			// Unit tangent along the wall, signed by spin; the 0.3 inward share below draws the
			// body toward the centre.
			double tx = -ez / dist * eye.spin(), tz = ex / dist * eye.spin();
			entity.addDeltaMovement(new Vec3((tx - ex / dist * 0.3) * force, 0, (tz - ez / dist * 0.3) * force));
		}
	}

	public static boolean inCore(Level level, LivingEntity entity, List<Eye> eyes) {
		for (Eye eye : eyes)
			if (Math.hypot(entity.getX() - eye.x(), entity.getZ() - eye.z()) < eye.core()) return true;
		return false;
	}

	/** Eye side: pushes mobs near each player, and gives a player who was recently in a core
	 * a short Slow Falling while airborne. */
	public static void eyeTick(ServerLevel level, List<ServerPlayer> players) {
		long time = level.getGameTime();
		var lifted = LIFTED.computeIfAbsent(level, l -> new HashMap<>());
		var seen = new HashSet<Mob>();
		for (ServerPlayer player : players) {
			var eyes = eyes(level, player.getX(), player.getZ(), 96);
			if (eyes.isEmpty()) continue;

			// Slow Falling is given for up to 120 ticks after the last tick spent in a core.
			if (inCore(level, player, eyes)) lifted.put(player.getUUID(), time);
			Long memory = lifted.get(player.getUUID());
			// A 30-tick effect renewed every 10 ticks stays on without gaps while these conditions
			// hold.
			if (memory != null && time - memory < 120 && !player.onGround() && time % 10 == 0)
				player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, true, false, true));

			var box = player.getBoundingBox().inflate(64, 48, 64);
			for (Mob mob : level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive)) {
				// A mob near several players is pushed once, with the Eyes found around the first
				// of them.
				if (!seen.add(mob) || mob.isNoAi()) continue;
				push(level, mob, eyes, 2);
			}
		}
		// Entries live 400 ticks, past the 120-tick window read above.
		lifted.values().removeIf(t -> time - t > 400);
	}

	// === the sides ===

	/**
	 * Beam side, per player: living things under a beam near each player charge a worn suit's
	 * tank, or else glow and, in the core, take a shock; strong beams close to a player now and
	 * then drop sulfur.
	 */
	public static void ioTick(ServerLevel level, List<ServerPlayer> players) {
		long time = level.getGameTime();
		var handled = new HashSet<Long>();
		var hitSet = new HashSet<Long>();
		var shocked = SHOCKED.computeIfAbsent(level, l -> new HashMap<>());

		for (ServerPlayer player : players) {
			for (Beam beam : beams(level, player.getX(), player.getZ(), 72)) {
				// Skips the faint start and end of a beam's life.
				if (beam.strength() < 0.3f) continue;
				if (!Loaded.chunkAt(level, Mth.floor(beam.x()), Mth.floor(beam.z()))) continue;
				// The floor depends on the player's height, so the same beam is handled again for
				// players on other floors.
				int foot = foot(level, beam, player.getY());
				if (!handled.add(beam.id() * 31L + foot)) continue;        // each beam and floor handled once

				// The box spans 3 below the floor to 24 above; the round test below trims its
				// corners.
				var box = new AABB(beam.x() - HALO, foot - 3, beam.z() - HALO, beam.x() + HALO, foot + 24, beam.z() + HALO);
				for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
					double dist = Math.hypot(entity.getX() - beam.x(), entity.getZ() - beam.z());
					if (dist > HALO || roofed(level, entity)) continue;
					current(level, entity, dist < CORE, beam.strength(), time, shocked);
				}

				// Sulfur: only from a strong beam close to a player, at most once per beam per tick.
				if (Math.floorMod(time / 10 + beam.id(), (long) SULFUR_EVERY / 10) == 0
						&& beam.strength() > 0.6f && player.distanceToSqr(beam.x(), foot, beam.z()) < 32 * 32
						&& hitSet.add(beam.id())) sulfur(level, beam.x(), foot, beam.z());
			}
		}
		// Shock times older than 200 ticks are dropped; only the last 30 ticks matter.
		shocked.values().removeIf(t -> time - t > 200);
	}

	/** The floor under the beam, searched in its column near the player's height. */
	public static int foot(Level level, Beam beam, double playerY) {
		return deck(level, Mth.floor(beam.x()), Mth.floor(beam.z()), playerY, 40);
	}

	/** The floor in this column near {@code feetY}: the surface when the feet are near or above
	 * it, otherwise the first solid block with air above, searched down from a little above the
	 * feet to at most {@code depth} blocks below them. */
	public static int deck(Level level, int x, int z, double feetY, int depth) {
		int surface = GasGiantsHooks.surface(level, x, z);
		// Feet above the surface or at most 2 below it use the surface.
		if (feetY >= surface - 2) return surface;
		var pos = new BlockPos.MutableBlockPos();
		int from = Mth.floor(feetY) + 6;
		// Stops at the depth limit or at the level's bottom.
		for (int y = from; y > feetY - depth && y > level.getMinY(); y--) {
			pos.set(x, y - 1, z);
			// Returns the air block over the first non-air block, so a fluid also counts as floor.
			if (!level.getBlockState(pos).isAir() && level.getBlockState(pos.move(0, 1, 0)).isAir()) return y;
		}
		return surface;
	}

	private static boolean roofed(Level level, LivingEntity entity) {
		return Pelting.roofed(level, entity);
	}

	private static void current(ServerLevel level, LivingEntity entity, boolean core, float strength,
	                            long time, Map<UUID, Long> shocked) {
		var chest = Suit.torso(entity);
		// Only a worn suit with a tank takes the charge in place of glow and shock; a suit without
		// a tank does not.
		if (Suit.worn(entity) && Suit.hasTank(chest)) {
			Suit.setCharge(chest, Suit.charge(chest) + Math.round((core ? CHARGE_CORE : CHARGE_HALO) * strength));
			if (core && time % 40 == 0) level.playSound(null, entity.getX(),
					entity.getY() + 1, entity.getZ(),
					ModSounds.of("act.weather.current.charge"), SoundSource.WEATHER, 0.6f, 1.6f);
			return;
		}
		entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false, false));
		// Only players are shocked; other living things just glow.
		if (core && entity instanceof ServerPlayer player && !player.getAbilities().invulnerable) {
			Long last = shocked.get(player.getUUID());
			// Within 30 ticks of the last shock nothing happens and the stored time is not
			// refreshed.
			if (last != null && time - last < SHOCK_EVERY) return;
			shocked.put(player.getUUID(), time);
			player.hurtServer(level, level.damageSources().lightningBolt(), SHOCK);
			level.playSound(null, player.getX(), player.getY() + 1, player.getZ(),
					ModSounds.of("act.weather.current.shock"), SoundSource.WEATHER, 0.5f, 1.9f);
		}
	}

	private static void sulfur(ServerLevel level, double x, int y, double z) {
		Item mineral = BuiltInRegistries.ITEM.getOptional(ModCommon.id("sulfur")).orElse(null);
		// With no sulfur item registered there is no drop and no sound.
		if (mineral == null) return;
		// Horizontal speed within ±0.06 and an upward toss of 0.25.
		ItemEntity drop = new ItemEntity(level, x, y + 0.6, z, new ItemStack(mineral),
				(level.getRandom().nextDouble() - 0.5) * 0.12, 0.25, (level.getRandom().nextDouble() - 0.5) * 0.12);
		drop.setDefaultPickUpDelay();
		level.addFreshEntity(drop);
		level.playSound(null, x, y + 0.5, z, ModSounds.of("act.weather.current.sulfur"),
				SoundSource.WEATHER, 0.6f, 0.6f);
	}
}
