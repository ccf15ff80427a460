package me.welbevik.unbound.event.hook.outer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The nitrogen rink event. Pockets sprout on the flats near each player; once ripe, a pocket
 *  bursts under the first living body inside it, launching and freezing it and dropping finds for
 *  the pocket's owner. Meanwhile bodies on the flats lose friction, items drift with the wind, and
 *  thaws upwind of each player drop further finds. */
public final class NitrogenRink {
	public static final String ID = "nitrogen_rink";
	public static final Identifier MODIFIER = ModCommon.id("event_nitrogen_rink");
	/** Ticks from sprout to ripe. */
	public static final int RIPE = 40;
	/**
	 * Ticks a pocket lasts after ripening if nobody rides it.
	 */
	public static final int LIFE = 300;
	private static final int CUE_EVERY = 40;
	private static final int ICE_CAP = 6;
	private static final int DUST_CAP = 10;
	private static final int PINK = 0xF4C8D0;
	private static final int GLOW = 0xFF9AC8;

	private static final class Pocket {
		final Vec3 at;
		final long ripe, until;
		final UUID owner;
		boolean cued;
		Pocket(Vec3 at, long ripe, long until, UUID owner) {
			this.at = at; this.ripe = ripe; this.until = until; this.owner = owner;
		}
	}

	private static final class State {
		final List<Pocket> pockets = new ArrayList<>();
		/** Tick of each player's next pocket attempt. */
		final Map<UUID, Long> next = new HashMap<>();
		/** Tick of each player's next thaw. */
		final Map<UUID, Long> melt = new HashMap<>();
		/** Per-owner caps, reset with the run. */
		final Map<UUID, Integer> ice = new HashMap<>(), dust = new HashMap<>();
		/** Bodies that were given the friction modifier. */
		final Map<LivingEntity, Boolean> slick = new WeakHashMap<>();
		/** Most recent pocket spots, newest first, at most six. */
		final List<Vec3> recent = new ArrayList<>();
		long run = Long.MIN_VALUE;
	}

	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

	private NitrogenRink() {}

	/** The wind's horizontal direction. */
	public static Vec3 wind() {
		// Roughly unit length: 0.87² + 0.5² ≈ 1.007.
		return new Vec3(0.87, 0, -0.5);
	}

	/** The flats: nitrogen frost, walled ice, plume dust and cantaloupe crust. */
	public static boolean surface(BlockState state) {
		return state.is(Outer.block("nitrogen_frost")) || state.is(Outer.block("walled_ice"))
				|| state.is(Outer.block("plume_dust")) || state.is(Outer.block("cantaloupe_crust"));
	}

	public static void tick(ServerLevel level, float scale, List<ServerPlayer> players) {
		State state = STATES.computeIfAbsent(level, l -> new State());
		Events.Active active = Events.find(level, ID);
		// A new run resets caps and timers. Pockets and slick bodies are left to expire or to
		// idle.
		if (active != null && active.start() != state.run) {
			state.run = active.start();
			state.ice.clear();
			state.dust.clear();
			state.next.clear();
			state.melt.clear();
		}
		long time = level.getGameTime();
		RandomSource random = level.getRandom();
		if (time % 5 == 0) slide(level, state, scale, players);
		for (ServerPlayer player : players) {
			UUID owner = player.getUUID();
			// A player first seen here waits 40 ticks for the first attempt; the stored default
			// keeps this tick from firing.
			if (time >= state.next.computeIfAbsent(owner, key -> time + 40)) {
				// The next attempt comes in (60..109) / scale ticks, with scale floored at 0.3.
				// Scale 1 gives 60 to 109 ticks, and scale 0.3 or less gives 200 to 363.
				state.next.put(owner, time + (long) ((60 + random.nextInt(50)) / Math.max(0.3f, scale)));
				swell(level, state, player, time, random);
			}
			if (time >= state.melt.computeIfAbsent(owner, key -> time + 100)) {
				// Thaws then follow every 140 to 219 ticks, the first one 100 ticks after the
				// player is first seen.
				state.melt.put(owner, time + 140 + random.nextInt(80));
				thaw(level, player, random);
			}
		}

		Iterator<Pocket> pockets = state.pockets.iterator();
		while (pockets.hasNext()) {
			Pocket pocket = pockets.next();
			if (time >= pocket.until) {
				pockets.remove();
				continue;
			}
			// Cue once when new, then on every beat counted from ripening.
			if (!pocket.cued || (time - pocket.ripe + CUE_EVERY) % CUE_EVERY == 0) {
				pocket.cued = true;
				cue(level, pocket, time, false);
			}
			glow(level, pocket, time);
			if (time >= pocket.ripe && time % 2 == 0) {
				LivingEntity rider = rider(level, pocket);
				if (rider != null) {
					// The pocket is removed before bursting, so it bursts at most once.
					pockets.remove();
					burst(level, state, pocket, rider, random);
				}
			}
		}
	}

	/** Living bodies standing on the flats get the friction modifier, all others near the players
	 *  lose it; items on the flats are pushed along the wind instead. */
	private static void slide(ServerLevel level, State state, float scale, List<ServerPlayer> players) {
		List<Entity> bodies = new ArrayList<>();
		for (ServerPlayer player : players)
			for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(32, 12, 32),
					c -> c.isAlive() && (c instanceof LivingEntity || c instanceof ItemEntity)))
				if (!bodies.contains(e)) bodies.add(e);
		Vec3 wind = wind();
		for (Entity entity : bodies) {
			boolean sliding = entity.onGround() && surface(level.getBlockState(entity.getBlockPosBelowThatAffectsMyMovement()));
			if (entity instanceof LivingEntity living) {
				if (sliding && !living.isSpectator()) {
					slick(living, scale);
					state.slick.put(living, Boolean.TRUE);
				}
				else {
					release(living);
					state.slick.remove(living);
				}
			}
			else if (sliding) entity.setDeltaMovement(wind.x * 0.12 * scale, entity.getDeltaMovement().y, wind.z * 0.12 * scale);
		}
	}

	/** Lowers the body's friction by up to 0.9, scaled by the event strength. */
	private static void slick(LivingEntity entity, float scale) {
		AttributeInstance attribute = entity.getAttribute(Attributes.FRICTION_MODIFIER);
		if (attribute == null) return;
		// Scale 0.5 gives -0.54; at scale 5/6 or more the amount stays at -0.9.
		double magnitude = -0.9 * Math.min(1.0f, scale * 1.2f);
		AttributeModifier modifier = attribute.getModifier(MODIFIER);
		// Only rewrite the modifier when it is missing or its amount has drifted.
		if (modifier == null || Math.abs(modifier.amount() - magnitude) > 0.05)
			attribute.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, magnitude, AttributeModifier.Operation.ADD_VALUE));
	}

	/** Removes the friction modifier, if present. */
	public static void release(LivingEntity entity) {
		AttributeInstance attribute = entity.getAttribute(Attributes.FRICTION_MODIFIER);
		if (attribute != null && attribute.getModifier(MODIFIER) != null)
			attribute.removeModifier(MODIFIER);
	}

	/** Lifts every modifier while the event is not running in Triton's dimension. */
	public static void idle(ServerLevel level) {
		boolean live = level.dimension().equals(Outer.TRITON) && Events.isActive(level, ID);
		if (live) return;
		for (ServerPlayer player : level.players()) release(player);
		State state = STATES.get(level);
		if (state != null) {
			// Iterates over a copy of the tracked bodies, then clears them.
			for (LivingEntity entity : new ArrayList<>(state.slick.keySet())) release(entity);
			state.slick.clear();
			state.pockets.clear();
		}
	}

	/** Tries to sprout a pocket near the player, up to four per owner. */
	private static void swell(ServerLevel level, State state, ServerPlayer player, long time, RandomSource random) {
		swell(level, state, player, time, random, 4);
	}

	private static void swell(ServerLevel level, State state, ServerPlayer player, long time, RandomSource random, int cap) {
		int live = 0;
		for (Pocket p : state.pockets) if (p.owner.equals(player.getUUID())) live++;
		if (live >= cap) return;
		// Up to eight random spots are tried. The first one over the flats takes the pocket;
		// otherwise none is placed this attempt.
		for (int i = 0; i < 8; i++) {
			BlockPos surface = Outer.around(level, player, 5.0f, 16.0f, 4, random);
			if (surface == null || !surface(level.getBlockState(surface.below()))) continue;
			Vec3 at = Vec3.atBottomCenterOf(surface);
			// Ripe 40 ticks after sprouting; removed 300 ticks after ripening.
			state.pockets.add(new Pocket(at, time + RIPE, time + RIPE + LIFE, player.getUUID()));
			// Keeps recent newest first and trimmed to six; force reads the head.
			state.recent.addFirst(at);
			while (state.recent.size() > 6) state.recent.removeLast();
			Outer.sound(level, at, ModSounds.of("act.event.rink.pocket"), 0.8f, 0.9f);
			return;
		}
	}

	private static void cue(ServerLevel level, Pocket pocket, long time, boolean bursting) {
		// The age passed is the number of ticks since sprouting.
		Outer.cue(level, 4, bursting ? 1 : 0, 0, pocket.at.x, pocket.at.y, pocket.at.z, time - (pocket.ripe - RIPE), 0, 0);
	}

	/** Ripe pockets hiss every 40 ticks. */
	private static void glow(ServerLevel level, Pocket pocket, long time) {
		if (time >= pocket.ripe && (time - pocket.ripe) % 40 == 0)
			Outer.sound(level, pocket.at, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), 0.4f, 1.6f);
	}

	private static @Nullable LivingEntity rider(ServerLevel level, Pocket pocket) {
		// A 2.6-block square, reaching from half a block below the pocket to 1.5 above it.
		AABB box = new AABB(pocket.at.x - 1.3, pocket.at.y - 0.5, pocket.at.z - 1.3,
				pocket.at.x + 1.3, pocket.at.y + 1.5, pocket.at.z + 1.3);
		// The first living match becomes the rider; others in the box are left alone.
		for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator()))
			return living;
		return null;
	}

	private static void burst(ServerLevel level, State state, Pocket pocket, LivingEntity rider, RandomSource random) {
		Vec3 at = pocket.at;
		// The gout lifts the rider and halves its horizontal speed, deals freeze damage, and chills players.
		Outer.velocity(rider, new Vec3(rider.getDeltaMovement().x * 0.5, 0.42, rider.getDeltaMovement().z * 0.5));
		rider.hurtServer(level, level.damageSources().freeze(), 2.0f);
		if (rider instanceof ServerPlayer player) Outer.chill(player, 60, 0.12f);
		cue(level, pocket, level.getGameTime(), true);
		Outer.emit(level, Outer.fx(BossParticle.Kind.RING, GLOW, 2.0f), at.x, at.y + 0.1, at.z, 1, 0, 0, 0, 0);
		Outer.sound(level, at, ModSounds.of("act.event.rink.burst"), 1.2f, 0.9f);
		// Drops count against the caps of the player who raised the pocket.
		UUID owner = pocket.owner;
		int heldIce = state.ice.getOrDefault(owner, 0);
		// Ice drops whenever the owner is under its cap; stardust drops only 35% of the time.
		if (heldIce < ICE_CAP) {
			state.ice.put(owner, heldIce + 1);
			Outer.pop(level, at.add(0, 0.5, 0), "captive_ice", 1, Outer.toss(random, 0.3));
		}
		int heldDust = state.dust.getOrDefault(owner, 0);
		if (heldDust < DUST_CAP && random.nextFloat() < 0.35f) {
			state.dust.put(owner, heldDust + 1);
			Outer.pop(level, at.add(0, 0.5, 0), "stardust", 1, Outer.toss(random, 0.3));
		}
	}

	/** A thaw upwind of the player drops a find on the flats, if the spot is near the player's height. */
	private static void thaw(ServerLevel level, ServerPlayer anchor, RandomSource random) {
		Vec3 wind = wind();
		double side = (random.nextDouble() - 0.5) * 10.0, ahead = 6.0 + random.nextDouble() * 6.0;
		// The spot lies ahead blocks against the wind and side blocks across it, along (-wind.z,
		// wind.x). Ahead 6 with side 0 lands about -5.2 x and +3 z from the player.
		int x = (int) Math.floor(anchor.getX() - wind.x * ahead - wind.z * side);
		int z = (int) Math.floor(anchor.getZ() - wind.z * ahead + wind.x * side);
		int top = Outer.top(level, x, z);
		// A spot more than 6 blocks above or below the player, or off the flats, drops nothing.
		if (Math.abs(top - anchor.getY()) > 6 || !surface(level.getBlockState(new BlockPos(x, top - 1, z)))) return;
		// Thaw finds do not count against the ice or stardust caps.
		String id = Outer.pick(random, "plume_dust", 60, "captive_ice", 15, "stardust", 10);
		Vec3 at = new Vec3(x + 0.5, top + 0.2, z + 0.5);
		Outer.pop(level, at, id, 1, new Vec3(0, 0.15, 0));
		Outer.emit(level, Outer.fx(BossParticle.Kind.GLEAM, 0xFFE0F0, 1.0f), at.x, at.y + 0.2, at.z, 5, 0.2, 0.2, 0.2, 0.03);
		Outer.sound(level, at, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.6f, 1.5f);
	}

	/** Forces an already ripe pocket near the player, with a higher per-owner cap; returns its spot, or null if none was placed. */
	static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
		State state = STATES.computeIfAbsent(level, l -> new State());
		int before = state.pockets.size();
		// Sprouting RIPE ticks in the past makes the pocket ripe now and lets it last LIFE more
		// ticks.
		swell(level, state, player, level.getGameTime() - RIPE, level.getRandom(), 8);
		// swell adds to the front of recent, so the head is the pocket just placed.
		return state.pockets.size() > before ? state.recent.getFirst() : null;
	}

	/** The inspector line: live pockets and the player's friction and speed. */
	static String describe(ServerLevel level, ServerPlayer player) {
		State state = STATES.get(level);
		AttributeInstance friction = player.getAttribute(Attributes.FRICTION_MODIFIER);
		return "pockets " + (state == null ? 0 : state.pockets.size())
				+ " friction " + (friction == null ? "?" : friction.getValue())
				+ " speed " + String.format(Locale.ROOT, "%.3f", player.getDeltaMovement().horizontalDistance());
	}
}
