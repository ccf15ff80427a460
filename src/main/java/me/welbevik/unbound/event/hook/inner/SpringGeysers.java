/*
 * Runs a per-level geyser event on the server. While the event is active, each player's timer
 * schedules new vents on Martian ground, and every live geyser moves through warning, eruption and
 * a final ash fan that darkens nearby ground. Per-level state lives in a weak map and resets
 * whenever the active event's start time changes. Each darkened block is recorded with its
 * original block id in saved data. After the event ends, idle restores those blocks a few at a
 * time on the mars dimension, and spots exposes current and recent vent positions.
 */
package me.welbevik.unbound.event.hook.inner;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle.Kind;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Geyser eruptions: vents open on Martian ground near players, give a short warning (ring of
 * frost/dust + hiss), then erupt. Caught in the jet, entities are launched and briefly frozen and
 * items catapulted. Afterwards a fan of dark sand is laid downwind, which is slowly restored once
 * the event is over. Up to 18 geysers per player over the run.
 */
public final class SpringGeysers {

	public static final String ID = "spring_geysers";

	/**
	 * Warning phase length in ticks; eruption begins once a geyser's age reaches this value.
	 */
	private static final int WARNING = 60;       // ~3 s
	/**
	 * Cap on geysers per player for one event start; only successful placements count toward it.
	 */
	private static final int PER_PLAYER = 18;
	/**
	 * Horizontal radius of the jet, used both for the search box and the squared-distance test.
	 */
	private static final double JET = 1.6;

	/** Particle tints: pale frost, dust brown, dark plume ash. */
	private static final int FROST = 0xeaf4ff;
	private static final int DUST = 0x5a4436;
	private static final int FALLOUT = 0x302418;

	/**
	 * Matched against the registry path only, so the namespace is ignored.
	 */
	private static final Set<String> GROUND = Set.of("mars_sand", "dark_dune_sand", "hematite_gravel",
			"mars_rock", "dry_ice", "mars_strata_light", "mars_strata_dark");

	/**
	 * age rises by one per tick; erupt is the eruption length, 90 to 139 ticks as chosen in find.
	 */
	private static final class Geyser {
		final BlockPos vent;
		final int erupt; // ticks
		int age;

		Geyser(BlockPos vent, int erupt) {
			this.vent = vent;
			this.erupt = erupt;
		}
	}

	/**
	 * next holds the game time of each player's next spawn attempt, and made holds their placement
	 * count. start begins at Long.MIN_VALUE so the first tick always resets. recent is not cleared
	 * on reset.
	 */
	private static final class State {
		final List<Geyser> geysers = new ArrayList<>();
		final Map<UUID, Long> next = new HashMap<>();
		final Map<UUID, Integer> made = new HashMap<>();
		final List<Vec3> recent = new ArrayList<>();
		long start = Long.MIN_VALUE;
		float wind;
	}

	/**
	 * Weak keys let an unloaded level's state be collected; nothing here is saved to disk.
	 */
	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

	private SpringGeysers() {
	}

	static void tick(ServerLevel level, float eventScale, List<ServerPlayer> players) {
		Events.Active e = Events.find(level, ID);
		if (e == null) return;
		State s = STATES.computeIfAbsent(level, l -> new State());
		if (s.start != e.start()) {
			s.start = e.start();
			s.geysers.clear();
			s.next.clear();
			s.made.clear();
			// Maps the low 16 bits of the mixed start to an angle in radians, so 0x8000 gives half
			// of 2π, which is π.
			s.wind = (Ground.mix(e.start() + 7L) & 0xffffL) / 65536f * Mth.TWO_PI;
		}
		long now = level.getGameTime();
		RandomSource r = level.getRandom();
		for (ServerPlayer p : players) {
			// A player seen for the first time gets their first attempt 80 ticks later.
			long nx = s.next.computeIfAbsent(p.getUUID(), k -> now + 80); // first start after a few seconds
			if (now < nx || s.made.getOrDefault(p.getUUID(), 0) >= PER_PLAYER || eventScale < 0.35f) continue;
			// The timer advances before find runs, so a failed search still waits a full interval.
			// Example: roll 100 at scale 0.5 gives 300 / 0.5 = 600 ticks. The 0.4 floor only
			// matters for scales between 0.35 and 0.4.
			s.next.put(p.getUUID(), now + Math.round((200 + r.nextInt(120)) / Math.max(0.4f, eventScale)));
			Geyser gy = find(level, p, r);
			if (gy != null) {
				s.geysers.add(gy);
				s.made.put(p.getUUID(), s.made.getOrDefault(p.getUUID(), 0) + 1);
			}
		}
		// An explicit iterator lets finished geysers be removed during the loop.
		Iterator<Geyser> it = s.geysers.iterator();
		while (it.hasNext()) {
			Geyser gy = it.next();
			gy.age++;
			// Ages 1 to 59 warn, then ages 60 to 59+erupt erupt. The next tick lays the fan once
			// and drops the geyser.
			if (gy.age < WARNING) {
				warn(level, gy, r);
			} else if (gy.age < WARNING + gy.erupt) {
				erupt(level, gy, s.wind, r);
			} else {
				fan(level, gy, s.wind, r);
				it.remove();
				InnerPlanets.remember(s.recent, Vec3.atBottomCenterOf(gy.vent.above()));
			}
		}
	}

	/**
	 * Returns a fresh list, empty when this level has no state yet.
	 */
	static List<Vec3> spots(ServerLevel level, boolean includeRecent) {
		State s = STATES.get(level);
		List<Vec3> out = new ArrayList<>();
		if (s == null) return out;
		for (Geyser gy : s.geysers) out.add(Vec3.atBottomCenterOf(gy.vent.above()));
		if (includeRecent) out.addAll(s.recent);
		return out;
	}

	/**
	 * Makes up to six random tries and rejects any spot within 2.5 blocks of a player, off Martian
	 * ground or failing Ground.untouched. Returns null if all tries fail.
	 */
	private static @Nullable Geyser find(ServerLevel level, ServerPlayer p, RandomSource r) {
		for (int i = 0; i < 6; i++) {
			Vec3 c = Ground.around(p, r, 5, 24);
			int x = Mth.floor(c.x);
			int z = Mth.floor(c.z);
			BlockPos vent = new BlockPos(x, Ground.ground(level, x, z), z);
			if (Ground.nearPlayer(level, x + 0.5, z + 0.5, 2.5)) continue;
			if (!martian(level.getBlockState(vent))) continue;
			if (!Ground.untouched(level, vent, 3, 2, 5)) continue;
			return new Geyser(vent, 90 + r.nextInt(50));
		}
		return null;
	}

	private static boolean martian(BlockState s) {
		Identifier key = BuiltInRegistries.BLOCK.getKey(s.getBlock());
		return GROUND.contains(key.getPath()) && Ground.wild(s);
	}

	private static void warn(ServerLevel level, Geyser gy, RandomSource r) {
		// y sits just above the vent block's top face.
		double x = gy.vent.getX() + 0.5, z = gy.vent.getZ() + 0.5, y = gy.vent.getY() + 1.05;
		// Every other tick, emits one frost and one dust particle on a 2.2-block ring, both moving
		// inward toward the vent; the dust is offset by one radian.
		if (gy.age % 2 == 0) {
			float ang = r.nextFloat() * Mth.TWO_PI;
			double rad = 2.2;
			Ground.fly(level, Ground.fx(Kind.FROST, FROST, 1f),
					x + Mth.cos(ang) * rad, y + 0.1, z + Mth.sin(ang) * rad, //
					-Mth.cos(ang) * 0.09, 0.02, -Mth.sin(ang) * 0.09);
			// Rising dust from the cracks.
			Ground.fly(level, Ground.fx(Kind.ASH, DUST, 1f),
					x + Mth.cos(ang + 1) * rad, y + 0.05, z + Mth.sin(ang + 1) * rad, //
					-Mth.cos(ang + 1) * 0.08, 0.0, -Mth.sin(ang + 1) * 0.08);
		}
		if (gy.age % 15 == 0) {
			// Plays every 15 ticks. The first value grows with age: at age 45 it is 0.6 + 0.75 =
			// 1.35.
			Ground.sound(level, x, y, z, ModSounds.of("act.event.geyser.warn"), 0.6f + gy.age / (float) WARNING, 0.5f);
		}
		// Fires once, at age 40, twenty ticks before eruption, passing the vent block's state id.
		if (gy.age == WARNING - 20) {
			level.levelEvent(2014, gy.vent, Block.getId(level.getBlockState(gy.vent)));
			Ground.emit(level, Ground.fx(Kind.FUME, FROST, 1f), x, y + 0.2, z, 4, 0.3, 0.1, 0.3, 0.02);
		}
	}

	private static void erupt(ServerLevel level, Geyser gy, float wind, RandomSource r) {
		// Ticks into the eruption, from 0 to erupt - 1.
		int a = gy.age - WARNING;
		double x = gy.vent.getX() + 0.5, z = gy.vent.getZ() + 0.5, y = gy.vent.getY() + 1.0;
		// Ramps up over the first 10 ticks and down over the last 20, clamped to 0.2..1. With
		// erupt 100: a=5 gives 0.5, a=90 gives 0.5, a=99 gives 0.05, clamped to 0.2.
		float power = Mth.clamp(Math.min(a / 10f, (gy.erupt - a) / 20f), 0.2f, 1f);
		for (int j = 0; j < 2; j++) {
			// The jet itself: dust and frost shooting upward.
			Ground.fly(level, Ground.fx(Kind.FUME, DUST, 1.4f + r.nextFloat() * 0.6f) //
					, x + (r.nextDouble() - 0.5) * 0.5, y, z + (r.nextDouble() - 0.5) * 0.5,
					(r.nextDouble() - 0.5) * 0.08, (0.6 + r.nextDouble() * 0.35) * power,
					(r.nextDouble() - 0.5) * 0.08);
			Ground.fly(level, Ground.fx(Kind.FROST, FROST, 1.3f),
					x + (r.nextDouble() - 0.5) * 0.4, y, z + (r.nextDouble() - 0.5) * 0.4,
					(r.nextDouble() - 0.5) * 0.06, (0.9 + r.nextDouble() * 0.4) * power,
					(r.nextDouble() - 0.5) * 0.06);
		}
		// The plume: fume rising up the column, ash drifting downwind high above.
		Ground.fly(level, Ground.fx(Kind.FUME, FROST, 1.2f), x, y + 0.2, z, //
				(r.nextDouble() - 0.5) * 0.1, 0.5 * power, (r.nextDouble() - 0.5) * 0.1);
		// Ash appears 8 to 13 blocks up and drifts along the wind angle.
		double plumeY = y + 8.0 + r.nextDouble() * 5.0 * power;
		Ground.fly(level, Ground.fx(Kind.ASH, FALLOUT, 1.4f), x + (r.nextDouble() - 0.5) * 1.5, plumeY,
				z + (r.nextDouble() - 0.5) * 1.5, Mth.cos(wind) * 0.12, 0.0, Mth.sin(wind) * 0.12);
		// a==0 plays the opening sounds; after that the hiss repeats every 25 ticks, scaled by
		// power.
		if (a == 0) {
			Ground.sound(level, x, y, z, ModSounds.of("act.event.geyser"), 2.0f, 0.55f);
			Ground.sound(level, x, y, z, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), 2.0f, 0.4f);
		} else if (a % 25 == 0) {
			Ground.sound(level, x, y, z, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), 1.6f * power, 0.45f);
		}
		// The catching jet.
		AABB box = new AABB(x - JET, y - 0.5, z - JET, x + JET, y + 7, z + JET);
		for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
			double dx = le.getX() - x, dz = le.getZ() - z;
			// The box is square, so this trims it to a circle of radius JET.
			if (dx * dx + dz * dz > JET * JET) continue;
			// Pushes outward in proportion to the offset from the vent center, upward by 0.15 to
			// 1.0 depending on power.
			Ground.launch(le, dx * 0.15, 0.85 * power + 0.15, dz * 0.15);
			Ground.freeze(le, 25);
			// A 60-tick effect reapplied every 20 ticks stays on for as long as the entity remains
			// in the jet.
			if (a % 20 == 0) le.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false, true));
		}
		// Items in the jet get catapulted too.
		for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
			// Only raises vertical speed to at least 0.5; items already rising faster keep their
			// speed.
			it.setDeltaMovement(it.getDeltaMovement().x, Math.max(it.getDeltaMovement().y, 0.5), it.getDeltaMovement().z);
			// Marks the item so its new motion is sent to clients.
			it.needsSync = true;
		}
		// Now and then the jet throws up an item.
		if (a % 40 == 20) {
			// Fires at a = 20, 60, 100 and so on. Odds: dry_ice 40%, perchlorate_salt 30%,
			// stardust 25%, peridot 5%.
			float roll = r.nextFloat();
			String item = roll < 0.4f ? "dry_ice" : roll < 0.7f ? "perchlorate_salt"
					: roll < 0.95f ? "stardust" : "peridot";
			Ground.pop(level, x, y + 0.5, z, Ground.item(item), 1, 0.75 + r.nextDouble() * 0.2, 0.35);
		}
	}

	/**
	 * Ash fans out: a darkened swath of dune sand downwind (recorded for restoration) with a few
	 * meandering arms around the vent.
	 */
	private static void fan(ServerLevel level, Geyser gy, float wind, RandomSource r) {
		// A missing block resolves to AIR, and then no fan is laid at all.
		Block dark = Ground.block("dark_dune_sand");
		if (dark == Blocks.AIR) return;
		Fans store = Fans.of(level);
		BlockPos v = gy.vent;
		darken(level, store, v, v, dark);
		// The blown column downwind, widening with distance.
		for (int i = 1; i <= 9; i++) {
			// Grows from 0.72 at i=1 to 2.88 at i=9.
			float reach = 0.45f + i * 0.27f; // half-width of the swath at this distance
			// Positions past reach are dropped with chance 0.5 + 0.4·spread. At i=1, lat 1.28 has
			// spread 0.56, so it is skipped 72.4% of the time.
			for (float lat = -reach - 1; lat <= reach + 1; lat += 1) {
				float spread = Math.abs(lat) - reach;
				if (spread > 0 && r.nextFloat() < 0.50f + spread * 0.40f) continue; // solid in the middle, ragged at the fringe
				// The far tip (i > 6) thins out.
				if (i > 6 && r.nextFloat() < (i - 6) * 0.25f) continue;
				// Rotates (i, lat) by the wind angle, so i runs downwind and lat runs across it.
				double px = v.getX() + 0.5 + Mth.cos(wind) * i - Mth.sin(wind) * lat;
				double pz = v.getZ() + 0.5 + Mth.sin(wind) * i + Mth.cos(wind) * lat;
				mark(level, store, v, px, pz, dark);
			}
		}
		// Places six to eight arms spread evenly with jitter; the angle check skips any arm within
		// 30 degrees of the wind.
		int arms = 6 + r.nextInt(3);
		float base = r.nextFloat() * Mth.TWO_PI;
		for (int a = 0; a < arms; a++) {
			float dir = base + a * Mth.TWO_PI / arms + (r.nextFloat() - 0.5f) * 0.35f;
			// Converts radians to degrees, then wraps the difference into a ±180 range.
			if (Math.abs(Mth.wrapDegrees((dir - wind) * 57.295776f)) < 30) continue; // leave the column
			double x = v.getX() + 0.5, z = v.getZ() + 0.5;
			int len = 3 + r.nextInt(3);
			float cur = dir;
			for (int i = 0; i < len; i++) {
				x += Mth.cos(cur);
				z += Mth.sin(cur);
				mark(level, store, v, x, z, dark);
				cur += (r.nextFloat() - 0.5f) * 0.3f; // gently meander
			}
			// Adds two fingers of one or two blocks each, branching from the arm's end at ±0.65
			// radians.
			for (int side = -1; side <= 1; side += 2) { // a few side-fingers off the arm
				float sd = cur + side * 0.65f;
				double sx = x, sz = z;
				int sl = 1 + r.nextInt(2);
				for (int j = 0; j < sl; j++) {
					sx += Mth.cos(sd);
					sz += Mth.sin(sd);
					mark(level, store, v, sx, sz, dark);
				}
			}
		}
	}

	/**
	 * Darkens the surface block of the column under the given point.
	 */
	private static void mark(ServerLevel level, Fans store, BlockPos v, double px, double pz, Block dark) {
		int x = Mth.floor(px), z = Mth.floor(pz);
		darken(level, store, v, new BlockPos(x, Ground.ground(level, x, z), z), dark);
	}

	private static void darken(ServerLevel level, Fans store, BlockPos v, BlockPos p, Block dark) {
		// Skips positions more than two blocks above or below the vent.
		if (Math.abs(p.getY() - v.getY()) > 2) return;
		BlockState st = level.getBlockState(p);
		// Dark sand is itself in GROUND, so this check stops already-dark blocks from being
		// recorded as their own original.
		if (!martian(st) || st.is(dark)) return;
		String orig = BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString();
		if (Ground.replace(level, p, dark)) {
			// Recorded only if replace succeeded; putIfAbsent keeps the first original seen.
			store.dust.putIfAbsent(p.asLong(), orig);
			store.setDirty();
		}
	}

	/** Slowly settles the ash: a trickle of darkened dunes back to their original, as they blow off. */
	static void idle(ServerLevel level) {
		// Runs every 10 ticks, only on the mars dimension, and only while the event is inactive.
		if (level.getGameTime() % 10 != 0) return;
		if (!level.dimension().identifier().getPath().equals("mars")) return;
		if (Events.find(level, ID) != null) return;
		Fans store = Fans.of(level);
		if (store.dust.isEmpty()) return;
		Block dark = Ground.block("dark_dune_sand");
		RandomSource r = level.getRandom();
		List<Long> keys = new ArrayList<>(store.dust.keySet());
		// For example, 2400 stored blocks give 10 per pass, and 500 give the minimum of 4.
		int batch = Math.max(4, keys.size() / 240); // at least 4 per pass, more when many are stored
		for (int i = 0; i < batch && !keys.isEmpty(); i++) {
			// Removing the chosen key means no position is picked twice in one pass.
			long k = keys.remove(r.nextInt(keys.size()));
			BlockPos p = BlockPos.of(k);
			// Unloaded positions are skipped but stay stored for a later pass.
			if (!level.isLoaded(p)) continue;
			// The entry is dropped even if the block is no longer dark, so a block changed since
			// then is left alone.
			String orig = store.dust.remove(k);
			if (dark != Blocks.AIR && level.getBlockState(p).is(dark)) {
				// An unknown stored id yields null, so the block stays dark while its entry is
				// gone.
				Block restored = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(orig)).orElse(null);
				if (restored != null) level.setBlock(p, restored.defaultBlockState(), Block.UPDATE_CLIENTS);
				if (r.nextInt(5) == 0) { // a blown-off puff here and there
					Ground.fly(level, Ground.fx(Kind.ASH, DUST, 1f), p.getX() + 0.5, p.getY() + 1.05,
							p.getZ() + 0.5, 0.06, 0.03, 0.02);
				}
			}
		}
		store.setDirty();
	}

	/** Fan dust: dunes the geyser blew dark, awaiting the wind that carries them back. */
	public static final class Fans extends SavedData {

		/**
		 * One stored block: the packed position and the original namespaced block id.
		 */
		private record Entry(long pos, String block) {
			static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
					Codec.LONG.fieldOf("pos").forGetter(Entry::pos),
					Codec.STRING.fieldOf("block").forGetter(Entry::block)
			).apply(i, Entry::new));
		}

		/**
		 * Serialized as a "dust" list of entries, converted to and from the map.
		 */
		private static final Codec<Fans> CODEC = Entry.CODEC.listOf().fieldOf("dust").codec()
				.xmap(Fans::new, Fans::entries);
		/**
		 * Fans::new creates an empty store when none is saved yet.
		 */
		private static final SavedDataType<Fans> TYPE = new SavedDataType<>(ModCommon.id("geyser_fans"), Fans::new,
				CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

		/**
		 * Keys are BlockPos.asLong values; values are original block ids.
		 */
		private final Map<Long, String> dust = new HashMap<>();

		private Fans() {
		}

		private Fans(List<Entry> entries) {
			// If a position repeats, the later entry wins.
			for (Entry e : entries) dust.put(e.pos(), e.block());
		}

		private List<Entry> entries() {
			List<Entry> out = new ArrayList<>();
			dust.forEach((p, b) -> out.add(new Entry(p, b)));
			return out;
		}

		/**
		 * Loads this level's store or creates it on first use.
		 */
		static Fans of(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(TYPE);
		}
	}
}
