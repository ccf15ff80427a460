/*
 * Casting finishes off a weakened foe. It takes the given target or the one aimed at within
 * "reach", and refuses unless that foe's health is below the "below" fraction of its maximum. It
 * then deals damage that grows with missing health and plays the hit effects. With "cleave" set,
 * it also strikes other wounded foes near the target for half of their own bonus. If "reset" is
 * set and the target died, it clears the weapon's cooldown one scheduled tick later.
 */
package me.welbevik.unbound.gear.ability;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ExecuteAbility implements Ability {
	@Override
	public boolean cast(Ability.Cast cast) {
		Params params = cast.params();
		LivingEntity target = cast.target() != null ? cast.target() : cast.aimed(params.number("reach", 4.0));
		// Returning false here plays no effects and deals no damage. With the default "below" of
		// 0.35, a 20-health mob qualifies only under 7 health.
		if (target == null || !target.isAlive() || !wounded(target, params)) {
			return false;
		}
		ServerLevel level = cast.level();
		ServerPlayer player = cast.player();
		// Example with defaults: max 20, health 5 gives missing 15, so 4 + 15 × 0.25 = 7.75, which
		// is under the cap of 20.
		float bonus = bonus(target, params);
		Vec3 mid = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
		int color = cast.color(0xB8A8FF);
		String speck = cast.particle("shard");
		GearFx.burst(level, mid, "slash", color, 1.5f, 1, 0.0, 0.0);
		GearFx.burst(level, mid, speck, color, 1.1f, 14, 0.3, 0.16);
		GearFx.burst(level, mid, "ring", color, 1.0f, 1, 0.0, 0.0);
		GearFx.sound(level, mid, ModSounds.of("act.gear.execute"), 1.0f, 0.6f);
		GearFx.sound(level, mid, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 1.2f, 0.5f);
		GearFx.sound(level, mid, params.text("sound", ""), 1.0f, 1.0f);
		cast.hurt(target, bonus);
		double cleave = params.number("cleave", 0.0);
		if (cleave > 0.0) {
			// The box search is only a prefilter. The distance check below trims it to foes within
			// "cleave" blocks of the target, and each one must pass the same wounded test.
			for (LivingEntity foe : Strike.foes(level, player, target.getBoundingBox().inflate(cleave))) {
				if (foe == target || !wounded(foe, params) || foe.distanceTo(target) > cleave) continue;
				Vec3 spot = foe.position().add(0.0, foe.getBbHeight() * 0.55, 0.0);
				GearFx.line(level, mid, spot, speck, color, 0.8f, 0.4);
				GearFx.burst(level, spot, "slash", color, 1.1f, 1, 0.0, 0.0);
				cast.hurt(foe, bonus(foe, params) * 0.5f);
			}
		}
		// This runs after the hurt above, so it fires only when that hit left the target dead.
		if (params.flag("reset") && !target.isAlive()) {
			ItemStack stack = cast.weapon();
			GearTasks.later(level, 1, () -> {
				player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(stack));
				GearFx.burst(level, player.position().add(0.0, 1.2, 0.0), "spark", color, 1.0f, 6, 0.3, 0.05);
				GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.0f, 1.5f);
			});
		}
		return true;
	}

	private static boolean wounded(LivingEntity target, Params params) {
		return target.getHealth() < target.getMaxHealth() * params.number("below", 0.35);
	}

	/**
	 * Missing health is clamped at zero, so overhealed targets still get the flat "damage". The
	 * sum is then capped by "cap".
	 */
	private static float bonus(LivingEntity target, Params params) {
		double missing = Math.max(0.0, target.getMaxHealth() - target.getHealth());
		return (float) Math.min(params.number("cap", 20.0), params.number("damage", 4.0) + missing * params.number("missing", 0.25));
	}
}
