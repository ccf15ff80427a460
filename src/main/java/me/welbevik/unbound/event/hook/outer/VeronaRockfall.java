package me.welbevik.unbound.event.hook.outer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Boulders breaking loose near players and tumbling toward them.
 *
 * <p>The landing spot is simulated with the same velocity integration and drag the falling block
 * runs, so the marker and the bounce hits line up with where the block really comes down.
 */
public final class VeronaRockfall {

	public static final String ID = "verona_rockfall";

	private static final int BOUNCES = 2;
	private static final double DRAG = 0.98;
	private static final int CHEVRON_CAP = 8;
	private static final int DUST_CAP = 10;
	private static final int LILAC = 11836656;
	private static final int ICE = 15131612;

	private static final class Boulder {
		final FallingBlockEntity entity;
		final UUID owner;
		final Set<LivingEntity> struck = new HashSet<>();
		int bounces;
		@Nullable Vec3 landing;
		Vec3 last;

		Boulder(FallingBlockEntity entity, UUID owner) {
			this.entity = entity;
			this.owner = owner;
			this.last = entity.position();
		}
	}

	private static final class State {
		final List<Boulder> boulders = new ArrayList<>();
		final Map<UUID, Long> next = new HashMap<>();
		final Map<UUID, Integer> chevron = new HashMap<>();
		final Map<UUID, Integer> dust = new HashMap<>();
		/** Most recent launch origins, newest first. */
		final List<Vec3> recent = new ArrayList<>();
		long run = Long.MIN_VALUE;
	}

	private static final Map<ServerLevel, State> STATES = new java.util.WeakHashMap<>();

	private VeronaRockfall() {
	}

	public static void tick(ServerLevel level, float pace, List<ServerPlayer> players) {
		var state = STATES.computeIfAbsent(level, l -> new State());
		var active = Events.find(level, ID);
		// A new event run is recognised by its start time, which resets the per-player schedules
		// and drop caps; with no active event the old state carries on.
		if (active != null && active.start() != state.run) {
			state.run = active.start();
			state.chevron.clear();
			state.dust.clear();
			state.next.clear();
		}
		long time = level.getGameTime();
		var random = level.getRandom();
		for (var player : players) {
			var uuid = player.getUUID();
			// A player seen for the first time gets their first boulder 60 ticks later.
			long next = state.next.computeIfAbsent(uuid, u -> time + 60);
			if (time >= next) {
				// The next launch comes 90 to 159 ticks out, divided by pace. Pace 2 gives 45 to
				// 79 ticks, and pace is floored at 0.3, so 159 / 0.3 gives at most 530 ticks.
				state.next.put(uuid, time + (long) ((90 + random.nextInt(70)) / Math.max(0.3F, pace)));
				// At most three boulders in flight per player.
				int own = (int) state.boulders.stream().filter(b -> b.owner.equals(uuid)).count();
				if (own < 3) launch(level, state, player, random);
			}
		}

		for (var iterator = state.boulders.iterator(); iterator.hasNext(); ) {
			var boulder = iterator.next();
			// A removed entity is how a finished boulder shows up; it shatters at the last
			// position recorded while it was alive.
			if (boulder.entity.isRemoved()) {
				iterator.remove();
				shatter(level, state, boulder, random);
				continue;
			}
			fly(level, boulder, time);
		}
	}

	/** Same slice the fall block itself uses: {@code 0.04 * gravity}. */
	private static double gravity(ServerLevel level) {
		return 0.04 * Gravity.factor(level);
	}

	/**
	 * Where the fall block really lands: the server's own integration, {@code *0.98}, collide with
	 * the heightmap. {@code null} if it doesn't land within 600 steps.
	 */
	private static @Nullable Vec3 landing(ServerLevel level, Vec3 position, Vec3 velocity,
										  double gravity) {
		double x = position.x, y = position.y, z = position.z;
		double vx = velocity.x, vy = velocity.y, vz = velocity.z;
		// The order of steps (gravity, move, then drag) must match the falling block, or the
		// marker drifts from the real touchdown.
		for (int step = 0; step < 600; step++) {
			vy -= gravity;
			x += vx;
			y += vy;
			z += vz;
			vx *= DRAG;
			vy *= DRAG;
			vz *= DRAG;
			int top = Outer.top(level, Mth.floor(x), Mth.floor(z));
			// Only descending steps count, so a lob that starts below the surface isn't taken as
			// landing on its way up. The y returned is the surface height, not the stepped y.
			if (vy < 0.0 && y <= top) return new Vec3(x, top, z);
		}
		return null;
	}

	private static void launch(ServerLevel level, State state, ServerPlayer player, RandomSource random) {
		// Prefer the highest free spot among a few samples.
		BlockPos origin = null;
		int highest = Integer.MIN_VALUE;
		// Of 24 samples, keep the highest one that is air.
		for (int attempt = 0; attempt < 24; attempt++) {
			var found = Outer.around(level, player, 16, 38, 60, random);
			if (found == null) continue;
			if (found.getY() > highest && level.getBlockState(found).isAir()) {
				highest = found.getY();
				origin = found;
			}
		}
		if (origin == null) return;
		// High ground means at least 6 blocks above the player's feet. Otherwise the boulder is
		// lobbed from a nearby spot standing on wild ground.
		boolean elevated = highest - player.getY() >= 6;
		if (!elevated) {
			// No high ground: lob it up from the open air over nearby wild ground instead.
			var ground = Outer.around(level, player, 12, 22, 6, random);
			if (ground == null || !level.getBlockState(ground).isAir() || !Outer.wild(level.getBlockState(ground.below()))) return;
			origin = ground;
		}
		Vec3 from = Vec3.atBottomCenterOf(origin).add(0, 0.1, 0);

		// Slung in from the side: aim at a point offset from the player.
		double angle = random.nextDouble() * Math.PI * 2;
		double reach = 2.5 + random.nextDouble() * 4.5;
		Vec3 aim = player.position().add(Math.cos(angle) * reach, 0, Math.sin(angle) * reach);
		double spanX = aim.x - from.x, spanZ = aim.z - from.z;
		double span = Math.sqrt(spanX * spanX + spanZ * spanZ);
		// Also keeps the direction division below away from a near-zero span.
		if (span < 2.0) return;
		double dirX = spanX / span, dirZ = spanZ / span;
		// Elevated launches start almost flat at 0.1; lobs go up at 0.3 to 0.38.
		double vy = elevated ? 0.1 : 0.3 + random.nextDouble() * 0.08;

		// Scan horizontal speeds through the simulated trajectory and keep the one that touches
		// down closest to the aim.
		double gravity = gravity(level);
		// This fallback speed is used only if no scanned speed lands within 600 steps.
		double speed = 0.15;
		double best = Double.MAX_VALUE;
		for (double s = 0.04; s <= 0.6; s += 0.02) {
			var land = landing(level, from, new Vec3(dirX * s, vy, dirZ * s), gravity);
			if (land == null) continue;
			// The aim's y is replaced by the landing y, so only horizontal miss distance counts.
			double distance = land.distanceToSqr(aim.x, land.y, aim.z);
			if (distance < best) {
				best = distance;
				speed = s;
			}
		}
		var boulder = FallingBlockEntity.fall(level, origin,
			(random.nextFloat() < 0.7F ? Outer.block("miranda_bright") : Outer.block("miranda_ice"))
				.defaultBlockState());
		boulder.disableDrop();
		boulder.dropItem = false;
		var velocity = new Vec3(dirX * speed, vy, dirZ * speed);
		boulder.setDeltaMovement(velocity);
		boulder.syncVelocity = true;
		var live = new Boulder(boulder, player.getUUID());
		// This can be null, and then no landing marker is drawn.
		live.landing = landing(level, from, velocity, gravity);
		state.boulders.add(live);
		ModCommon.LOGGER.debug("Verona boulder breaks loose for {}", player.getScoreboardName());

		state.recent.addFirst(from);
		while (state.recent.size() > 6) state.recent.removeLast();

		Outer.emit(level, Outer.fx(BossParticle.Kind.DUST, ICE, 1.8F), from.x, from.y + 0.3, from.z,
			6, 0.5, 0.3, 0.5, 0.03);
		Outer.emit(level, Outer.fx(BossParticle.Kind.PRISM, LILAC, 1.0F), from.x, from.y + 0.3, from.z,
			4, 0.4, 0.3, 0.4, 0.05);
		Outer.sound(level, from, ModSounds.of("act.event.rockfall"), 2.0F, 0.6F);
	}

	private static void fly(ServerLevel level, Boulder boulder, long time) {
		var entity = boulder.entity;
		// This is the position shatter uses once the entity is gone.
		boulder.last = entity.position();
		var motion = entity.getDeltaMovement();

		// Where this tick carries the block, compared against the heightmap.
		double gravity = gravity(level);
		var ahead = entity.position().add(motion.x, motion.y - gravity, motion.z);
		int top = Outer.top(level, Mth.floor(ahead.x), Mth.floor(ahead.z));

		// Against a wall, rebound sideways at half speed.
		if (entity.horizontalCollision) {
			motion = new Vec3(-motion.x * 0.5, motion.y, -motion.z * 0.5);
			entity.setDeltaMovement(motion);
			entity.syncVelocity = true;
			boulder.landing = landing(level, entity.position(), motion, gravity);
		}
		// The 0.02 slack catches a block about to touch the surface this tick. After two bounces
		// the block is left to land and be removed.
		if (motion.y < 0.0 && ahead.y <= top + 0.02 && boulder.bounces < BOUNCES) {
			boulder.bounces++;
			// Bounce back up with part of the impact speed, losing a quarter of the horizontal speed.
			var bounced = new Vec3(motion.x * 0.75, Math.abs(motion.y - gravity) * 0.55 + 0.08, motion.z * 0.75);
			entity.setDeltaMovement(bounced);
			entity.syncVelocity = true;
			thud(level, boulder, new Vec3(ahead.x, top, ahead.z));
			// The rebound is a new trajectory: the bounce has to show where the next touchdown is.
			boulder.landing = landing(level, entity.position(), bounced, gravity);
		}
		for (var hit : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(0.3),
				e -> e.isAlive() && !e.isSpectator())) {
			// The struck set is shared by contact, bounce and shatter hits, so each entity is hurt
			// at most once per boulder.
			if (boulder.struck.add(hit)) {
				hit.hurtServer(level, level.damageSources().fallingBlock(entity),
					4.0F);
				// Below 0.01 blocks a tick of horizontal motion, the target is pushed straight up
				// instead of along a near-zero direction.
				var shove = motion.horizontalDistanceSqr() < 1.0e-4 ? new Vec3(0, 0.3, 0) : motion.normalize().scale(0.6);
				Outer.impulse(hit, shove.x, 0.25, shove.z);
			}
		}

		// Mark the predicted landing spot every eight ticks.
		if (time % 8 == 0 && boulder.landing != null) {
			var mark = boulder.landing;
			Outer.ring(level, Outer.fx(BossParticle.Kind.RUNE, LILAC, 1.1F), mark, 1.4, 6, 0.1, time * 0.04);
			Outer.emit(level, Outer.fx(BossParticle.Kind.MIST, 0x0030_2838, 1.6F), mark.x, mark.y + 0.1, mark.z,
				1, 0.3, 0.0, 0.3, 0.0);
		}
	}

	private static void thud(ServerLevel level, Boulder boulder, Vec3 at) {
		Outer.emit(level, Outer.fx(BossParticle.Kind.DUST, ICE, 2.2F), at.x, at.y + 0.3, at.z,
			8, 0.8, 0.2, 0.8, 0.04);
		Outer.emit(level, Outer.fx(BossParticle.Kind.RING, ICE, 2.4F), at.x, at.y + 0.1, at.z,
			1, 0.0, 0.0, 0.0, 0.0);
		Outer.sound(level, at, ModSounds.of("act.event.rockfall.bounce"), 1.6F, 0.6F);
		Outer.sound(level, at, ModSounds.layer(net.minecraft.sounds.SoundEvents.DEEPSLATE_PLACE), 1.2F, 0.5F);
		strike(level, boulder, at, 1.8, 3.0F);
	}

	private static void strike(ServerLevel level, Boulder boulder, Vec3 at, double reach, float damage) {
		for (var hit : level.getEntitiesOfClass(LivingEntity.class,
				new net.minecraft.world.phys.AABB(at, at).inflate(reach, 1.5, reach),
				e -> e.isAlive() && !e.isSpectator())) {
			if (boulder.struck.add(hit)) {
				hit.hurtServer(level, level.damageSources().fallingBlock(boulder.entity),
					damage);
				var shove = hit.position().subtract(at);
				// The 0.3 floor keeps a hit right at the centre from being flung. At 0.1 blocks
				// away the push is 0.5 * 0.1 / 0.3, about 0.17.
				double length = Math.max(0.3, shove.horizontalDistance());
				Outer.impulse(hit, shove.x / length * 0.5, 0.3, shove.z / length * 0.5);
			}
		}
	}

	private static void shatter(ServerLevel level, State state, Boulder boulder, RandomSource random) {
		var at = boulder.last;
		strike(level, boulder, at, 2.2, 3.0F);
		Outer.emit(level, Outer.fx(BossParticle.Kind.LAMELLA, ICE, 1.4F), at.x, at.y + 0.5, at.z,
			16, 0.4, 0.4, 0.4, 0.16);
		Outer.emit(level, Outer.fx(BossParticle.Kind.PRISM, LILAC, 1.2F), at.x, at.y + 0.5, at.z,
			10, 0.4, 0.4, 0.4, 0.12);
		Outer.emit(level, Outer.fx(BossParticle.Kind.DUST, ICE, 2.6F), at.x, at.y + 0.4, at.z,
			6, 0.6, 0.3, 0.6, 0.03);
		Outer.sound(level, at, ModSounds.of("act.event.rockfall.shatter"), 1.6F, 0.6F);
		Outer.sound(level, at, ModSounds.layer(net.minecraft.sounds.SoundEvents.GLASS_BREAK), 1.0F, 0.5F);

		// Drops, with per-player caps for each event run.
		UUID owner = boulder.owner;
		// The caps are per owner and reset when a new event run starts.
		int chevrons = state.chevron.getOrDefault(owner, 0);
		if (chevrons < CHEVRON_CAP && random.nextFloat() < 0.45F) {
			state.chevron.put(owner, chevrons + 1);
			Outer.pop(level, at.add(0, 0.6, 0), "chevronite", 1, Outer.toss(random, 0.25));
		}
		int stardusts = state.dust.getOrDefault(owner, 0);
		if (stardusts < DUST_CAP && random.nextFloat() < 0.35F) {
			state.dust.put(owner, stardusts + 1);
			Outer.pop(level, at.add(0, 0.6, 0), "stardust", 1, Outer.toss(random, 0.25));
		}
		if (random.nextFloat() < 0.6F) {
			Outer.pop(level, at.add(0, 0.6, 0), "miranda_bright", 1, Outer.toss(random, 0.2));
		}
	}

	/** Launches a boulder at this player right now; returns its origin, or null if none could be placed. */
	static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
		var state = STATES.computeIfAbsent(level, l -> new State());
		int before = state.boulders.size();
		// A launch can fail to find a spot, so retry a few times.
		for (int attempt = 0; attempt < 4 && state.boulders.size() == before; attempt++) {
			launch(level, state, player, level.getRandom());
		}
		return state.boulders.size() > before ? state.recent.getFirst() : null;
	}

	/** Drops the level's boulders with its state, so the entities in them do not keep the level. */
	public static void forget(ServerLevel level) {
		STATES.remove(level);
	}

	static String describe(ServerLevel level) {
		var state = STATES.get(level);
		if (state == null) return "no state";
		var out = new StringBuilder("boulders " + state.boulders.size());
		for (var boulder : state.boulders) {
			out.append(String.format(java.util.Locale.ROOT, " [%.1f %.1f %.1f b%d]", boulder.entity.getX(),
				boulder.entity.getY(), boulder.entity.getZ(), boulder.bounces));
		}
		return out.toString();
	}
}
