/*
 * Runs a roaming light spot for each player during a rift event. tick first drops spots whose
 * players are no longer listed, then creates a spot 24 to 32 blocks away for any player without
 * one once strength reaches 0.3, and steps every spot. step drifts the spot toward the player,
 * sometimes pauses it, and draws it. It then calls watch, which counts how long the player stands
 * inside the spot: glowing at 20 ticks, a called watcher at 60 and a damaging flash at 100, after
 * which the spot is thrown far away. State is kept per level and wiped by stamp when ticks stop
 * arriving, and force places a spot directly and returns its center.
 */
package me.welbevik.unbound.event.hook.rifts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Pelting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

public final class Gaze {
	/**
	 * Used both for the caught test, measured horizontally from the center, and as the radius of
	 * the drawn ring.
	 */
	private static final float RADIUS = 4.5f; // Radius of the light spot, blocks

	/**
	 * The cap is SPEED times max(0.3, strength), so strength 1 caps drift at 0.11 and strength 0.1
	 * still allows 0.033.
	 */
	private static final double SPEED = 0.11; // Base drift speed, blocks per tick

	private static final int MARK = 20; // Ticks in view before the player is marked glowing

	private static final int CALL = 60; // Ticks in view before a watcher is called

	/**
	 * These thresholds are compared with Spot.seen, which gains 1 per caught tick and loses 2 per
	 * free tick, so stepping out for 10 ticks undoes 20 ticks of exposure.
	 */
	private static final int GLARE = 100; // Ticks in view before the flash burns

	private static final float BURN = 4f; // Flash damage

	private static final int IRIS = 0x8CF078;

	private static final int GOLD = 0xF0E070;

	private static final int BEAM = 0xFFF4B0;

	// Per-player light spot: position, drift, rest timer and how long the player has been caught in it.
	private static final class Spot {
		Vec3 center;

		/**
		 * Only x and z are ever nonzero; the center's height follows the ground separately in
		 * step.
		 */
		Vec3 velocity = Vec3.ZERO;

		/**
		 * Offset from the player that the spot steers toward, rerolled every 100 ticks with a
		 * length of up to 6 blocks.
		 */
		Vec3 wander = Vec3.ZERO;

		/**
		 * Game tick until which the spot is resting.
		 */
		long restUntil;

		int seen;

		/**
		 * called and marked latch their one-off effects once per exposure; they reset when seen
		 * decays to 0 or after the flash.
		 */
		boolean called;

		boolean marked;

		Spot(Vec3 center) {
			this.center = center;
		}
	}

	private static final class State {
		final Map<UUID, Spot> spots = new HashMap<>();

		/**
		 * Game tick of the last stamp; starting far in the past makes the first stamp clear the
		 * map.
		 */
		long seen = -1_000_000_000L;
	}

	/**
	 * Weak keys let the state of an unloaded level be collected without explicit cleanup.
	 */
	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

	private Gaze() {
	}

	public static void tick(ServerLevel level, float strength, List<ServerPlayer> players) {
		long now = level.getGameTime();

		State state = STATES.computeIfAbsent(level, lvl -> new State());

		stamp(state, now);

		RandomSource random = level.getRandom();

		// Each stored spot is checked against the whole player list, and spots of absent players
		// are removed.
		Iterator<Map.Entry<UUID, Spot>> it = state.spots.entrySet().iterator();

		while (it.hasNext()) {
			UUID id = it.next().getKey();

			if (players.stream().noneMatch(player -> player.getUUID().equals(id)))
				it.remove();
		}

		for (ServerPlayer player : players) {
			Spot spot = state.spots.get(player.getUUID());

			if (spot == null) {
				// Weak strength only blocks new spots; existing spots keep stepping.
				if (strength < 0.3F)
					continue;

				spot = new Spot(away(level, player, random, 24f, 32f));

				state.spots.put(player.getUUID(), spot);
			}

			step(level, spot, player, now, strength, random);
		}
	}

	/**
	 * Marks the state seen now. A gap of more than 40 ticks means the event stopped: old spots are
	 * dropped so a restart places fresh ones far away.
	 */
	private static void stamp(State state, long now) {
		if (now - state.seen > 40) {
			state.spots.clear();
		}
		state.seen = now;
	}

	/**
	 * stamp runs before the put, so a clear caused by a long gap cannot wipe the forced spot. A
	 * distance of zero or less places the spot on the player.
	 */
	public static Vec3 force(ServerLevel level, ServerPlayer player, double distance) {
		State state = STATES.computeIfAbsent(level, lvl -> new State());

		stamp(state, level.getGameTime());

		Spot spot = new Spot(distance <= 0 ? player.position()
				: Vec3.atBottomCenterOf(RiftFx.ahead(level, player, distance)));

		state.spots.put(player.getUUID(), spot);

		return spot.center;
	}

	/**
	 * Picks a random point on a ring around the player, e.g. near 24 and far 32 with a roll of 0.5
	 * gives 28 blocks, and takes its height from the ground there.
	 */
	private static Vec3 away(ServerLevel level, ServerPlayer player, RandomSource random, float near, float far) {
		float ang = random.nextFloat() * Mth.TWO_PI;

		float dist = Mth.lerp(random.nextFloat(), near, far);

		double x = player.getX() + Mth.cos(ang) * dist;

		double z = player.getZ() + Mth.sin(ang) * dist;

		return new Vec3(x, RiftFx.groundY(level, x, z, player.getY()), z);
	}

	private static void step(ServerLevel level, Spot spot, ServerPlayer player, long now, float strength, RandomSource random) {
		// Keyed to the level's game time, so every spot in the level rerolls its wander on the
		// same tick.
		if (now % 100 == 0) {
			float ang = random.nextFloat() * Mth.TWO_PI;

			spot.wander = new Vec3(Mth.cos(ang), 0, Mth.sin(ang)).scale(random.nextDouble() * 6.0);
		}

		boolean resting = now < spot.restUntil;

		// Each tick a moving spot has a 1 in 220 chance to rest for 40 to 69 ticks.
		if (!resting && random.nextInt(220) == 0) {
			spot.restUntil = now + 40 + random.nextInt(30);

			resting = true;
		}

		if (resting) {
			// Friction of 0.8 per tick brings the spot to a stop while it rests.
			spot.velocity = spot.velocity.scale(0.8);
		} else {
			Vec3 aim = player.position().add(spot.wander);

			Vec3 vec = new Vec3(aim.x - spot.center.x, 0, aim.z - spot.center.z);

			// Within 0.5 blocks of the aim (0.25 squared) no push is added, which keeps the spot
			// from jittering over it; otherwise it accelerates by 0.006 per tick.
			if (vec.lengthSqr() > 0.25)
				spot.velocity = spot.velocity.add(vec.normalize().scale(0.006));

			double max = SPEED * Math.max(0.3F, strength);

			if (spot.velocity.length() > max)
				spot.velocity = spot.velocity.normalize().scale(max);
		}

		double x = spot.center.x + spot.velocity.x;

		double z = spot.center.z + spot.velocity.z;

		// Height eases 20% toward the ground per tick, so steps in terrain are smoothed.
		spot.center = new Vec3(x, Mth.lerp(0.2, spot.center.y, RiftFx.groundY(level, x, z, spot.center.y)), z);

		draw(level, spot, now, random);

		watch(level, spot, player, now, random);

		// A resting spot with nobody caught in it flares now and then.
		if (resting && now % 20 == 0 && spot.seen == 0)
			burn(level, spot, random);
	}

	private static void draw(ServerLevel level, Spot spot, long now, RandomSource random) {
		// Ring and falling column are drawn on even ticks, and the ground motes only on every
		// fourth tick.
		if (now % 2 != 0)
			return;

		float spin = now * 0.01f;

		RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.MOTE, GOLD, 1.1f), spot.center, RADIUS, 36, 0.2, spin);

		for (int i = 0; i < 9; i++) {
			double height = 1.0 + random.nextDouble() * 20.0;

			// The column widens with height, e.g. at height 20 the spread is 0.4 + 0.7 = 1.1
			// blocks.
			double spread = 0.4 + height * 0.035;

			RiftFx.fling(level, RiftFx.particle(i < 3 ? BossParticle.Kind.MOTE : BossParticle.Kind.SPARK,
							i % 3 == 0 ? 0xFFFFFF : BEAM, 1.9f),
					spot.center.x + (random.nextDouble() - 0.5) * spread, spot.center.y + height,
					spot.center.z + (random.nextDouble() - 0.5) * spread, 0, -0.12, 0);
		}

		if (now % 4 != 0)
			return;

		// Motes scattered on the ground inside the ring.
		for (int i = 0; i < 10; i++) {
			double ang = Math.PI * 2 * i / 10 + spin * 3.0;

			double dist = Mth.lerp(random.nextDouble(), RADIUS * 0.35, RADIUS * 0.9);

			double x = spot.center.x + Math.cos(ang) * dist;

			double z = spot.center.z + Math.sin(ang) * dist;

			RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.MOTE, i % 2 == 0 ? IRIS : GOLD, 0.8f), x,
					RiftFx.groundY(level, x, z, spot.center.y) + 0.2, z, 1, 0, 0, 0, 0);
		}
	}

	private static void watch(ServerLevel level, Spot spot, ServerPlayer player, long now, RandomSource random) {
		// Caught also requires a vertical gap under 4 blocks and Pelting.exposed to hold; creative
		// players are never caught.
		boolean caught = player.position().subtract(spot.center).horizontalDistance() < RADIUS && Math.abs(player.getY() - spot.center.y) < 4.0 && Pelting.exposed(level, player);

		if (player.isCreative())
			caught = false;

		if (!caught) {
			spot.seen = Math.max(0, spot.seen - 2);

			if (spot.seen == 0)
				spot.called = spot.marked = false;

			return;
		}

		spot.seen++;

		if (now % 2 == 0) {
			double height = 2.0 + random.nextDouble() * 10.0;

			// Sparks turn from IRIS to GOLD once exposure passes CALL.
			RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, spot.seen > CALL ? GOLD : IRIS, 1), player.getX(),
					player.getY() + height, player.getZ(), 1, 0.2, 0, 0.2, 0);
		}

		if (spot.seen >= MARK) {
			// Reapplied every caught tick for 40 ticks, so glowing lasts while caught and up to 40
			// ticks after.
			player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false, true));

			if (!spot.marked) {
				spot.marked = true;

				RiftFx.sound(level, player.position(), ModSounds.of("act.event.gaze.seen"), 1.2f, 0.6f);
			}
		}

		if (spot.seen >= CALL && !spot.called) {
			spot.called = true;

			// called is set even when 3 or more watchers are already within 32 blocks, so no retry
			// happens in this exposure; a new one appears 8 to 12 blocks away and 4 up.
			if (RiftFx.count(level, "gaze_watcher", player.position(), 32) < 3)
				RiftFx.spawn(level, "gaze_watcher", away(level, player, random, 8f, 12f).add(0, 4, 0));

			RiftFx.sound(level, player.position(), ModSounds.layer(SoundEvents.EYEBLOSSOM_OPEN), 1.5f, 0.5f);
		}

		if (spot.seen >= GLARE) {
			player.hurtServer(level, RiftFx.damage(level, "gaze"), BURN);

			player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, false, false, true));

			RiftFx.sound(level, player.position(), ModSounds.of("act.event.gaze.flash"), 1.2f, 1.6f);

			RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, GOLD, 2.4f), player.position().add(0, 0.2, 0), 1, 0, 0);

			RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.4f), player.position().add(0, 1, 0), 24, 0.6, 0.2);

			// After the flash the spot moves 22 to 30 blocks away, stops, and rests for 60 ticks
			// before drifting back.
			spot.center = away(level, player, random, 22f, 30f);

			spot.velocity = Vec3.ZERO;

			spot.seen = 0;
			spot.called = spot.marked = false;
			spot.restUntil = now + 60;
		}
	}

	// Lens flare from a resting spot, with a chance of dropping loot.
	private static void burn(ServerLevel level, Spot spot, RandomSource random) {
		Vec3 at = spot.center.add(0, 0.3, 0);

		RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, GOLD, 1.1f), at, 6, 0.4, 0.05);

		RiftFx.sound(level, at, ModSounds.of("act.event.gaze.lens"), 0.8f, 1.6f);

		// A roll below 0.15 drops a lens_crystal, 0.15 to 0.2 a void_shard, and the remaining 80%
		// drops nothing.
		float roll = random.nextFloat();

		if (roll < 0.15f)
			RiftFx.pop(level, at, "lens_crystal", 1, RiftFx.toss(random, 0.22));

		else if (roll < 0.2f)
			RiftFx.pop(level, at, "void_shard", 1, RiftFx.toss(random, 0.22));
	}
}
