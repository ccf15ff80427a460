/*
 * Static steps of a gaze attack. warn runs once per windup tick and turns tick over windup into a
 * progress fraction that shrinks and brightens a ring of motes around the boss's face. strike
 * gathers foes within reach whose view points within CONE degrees of the boss's eye point and who
 * have line of sight, and glazes each one with damage, Ledge.hold and three effects. All particles
 * go through send, which delivers only to players within REACH blocks and can leave one player
 * out.
 */
package me.welbevik.unbound.creature.boss;

import java.util.List;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A gaze attack. During the windup a ring of motes tightens around the boss's face; on the strike, every foe
 * within reach that is looking at the boss's head and can see it is glazed: damaged, held, and slowed.
 */
public final class Visage {
    private Visage() {}

    /**
     * Half-angle in degrees; strike compares its cosine (about 0.707) with the dot product, so a
     * foe looking 30° off passes and one 60° off fails.
     */
    private static final double CONE = 45.0;
    /**
     * Particles reach only players within this many blocks of the emission point.
     */
    private static final double REACH = 64.0;

    /** The telegraph, drawn on the boss's face. */
    public static void warn(BossCreature boss, ServerLevel level, BossAttack attack, int tick) {
        int color = boss.kind().boss().phase(boss.phase()).color();
        Vec3 center = face(boss);
        // Runs from 0 toward 1 over the windup. For example, windup 40 at tick 20 gives 0.5, so
        // motes are size 1.6 on a radius of 1.7.
        double progress = (double) tick / Math.max(1, attack.windup());

        if (tick == 1) {
            boss.playSound(ModSounds.of("act.boss.visage.warn"), 3.0F, 0.7F);
        }

        // The ring of eyes: motes circling the face, tightening toward it as the windup progresses.
        if (tick % 2 == 0) {
            BossParticle particle = new BossParticle(BossParticle.Kind.MOTE, color, (float) (1.2 + progress * 0.8));
            // Radius shrinks from 2.6 at the start to 0.8 at full progress.
            double radius = 2.6 - progress * 1.8;
            for (int k = 0; k < 10; k++) {
                // Ten motes 36° apart, turning 0.15 radians per tick. The ring lies in the x–y
                // plane at the face's z, squashed vertically by 0.6 into an ellipse.
                double angle = k * Math.PI / 5.0 + tick * 0.15;
                send(level, particle, center.x + Math.cos(angle) * radius, center.y + Math.sin(angle) * radius * 0.6, center.z, 1, 0.0, 0, 0, 0.0);
            }
        }

        if (tick % 4 == 0) {
            send(level, new BossParticle(BossParticle.Kind.SPARK, color, (float) (1.0 + progress)), center.x, center.y, center.z, 3, 0.4, 0.4, 0.4, 0.02);
        }

        // Resonance sounds every third tick during the last 40% of the windup, with pitch rising
        // toward 1.0.
        if (progress > 0.6 && tick % 3 == 0) {
            boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.0F, (float) (0.5 + progress * 0.5));
        }
    }

    /** The answer: everything in the field is glazed. */
    public static void strike(BossCreature boss, ServerLevel level, BossAttack attack) {
        int color = boss.kind().boss().phase(boss.phase()).color();
        Vec3 center = face(boss);
        // The gaze target is a point at 55% of the boss's height, separate from the face point
        // used for particles.
        Vec3 eyes = boss.position().add(0.0, boss.getBbHeight() * 0.55, 0.0);
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        // Duration is floored at 20 ticks and reach at 4 blocks.
        int duration = Math.max(20, attack.duration());
        double reach = Math.max(4.0, attack.range());
        double cosCone = Math.cos(Math.toRadians(CONE));

        // The box search is coarse; the exact eye-to-eye distance is checked next.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(reach), other -> foe(boss, other))) {
            Vec3 toward = eyes.subtract(entity.getEyePosition());
            // Near-zero vectors are skipped because they cannot be normalized.
            if (toward.lengthSqr() > reach * reach || toward.lengthSqr() < 1.0E-4) {
                continue;
            }

            // In the field means: looking at the head, with line of sight to the boss.
            if (entity.getViewVector(1.0F).normalize().dot(toward.normalize()) < cosCone || !entity.hasLineOfSight(boss)) {
                continue;
            }

            glaze(boss, level, entity, damage, duration, color);
        }

        // The sight itself: a bright ring snapping open, a white ring inside it, and a burst of sparks.
        send(level, new BossParticle(BossParticle.Kind.RING, color, 2.6F), center.x, center.y, center.z, 1, 0.0, 0, 0, 0.0);
        send(level, new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, 1.6F), center.x, center.y, center.z, 1, 0.0, 0, 0, 0.0);
        send(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.8F), center.x, center.y, center.z, 30, 0.8, 0.8, 0.8, 0.25);
        boss.playSound(ModSounds.of("act.boss.visage"), 2.5F, 0.8F);
    }

    /** A single target, caught in the field: damaged, held and slowed. */
    static void glaze(BossCreature boss, ServerLevel level, LivingEntity entity, double damage, int duration, int color) {
        entity.hurtServer(level, boss.damageSources().indirectMagic(boss, boss), (float) damage);
        Ledge.hold(entity);
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, 3, false, false, true), boss);
        entity.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, duration, 2, false, false, true), boss);
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 1, false, false, true), boss);

        double height = entity.getBbHeight();
        // Null for non-players, so send then excludes nobody.
        ServerPlayer player = entity instanceof ServerPlayer sp ? sp : null;
        send(level, player, new BossParticle(BossParticle.Kind.SLIVER, color, 1.3F), entity.getX(), entity.getY() + height * 0.5, entity.getZ(), 16, entity.getBbWidth() * 0.5, height * 0.4, entity.getBbWidth() * 0.5, 0.05);
        send(level, player, new BossParticle(BossParticle.Kind.SPARK, color, 1.4F), entity.getX(), entity.getY() + height * 0.7, entity.getZ(), 10, 0.3, height * 0.3, 0.3, 0.1);
        send(level, player, new BossParticle(BossParticle.Kind.RING, color, 1.4F), entity.getX(), entity.getY() + height * 0.5, entity.getZ(), 1, 0.0, 0, 0, 0.0);

        // A glazed player sees a ring of slivers around themselves instead of the bursts above.
        if (player != null) {
            BossParticle shard = new BossParticle(BossParticle.Kind.SLIVER, color, 1.1F);
            // Twelve slivers 30° apart on a 1.5-block circle, 0.6 above the feet, sent only to the
            // glazed player.
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0;
                level.sendParticles(player, shard, true, false, entity.getX() + Math.cos(angle) * 1.5, entity.getY() + 0.6, entity.getZ() + Math.sin(angle) * 1.5, 1, 0.1, 0.15, 0.1, 0.02);
            }
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), ModSounds.of("act.boss.visage.glaze"), boss.getSoundSource(), 1.4F, 0.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), boss.getSoundSource(), 1.2F, 0.5F);
    }

    private static Vec3 face(BossCreature boss) {
        // Uses only the head yaw with zero pitch, so the face sits 45% of the width forward
        // horizontally from the eye position.
        Vec3 dir = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, boss.getYHeadRot());
        return boss.getEyePosition().add(dir.scale(boss.getBbWidth() * 0.45));
    }

    /**
     * Other creatures count as foes when they come from a different world than the boss or are not
     * hostile; hostile creatures of the boss's own world are spared.
     */
    private static boolean foe(BossCreature boss, LivingEntity entity) {
        return entity != boss && entity.isAlive() && !entity.isSpectator()
            && (!(entity instanceof Player player) || !player.isCreative())
            && (!(entity instanceof Creature creature)
                || (!creature.kind().world().equals(boss.kind().world()) || !creature.kind().hostile()));
    }

    private static void send(ServerLevel level, ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        send(level, null, options, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * Loops over every player in the level, skipping the excluded one and any beyond REACH from
     * the point.
     */
    private static void send(ServerLevel level, @Nullable ServerPlayer exclude, ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer viewer : level.players()) {
            if (viewer == exclude || viewer.distanceToSqr(x, y, z) > REACH * REACH) {
                continue;
            }

            level.sendParticles(viewer, options, true, false, x, y, z, count, dx, dy, dz, speed);
        }
    }
}
