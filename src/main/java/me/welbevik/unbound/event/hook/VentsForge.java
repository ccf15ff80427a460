/*
 * Runs the server side of three vent events: quench, gold_tide and forging. Quench turns molten
 * gold near players into slag plates in a Voronoi-like layout hashed from the event start. It does
 * this through VentsFormations, and in the event's final ramp it reschedules those groups to melt
 * back at staggered times; crack and melted add the effects of that melt. Tide keeps a per-level
 * cache of gold shore blocks, splashes along them and queues spatters. Forging throws bombs every
 * STROKE ticks, each as a BossFx display plus a Bomb record that tick later uses for trails and
 * impact. All state is kept per level in weak maps, and the queued blisters, spatters and bombs
 * only advance when tick runs.
 */
package me.welbevik.unbound.event.hook;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Server-side effects of the vents' {@code quench}, {@code forging} and {@code gold_tide}
 * events.
 */
final class VentsForge {

	private VentsForge() {
	}

	//#region quench

	static final String QUENCH = "quench";
	/**
	 * Event ids passed to Events.find; QUENCH is also the group namespace used with
	 * VentsFormations.
	 */
	static final String FORGING = "forging";
	static final String TIDE = "gold_tide";

	/** Size of a plate cell in blocks. */
	private static final int PLATE = 6;

	/** How far around each player plates are considered for freezing. */
	private static final int REACH = 30;

	/**
	 * How much closer a block has to be to its nearest plate centre than to the second
	 * nearest before that plate owns it; anything nearer a boundary is left as a seam.
	 */
	private static final float SEAM = 1.15f;

	/** Chance that a plate stays molten. */
	private static final float OPEN = 0.12f;

	/** Chance that a frozen block becomes {@code salamander_ore} instead of slag. */
	private static final float SALAMANDER = 0.006f;

	/**
	 * Particle colours: HOT for crack motes, GOLD for gold splashes, bubbles and pops.
	 */
	private static final int HOT = 0xFF9A30;
	private static final int GOLD = 0xFFC844;

	/**
	 * A queued position and the game tick at which it fires. It is used both for slag blisters and
	 * for tide spatters.
	 */
	private record Blister(BlockPos pos, long pops) {
	}

	/**
	 * Cell keys of plates already decided during the current quench, whether they froze, stayed
	 * open or were skipped. A weak map lets an unloaded level's entry be dropped.
	 */
	private static final Map<ServerLevel, Set<Long>> FROZEN = new WeakHashMap<>();
	/**
	 * Start tick of the event that FROZEN belongs to. A different start means a new event, which
	 * resets FROZEN and WARNED.
	 */
	private static final Map<ServerLevel, Long> FROZEN_START = new WeakHashMap<>();
	/**
	 * Pending blisters that tick bubbles until their pop time and then pops.
	 */
	private static final Map<ServerLevel, List<Blister>> BLISTERS = new WeakHashMap<>();
	/**
	 * Pending tide spatters that tick fires once their time is reached.
	 */
	private static final Map<ServerLevel, List<Blister>> SPATTERS = new WeakHashMap<>();
	/**
	 * Cached gold shore surfaces near players, rebuilt by tide.
	 */
	private static final Map<ServerLevel, List<BlockPos>> SHORES = new WeakHashMap<>();
	/**
	 * Formation group ids whose first crack has already warned players during the current event.
	 */
	private static final Map<ServerLevel, Set<Integer>> WARNED = new WeakHashMap<>();

	/**
	 * Each call either freezes plates that are due or, once inside the final span, hands every
	 * frozen group over to the melt schedule.
	 */
	static void quench(ServerLevel level, float strength, List<ServerPlayer> players) {
		Events.Active active = Events.find(level, QUENCH);
		if (active == null)
			return;

		long now = level.getGameTime();
		// The ramp is floored at 200 ticks, so the melt window and the freeze spread never get
		// shorter than that.
		int span = Math.max(200, active.event().ramp());
		VentsFormations formations = VentsFormations.of(level);

		// The last ramp's worth of the event is the melt.
		if (now >= active.end() - span) {
			scheduleMelt(level, active, formations, now, span);
			// Returning here also skips the blisters below for the rest of the event.
			return;
		} else {
			Set<Long> frozen = FROZEN.computeIfAbsent(level, l -> new HashSet<>());
			// Long.valueOf is compared with equals, so a missing entry (null) also counts as a new
			// event.
			if (!Long.valueOf(active.start()).equals(FROZEN_START.get(level))) {
				frozen.clear();
				FROZEN_START.put(level, active.start());
				WARNED.computeIfAbsent(level, l -> new HashSet<>()).clear();
			}

			// Block states are shared instances, so the != test in freezePlate matches only the
			// default state of molten_gold.
			BlockState plate = VentsHooks.block("molten_gold").defaultBlockState();
			BlockState slag = VentsHooks.block("gilded_slag").defaultBlockState();
			BlockState ore = VentsHooks.block("salamander_ore").defaultBlockState();
			// Seeding with the start tick gives each event its own plate layout while keeping it
			// fixed for the event's whole length.
			long seed = active.start();

			for (ServerPlayer player : players) {
				int px = player.getBlockX();
				int pz = player.getBlockZ();
				// Example: px = 100 gives x0 = floorDiv(70, 6) = 11 and x1 = floorDiv(130, 6) =
				// 21, which is 11 columns of cells.
				int x0 = Math.floorDiv(px - REACH, PLATE);
				int x1 = Math.floorDiv(px + REACH, PLATE);
				int z0 = Math.floorDiv(pz - REACH, PLATE);
				int z1 = Math.floorDiv(pz + REACH, PLATE);

				for (int cx = x0; cx <= x1; cx++) {
					for (int cz = z0; cz <= z1; cz++) {
						long key = cellKey(cx, cz);
						if (frozen.contains(key))
							continue;

						// The freeze time is hashed from the event start, so every player
						// sees the same plate freeze at the same moment.
						long h = Hashing.mix(seed, cx, cz);
						// Example: with span 200, delays fall in 0 to 299 ticks, so plates keep
						// freezing for up to one and a half ramps after the start.
						long delay = Math.floorMod(h, span * 3L / 2L);
						if (now < active.start() + delay)
							continue;

						// The cell is marked before the open and structure checks, so a plate that
						// stays molten or sits on a structure is not retested on later ticks.
						frozen.add(key);
						if (unit(Hashing.mix(h, 7, 7)) < OPEN)
							continue;
						// Structures are tested at the cell centre at sea level; any structure
						// there leaves the whole plate molten.
						if (!level.structureManager().getAllStructuresAt(new BlockPos(cx * PLATE + PLATE / 2, level.getSeaLevel(), cz * PLATE + PLATE / 2)).isEmpty())
							continue;

						freezePlate(level, formations, seed, cx, cz, plate, slag, ore, active.end());
					}
				}
			}
		}

		// Occasional blisters near players once the event is past halfway.
		RandomSource random = level.getRandom();
		if (strength > 0.5f) {
			for (ServerPlayer player : players) {
				// About one chance in 40 per player per call.
				if (random.nextInt(40) != 0)
					continue;
				blister(level, player, random);
			}
		}
	}

	/**
	 * Freezes the surface blocks that owner assigns to cell (cx, cz), then plays one sound and one
	 * fume burst at the centre of what changed.
	 */
	private static void freezePlate(ServerLevel level, VentsFormations formations, long seed, int cx, int cz, BlockState plate, BlockState slag, BlockState ore, long end) {
		// The plate's hash serves as its formation group id, so the melt schedule and crack
		// warnings handle each plate as one unit.
		int arena = (int) Hashing.mix(seed, cx, cz);
		int placed = 0;
		double sx = 0;
		double sz = 0;
		int top = 0;

		// Plate centres can be pulled toward a neighbouring cell, so blocks this cell owns may lie
		// in any of the 3 by 3 surrounding cells, an 18 by 18 block square.
		for (int x = (cx - 1) * PLATE; x < (cx + 2) * PLATE; x++) {
			for (int z = (cz - 1) * PLATE; z < (cz + 2) * PLATE; z++) {
				long key = owner(seed, x, z);
				if (key == Long.MIN_VALUE || key != cellKey(cx, cz))
					continue;

				BlockPos pos = VentsHooks.top(level, x, z);
				// Only an exposed gold surface is frozen; gold with anything but air above it
				// stays molten.
				if (pos == null || level.getBlockState(pos) != plate || !level.getBlockState(pos.above()).isAir())
					continue;

				// A separately salted hash is used here, so the ore roll does not follow the
				// plate's own hash.
				BlockState block = unit(Hashing.mix(seed ^ 0x5A1AL, x, z)) < SALAMANDER ? ore : slag;
				// A false result from replace leaves the block unchanged and keeps it out of the
				// count and the centroid.
				if (!formations.replace(level, pos, plate, block, end, QUENCH, arena))
					continue;

				placed++;
				sx += x + 0.5;
				sz += z + 0.5;
				// The height comes from the last block placed; plates lie at one surface level, so
				// any block serves.
				top = pos.getY() + 1;
			}
		}

		if (placed <= 0)
			return;

		double px = sx / placed;
		double pz = sz / placed;
		VentsHooks.sound(level, px, top, pz, ModSounds.of("act.vents.quench.plate"), 0.7f, 0.6f + level.getRandom().nextFloat() * 0.3f);
		// Example: 20 blocks placed gives min(10, 2 + 5) = 7 fume particles.
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, 0xE8DCC8, 1.2f), px, top + 0.3, pz, Math.min(10, 2 + placed / 4), 1.6, 0.2, 1.6, 0.02);
	}

	/**
	 * The plate (x,z) belongs to, or {@link Long#MIN_VALUE} if it sits on a seam and is not
	 * theirs.
	 */
	private static long owner(long seed, int x, int z) {
		// Each cell's centre point is hashed into its own cell. This method checks the 3 by 3
		// cells around the block's cell and keeps both the nearest and the second-nearest
		// distance.
		int cx = Math.floorDiv(x, PLATE);
		int cz = Math.floorDiv(z, PLATE);
		double near = Double.MAX_VALUE;
		double next = Double.MAX_VALUE;
		long who = Long.MIN_VALUE;

		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				int ox = cx + dx;
				int oz = cz + dz;
				long h = Hashing.mix(seed, ox, oz);
				// unit is in [0, 1), so the point lands between 1 and 5 blocks into its cell and
				// stays away from the cell edge.
				double px = ox * PLATE + 1.0 + unit(h) * (PLATE - 2.0f);
				double pz = oz * PLATE + 1.0 + unit(Hashing.mix(h, 3, 1)) * (PLATE - 2.0f);
				double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);

				// When a new nearest is found, the old nearest becomes the second nearest;
				// otherwise the distance may still replace the second.
				if (d < near) {
					next = near;
					near = d;
					who = cellKey(ox, oz);
				} else if (d < next) {
					next = d;
				}
			}
		}

		// Example: distances 2.0 and 3.0 differ by 1.0, which is below 1.15, so the block is a
		// seam and stays molten.
		return next - near < SEAM ? Long.MIN_VALUE : who;
	}

	/**
	 * Packs cx into the high 32 bits and cz into the low 32 bits. The mask stops a negative cz
	 * from sign-extending over cx; cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
	 */
	private static long cellKey(int cx, int cz) {
		return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
	}

	/**
	 * Moves each quench group whose restore time is still at or after the event end to a staggered
	 * time within the melt window. A group already moved below the end is skipped on later ticks.
	 */
	private static void scheduleMelt(ServerLevel level, Events.Active active, VentsFormations formations, long now, int span) {
		long melt = Math.max(80L, active.end() - now - 20L);
		for (Map.Entry<Integer, Long> group : formations.groups(QUENCH).entrySet()) {
			if (group.getValue() < active.end())
				continue;
			// Multiplying the group id by a large constant spreads groups over the window.
			// Example: now = end - 200 gives melt = 180, so unset falls in 0 to 119 and the group
			// restores between now + 60 and now + 179, before the end.
			long unset = Math.floorMod(group.getKey() * 2654435761L, Math.max(1L, melt - 60L));
			formations.reschedule(QUENCH, group.getKey(), now + 60L + unset);
		}
	}

	/** Queues a blister on a slag block at river level near the player, which pops after a short delay. */
	private static void blister(ServerLevel level, ServerPlayer player, RandomSource random) {
		// Tries up to eight spots and queues at most one blister, taking the first slag surface
		// found at sea level minus one.
		Block slag = VentsHooks.block("gilded_slag");
		for (int tries = 0; tries < 8; tries++) {
			Vec3 spot = VentsHooks.around(random, player.position(), 3.0f, 14.0f);
			BlockPos top = VentsHooks.top(level, Mth.floor(spot.x), Mth.floor(spot.z));
			if (top == null)
				continue;
			BlockState under = level.getBlockState(top);
			if (!under.is(slag))
				continue;
			// Only at river level.
			if (top.getY() != level.getSeaLevel() - 1)
				continue;

			// The blister sits in the air block above the slag and pops 24 ticks later in tick.
			BLISTERS.computeIfAbsent(level, l -> new ArrayList<>()).add(new Blister(top.above(), level.getGameTime() + 24));
			VentsHooks.sound(level, top.getX() + 0.5, top.getY() + 1, top.getZ() + 0.5, ModSounds.of("act.vents.blister"), 0.5f, 1.4f);
			return;
		}
	}

	/**
	 * Effects on a quenched block about to melt; the first crack of each group also warns
	 * players within seven blocks.
	 */
	static void crack(ServerLevel level, BlockPos pos, VentsFormations.Entry group) {
		// Called for each cracking block; the particle roll is per block, but the warning fires
		// only once per group.
		RandomSource random = level.getRandom();

		if (random.nextInt(3) == 0)
			VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.MOTE, HOT), pos.getX() + random.nextDouble(), pos.getY() + 1.02, pos.getZ() + random.nextDouble(), 0, 0.03 + random.nextDouble() * 0.03, 0);

		// Set.add returns true only the first time a group id is seen since the last reset, which
		// gives one warning per plate per event.
		if (WARNED.computeIfAbsent(level, l -> new HashSet<>()).add(group.group())) {
			VentsHooks.sound(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, ModSounds.of("act.vents.quench.crack"), 1.0f, 0.5f);
			VentsHooks.sound(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, ModSounds.layer(SoundEvents.LAVA_POP), 0.8f, 0.7f);
			for (ServerPlayer player : level.players()) {
				// 49 is seven squared, so only players within seven blocks of the block centre get
				// the notice.
				if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) < 49)
					Notice.send(player, Notice.Kind.WARN, Component.translatable("message.unbound.vents.quench_cracking"));
			}
		}
	}

	/**
	 * Light effects for a block that has melted back: a splash one time in three and a sound one
	 * time in twelve.
	 */
	static void melted(ServerLevel level, BlockPos pos, VentsFormations.Entry group) {
		RandomSource random = level.getRandom();
		if (random.nextInt(3) == 0)
			VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPLASH, GOLD), pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 1, 0.3, 0.0, 0.3, 0.0);
		if (random.nextInt(12) == 0)
			VentsHooks.sound(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, ModSounds.of("act.vents.quench.melt"), 0.6f, 0.8f);
	}

	//#endregion

	//#region tide

	/** Splashes along the molten-gold shore near players, and spatters under players standing beside it. */
	static void tide(ServerLevel level, float strength, List<ServerPlayer> players) {
		RandomSource random = level.getRandom();
		Block gold = VentsHooks.block("molten_gold");

		// Shore blocks are cached and rescanned every two seconds, or sooner while none are known.
		List<BlockPos> shore = SHORES.computeIfAbsent(level, l -> new ArrayList<>());
		long now = level.getGameTime();

		// Example: with a filled cache, rescans happen at ticks 40, 80 and so on. With an empty
		// cache, ticks 10, 20 and 30 also rescan.
		if (now % 40 == 0 || (shore.isEmpty() && now % 10 == 0)) {
			shore.clear();
			for (ServerPlayer player : players) {
				int px = player.getBlockX();
				int pz = player.getBlockZ();
				for (int x = px - 20; x <= px + 20; x++) {
					// The 600 cap ends only the inner loop, but once it is reached each later
					// column exits at once, so the cache stops growing.
					for (int z = pz - 20; z <= pz + 20 && shore.size() < 600; z++) {
						BlockPos top = VentsHooks.top(level, x, z);
						if (top == null)
							continue;
						// Only surfaces near the player's height.
						if (Math.abs(top.getY() - player.getY()) >= 24)
							continue;
						if (!level.getBlockState(top).is(gold))
							continue;
						if (shore(level, top, gold))
							shore.add(top);
					}
				}
			}
		}

		for (ServerPlayer player : players) {
			// Splashes only on shore blocks within 24 blocks of this player.
			for (int tries = 0; tries < 10 && !shore.isEmpty(); tries++) {
				// Picks from the shared cache, so shore blocks near any player can be drawn and
				// are then filtered by distance.
				BlockPos speck = shore.get(random.nextInt(shore.size()));
				// A candidate goes ahead with chance roughly equal to strength.
				if (random.nextFloat() > strength)
					continue;
				// The distance is three-dimensional between block positions, so shore far above or
				// below the player is also skipped.
				if (speck.distSqr(player.blockPosition()) > 24 * 24)
					continue;

				double x = speck.getX() + random.nextDouble();
				double z = speck.getZ() + random.nextDouble();

				VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPLASH, 0xFFF2C0, 2.4f), x, speck.getY() + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
				VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.DROP, 0xFFD050, 1.3f), x, speck.getY() + 1.1, z, (random.nextDouble() - 0.5) * 0.15, 0.3 + random.nextDouble() * 0.15, (random.nextDouble() - 0.5) * 0.15);
				if (random.nextInt(3) == 0)
					VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.FUME, 0xFFC870, 1.1f), x, speck.getY() + 1.1, z, 0.0, 0.05, 0.0);

				if (random.nextInt(40) == 0)
					VentsHooks.sound(level, x, speck.getY() + 1, z, ModSounds.of("act.vents.tide"), 0.8f, 0.8f);
			}

			// Standing beside the gold bubbles first, then spatters a second later.
			if (strength > 0.5f && player.onGround() && random.nextInt(16) == 0) {
				// Checks around the block under the player's feet, so gold beside that block or
				// level with the player's feet counts.
				if (wet(level, player.blockPosition().below(), gold)) {
					VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.BUBBLE, GOLD), player.getX(), player.getY() + 0.1, player.getZ(), 4, 0.4, 0.0, 0.4, 0.0);
					// The spatter is queued at where the player stands now and fires 20 ticks
					// later on whoever is there at that time.
					SPATTERS.computeIfAbsent(level, l -> new ArrayList<>()).add(new Blister(player.blockPosition(), level.getGameTime() + 20));
				}
			}
		}
	}

	/** Whether a block of gold borders solid ground on some horizontal side. */
	private static boolean shore(ServerLevel level, BlockPos pos, Block gold) {
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos side = pos.relative(dir);
			BlockState state = level.getBlockState(side);
			BlockState above = level.getBlockState(side.above());
			// Solid ground beside it, or solid ground one block up.
			if ((!state.is(gold) && state.getFluidState().isEmpty() && !state.isAir()) || (!above.isAir() && !above.is(gold) && above.getFluidState().isEmpty()))
				return true;
		}
		return false;
	}

	/** Whether gold lies beside the position, or one block above that. */
	private static boolean wet(ServerLevel level, BlockPos pos, Block gold) {
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			if (level.getBlockState(pos.relative(dir)).is(gold) || level.getBlockState(pos.relative(dir).above()).is(gold))
				return true;
		}
		return false;
	}

	/**
	 * Fired from tick when a queued spatter is due: effects, then two seconds of fire on living
	 * entities close to the spot.
	 */
	private static void spatter(ServerLevel level, BlockPos pos) {
		Vec3 at = Vec3.atBottomCenterOf(pos);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPLASH, GOLD, 1.6f), at.x, at.y + 0.1, at.z, 2, 0.3, 0.0, 0.3, 0.0);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, 0xFFE8A0), at.x, at.y + 0.5, at.z, 6, 0.4, 0.3, 0.4, 0.06);
		VentsHooks.sound(level, at.x, at.y, at.z, ModSounds.of("act.vents.tide.spatter"), 1.0f, 0.7f);

		// The box is the block inflated by 0.7 horizontally and 0.5 vertically; spectators and
		// fire-immune entities are left unharmed.
		for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(0.7, 0.5, 0.7), LivingEntity::isAlive)) {
			if (near.isSpectator())
				continue;
			if (!near.fireImmune())
				near.igniteForSeconds(2.0f);
		}
	}

	//#endregion

	//#region forging

	private record Bomb(Vec3 from, Vec3 to, long launched, boolean solid, float apex) {
	}

	/**
	 * Bombs in flight per level, added by forging and removed by tick once they land.
	 */
	private static final Map<ServerLevel, List<Bomb>> BOMBS = new WeakHashMap<>();

	/**
	 * STROKE is the number of ticks between volleys, FLIGHT is a bomb's flight time in ticks, and
	 * SEGMENTS is how many display keyframes a flight is split into.
	 */
	private static final int STROKE = 240;
	private static final int FLIGHT = 40;
	private static final int SEGMENTS = 5;

	/** Edge length of a flying scale. */
	private static final float SCALE_SIZE = 0.85f;

	private static final int SCALE_GLOW = 0xFF8A2A;

	/** Colour of the mark under the landing spot, shown for the whole flight. */
	private static final int MARK = 0xFF2A10;

	/**
	 * Fires a volley only on exact schedule ticks, so it has to be called every tick while the
	 * event runs, or a volley tick can be missed.
	 */
	static void forging(ServerLevel level, float strength, List<ServerPlayer> players) {
		Events.Active active = Events.find(level, FORGING);
		if (active == null || strength < 0.3f)
			return;

		long now = level.getGameTime();
		// Example: volleys land on ages 60, 300, 540 and so on; age 61 or 299 returns at once.
		long age = now - active.start();
		// First volley three seconds in, then one every STROKE ticks.
		if (age < 60 || (age - 60) % STROKE != 0)
			return;

		float heading = VentsHooks.heading(active);
		VentsHooks.distant(level, heading, ModSounds.of("act.vents.forging"), 4.0f, 0.5f);
		VentsHooks.distant(level, heading, ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.6f, 0.45f);

		RandomSource random = level.getRandom();
		List<Bomb> airborne = BOMBS.computeIfAbsent(level, l -> new ArrayList<>());

		for (ServerPlayer player : players) {
			// Example: strength 0.3 gives 3 bombs per player; 0.75 and above gives 4.
			int barrages = 2 + Math.round(strength * 2.0f);
			for (int i = 0; i < barrages; i++) {
				Vec3 spot;
				if (i == 0) {
					// The first bomb of each volley is aimed at the player's current column.
					spot = player.position();
				} else {
					spot = VentsHooks.around(random, player.position(), 3.0f, 14.0f);
				}

				BlockPos top = VentsHooks.top(level, Mth.floor(spot.x), Mth.floor(spot.z));
				if (top == null)
					continue;
				// Columns whose surface is more than 16 blocks above or below the player get no
				// bomb, and the volley for that player is one smaller.
				if (Math.abs(top.getY() - player.getY()) > 16)
					continue;

				// A surface with no fluid counts as solid ground; this decides the splash and the
				// drops on impact.
				boolean solid = level.getBlockState(top).getFluidState().isEmpty();
				Vec3 origin = new Vec3(Mth.floor(spot.x) + 0.5, top.getY() + 1.0, Mth.floor(spot.z) + 0.5);

				// Launched from the event's heading, spread by up to 30 degrees either way.
				float side = (heading + (random.nextFloat() - 0.5f) * 60.0f) * Mth.DEG_TO_RAD;
				float reach = 18.0f + random.nextFloat() * 8.0f;
				// The start lies 18 to 26 blocks away horizontally and 22 to 28 blocks above the
				// landing point, on the side given by the spread heading.
				Vec3 start = origin.add(-Mth.sin(side) * reach, 22.0 + random.nextFloat() * 6.0, Mth.cos(side) * reach);

				// Each bomb of a volley flies a higher arc than the one before.
				float apex = 5.0f + i;
				launch(level, start, origin, apex);
				airborne.add(new Bomb(start, origin, level.getGameTime(), solid, apex));
			}
		}
	}

	/**
	 * Spawns a living_gold display at the landing point and chains keyframes that move it from the
	 * start offset down to zero.
	 */
	private static void launch(ServerLevel level, Vec3 from, Vec3 to, float apex) {
		BossFx fx = BossFx.spawn(level, to, VentsHooks.block("living_gold").defaultBlockState(), arc(from, to, 0, apex), FLIGHT + 2);
		// gap is 40 / 5 = 8. Keyframes start at ticks 1, 9, 17, 25 and 33, reach steps 8 to 40,
		// and each lasts 8 ticks, so the last one ends at t = 1.
		int gap = FLIGHT / SEGMENTS;
		for (int s = 1; s <= SEGMENTS; s++)
			fx.then(1 + (s - 1) * gap, arc(from, to, s * gap, apex), gap);

		VentsHooks.sound(level, from.x, from.y, from.z, ModSounds.of("act.vents.forging.scale"), 1.2f, 0.5f);
	}

	/**
	 * Builds the display transform for a step, relative to the landing point: the remaining share
	 * of the start offset plus a parabolic lift. Example: apex 5 at step 20 gives t = 0.5 and a
	 * lift of 5.
	 */
	private static Transformation arc(Vec3 from, Vec3 to, int step, float apex) {
		float t = step / (float) FLIGHT;
		Vector3f offset = new Vector3f((float) (from.x - to.x), (float) (from.y - to.y), (float) (from.z - to.z)).mul(1.0f - t);
		// Lifted by a parabola that is zero at both ends and peaks at apex mid-flight.
		offset.y += 4.0f * apex * t * (1.0f - t);

		Quaternionf spin = new Quaternionf().rotateY(step * 0.35f).rotateX(step * 0.22f);
		Vector3f first = new Vector3f(-SCALE_SIZE / 2, -SCALE_SIZE / 2, -SCALE_SIZE / 2).rotate(spin);
		// Transformation applies scale first, then rotation, then translation. Adding the rotated
		// negative half-corner keeps the cube spinning about its centre, which sits SCALE_SIZE / 2
		// above the path.
		Vector3f into = offset.add(first).add(0.0f, SCALE_SIZE / 2, 0.0f);
		return new Transformation(into, spin, new Vector3f(SCALE_SIZE), null);
	}

	/** Centre of a bomb's scale at the given age, following the same path as {@link #arc}. */
	private static Vec3 point(Bomb bomb, float age, float apex) {
		// Mixing from and to with the same t and lift gives the cube centre in world space, so
		// trail particles line up with the display.
		float t = age / FLIGHT;
		return bomb.from().scale(1.0f - t).add(bomb.to().scale(t)).add(0.0, 4.0f * apex * t * (1.0f - t) + SCALE_SIZE / 2, 0.0);
	}

	/**
	 * Fires due spatters, advances blisters, then draws and lands bombs. The bomb list is handled
	 * last because it is the one that can return early.
	 */
	static void tick(ServerLevel level) {
		long now = level.getGameTime();

		List<Blister> spatters = SPATTERS.get(level);
		if (spatters != null && !spatters.isEmpty())
			spatters.removeIf(s -> {
				if (s.pops() > now)
					return false;
				spatter(level, s.pos());
				return true;
			});

		List<Blister> blisters = BLISTERS.get(level);
		if (blisters != null && !blisters.isEmpty()) {
			Iterator<Blister> each = blisters.iterator();
			while (each.hasNext()) {
				Blister blister = each.next();
				BlockPos pos = blister.pos();
				long left = blister.pops() - now;
				if (left > 0) {
					// Bubbles until it pops.
					if (left % 6 == 0)
						VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.BUBBLE, GOLD), pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, 2, 0.2, 0.0, 0.2, 0.0);
					continue;
				}
				each.remove();
				pop(level, pos);
			}
		}

		List<Bomb> bombs = BOMBS.get(level);
		// With no bombs there is nothing left to do, since spatters and blisters were already
		// handled above.
		if (bombs == null || bombs.isEmpty())
			return;

		Iterator<Bomb> active = bombs.iterator();
		while (active.hasNext()) {
			Bomb bomb = active.next();
			long age = now - bomb.launched();
			Vec3 to = bomb.to();

			if (age < FLIGHT) {
				// Landing mark: a rune every four ticks, a ring every ten.
				if (age % 4 == 0)
					VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RUNE, MARK, 2.2f), to.x, to.y + 0.06, to.z, 1, 0.0, 0.0, 0.0, 0.0);
				if (age % 10 == 0)
					VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, MARK, 0.45f), to.x, to.y + 0.1, to.z, 1, 0.0, 0.0, 0.0, 0.0);

				// Trail along the flight path.
				Vec3 position = point(bomb, age, bomb.apex());
				VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, 0xFF9A40, 0.5f), position.x, position.y, position.z, 1, 0.05, 0.05, 0.05, 0.0);

				if (age % 3 == 0)
					VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, 0xFFF0B0), position.x, position.y, position.z, 1, 0.15, 0.15, 0.15, 0.02);
				continue;
			}

			// At age exactly FLIGHT nothing is drawn, so the impact comes one tick after the
			// display reaches the ground.
			if (age <= FLIGHT)
				continue;

			active.remove();
			impact(level, bomb);
		}
	}

	/**
	 * Ends a blister: sound and particles, then always one deep_ember, gold nuggets one time in
	 * four and raw_adamant one time in twenty.
	 */
	private static void pop(ServerLevel level, BlockPos pos) {
		RandomSource random = level.getRandom();
		double x = pos.getX() + 0.5;
		double y = pos.getY() + 0.1;
		double z = pos.getZ() + 0.5;

		VentsHooks.sound(level, x, y, z, ModSounds.of("act.vents.blister.pop"), 1.0f, 0.9f);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, GOLD), x, y + 0.2, z, 6, 0.25, 0.2, 0.25, 0.04);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPLASH, GOLD), x, y, z, 1, 0.0, 0.0, 0.0, 0.0);

		VentsHooks.drop(level, x, y + 0.2, z, "deep_ember", 1);
		if (random.nextFloat() < 0.25f)
			VentsHooks.drop(level, x, y + 0.2, z, "minecraft:gold_nugget", 1 + random.nextInt(3));
		if (random.nextFloat() < 0.05f)
			VentsHooks.drop(level, x, y + 0.2, z, "raw_adamant", 1);
	}

	/**
	 * Landing of a bomb: burst effects, then 4 fire damage, three seconds of fire and a knockback
	 * for every living non-spectator within 1.8 blocks horizontally and 1.4 vertically.
	 */
	private static void impact(ServerLevel level, Bomb bomb) {
		RandomSource random = level.getRandom();
		Vec3 to = bomb.to();
		double range = 1.8;

		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, 0xFF8A2A, 0.8f), to.x, to.y + 0.1, to.z, 1, 0.0, 0.0, 0.0, 0.0);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, 0xFFD070), to.x, to.y + 0.4, to.z, 14, 0.5, 0.35, 0.5, 0.12);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.EMBER, 0xFF8A2A), to.x, to.y + 0.2, to.z, 10, 0.6, 0.2, 0.6, 0.05);
		if (!bomb.solid())
			VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPLASH, GOLD, 1.4f), to.x, to.y, to.z, 2, 0.3, 0.0, 0.3, 0.0);

		VentsHooks.sound(level, to.x, to.y, to.z, ModSounds.of("act.vents.forging.impact"), 0.9f, 1.3f);
		VentsHooks.sound(level, to.x, to.y, to.z, ModSounds.layer(SoundEvents.LAVA_EXTINGUISH), 0.8f, 0.8f);

		for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, new AABB(to, to).inflate(range, 1.4, range), LivingEntity::isAlive)) {
			if (near.isSpectator())
				continue;
			near.hurtServer(level, level.damageSources().inFire(), 4.0f);
			near.igniteForSeconds(3.0f);
			Vec3 push = near.position().subtract(to).multiply(1.0, 0.0, 1.0);
			// An entity almost exactly on the landing point keeps its tiny unnormalised offset, so
			// it is mostly pushed straight up by the 0.3.
			if (push.lengthSqr() > 1.0e-4)
				push = push.normalize().scale(0.45);
			near.push(push.x, 0.3, push.z);
		}

		// A bomb landing in fluid still hurts, splashes and knocks back, but drops nothing.
		if (!bomb.solid())
			return;

		// Drops only for bombs that landed on solid ground.
		if (random.nextFloat() < 0.15f)
			VentsHooks.drop(level, to.x, to.y + 0.2, to.z, "deep_ember", 1);
		if (random.nextFloat() < 0.6f)
			VentsHooks.drop(level, to.x, to.y + 0.2, to.z, "minecraft:gold_nugget", 1 + random.nextInt(3));
		if (random.nextFloat() < 0.10f)
			VentsHooks.drop(level, to.x, to.y + 0.2, to.z, "raw_adamant", 1);
		if (random.nextFloat() < 0.05f)
			VentsHooks.drop(level, to.x, to.y + 0.2, to.z, "salamander_crystal", 1);
	}

	/** Landing point of the airborne bomb nearest to {@code from}, or null if none is in flight. */
	static @Nullable Vec3 focus(ServerLevel level, Vec3 from) {
		// Counts bombs until tick removes them, including one at age FLIGHT whose impact is still
		// a tick away.
		Vec3 best = null;
		for (Bomb bomb : BOMBS.getOrDefault(level, List.of())) {
			if (best == null || bomb.to().distanceToSqr(from) < best.distanceToSqr(from))
				best = bomb.to();
		}
		return best;
	}

	//#endregion

	private static float unit(long hash) {
		// Keeps the top 24 bits and scales them into [0, 1). Example: top bits equal to 2 to the
		// 23rd give 0.5.
		return (hash >>> 40) * (1.0f / 16777216.0f);
	}
}
