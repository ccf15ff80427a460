package me.welbevik.unbound.weather;

import java.util.HashSet;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.life.Suit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wind events: the combined wind vector of a level, how much of it a body feels, and the push
 * it gives to mobs near players. The heading follows one of three courses: fixed, wandering,
 * or turning by 60° per side along a hexagon.
 *
 * <p>The push stops at a down-wind edge so the wind does not walk a grounded body off a ledge.</p>
 */
public final class Gusts {

	/** How far around each player mobs are pushed. */
	private static final double REACH = 64;
	private static final int SIDE = 1200;     ///< ticks per hexagon side
	private static final int TURN = 80;       ///< ticks at each corner turn
	private static final int DROP = 4;         ///< blocks checked below a down-wind edge

	/** Base and maximum look-ahead distance of the edge check. */
	private static final double LOOK = 0.3;
	/**
	 * Caps the look-ahead at 3 blocks however fast or slippery.
	 */
	private static final double LOOK_MAX = 3;

	private Gusts() {}

	/** Heading in degrees — 0 carries the body toward +Z. */
	public static float heading(WorldEvent.Wind wind, Events.Active one, long time) {
		long since = time - one.start();
		// Seed heading from 0 to 359.9 degrees, fixed per event by its start time.
		float seed = (float) (Math.floorMod(one.start() * 2654435761L, 3600L) / 10.0);
		return switch (wind.course()) {
			case FIXED -> wind.heading();
			// Swings up to 62 degrees either side of the seed: a slow 50-degree wave plus a faster
			// 12-degree one.
			case WANDERING -> seed + 50f * Mth.sin(since / 2400f) + 12f * Mth.sin(since / 530f);
			case HEXAGON -> {
				long side = Math.floorDiv(since, SIDE);
				// Zero for most of a side, rising to 1 over its last 80 ticks. Example: since 1160
				// gives 0.5 and heading seed + 30; at 1200 the side index steps to 1 and frac
				// returns to 0, so the heading stays continuous at seed + 60.
				float frac = Mth.clamp((Math.floorMod(since, SIDE) - (SIDE - TURN)) / (float) TURN, 0, 1);
				frac = frac * frac * (3 - 2 * frac);
				yield seed + 60f * (side + frac);
			}
		};
	}

	/** The moving part of the breeze: a slow gust rhythm between 0.6 and 1.0. */
	private static float gust(Events.Active one, long time) {
		float since = time - one.start();
		float flutter = Mth.sin(since / 37f) * Mth.sin(since / 91f + 1.3f);
		// The product of two sines stays within -1 and 1, giving 0.6 to 1.0.
		return 0.8f + 0.2f * flutter;
	}

	/** The level's wind vector now. If several winds blow they add by vector. */
	public static Vec3 blowing(Level level) {
		long time = level.getGameTime();
		double dx = 0, dz = 0;
		for (Weathers.Acting acting : Weathers.acting(level, WorldEvent.Wind.class)) {
			float az = heading((WorldEvent.Wind) acting.effect(), acting.active(), time) * Mth.DEG_TO_RAD;
			float speed = ((WorldEvent.Wind) acting.effect()).power() * acting.strength() * gust(acting.active(), time);
			// Heading 0 gives (0, speed), toward +Z; heading 90 gives (-speed, 0), toward -X.
			dx -= Mth.sin(az) * speed;
			dz += Mth.cos(az) * speed;
		}
		// Returns the shared Vec3.ZERO when calm, because push and tick test for it by identity.
		return dx == 0 && dz == 0 ? Vec3.ZERO : new Vec3(dx, 0, dz);
	}

	/**
	 * How much of the wind a body takes: 0 for spectators, passengers, bodies in water or lava,
	 * roofed bodies and flying players; otherwise reduced by knockback resistance, halved by a
	 * worn suit and halved again while crouching.
	 */
	public static float hold(LivingEntity entity) {
		if (entity.isSpectator() || entity.isPassenger() || entity.isInWater() || entity.isInLava() || Pelting.roofed(entity.level(), entity)) return 0;
		if (entity instanceof Player player && player.getAbilities().flying) return 0;
		// Knockback resistance 0.4 with a suit while crouching leaves 0.6 × 0.5 × 0.5 = 0.15.
		float body = 1f - (float) Mth.clamp(entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
		if (Suit.worn(entity)) body *= 0.5f;
		if (entity.isShiftKeyDown()) body *= 0.5f;
		return body;
	}

	/** Surface exposure: the wind's hold, cut to 0.35 while the body is off the ground. */
	public static float exposure(LivingEntity entity) {
		float hold = hold(entity);
		return entity.onGround() ? hold : 0.35f * hold;
	}

	/**
	 * Pushes a living body with the wind, scaled by its exposure and the local lull, unless it
	 * stands on the ground at a down-wind edge.
	 */
	public static void push(LivingEntity entity, Vec3 wind) {
		if (wind == Vec3.ZERO) return;
		float body = exposure(entity);
		if (body <= 0) return;
		float lull = Lulls.factor(entity.level(), entity.getX(), entity.getY(), entity.getZ());
		float total = body * lull;
		// Only grounded bodies get the edge check; airborne ones are pushed at their reduced
		// exposure.
		if (total <= 0 || entity.onGround() && brink(entity, wind)) return;
		entity.addDeltaMovement(wind.scale(total));
	}

	/**
	 * Whether the body stands near a down-wind edge. The look-ahead grows with the body's
	 * down-wind speed and the friction of the block under it: the slipperier the block, the
	 * farther the body slides.
	 */
	public static boolean brink(LivingEntity entity, Vec3 wind) {
		double speed = Math.sqrt(wind.x * wind.x + wind.z * wind.z);
		if (speed < 1e-6) return false;
		double lx = wind.x / speed, lz = wind.z / speed;
		Level level = entity.level();
		// The block just under the feet sets the friction.
		int below = Mth.floor(entity.getY() - 0.01);
		// Friction × 0.91 is the share of speed kept each tick; clamping to 0.95 keeps the divisor
		// below at least 0.05.
		float lever = Mth.clamp(level.getBlockState(BlockPos.containing(entity.getX(), below, entity.getZ()))
				.getBlock().getFriction() * 0.91f, 0f, 0.95f);
		Vec3 motion = entity.getDeltaMovement();
		double carried = Math.max(0, motion.x * lx + motion.z * lz);
		// carried × lever / (1 - lever) sums the slide over later ticks: friction 0.6 gives lever
		// 0.546, so a down-wind speed of 0.2 adds about 0.24 and a 0.6-wide body looks 0.84 ahead.
		double reach = Math.min(LOOK_MAX, entity.getBbWidth() * 0.5 + LOOK + carried * lever / (1f - lever));
		var pos = new BlockPos.MutableBlockPos(Mth.floor(entity.getX() + lx * reach), below,
				Mth.floor(entity.getZ() + lz * reach));
		// An unloaded target is not an edge, so the push goes on.
		if (!level.isLoaded(pos)) return false;
		// Ground or water within four blocks below is safe; lava or a deeper drop is an edge.
		for (int dy = 0; dy < DROP; dy++) {
			pos.setY(below - dy);
			BlockState state = level.getBlockState(pos);
			FluidState fluid = state.getFluidState();
			if (fluid.is(FluidTags.LAVA)) return true;     // stepping in there costs
			if (!fluid.isEmpty() || !state.getCollisionShape(level, pos).isEmpty()) return false;
		}
		// Four blocks in a row with neither collision nor fluid make an edge.
		return true;
	}

	/**
	 * Pushes every living mob with AI near a non-spectator player with the level's wind, each
	 * mob once per tick.
	 */
	public static void tick(ServerLevel level) {
		Vec3 wind = blowing(level);
		if (wind == Vec3.ZERO) return;
		var done = new HashSet<Mob>();
		for (ServerPlayer viewer : level.players()) {
			// Spectators do not draw the wind onto mobs around them.
			if (viewer.isSpectator()) continue;
			AABB box = viewer.getBoundingBox().inflate(REACH, 24, REACH);
			for (Mob mob : level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive)) {
				if (!done.add(mob) || mob.isNoAi()) continue;
				push(mob, wind);
			}
		}
	}

}
