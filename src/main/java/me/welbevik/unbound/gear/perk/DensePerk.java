/*
 * Adds a flat bonus to the wearer's own direct hits made while falling, slows and weakens the
 * target, and plays an impact. The bonus grows with fall distance past a minimum, up to a cap.
 * Projectiles, and hits made on the ground, in water or in elytra flight, pass through unchanged.
 */
package me.welbevik.unbound.gear.perk;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Hits landed while falling deal bonus damage scaled by the fall distance and stagger the target. */
public final class DensePerk implements Perk {

    @Override
    public float outgoing(Worn worn, LivingEntity target, DamageSource source, float amount) {
        var play = worn.player();
        // Only the player's own direct hits while airborne.
        if (source.getDirectEntity() != play || play.onGround() || play.isInWater() || play.isFallFlying()) return amount;
        var p = worn.params();
        var given = p.number("min", 2);
        var drop = play.fallDistance;
        // The default minimum is 2 blocks. Shorter drops and the client side get no bonus.
        if (drop < given || !(play.level() instanceof ServerLevel world)) return amount;

        // The minimum block itself counts. With defaults, a 4-block drop gives (4 - 2 + 1) × 1.5 =
        // 4.5, and the cap of 10 is reached at about 7.7 blocks.
        var bonus = (float) Math.min(p.number("max", 10), (drop - given + 1) * p.number("per_block", 1.5));
        var stagger = p.whole("stagger", 30);
        if (stagger > 0) {
            // Applies Slowness at amplifier 2 and Weakness I, for 30 ticks by default. A stagger
            // of 0 or less skips both.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, stagger, 2, false, false, true), play);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, stagger, 0, false, false, true), play);
        }

        var kin = p.color("color", 0x9FD8FF);
        var hit = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // The ring under them, then the impact.
        GearFx.burst(world, target.position().add(0, 0.15, 0), "ring", kin, 1.4f + bonus * 0.08f, 1, 0, 0);
        GearFx.burst(world, hit, "spark", 0xF4FBFF, 1.1f, 8 + Math.round(bonus), 0.35, 0.15);
        GearFx.burst(world, hit, "pulse", kin, 0.9f, 3, 0.2, 0.02);
        GearFx.sound(world, target.position(), ModSounds.of("act.gear.dense"), 0.9f, 0.7f);
        GearFx.sound(world, target.position(), ModSounds.layer(SoundEvents.ANVIL_LAND), 0.4f, 0.6f);
        return amount + bonus;
    }
}
