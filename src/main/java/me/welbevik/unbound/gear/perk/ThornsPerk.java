package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.mixin.EntityAccessor;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Punish the player's attacker with thorns. Item data supplies the parameters, and knockback goes through shared helpers.
 */
public final class ThornsPerk implements Perk {
	// ON_HURT perk: a direct hit returns thorn damage to the attacker.
	@Override
	public void hurt(Perk.Worn worn, DamageSource source, float amount) {
		ServerPlayer player = worn.player();
		// Ignoring thorns damage stops two thorns wearers from answering each other's thorns
		// forever.
		if (amount <= 0 || source.is(DamageTypes.THORNS)) return;
		if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == player) return;
		if (source.getDirectEntity() != attacker) return; // only direct blows carry thorns
		if (!worn.ready()) return;
		Params params = worn.params();
		ServerLevel level = player.level();
		if (!Strike.foe(player, attacker) || attacker.distanceTo(player) > params.number("range", 4)) return;
		if (level.getRandom().nextFloat() >= params.decimal("chance", 1)) return;

		// With the defaults, an 8 damage hit returns 1.5 + 8 × 0.25 = 3.5.
		float thorns = params.decimal("damage", 1.5f) + amount * params.decimal("share", 0.25f);
		int color = params.color("color", 0xD8A8FF);
		String particle = params.text("particle", "shard");
		Vec3 wearer = player.position().add(0, player.getBbHeight() * 0.6, 0);
		Vec3 point = attacker.position().add(0, attacker.getBbHeight() * 0.6, 0);
		GearFx.line(level, wearer, point, particle, color, 1.0F, 0.4);
		GearFx.burst(level, point, particle, color, 1.1F, 10, 0.3, 0.12);
		// A shield punch on the wearer plus a classic thorn hit on the attacker.
		GearFx.burst(level, wearer, "shield", color, 0.9F, 3, 0.4, 0.02);
		// A damage of zero or less skips the hit, but knockback and effects below still apply.
		if (thorns > 0) {
			// Clear the attacker's hurt immunity so the thorn hit lands right away.
			((EntityAccessor) attacker).unbound$setInvulnerableTime(0);
			attacker.damageCooldownTime = 0;
			attacker.hurtServer(level, level.damageSources().thorns(player), thorns);
		}
		double push = params.number("push", 0.5);
		if (push > 0) Strike.knock(attacker, player.position(), push, params.number("lift", 0.1));
		effect(attacker, player, params, "effect");
		effect(attacker, player, params, "effect2");
		GearFx.sound(level, point, SoundEvents.THORNS_HIT, 1.0F, 1.0F);
		int cooldown = params.whole("cooldown", 0);
		if (cooldown > 0) worn.rest(cooldown); // optional pacing; by default thorns answers every blow
	}

	/** Apply an optional status effect named by one of the gear's effect fields. */
	private static void effect(LivingEntity target, ServerPlayer source, Params params, String key) {
		// An empty or absent field means no effect.
		String id = params.text(key, "");
		if (id.isEmpty()) return;
		// An id that is not registered resolves to null and is skipped.
		Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(id)).map(reference -> (Holder<MobEffect>) reference)
			.orElse(null);
		// Durations and levels come from keys such as "effect_ticks" and "effect2_level": 40 ticks
		// and amplifier 0 by default.
		if (effect != null) target.addEffect(new MobEffectInstance(effect, params.whole(key + "_ticks", 40),
			params.whole(key + "_level", 0)), source);
	}
}
