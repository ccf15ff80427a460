package me.welbevik.unbound.creature.boss;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The flicker attack: a telegraph of streaks aimed at the target, darkness for nearby players when the boss vanishes,
 * and puffs of particles where it leaves and where it arrives.
 */
final class Flicker {

    /** Ticks of darkness given to nearby players when the boss flickers out. */
    private static final int DARK = 36;

    private Flicker() {
    }

    /**
     * Only the exact pattern "flicker" matches; a null pattern gives false.
     */
    static boolean flicker(BossAttack attack) {
        return "flicker".equals(attack.pattern());
    }

    /** Streaks from the boss's mouth toward the target's eyes, with a warning sound every eight ticks. */
    static void warn(BossCreature boss, ServerLevel level, LivingEntity target, int telegraph) {
        // Colour and particle come from the boss's current phase and are read again on every call.
        int color = boss.kind().boss().phase(boss.phase()).color();
        Vec3 eye = boss.mouth(1.0F);
        Vec3 toward = target.getEyePosition().subtract(eye);
        // Unit direction to the target's eyes. The 0.1 floor avoids dividing by zero when the eyes
        // sit at the mouth.
        Vec3 direction = toward.scale(1.0 / Math.max(0.1, toward.length()));
        if (telegraph % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                // Speed runs from 0.18 to 0.26 along the aim, with a little sideways jitter and a
                // slight lift.
                Vec3 velocity = direction.scale(0.18 + boss.getRandom().nextDouble() * 0.08)
                        .add((boss.getRandom().nextDouble() - 0.5) * 0.05, 0.01, (boss.getRandom().nextDouble() - 0.5) * 0.05);
                Sprays.fling(level, new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), color, 1.2F), eye, velocity, 2.0);
            }
        }
        if (telegraph % 8 == 0) {
            boss.playSound(ModSounds.of("act.boss.flicker.warn"), 1.6F, 0.5F);
            boss.playSound(ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE), 0.8F, 0.4F);
        }
    }

    /** Darkness for every non-spectator within the attack radius (at least 8 blocks), and a puff where the boss leaves. */
    static void dim(BossCreature boss, ServerLevel level, BossAttack attack) {
        // The radius never drops below 8 blocks. Spectators are skipped; creative players are not.
        double inner = Math.max(8, attack.radius());
        for (var player : level.players()) {
            if (player.distanceToSqr(boss) <= inner * inner && !player.isSpectator()) {
                // Ambient, particles and icon are all off, so the darkness shows no icon. The boss
                // is passed as the effect's source.
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARK, 0, false, false, false), boss);
            }
        }
        // The puff marks wherever the boss stands at this call.
        puff(boss, level, boss.position());
        boss.playSound(ModSounds.of("act.boss.flicker"), 2.0F, 0.5F);
    }

    /** A puff and a sound where the boss reappears. */
    static void arrive(BossCreature boss, ServerLevel level) {
        puff(boss, level, boss.position());
        boss.playSound(ModSounds.of("act.boss.flicker.arrive"), 1.5F, 0.5F);
    }

    private static void puff(BossCreature boss, ServerLevel level, Vec3 at) {
        int color = boss.kind().boss().phase(boss.phase()).color();
        double chest = at.y + boss.getBbHeight() * 0.5;
        // The puffs spread over half the boss's width and 0.35 of its height around its chest, so
        // bigger bosses make bigger clouds.
        Sprays.burst(level, new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), color, 1.4F), at.x, chest, at.z,
                22, boss.getBbWidth() * 0.5, boss.getBbHeight() * 0.35, boss.getBbWidth() * 0.5, 0.06);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.FROST, 0x8FE0FF, 1.2F), at.x, chest, at.z,
                14, boss.getBbWidth() * 0.5, boss.getBbHeight() * 0.35, boss.getBbWidth() * 0.5, 0.04);
    }
}
