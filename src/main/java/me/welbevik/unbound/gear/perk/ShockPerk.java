package me.welbevik.unbound.gear.perk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Deliver a shock to the wearer's attacker, chaining on to nearby foes. Item data supplies the parameters, and strikes and
 * knockback go through shared helpers.
 */
public final class ShockPerk implements Perk {
	// ON_HURT perk: when a living attacker hurts the wearer, lightning arcs back and may chain to nearby foes.
	@Override
	public void hurt(Perk.Worn worn, DamageSource source, float amount) {
		ServerPlayer player = worn.player();
		// Only a living attacker other than the wearer triggers this, and a hit of zero or less
		// damage never does.
		if (!(source.getEntity() instanceof LivingEntity victim) || victim == player || amount <= 0) return;
		if (!worn.ready()) return;
		Params params = worn.params();
		ServerLevel level = player.level();
		if (!Strike.foe(player, victim) || victim.distanceTo(player) > params.number("range", 6)) return;
		// nextFloat() is in [0, 1), so the default chance of 1 always fires and a chance of 0
		// never does.
		if (level.getRandom().nextFloat() >= params.decimal("chance", 1)) return;

		// Chain: ricochet the bolt to foes within leap blocks of each struck target,
		// up to jumps times. Each jump needs an unstruck target with a clear line to it,
		// and damage falls off with every hop. With no jumps the bolt stays one strike.
		List<LivingEntity> hit = new ArrayList<>();
		hit.add(victim);
		// Targets are tracked by UUID so the chain never strikes the same entity twice.
		Set<UUID> struck = new HashSet<>();
		struck.add(victim.getUUID());
		double leap = params.number("leap", 4);
		LivingEntity from = victim;
		// With the default of 0 jumps the loop never runs and only the attacker is struck.
		for (int jump = 0; jump < params.whole("jumps", 0); jump++) {
			// A copy of the current target for the lambda below, since from changes each hop.
			LivingEntity here = from;
			// The inflated box is a coarse search; the distance check trims it to a sphere of leap
			// blocks, and the nearest target in sight wins.
			Optional<LivingEntity> next = Strike.foes(level, player, here.getBoundingBox().inflate(leap)).stream()
				.filter(candidate -> !struck.contains(candidate.getUUID()) && candidate.distanceTo(here) <= leap
					&& here.hasLineOfSight(candidate))
				.min((left, right) -> Double.compare(left.distanceToSqr(here), right.distanceToSqr(here)));
			// The chain ends early once no unstruck target is in reach.
			if (next.isEmpty()) break;
			from = next.get();
			struck.add(from.getUUID());
			hit.add(from);
		}

		int color = params.color("color", 0xFFE680);
		String name = params.text("particle", "spark");
		float damage = params.decimal("damage", 4.0F);
		int freeze = params.whole("stun", 20);
		Vec3 origin = player.position().add(0, player.getBbHeight() * 0.6, 0);
		GearFx.burst(level, origin, name, color, 1.1F, 10, 0.4, 0.12);
		for (LivingEntity strike : hit) {
			Vec3 point = strike.position().add(0, strike.getBbHeight() * 0.55, 0);
			GearFx.bolt(level, origin, point, name, color, 1.2F, 0.3);
			GearFx.burst(level, point, name, color, 1.1F, 6, 0.25, 0.08);
			Strike.hurt(level, player, strike, damage);
			Strike.knock(strike, player.position(), params.number("push", 0.3), 0.1);
			if (freeze > 0) strike.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, freeze, params.whole("stun_level", 1)),
				player);
			// With the defaults the damage runs 4, 2.8, 1.96 and so on down the chain.
			damage *= params.decimal("falloff", 0.7F);
			// Each later bolt is drawn from the previous target rather than from the wearer.
			origin = point;
		}

		// A crackling arc plus the copper bulb's metallic snap.
		GearFx.sound(level, player.position(), ModSounds.of("act.perk.shock"), 0.5F, 1.7F + level.getRandom().nextFloat() * 0.2F);
		GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.COPPER_BULB_TURN_ON), 0.8F, 1.4F);
		worn.rest(Math.max(10, params.whole("cooldown", 30))); // cooldown never drops below 10
	}
}
