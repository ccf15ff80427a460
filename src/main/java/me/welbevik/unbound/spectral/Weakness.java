package me.welbevik.unbound.spectral;

import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Knowledge as a weapon: a creature the catalogue names weak to a source takes more damage from
 * a player who has read that source's spectrum.
 */
public final class Weakness {
    private Weakness() {}

    /** The damage after weakness: raised by the boss or creature bonus, or unchanged. */
    public static float damage(LivingEntity target, DamageSource source, float amount) {
        // Only a player's hit counts, the attacker behind a projectile included.
        if (amount <= 0f || !(source.getEntity() instanceof ServerPlayer player)) {
            return amount;
        }
        Spectra.Source weak = Uses.weakness(target.getType());
        if (weak == null || !ProgressManager.of(player).has(weak.key())) {
            return amount;
        }
        // For example, a creature bonus of 0.25 turns a 8-point hit into 10.
        return amount * (1f + Uses.bonus(target instanceof BossCreature));
    }
}
