/*
 * Runs a boss attack that marks a hexagon on the ground around the boss, then lets it shrink and
 * spin while wind blows along some of its sides, and ends it with a blast inside the whole
 * hexagon. cast builds a Storm and queues it, keeping at most two. tick then ages every storm: a
 * warning phase of particles, rails rising on the windy sides, wind that pushes and bites foes,
 * and a final collapse. Every geometric step reads the storm's radius and angle at the same live
 * tick, so rails, wind zones and particles stay lined up.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ship.HullCover;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class Hexagon
{
	/**
	 * Radius the hexagon shrinks to at the end of its life.
	 */
	private static final double INNER = 2.2D;
	/**
	 * Height above the storm centre that the wind and the collapse reach.
	 */
	private static final double	WIND = 2.6D;
	private static final float	RAIL = 0.55F;
	private static final float	RAIL_THICK = 0.4F;
	/**
	 * Sideways speed added per tick by carry, up to TOP_SPEED along the wind.
	 */
	private static final double	PUSH = 0.16D;
	private static final double	TOP_SPEED = 0.55D;
	/**
	 * Ticks a victim waits between two bites of the same storm.
	 */
	private static final int	BITE = 10;
	private static final int	STEP = 4;
	/**
	 * Players farther than this from a particle do not get it from send.
	 */
	private static final double	REACH = 64.0D;
	/**
	 * Ratio of a regular hexagon's apothem to its circumradius; multiplying the radius by it gives
	 * the distance from the centre to the middle of a side.
	 */
	private static final double	COS30 = Math.cos(Math.PI / 6.0D);
	
	private final BossCreature boss;
	private final List<Storm> storms = new ArrayList<>();
	
	public Hexagon(final BossCreature boss)
	{
		this.boss = boss;
	}
	
	@SuppressWarnings("deprecation")
	public void cast(final ServerLevel level, final BossAttack attack, final @Nullable LivingEntity target)
	{
		final Vec3 center = Halo.ground(level, this.boss);
		final BossKind kind = this.boss.kind().boss();
		final int color = kind == null ? 0xBFF6FF : kind.phase(this.boss.phase()).color();
		
		// The random start turn lies in [0, π/3), one side's width, which covers every distinct
		// orientation of a hexagon.
		final Storm storm = new Storm(attack, center, this.boss.getRandom().nextDouble() * Math.PI / 3.0D, color);
		final int count = Math.max(1, Math.min(5, attack.count()));
		// Windy sides are spread evenly from a random side. With count 2 and offset 1, sides 1 and
		// 4 are marked; with count 4 and offset 0 the integer division gives sides 0, 1, 3 and 4.
		final int offset = this.boss.getRandom().nextInt(6);
		
		for (int index = 0; index < count; ++index)
			storm.stormy[(offset + index * 6 / count) % 6] = true;
		
		// Retires the oldest storms first so that, once this one is added, no more than two run at
		// once.
		while (this.storms.size() >= 2)
			end(this.storms.removeFirst());
		this.storms.add(storm);
		
		level.playSound(null, center.x, center.y, center.z, ModSounds.of("act.boss.hexagon"), this.boss.getSoundSource(), 2.0F, 0.5F);
		level.playSound(null, center.x, center.y, center.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), this.boss.getSoundSource(), 1.6F, 0.5F);
	}
	
	public void tick(final ServerLevel level)
	{
		if (this.storms.isEmpty())
			return;
		// age counts from cast, so live is the tick count since the warning ended. Because life()
		// is at least 40, rise on live 1 always happens before the collapse.
		this.storms.removeIf(storm ->
		{
			++storm.age;
			if (storm.age <= storm.warning())
			{
				warn(level, storm);
				return false;
			}
			final int live = storm.age - storm.warning();
			if (live == 1)
				rise(level, storm);
			
			if (live >= storm.life())
			{
				collapse(level, storm);
				end(storm);
				return true;
			}
			blow(level, storm, live);
			// Particles are drawn only on even live ticks, while the wind acts on every tick.
			if (live % 2 == 0)
				draw(level, storm, live);
			return false;
		});
	}
	
	public void release()
	{
		for (final Storm storm : this.storms)
			end(storm);
		this.storms.clear();
	}
	
	private void warn(final ServerLevel level, final Storm storm)
	{
		// Runs only on every third tick. The outline uses the starting radius and angle, so it
		// shows the hexagon as it will look when the storm goes live.
		if (storm.age % 3 != 0)
			return;
		final double range = storm.radius(0.0D), spin = storm.angle(0.0D);
		// fill grows from about 0 to 1 over the warning and scales both the grain size and the
		// sound pitch.
		final double fill = (double) storm.age / storm.warning();
		
		for (int side = 0; side < 6; side++)
		{
			// About one slot per 1.1 blocks of side length, at least three; a radius of 4.2 gives
			// round(3.82) = 4 slots.
			final int slots = Math.max(3, (int) Math.round(range / 1.1D));
			
			for (int slot = 0; slot < slots; slot++)
			{
				final Vec3 at = point(storm.center, range, spin, side, (slot + 0.5D) / slots);
				
				if (storm.stormy[side])
				{
					// storm.age / 3 goes up by one on each warn call, so the runes move along the
					// side one slot at a time.
					if ((slot + storm.age / 3) % 3 == 0)
						send(level, new BossParticle(BossParticle.Kind.RUNE, storm.color, 1.3F),
							at.x, at.y + 0.05D, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
					
					Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, storm.color, (float) (0.9D + fill * 0.6D)),
						at.x, at.y + 0.3D, at.z, 1, 0.25D, 0.2D, 0.25D, 0.05D);
				} else if (slot % 2 == 0)
					send(level, new BossParticle(BossParticle.Kind.MOTE, storm.color, 0.9F),
						at.x, at.y + 0.1D, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
		}
		if (storm.age % 15 == 0)
			level.playSound(null, storm.center.x, storm.center.y, storm.center.z, ModSounds.layer(SoundEvents.ELYTRA_FLYING),
				this.boss.getSoundSource(), 0.8F, (float) (0.6D + fill * 0.4D));
	}
	
	private void rise(final ServerLevel level, final Storm storm)
	{
		@SuppressWarnings("deprecation")
		final String name = storm.attack.block(this.boss.phase());
		// Falls back to blue ice both when the attack names no block and when the name is not in
		// the block registry.
		final BlockState state = name == null ? Blocks.BLUE_ICE.defaultBlockState() :
			BuiltInRegistries.BLOCK.getOptional(Identifier.parse(name)).map(Block::defaultBlockState)
				.orElse(Blocks.BLUE_ICE.defaultBlockState());
		
		final int height = storm.life() + 6;
		
		for (int side = 0; side < 6; side++)
		{
			if (!storm.stormy[side])
				continue;
			// Only windy sides get a rail. Each one starts almost flat, grows to RAIL tall over 3
			// ticks, then gets a keyframe every 4 ticks that follows the shrinking radius and the
			// turning angle until life().
			final BossFx fx = BossFx.spawn(level, storm.center, state, rail(storm, side, 0.0D, 0.02F), height)
				.then(1, rail(storm, side, 0.0D, RAIL), 3);
			for (int tick = 4; tick < storm.life(); tick += 4)
				fx.then(tick, rail(storm, side, tick, RAIL), 4);
			storm.rails.add(fx);
		}
		level.playSound(null, storm.center.x, storm.center.y, storm.center.z, ModSounds.of("act.boss.hexagon.rise"),
			this.boss.getSoundSource(), 1.0F, 1.6F);
		level.playSound(null, storm.center.x, storm.center.y, storm.center.z, ModSounds.layer(SoundEvents.GLASS_BREAK),
			this.boss.getSoundSource(), 1.4F, 0.6F);
	}
	
	/**
	 * Builds a rail's transform relative to the storm centre for one side at a given live time. A
	 * regular hexagon's side is as long as its radius, so the rail is range long, and its middle
	 * sits at the apothem along the side's facing.
	 */
	private static Transformation rail(final Storm storm, final int side, final double time, final float height)
	{
		final double range = storm.radius(time), ang = storm.angle(time) + side * Math.PI / 3.0D;
		final float length = (float) range;
		final Quaternionf turn = new Quaternionf().rotateY((float) (Math.PI / 2.0D - ang));
		// The rotation turns the box's local x axis along the side. Shifting by half the length
		// and half the 0.4 thickness centres the scaled box on the side's midpoint.
		final Vector3f shift = new Vector3f(-length / 2.0F, 0.0F, -0.2F).rotate(turn);
		final Vector3f at = new Vector3f((float) (Math.cos(ang) * range * COS30), 0.0F, (float) (Math.sin(ang) * range * COS30));
		return new Transformation(at.add(shift), turn, new Vector3f(length, height, RAIL_THICK), null);
	}
	
	private void blow(final ServerLevel level, final Storm storm, final int live)
	{
		final double range = storm.radius(live), ang = storm.angle(live);
		// reach is half the thickness of the wind band on each side of a side's line.
		final double reach = Math.max(0.4D, storm.attack.radius() * 0.5D);
		
		final AABB box = new AABB(storm.center.x - range - 2.0D, storm.center.y - 1.0D, storm.center.z - range - 2.0D,
			storm.center.x + range + 2.0D, storm.center.y + WIND + 1.0D, storm.center.z + range + 2.0D);
		
		for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::foe))
		{
			// Skips entities wholly above the wind height or wholly below the floor, because the
			// box query also returns those within one block.
			if (victim.getY() > storm.center.y + WIND || victim.getBoundingBox().maxY < storm.center.y - 0.5D)
				continue;
			final double cx = victim.getX() - storm.center.x, cz = victim.getZ() - storm.center.z;
			
			for (int side = 0; side < 6; side++)
			{
				if (!storm.stormy[side])
					continue;
				final double facing = ang + side * Math.PI / 3.0D;
				final double rx = Math.cos(facing), rz = Math.sin(facing);
				// Projects the victim onto the side's normal and tangent: reach_ is the distance
				// from the side's line, and side_ is the offset from the side's midpoint along it.
				// With ang 0 and side 0, a victim at (range·COS30, 0) gives 0 for both and is
				// pushed toward +z.
				final double reach_ = cx * rx + cz * rz - range * COS30;
				final double side_ = -cx * rz + cz * rx;
				
				final double grace = victim.getBbWidth() * 0.5D;
				if (Math.abs(reach_) > reach + grace || Math.abs(side_) > range * 0.5D + grace)
					continue;
				
				// The push goes along the side's tangent (-rz, rx), the same direction draw flings
				// its wave particles.
				carry(victim, -rz, rx);
				final int held = storm.bitten.getOrDefault(victim.getUUID(), 0);
				
				// bitten holds the storm age from which this victim may be bitten again, so a
				// victim standing in the wind takes at most one bite every BITE ticks.
				if (storm.age >= held)
				{
					storm.bitten.put(victim.getUUID(), storm.age + BITE);
					bite(level, storm, victim);
				}
				// Only the first windy side a victim is in pushes or bites it on a given tick.
				break;
			}
		}
	}
	
	private static void carry(final LivingEntity entity, final double px, final double pz)
	{
		final Vec3 motion = entity.getDeltaMovement();
		// Adds only what is needed to bring speed along (px, pz) up to TOP_SPEED. At 0.5 along it,
		// the push is min(0.16, 0.05) = 0.05; at 0.55 or more nothing is added.
		final double left = Math.min(PUSH, TOP_SPEED - (motion.x * px + motion.z * pz));
		
		final double push = Math.max(0.0D, left);
		if (push <= 0.0D)
			return;
		
		entity.setDeltaMovement(motion.x + px * push, motion.y, motion.z + pz * push);
		// Marks the velocity for sending to clients, with a separate flag for players.
		entity.needsSync = true;
		if (entity instanceof final ServerPlayer player)
			player.syncVelocity = true;
		Ledge.hold(entity);
	}
	
	@SuppressWarnings("deprecation")
	private void bite(final ServerLevel level, final Storm storm, final LivingEntity entity)
	{
		final double damage = this.boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * storm.attack.damage();
		final Ability rider = storm.attack.effect() != null ? storm.attack.effect() : Ability.FREEZE;
		
		// The effect is applied only when the freeze damage lands; the burst and sound play either
		// way.
		if (entity.hurtServer(level, HullCover.by(this.boss.damageSources().freeze(), this.boss), (float) damage))
			this.boss.strike(entity, EnumSet.of(rider));
		
		Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, storm.color, 1.4F),
			entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 8, 0.3D, 0.4D, 0.3D, 0.1D);
		level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE),
			this.boss.getSoundSource(), 0.8F, 1.0F);
	}
	
	private void draw(final ServerLevel level, final Storm storm, final int live)
	{
		final double range = storm.radius(live), ang = storm.angle(live);
		
		for (int side = 0; side < 6; side++)
		{
			final double facing = ang + side * Math.PI / 3.0D;
			// (wx, wz) is the tangent of the side, the same direction carry pushes along.
			final double wx = -Math.sin(facing), wz = Math.cos(facing);
			// Slots are about 0.9 blocks long. Each particle gets a random place inside its slot,
			// so the streaks do not line up from one draw to the next.
			final int slots = Math.max(3, (int) Math.round(range / 0.9D));
			
			for (int slot = 0; slot < slots; slot++)
			{
				final double along = (slot + this.boss.getRandom().nextDouble()) / slots;
				final Vec3 at = point(storm.center, range, ang, side, along);
				
				if (storm.stormy[side])
				{
					final double up = 0.4D + this.boss.getRandom().nextDouble() * 2.0D;
					Sprays.fling(level, new BossParticle(BossParticle.Kind.WAVE, storm.color, 1.3F),
						new Vec3(at.x, at.y + up, at.z), new Vec3(wx * 0.45D, 0.0D, wz * 0.45D), 2.0D);
					if (slot % 2 == 0)
						Sprays.fling(level, new BossParticle(BossParticle.Kind.GRAIN, storm.color, 1.2F),
							new Vec3(at.x, at.y + up * 0.6D, at.z), new Vec3(wx * 0.6D, 0.03D, wz * 0.6D), 2.0D);
				} else if (slot % 2 == 0 && live % 4 == 0)
					send(level, new BossParticle(BossParticle.Kind.MOTE, storm.color, 0.8F),
						at.x, at.y + 0.08D, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
		}
		if (live % 8 == 0)
			for (int side = 0; side < 6; side++)
			{
				// The six centre motes turn at twice the storm's angle, so they spin faster than
				// the hexagon.
				final double facing = ang * 2.0D + side * Math.PI / 3.0D;
				send(level, new BossParticle(BossParticle.Kind.MOTE, storm.color, 1.4F),
					storm.center.x + Math.cos(facing) * 0.8D, storm.center.y + 0.2D, storm.center.z + Math.sin(facing) * 0.8D,
					1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
		if (live % 20 == 0)
			level.playSound(null, storm.center.x, storm.center.y, storm.center.z, ModSounds.layer(SoundEvents.ELYTRA_FLYING),
				this.boss.getSoundSource(), 0.9F, 0.7F);
	}
	
	private void collapse(final ServerLevel level, final Storm storm)
	{
		// radius(life()) is INNER, so the blast covers the fully shrunk hexagon. Every side
		// counts, windy or not.
		final double range = storm.radius(storm.life()), ang = storm.angle(storm.life());
		final double blast = this.boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * storm.attack.damage() * 2.5D;
		final Ability chill = storm.attack.effect() != null ? storm.attack.effect() : Ability.FREEZE;
		
		final AABB box = new AABB(storm.center, storm.center).inflate(range + 1.0D, WIND + 1.0D, range + 1.0D);
		
		for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::foe))
		{
			final double cx = victim.getX() - storm.center.x, cz = victim.getZ() - storm.center.z;
			final double spoke = Math.atan2(cz, cx) - ang;
			final double petal = Math.PI / 3.0D;
			// angle relative to the nearest side's normal, to test against the hexagon's apothem
			final double seat = spoke - Math.floor((spoke + petal / 2.0D) / petal) * petal;
			
			// distance × cos(seat) is the victim's projection on that side's normal; a point
			// outside the apothem plus half its width lies outside the hexagon.
			if (Math.hypot(cx, cz) * Math.cos(seat) > range * COS30 + victim.getBbWidth() * 0.5D)
				continue;
			
			if (victim.hurtServer(level, this.boss.damageSources().mobAttack(this.boss), (float) blast))
				this.boss.strike(victim, EnumSet.of(chill));
			
			// A floor of 0.3 keeps the division finite. A victim right at the centre gets cx and
			// cz of 0 and is only thrown up.
			final double dist = Math.max(0.3D, Math.hypot(cx, cz));
			victim.setDeltaMovement(cx / dist * 0.5D, 0.75D, cz / dist * 0.5D);
			
			victim.needsSync = true;
			if (victim instanceof final ServerPlayer pushed)
				pushed.syncVelocity = true;
			Ledge.hold(victim);
		}
		final Vec3 at = storm.center;
		send(level, new BossParticle(BossParticle.Kind.RING, storm.color, (float) (range * 1.6D)), at.x, at.y + 0.3D, at.z, 1,
			0.0D, 0.0D, 0.0D, 0.0D);
		send(level, new BossParticle(BossParticle.Kind.RING, storm.color, (float) range), at.x, at.y + 1.2D, at.z, 1, 0.0D,
			0.0D, 0.0D, 0.0D);
		Sprays.burst(level, new BossParticle(BossParticle.Kind.GRAIN, storm.color, 1.6F), at.x, at.y + 0.8D, at.z, 40,
			range * 0.4D, 0.6D, range * 0.4D, 0.3D);
		Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, storm.color, 1.8F), at.x, at.y + 1.0D, at.z, 24,
			range * 0.3D, 0.8D, range * 0.3D, 0.2D);
		level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.boss.hexagon.collapse"), this.boss.getSoundSource(), 2.0F, 0.5F);
		level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.GENERIC_EXPLODE), this.boss.getSoundSource(), 1.2F, 1.4F);
	}
	
	private static void end(final Storm storm)
	{
		for (final BossFx rail : storm.rails)
			if (!rail.isRemoved())
				rail.lifeLeft(6);
	}
	
	/**
	 * Returns a point on one side, moving in a straight line from the corner at facing − 30°
	 * (along 0) to the corner at facing + 30° (along 1). At along 0.5 it is the side's midpoint at
	 * the apothem.
	 */
	private static Vec3 point(final Vec3 center, final double range, final double ang, final int side, final double along)
	{
		final double facing = ang + side * Math.PI / 3.0D;
		final double from = facing - Math.PI / 6.0D, to = facing + Math.PI / 6.0D;
		final double rx = Math.cos(from) * range + (Math.cos(to) - Math.cos(from)) * range * along;
		final double rz = Math.sin(from) * range + (Math.sin(to) - Math.sin(from)) * range * along;
		return new Vec3(center.x + rx, center.y, center.z + rz);
	}
	
	private boolean foe(final LivingEntity entity)
	{
		// Leaves out the boss, dead entities, spectators, creative players, and hostile Creatures
		// of the boss's own world kind.
		return entity != this.boss && entity.isAlive() && !entity.isSpectator() &&
			!(entity instanceof final ServerPlayer player && player.isCreative()) &&
			!(entity instanceof final Creature mob && mob.kind().world().equals(this.boss.kind().world()) && mob.kind().hostile());
	}
	
	private static void send(final ServerLevel level, final ParticleOptions type, final double x, final double y, final double z,
		final int count, final double dx, final double dy, final double dz, final double speed)
	{
		for (final ServerPlayer player : level.players())
			if (player.distanceToSqr(x, y, z) <= REACH * REACH)
				level.sendParticles(player, type, true, false, x, y, z, count, dx, dy, dz, speed);
	}
	
	private static final class Storm
	{
		final BossAttack attack;
		final Vec3 center;
		final double turn;
		final boolean[] stormy = new boolean[6];
		final int color;
		final List<BossFx> rails = new ArrayList<>();
		final Map<UUID, Integer> bitten = new HashMap<>();
		int age;
		
		Storm(final BossAttack attack, final Vec3 center, final double turn, final int color)
		{
			this.attack = attack;
			this.center = center;
			this.turn = turn;
			this.color = color;
		}
		
		/**
		 * At least 10 ticks of warning and at least 40 live ticks, whatever the attack sets.
		 */
		int warning() { return Math.max(10, this.attack.delay()); }
		
		int life() { return Math.max(40, this.attack.duration()); }
		
		double radius(final double live) 
		{
			final double outer = Math.max(4.2D, this.attack.range());
			// Moves linearly from an outer radius of at least 4.2 down to INNER over life(). With
			// outer 6 and life 40, live 20 gives 6 − 3.8 × 0.5 = 4.1; later ticks stay at INNER.
			return outer - (outer - INNER) * Math.max(0.0D, Math.min(1.0D, live / life()));
		}
		
		/**
		 * speed is degrees per live tick added to the random start turn; live values below zero
		 * count as 0.
		 */
		double angle(final double live) { return this.turn + Math.toRadians(this.attack.speed() * Math.max(0.0D, live)); }
	}
}
