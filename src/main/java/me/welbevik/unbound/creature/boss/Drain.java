package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The draining ability. {@link #cast} tethers up to {@code count} visible foes
 * within {@code range}, each for {@code duration} ticks. Every pulse hurts the
 * victim for {@code damage} times the boss's attack damage, applies freeze, and
 * heals the boss by {@code speed} of its max health.
 *
 * <p>Each tether draws a beam from the boss's chest to its victim, with embers,
 * motes and frost streaming along it. A victim that moves out of range or out
 * of sight snaps its tether.
 */
public final class Drain {

	private static final double REACH = 64.0D;
	private static final int WARMTH = 0xFFA040;
	private static final int RIME = 0xA8E8FF;

	// Ticks between damage and healing pulses.
	private static final int PULSE = 20;

	/**
	 * One feeding tether, from the boss to one victim.
	 *
	 * @param victim the entity being drained
	 * @param left   server ticks of feeding still owed
	 * @param age    server ticks the tether has been held, driving the pulse
	 * @param beam   the beam drawn for this victim, or null before the first
	 *               beam is spawned
	 */
	private static final class Tether {
		final LivingEntity victim;
		int left;
		int age;
		@Nullable
		BossBeam beam;

		Tether(LivingEntity victim, int left) {
			this.victim = victim;
			this.left = left;
		}
	}

	private final BossCreature boss;
	private final List<Tether> tethers = new ArrayList<>();
	@Nullable
	private BossAttack attack;

	public Drain(BossCreature boss) {
		this.boss = boss;
	}

	// A point slightly ahead of the body's centre, at two thirds of its height.
	private Vec3 chest() {
		Vec3 ahead = Vec3.directionFromRotation(0.0F, boss.yBodyRot);
		return boss.position().add(ahead.scale(boss.getBbWidth() * 0.3D)).add(0.0D, boss.getBbHeight() * 0.66D, 0.0D);
	}

	/**
	 * The wind-up: motes are drawn in toward the boss's chest from around it,
	 * souls gather at the chest, and a warning sound plays every 10 ticks.
	 */
	public void warn(ServerLevel level, BossAttack a, int elapsed) {
		// Runs only on even ticks. Every multiple of 10 is even, so the warning sound below still
		// plays each 10 ticks.
		if (elapsed % 2 != 0) {
			return;
		}

		int tint = color();
		Vec3 chest = chest();
		// t ramps from 0 to 1 over the wind-up. The floor of 1 avoids dividing by zero when the
		// wind-up is 0; t is then 1 from the second tick on.
		double t = Math.min(1.0D, elapsed / (double) Math.max(1, a.windup()));
		BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, tint, (float) (1.1D + t * 0.6D));

		// Motes start at random points around the chest and fly toward it.
		for (int i = 0; i < 5; i++) {
			double angle = boss.getRandom().nextDouble() * Math.PI * 2.0D;
			// Motes start closer as t grows: at t = 0 they spawn 2.5 to 7.3 blocks out, at t = 1
			// only 2.5 to 5.3.
			double reach = 2.5D + boss.getRandom().nextDouble() * 4.0D * (1.2D - t * 0.5D);
			double drop = (boss.getRandom().nextDouble() - 0.5D) * 3.0D;
			Vec3 source = chest.add(Math.cos(angle) * reach, drop, Math.sin(angle) * reach);
			// With a count of 0 the offsets are sent as the particle's motion, so each mote moves
			// 12% of the way to the chest per tick.
			Vec3 flow = chest.subtract(source).scale(0.12D);
			send(level, mote, source.x, source.y, source.z, 0, flow.x, flow.y, flow.z, 1.0D);
		}

		send(level, new BossParticle(BossParticle.Kind.SOUL, tint, 1.3F), chest.x, chest.y, chest.z, 1, 0.4D, 0.3D, 0.4D, 0.02D);

		if (elapsed % 10 == 0) {
			boss.playSound(ModSounds.of("act.boss.drain.warn"), 2.5F, 0.5F + (float) t * 0.3F);
		}
	}

	/** The feeding begins: pick the nearest visible foes and tether each one. */
	public void cast(ServerLevel level, BossAttack a, @Nullable LivingEntity target) {
		// Recasting drops and fades any tethers still held from the last cast.
		release();
		attack = a;

		Vec3 chest = chest();
		double range = Math.max(4.0D, a.range());
		List<LivingEntity> near = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
				boss.getBoundingBox().inflate(range), this::foe));
		near.sort(Comparator.comparingDouble(boss::distanceToSqr));

		// At least one victim is always sought, even with a count of 0.
		int backs = Math.max(1, a.count());
		for (LivingEntity candidate : near) {
			if (tethers.size() >= backs) {
				break;
			}

			if (boss.distanceTo(candidate) <= range && seen(level, chest, candidate)) {
				// At least PULSE ticks are owed, so a victim held the whole time takes at least
				// one pulse.
				tethers.add(new Tether(candidate, Math.max(PULSE, a.duration())));
			}
		}

		// The cast effect plays at the chest even when nobody was tethered.
		int tint = color();
		send(level, new BossParticle(BossParticle.Kind.RING, tint, boss.getBbWidth() * 0.9F), chest.x, chest.y, chest.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		send(level, new BossParticle(BossParticle.Kind.SPARK, tint, 1.5F), chest.x, chest.y, chest.z, 18, 0.6D, 0.6D, 0.6D, 0.15D);
		boss.playSound(ModSounds.of("act.boss.drain"), 2.5F, 0.5F);
		boss.playSound(ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE), 2.0F, 0.5F);

		// A burst of frost on every tethered victim.
		for (Tether tether : tethers) {
			LivingEntity victim = tether.victim;
			sendAround(level, new BossParticle(BossParticle.Kind.FROST, RIME, 1.3F), victim.getX(),
					victim.getY() + victim.getBbHeight() * 0.6D, victim.getZ(), 10, 0.3D, 0.4D, 0.3D, 0.05D);
		}
	}

	/**
	 * One tick of feeding: draw every held tether, pulse every PULSE ticks, and
	 * drop tethers that ran out, snapped or lost their victim.
	 */
	public void tick(ServerLevel level) {
		BossAttack a = attack;
		if (tethers.isEmpty() || a == null) {
			return;
		}

		// The boss is gone: let every victim go.
		if (boss.isDeadOrDying() || boss.isRemoved()) {
			release();
			return;
		}

		Vec3 chest = chest();
		// Reach is the cast range, floored at 4, plus 2 blocks of slack.
		double reach = Math.max(4.0D, a.range()) + 2.0D;

		// The tether holds a little past the cast range, or out to the radius if that is wider.
		double wide = Math.max(reach, a.radius());
		int tint = color();
		Iterator<Tether> it = tethers.iterator();

		while (it.hasNext()) {
			Tether tether = it.next();
			LivingEntity victim = tether.victim;

			// A dead, removed or departed victim is dropped quietly, without the snap effect.
			if (!victim.isAlive() || victim.isRemoved() || victim.level() != level) {
				cut(tether);
				it.remove();
				continue;
			}

			// Out of range or out of sight: the tether snaps.
			if (boss.distanceTo(victim) > wide || !seen(level, chest, victim)) {
				snap(level, victim);
				cut(tether);
				it.remove();
				continue;
			}

			// Age rises before the pulse check, so the first pulse lands PULSE ticks after the
			// cast, not at once. With 50 ticks owed, pulses fall at ages 20 and 40.
			tether.age++;
			flow(level, tether, chest, tint);
			stream(level, chest, victim, tint);
			if (tether.age % PULSE == 0) {
				pulse(level, a, chest, victim, tint);
			}

			// Checked after the pulse, so a pulse due on the last owed tick still lands.
			if (--tether.left <= 0) {
				cut(tether);
				it.remove();
			}
		}

		if (tethers.isEmpty()) {
			// Clearing the attack makes later ticks return early until the next cast.
			attack = null;
		}
	}

	/** Feeding over: cut every tether. */
	public void release() {
		tethers.forEach(Drain::cut);
		tethers.clear();
		attack = null;
	}

	// Fades the tether's beam if it is still alive.
	private static void cut(Tether tether) {
		if (tether.beam != null && !tether.beam.isRemoved()) {
			tether.beam.fade();
		}

		// The reference is always dropped, even when the beam was already gone.
		tether.beam = null;
	}

	// The beam between victim and chest, re-aimed every tick. A new beam is
	// spawned whenever there is none or the old one is gone, fading or in
	// another level.
	private void flow(ServerLevel level, Tether tether, Vec3 chest, int tint) {
		LivingEntity victim = tether.victim;
		Vec3 target = victim.position().add(0.0D, victim.getBbHeight() * 0.35D, 0.0D);
		BossBeam beam = tether.beam;

		// A beam that is fading was already handed off by cut, so it is replaced, not re-aimed.
		if (beam == null || beam.isRemoved() || beam.fading() || beam.level() != level) {
			beam = BossBeam.spawn(level, target, "plain", WARMTH, 0.7F);
			tether.beam = beam;
		}

		beam.aim(target, null, chest, 18);
	}

	// Particles along the tether: embers flying from the victim toward the
	// chest, motes along the line, and frost on the victim's body.
	private void stream(ServerLevel level, Vec3 chest, LivingEntity victim, int tint) {
		Vec3 body = victim.position().add(0.0D, victim.getBbHeight() * 0.6D, 0.0D);
		Vec3 sip = chest.subtract(body);

		BossParticle ember = new BossParticle(BossParticle.Kind.EMBER, WARMTH, 1.1F);
		for (int i = 0; i < 1; i++) {
			Vec3 leaving = body.add(sip.scale(boss.getRandom().nextDouble() * 0.85D));
			Vec3 flow = sip.normalize().scale(0.35D + boss.getRandom().nextDouble() * 0.15D);
			sendAround(level, ember, leaving.x, leaving.y, leaving.z, 0, flow.x, flow.y, flow.z, 1.0D);
		}

		// Cadence follows the victim's own tick count, so victims need not flicker in step.
		if (victim.tickCount % 2 == 0) {
			Vec3 near = body.add(sip.scale(boss.getRandom().nextDouble()));
			sendAround(level, new BossParticle(BossParticle.Kind.MOTE, tint, 1.2F), near.x, near.y, near.z, 1, 0.03D, 0.03D, 0.03D, 0.0D);
		}

		if (victim.tickCount % 4 == 0) {
			sendAround(level, new BossParticle(BossParticle.Kind.FROST, RIME, 1.1F), body.x, body.y, body.z, 2, victim.getBbWidth() * 0.4D, 0.4D, victim.getBbWidth() * 0.4D, 0.01D);
		}
	}

	// The pulse: hurt the victim, and on a hit freeze it and heal the boss.
	private void pulse(ServerLevel level, BossAttack a, Vec3 chest, LivingEntity victim, int tint) {
		// For example, 10 attack damage with a damage factor of 1.5 strikes for 15.
		double strike = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * a.damage();
		// Freeze and healing happen only when the hurt lands. The effects and sound below play
		// either way.
		if (victim.hurtServer(level, boss.damageSources().mobAttack(boss), (float) strike)) {
			boss.strike(victim, EnumSet.of(Ability.FREEZE));
			// Negative speed is clamped to 0, so a pulse never hurts the boss. With 300 max health
			// and speed 0.02 the boss heals 6.
			boss.heal((float) (boss.getMaxHealth() * Math.max(0.0D, a.speed())));
			Ledge.hold(victim);
		}

		send(level, new BossParticle(BossParticle.Kind.HEAL, tint, 1.4F), chest.x, chest.y + 0.6D, chest.z, 4, 0.5D, 0.3D, 0.5D, 0.03D);
		send(level, new BossParticle(BossParticle.Kind.SOUL, tint, 1.4F), chest.x, chest.y, chest.z, 3, 0.5D, 0.4D, 0.5D, 0.03D);

		sendAround(level, new BossParticle(BossParticle.Kind.FROST, RIME, 1.4F), victim.getX(), victim.getY() + victim.getBbHeight() * 0.6D, victim.getZ(), 6, 0.3D, 0.4D, 0.3D, 0.04D);
		level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE),
				boss.getSoundSource(), 1.2F, 0.7F);
	}

	// A tether broken by distance or lost sight: a flash of sparks and embers on the victim.
	private void snap(ServerLevel level, LivingEntity victim) {
		double y = victim.getY() + victim.getBbHeight() * 0.6D;
		sendAround(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.4F), victim.getX(), y, victim.getZ(), 14, 0.3D, 0.3D, 0.3D, 0.2D);
		sendAround(level, new BossParticle(BossParticle.Kind.EMBER, WARMTH, 1.2F), victim.getX(), y, victim.getZ(), 8, 0.3D, 0.3D, 0.3D, 0.08D);
		level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), ModSounds.of("act.boss.drain.snap"), boss.getSoundSource(), 1.0F, 1.4F);
	}

	private boolean seen(ServerLevel level, Vec3 chest, LivingEntity victim) {
		Vec3 eye = victim.getEyePosition();
		// Only block colliders block sight; fluids and entities do not.
		return level.clip(new ClipContext(chest, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss)).getType() == HitResult.Type.MISS;
	}

	private int color() {
		return boss.kind().boss().phase(boss.phase()).color();
	}

	private boolean foe(LivingEntity entity) {
		// Every living entity counts as a foe except the boss itself, spectators, and hostile
		// creatures of the boss's own world.
		return entity != boss && entity.isAlive() && !entity.isSpectator()
				&& (!(entity instanceof Creature creature) || (!creature.kind().world().equals(boss.kind().world()) || !creature.kind().hostile()));
	}

	// Like send, but skips players whose eyes are within 2 blocks of the spot.
	private void sendAround(ServerLevel level, ParticleOptions options, double x, double y, double z,
							int count, double dx, double dy, double dz, double speed) {
		for (ServerPlayer player : level.players()) {
			// Only players within 64 blocks get the particles. A player whose eyes are within 2
			// blocks is skipped, so a victim's own view is not filled by effects on its body.
			if (player.distanceToSqr(x, y, z) <= REACH * REACH && player.getEyePosition().distanceToSqr(x, y, z) > 2.0D * 2.0D) {
				level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
			}
		}
	}

	private void send(ServerLevel level, ParticleOptions options, double x, double y, double z,
					   int count, double dx, double dy, double dz, double speed) {
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
				level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
			}
		}
	}
}
