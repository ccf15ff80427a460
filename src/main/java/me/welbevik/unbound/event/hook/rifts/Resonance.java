/*
 * Places chimes near players during a rift event and runs each one through a fixed timeline. For
 * 60 ticks it shows telegraph rings and rising tones, then strikes on the tick its age equals 60,
 * hurting living entities on the loud rings, then shows 24 ticks of sparks and is removed. While
 * strength exceeds 0.3, tick keeps a next-chime game time per player, so the first chime comes 40
 * to 119 ticks after first sight and later ones every 200 to 299 ticks. State is per level and
 * cleared when the event has not ticked for over 40 ticks, and force adds a chime 3 blocks ahead
 * directly.
 */
package me.welbevik.unbound.event.hook.rifts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Resonance {
	private static final int WARN = 60; // Ticks from placing a chime to its strike

	private static final int AFTER = 24; // Ticks of sparks after the strike

	/**
	 * Loud and quiet radii alternate 2 blocks apart; with BAND 1.0 the loud bands cover 1.5 to
	 * 3.5, 5.5 to 7.5 and 9.5 to 11.5, leaving safe gaps between them.
	 */
	private static final double[] LOUD = {2.5, 6.5, 10.5}; // Radii of the damaging rings

	private static final double[] QUIET = {4.5, 8.5}; // Radii of the harmless rings

	private static final double BAND = 1.0; // Half-width of a damaging ring

	private static final double CORE = 1.2; // Within this of the center is safe

	private static final float HIT = 3.0f;

	private static final int LOUD_COLOR = 0xE070FF;
	private static final int QUIET_COLOR = 0xB8E0FF;
	private static final int WHITE = 0xF6F0FF;

	/**
	 * born is the game tick of placement; every stage is chosen from now minus born.
	 */
	private record Chime(Vec3 center, long born) {
	}

	private static final class State {
		final List<Chime> chimes = new ArrayList<>();

		/**
		 * Game tick at which each player's next chime is due.
		 */
		final Map<UUID, Long> next = new HashMap<>();

		long seen = -1_000_000_000L;
	}

	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

	private Resonance() {
	}

	public static void tick(ServerLevel level, float strength, List<ServerPlayer> players) {
		long now = level.getGameTime();

		State state = STATES.computeIfAbsent(level, lvl -> new State());

		// Drop stale state if the event has not ticked recently
		if (now - state.seen > 40) {
			state.chimes.clear();
			state.next.clear();
		}

		state.seen = now;

		RandomSource random = level.getRandom();

		if (strength > 0.3F) {
			for (ServerPlayer player : players) {
				// The first sight of a player only schedules the first chime; nothing is placed
				// until that tick arrives.
				if (now < state.next.computeIfAbsent(player.getUUID(), id -> now + 40 + random.nextInt(80)))
					continue;

				// The next time is set before the search, so a failed search still waits the full
				// 200 to 299 ticks.
				state.next.put(player.getUUID(), now + 200 + random.nextInt(100));

				// Up to eight tries to find a spot; if none is found, no chime this time.
				for (int i = 0; i < 8; i++) {
					BlockPos spot = RiftFx.around(level, player, 1, 8, 4, random);

					if (spot != null) {
						state.chimes.add(new Chime(Vec3.atBottomCenterOf(spot), now));

						break;
					}
				}
			}
		}

		Iterator<Chime> iterator = state.chimes.iterator();

		while (iterator.hasNext()) {
			Chime chime = iterator.next();

			long age = now - chime.born();

			if (age < WARN) {
				warn(level, chime, age);

				continue;
			}

			// The strike runs exactly once, on the tick the age equals WARN.
			if (age == WARN) {
				strike(level, chime, random);

				continue;
			}

			// Ages 61 to 83 scatter sparks on the loud rings every third tick; at 84 the chime is
			// removed.
			if (age < WARN + AFTER) {
				if (age % 3 == 0)
					for (double radius : LOUD)
						scatter(level, chime, radius, RiftFx.particle(BossParticle.Kind.SPARK, LOUD_COLOR, 0.8f), 0.4, random);

				continue;
			}

			iterator.remove();
		}
	}

	public static Vec3 force(ServerLevel level, ServerPlayer player) {
		State state = STATES.computeIfAbsent(level, lvl -> new State());

		// Setting seen keeps the next tick from treating the state as stale and clearing the new
		// chime; per-player schedules are left as they are.
		state.seen = level.getGameTime();

		Chime chime = new Chime(Vec3.atBottomCenterOf(RiftFx.ahead(level, player, 3.0)), level.getGameTime());

		state.chimes.add(chime);

		return chime.center();
	}

	// Telegraph rings and rising chime sounds before the strike.
	private static void warn(ServerLevel level, Chime chime, long age) {
		// Rings redraw every 4 ticks, with the loud rings turning one way and the quiet rings the
		// other.
		if (age % 4 == 0) {
			float spin = age * 0.03f;

			for (double radius : LOUD)
				RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.RUNE, LOUD_COLOR, 1), chime.center(), radius,
						count(radius, 1.1), 0.12, spin);

			for (double radius : QUIET)
				RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.MOTE, QUIET_COLOR, 1.7f), chime.center(), radius,
						count(radius, 1.5), 0.25, -spin);

			RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.MOTE, QUIET_COLOR, 1.7f), chime.center(), 0.5, 5, 0.25, -spin);
		}

		if (age % 20 == 0) {
			// Tones play at ages 0, 20 and 40 with pitches 0.8, 1.0 and 1.26, while the ring
			// marker grows to sizes 1, about 1.67 and about 2.33.
			float pitch = age == 0 ? 0.8f : age == 20 ? 1.0f : 1.26f;

			RiftFx.sound(level, chime.center(), ModSounds.of("act.event.resonance.warn"), 1.8f, pitch);

			RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, LOUD_COLOR, 1 + age / 30f),
					chime.center().add(0, 0.15, 0), 1, 0, 0);
		}
	}

	private static int count(double radius, double gap) {
		// Spaces points about gap apart, with at least 6; for radius 2.5 and gap 1.1, 15.71 / 1.1
		// rounds to 14.
		return Math.max(6, (int) Math.round(Math.PI * 2 * radius / gap));
	}

	private static void strike(ServerLevel level, Chime chime, RandomSource random) {
		Vec3 center = chime.center();

		RiftFx.sound(level, center, ModSounds.of("act.event.resonance.strike"), 2.5f, 0.6f);
		RiftFx.sound(level, center, ModSounds.layer(SoundEvents.BELL_RESONATE), 1.4f, 1.5f);

		RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, WHITE, 3.6f), center.add(0, 0.2, 0), 1, 0, 0);

		RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, LOUD_COLOR, 2), center.add(0, 0.3, 0), 1, 0, 0);

		for (double radius : LOUD) {
			RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.WAVE, WHITE, 3.2f), center, radius,
					count(radius, 0.6), 0.15, random.nextFloat());

			// Sparks flung up along each damaging ring.
			for (int i = 0; i < count(radius, 0.55); i++) {
				double ang = random.nextDouble() * Math.PI * 2;

				double x = center.x + Math.cos(ang) * (radius + (random.nextDouble() - 0.5) * BAND);

				double z = center.z + Math.sin(ang) * (radius + (random.nextDouble() - 0.5) * BAND);

				RiftFx.fling(level, RiftFx.particle(BossParticle.Kind.SPARK, i % 3 == 0 ? WHITE : LOUD_COLOR, 2.4f),
						x, RiftFx.groundY(level, x, z, center.y) + 0.2, z,
						0, 0.3 + random.nextDouble() * 0.45, 0);
			}
		}

		// Hurt living entities standing on a damaging ring; players in the center get a shard instead.
		AABB box = new AABB(center, center).inflate(LOUD[LOUD.length - 1] + 1, 4, LOUD[LOUD.length - 1] + 1);

		for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
			double distance = living.position().subtract(center).horizontalDistance();

			// The core test comes first, so a player in the center gets a shard and no damage,
			// while other entities there get nothing.
			if (distance < CORE) {
				if (living instanceof ServerPlayer)
					RiftFx.pop(level, living.position().add(0, 0.5, 0), "resonant_shard", 1, RiftFx.toss(random, 0.2));

				continue;
			}

			if (!loud(distance))
				continue;

			living.hurtServer(level, RiftFx.damage(level, "resonance"), HIT);

			RiftFx.impulse(living, 0, 0.3, 0);

			RiftFx.sound(level, living.position(), ModSounds.of("act.event.resonance.shard"), 1, 1.3f);

			RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, WHITE, 1.2f), living.position().add(0, 0.3, 0),
					6, 0.3, 0.05);
		}

		for (int i = 0; i < 2; i++) {
			// Two drops land at random angles on randomly chosen loud rings, each item picked by
			// RiftFx.pick from the three names listed.
			double radius = LOUD[random.nextInt(LOUD.length)];

			double ang = random.nextDouble() * Math.PI * 2;

			double x = center.x + Math.cos(ang) * radius;
			double z = center.z + Math.sin(ang) * radius;

			String loot = RiftFx.pick(random, "resonant_shard", 50, "lumen_dust", 35, "void_shard", 15);

			RiftFx.pop(level, new Vec3(x, RiftFx.groundY(level, x, z, center.y) + 0.3, z), loot, 1,
					RiftFx.toss(random, 0.32));
		}
	}

	/**
	 * The edge counts as a hit: distance 3.5 is exactly BAND from 2.5 and is hit, while 4.0 is
	 * not.
	 */
	private static boolean loud(double distance) {
		for (double radius : LOUD)
			if (Math.abs(distance - radius) <= BAND)
				return true;

		return false;
	}

	private static void scatter(ServerLevel level, Chime chime, double radius, ParticleOptions particle, double jitter, RandomSource random) {
		// Each call lifts the ring by 0.15 plus up to jitter and starts it at a random spin, so
		// repeated sparks do not line up.
		RiftFx.groundRing(level, particle, chime.center(), radius, count(radius, 1.6), 0.15 + jitter * random.nextDouble(),
				random.nextFloat());
	}
}
