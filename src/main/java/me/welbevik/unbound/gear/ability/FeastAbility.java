/*
 * Repeated casts by one player on one target build up charges that are kept per player. Each
 * charge draws a growing storm above the target and returns false. The charge that reaches "count"
 * removes the storm, calls down the strike and returns true. A cast with no given target but an
 * aimed foe fires that finale at once, skipping the charges. Once a storm exists, a
 * self-rescheduling hover task redraws it every 4 ticks. The task stops when the storm is
 * replaced, the target dies or leaves the level, or no charge arrives within "memory" ticks. The
 * finale heals the caster and can schedule a weaker echo strike after "echo" ticks.
 */
package me.welbevik.unbound.gear.ability;

import com.mojang.math.Transformation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Repeated casts on the same target build a storm above it; the final charge calls down a strike and heals the caster. */
public final class FeastAbility implements Ability {
	/**
	 * Height in blocks above the target's head from which the strike and its bolts start.
	 */
	private static final double SKY = 7.0;
	/**
	 * Keyed by caster UUID, so each player holds at most one storm at a time. A cast on a new
	 * target discards the old one.
	 */
	private static final Map<UUID, Storm> STORMS = new ConcurrentHashMap<>();

	/**
	 * Tracks the target's UUID, the charges gathered so far, the game time of the last counted
	 * charge, and whether a hover loop is already running.
	 */
	private static final class Storm {
		private final UUID target;
		private int charges;
		private long last;
		private boolean hovering;

		private Storm(UUID target) {
			this.target = target;
		}
	}

	@Override
	public boolean cast(Ability.Cast cast) {
		Params params = cast.params();
		ServerLevel level = cast.level();
		ServerPlayer player = cast.player();
		LivingEntity target = cast.target();
		// With no given target, an aimed foe goes straight to the finale without charging. If
		// nothing is aimed, the cast fails.
		if (target == null) {
			LivingEntity aimed = cast.aimed(params.number("reach", 8.0));
			if (aimed == null) return false;
			feast(cast, aimed);
			return true;
		}
		if (!target.isAlive() || target.isDeadOrDying()) return false;
		long now = level.getGameTime();
		Storm storm = STORMS.get(player.getUUID());
		// A fresh storm starts when there is none, the target changed, or more than "memory" ticks
		// (at least 20) have passed since the last charge.
		if (storm == null || !storm.target.equals(target.getUUID()) || now - storm.last > Math.max(20, params.whole("memory", 100))) {
			storm = new Storm(target.getUUID());
			// Back-dating the last charge by 1000 ticks makes the gap check below pass on a fresh
			// storm's first charge.
			storm.last = now - 1000L;
			STORMS.put(player.getUUID(), storm);
		}
		// Casts closer than "gap" ticks apart are ignored and add no charge.
		if (now - storm.last < Math.max(0, params.whole("gap", 8))) return false;
		storm.charges++;
		storm.last = now;
		// Example: with "count" 5, charges 1 to 4 gather and the fifth fires. The minimum of 2
		// guarantees at least one gathering step.
		int total = Math.max(2, params.whole("count", 5));
		if (storm.charges >= total) {
			// The two-argument remove deletes the entry only if it still maps to this storm, and
			// the hover loop sees the change and stops.
			STORMS.remove(player.getUUID(), storm);
			feast(cast, target);
			return true;
		}
		gather(cast, target, storm, total);
		// Charging casts return false; only the finale reports success.
		return false;
	}

	private static void gather(Ability.Cast cast, LivingEntity target, Storm storm, int total) {
		ServerLevel level = cast.level();
		// Fill scales the effects. For example, 3 charges of 5 gives 0.6, so the eddy burst has 9
		// particles at size 1.36.
		float fill = storm.charges / (float) total;
		int mark = cast.params().color("color2", 0xE2CCA2);
		int white = cast.color(0x8FD8FF);
		Vec3 sky = crown(target);
		GearFx.burst(level, sky, cast.particle("eddy"), mark, 1.0f + fill * 0.6f, 3 + storm.charges * 2, 0.25 + fill * 0.35, 0.02);
		GearFx.burst(level, sky, "spark", white, 0.8f + fill * 0.6f, storm.charges, 0.3, 0.03);
		// Only the charge just before the finale draws a bolt into the target, as a warning.
		if (storm.charges == total - 1) {
			GearFx.bolt(level, sky, target.getBoundingBox().getCenter(), "mote", white, 0.7f, 0.25);
		}
		GearFx.sound(level, sky, ModSounds.of("act.gear.feast.gather"), 0.9f, 0.7f + fill * 0.9f);
		GearFx.sound(level, sky, ModSounds.layer(SoundEvents.BREEZE_CHARGE), 0.4f, 0.6f + fill * 0.6f);
		// The flag keeps a storm to a single hover loop, no matter how many charges arrive.
		if (storm.hovering) return;
		storm.hovering = true;
		GearTasks.later(level, 4, () -> hover(cast, target, storm, total));
	}

	private static void hover(Ability.Cast cast, LivingEntity target, Storm storm, int total) {
		ServerLevel level = cast.level();
		// The loop ends when this storm is no longer the player's, the target is dead or in
		// another level, or the storm went stale. Only a storm still registered is removed and
		// given a fading burst.
		if (STORMS.get(cast.player().getUUID()) != storm || !target.isAlive() || target.level() != level || level.getGameTime() - storm.last > Math.max(20, cast.params().whole("memory", 100))) {
			if (STORMS.get(cast.player().getUUID()) == storm) {
				STORMS.remove(cast.player().getUUID(), storm);
				if (target.isAlive()) GearFx.burst(level, crown(target), cast.particle("eddy"), cast.params().color("color2", 0xE2CCA2), 0.8f, 4, 0.4, 0.04);
			}
			return;
		}
		// The next tick is scheduled before drawing, so the loop keeps running every 4 ticks until
		// the check above fails.
		GearTasks.later(level, 4, () -> hover(cast, target, storm, total));
		float fill = storm.charges / (float) total;
		Vec3 sky = crown(target);
		GearFx.burst(level, sky, cast.particle("eddy"), cast.params().color("color2", 0xE2CCA2), 0.9f + fill * 0.5f, 1 + storm.charges, 0.2 + fill * 0.3, 0.01);
		// The chance of an extra spark equals fill, so sparks grow more frequent as charges build.
		if (level.getRandom().nextFloat() < fill) {
			GearFx.burst(level, sky, "spark", cast.color(0x8FD8FF), 0.7f + fill * 0.5f, 1, 0.3, 0.02);
		}
	}

	private static Vec3 crown(LivingEntity target) {
		return target.position().add(0.0, target.getBbHeight() + 0.55, 0.0);
	}

	private static void feast(Ability.Cast cast, LivingEntity target) {
		ServerLevel level = cast.level();
		Params params = cast.params();
		strike(cast, target, params.decimal("damage", 8.0f), true);
		ServerPlayer player = cast.player();
		float vitality = params.decimal("heal", 3.0f);
		if (vitality > 0.0f && player.isAlive()) {
			player.heal(vitality);
			int white = cast.color(0x8FD8FF);
			Vec3 heart = player.position().add(0.0, player.getBbHeight() * 0.6, 0.0);
			Vec3 from = target.getBoundingBox().getCenter();
			Vec3 run = heart.subtract(from);
			double span = run.length();
			// The mote line stops 1.3 blocks short of the caster's chest and is skipped when the
			// two are within 1.6 blocks.
			if (span > 1.6) {
				GearFx.line(level, from, from.add(run.scale((span - 1.3) / span)), "mote", white, 0.9f, 0.45);
			}
			// Heal particles go to every other player within 48 blocks of the caster's chest,
			// leaving the caster out.
			for (ServerPlayer watcher : level.players()) {
				if (watcher != player && watcher.distanceToSqr(heart) < 48.0 * 48.0) {
					level.sendParticles(watcher, GearFx.particle("heal", white, 1.0f), false, false, heart.x, heart.y, heart.z, 4, 0.4, 0.4, 0.4, 0.02);
				}
			}
			GearFx.burst(level, player.position().add(0.0, 0.1, 0.0), "ring", white, 0.9f, 1, 0.0, 0.0);
			GearFx.sound(level, heart, ModSounds.of("act.gear.feast"), 0.45f, 1.5f);
		}
		int echo = params.whole("echo", 0);
		if (echo <= 0) return;
		// Example: an "echo" of 10 shows crown bursts at ticks 2, 5 and 8, then strikes at tick
		// 10.
		for (int i = 2; i < echo; i += 3) {
			GearTasks.later(level, i, () -> {
				if (target.isAlive()) {
					GearFx.burst(level, crown(target), cast.particle("eddy"), params.color("color2", 0xE2CCA2), 1.4f, 4, 0.5, 0.02);
				}
			});
		}
		GearTasks.later(level, echo, () -> {
			if (target.isAlive() && target.level() == level && cast.player().isAlive()) {
				// The echo re-checks the target and the caster. With defaults it deals 8 × 0.5 =
				// 4, at quieter volume.
				strike(cast, target, params.decimal("damage", 8.0f) * params.decimal("echo_damage", 0.5f), false);
			}
		});
	}

	private static void strike(Ability.Cast cast, LivingEntity target, float damage, boolean primary) {
		ServerLevel level = cast.level();
		Params params = cast.params();
		int white = cast.color(0x8FD8FF);
		Vec3 chest = target.getBoundingBox().getCenter();
		Vec3 sky = target.position().add(0.0, target.getBbHeight() + SKY, 0.0);
		GearFx.bolt(level, sky, chest, "mote", white, 1.1f, 0.55);
		GearFx.bolt(level, sky.add(0.4, 0.0, -0.3), chest, "spark", white, 0.9f, 0.7);
		GearFx.burst(level, sky, cast.particle("eddy"), params.color("color2", 0xE2CCA2), 1.6f, 8, 0.8, 0.02);
		core(cast, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), sky);
		GearFx.burst(level, chest, "spark", white, 1.4f, 12, 0.35, 0.12);
		GearFx.burst(level, target.position().add(0.0, 0.1, 0.0), "ring", white, 1.4f, 1, 0.0, 0.0);
		GearFx.burst(level, chest, "bolt", white, 1.2f, 3, 0.3, 0.02);
		GearFx.sound(level, chest, ModSounds.of("act.gear.feast.strike"), primary ? 1.2f : 0.9f, 1.1f);
		GearFx.sound(level, sky, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_THUNDER), primary ? 0.5f : 0.35f, 1.4f);
		GearFx.sound(level, chest, params.text("sound", ""), 1.0f, 1.0f);
		cast.hurt(target, damage);
		int chill = params.whole("stun", 30);
		if (chill > 0) {
			// Applies Slowness for "stun" ticks at amplifier "stun_level", with the effect
			// credited to the caster.
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, chill, params.whole("stun_level", 3), false, false, true), cast.player());
		}
		cast.afflict(target);
		cast.burn(target);
	}

	/**
	 * Splits the path from sky to strike point into three bars. The two inner joints are shifted
	 * randomly by up to 0.55 blocks on x and z, while the last joint lands exactly on the strike
	 * point.
	 */
	private static void core(Ability.Cast cast, Vec3 strikePoint, Vec3 sky) {
		ServerLevel level = cast.level();
		BlockState state = GearFx.block(cast.params().text("block", "minecraft:sea_lantern"));
		int segments = 3;
		Vec3 from = sky;
		for (int i = 1; i <= segments; i++) {
			double t = i / (double) segments;
			Vec3 joint = sky.add(strikePoint.subtract(sky).scale(t));
			if (i < segments) {
				joint = joint.add((level.getRandom().nextDouble() - 0.5) * 1.1, 0.0, (level.getRandom().nextDouble() - 0.5) * 1.1);
			}
			// Each bar starts 0.09 thick, and its follow-up transform shrinks it to zero
			// thickness.
			BossFx.spawn(level, from, state, bar(from, joint, 0.09f), 6).then(3, bar(from, joint, 0.0f), 3);
			from = joint;
		}
	}

	/**
	 * Rotates the unit y axis onto the segment and stretches it to the segment's length. The
	 * half-width offset is rotated the same way, so the bar stays centred on the line. Sizes are
	 * clamped to 0.001 so zero thickness or zero length still gives a valid scale.
	 */
	private static Transformation bar(Vec3 from, Vec3 to, float thickness) {
		Vec3 run = to.subtract(from);
		float span = (float) run.length();
		Vector3f up = new Vector3f((float) run.x, (float) run.y, (float) run.z).normalize();
		Quaternionf turn = new Quaternionf().rotationTo(new Vector3f(0.0f, 1.0f, 0.0f), up);
		float width = Math.max(0.001f, thickness);
		Vector3f bolt = new Vector3f(-width / 2, 0.0f, -width / 2).rotate(new Quaternionf(turn));
		return new Transformation(bolt, turn, new Vector3f(width, Math.max(0.001f, span), width), null);
	}
}
