package me.welbevik.unbound.creature.boss;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The two "pull" patterns, lure and tendril, coloured by the boss phase's own {@code color} and
 * {@code particle}.
 *
 * <p><b>Lure</b>: motes gather at a lantern in front of the boss; players with a clear line of
 * sight to the lantern who face it within {@link #LURE_CONE} are caught (see {@link #affects}).</p>
 *
 * <p><b>Tendril</b>: the warn buzzes at the bell, then a {@link BossBeam} is held from the bell to
 * every caught player with a clear line of sight.</p>
 *
 * <p>Both end in a burst around their focal point that deals {@code attack.damage()} times the
 * boss's attack damage to every foe within reach.</p>
 */
public final class Pulls {
    static final double LURE_CONE = 38.0; // degrees; tendril/lure both gate on LOS, lure also needs facing

    private final BossCreature boss;
    /**
     * One hook beam per caught player.
     */
    private final Map<UUID, BossBeam> bolts = new HashMap<>();

    Pulls(BossCreature boss) { this.boss = boss; }

    static boolean lure(BossAttack attack) { return "lure".equals(attack.pattern()); }

    static boolean tendril(BossAttack attack) { return "tendril".equals(attack.pattern()); }

    /** The lantern hangs in front of the boss near the top of its body — focal point of lure. */
    Vec3 lantern() {
        Vec3 forward = Vec3.directionFromRotation(0, boss.yBodyRot);
        // Horizontal facing from the body yaw, pushed 0.7 past the front of the hitbox, at 98% of
        // its height.
        return boss.position().add(forward.scale(boss.getBbWidth() * 0.5 + 0.7)).add(0, boss.getBbHeight() * 0.98, 0);
    }

    /** The bell sits at roughly mid-body — origin of tendril's warn swirl and hook-beams. */
    Vec3 bell() {
        return boss.position().add(0, boss.getBbHeight() * 0.58, 0);
    }

    /** True if {@code from}'s sight line to {@code to} is unobstructed by blocks (no hit before it). */
    private boolean visible(ServerLevel level, Vec3 from, Vec3 to) {
        // Blocks by collision shape; fluids never obstruct. MISS means nothing was hit.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss))
            .getType() == HitResult.Type.MISS;
    }

    /**
     * Does lure/tendril actually reach {@code target}? Both need an unobstructed line of sight from
     * their focal point (lantern / bell) to the target; lure additionally only reaches targets
     * facing the lantern within {@link #LURE_CONE}, tendril hooks regardless of facing.
     */
    boolean affects(ServerLevel level, BossAttack attack, LivingEntity target) {
        if (lure(attack)) {
            Vec3 lamp = lantern();
            Vec3 eye = target.getEyePosition();
            Vec3 toLamp = lamp.subtract(eye);
            // Closer than 0.01 blocks the direction can't be normalised, so it counts as caught.
            if (toLamp.lengthSqr() < 1.0E-4) return true; // standing on top of it
            // Facing test on unit vectors: cos 38° is about 0.79.
            boolean facing = target.getViewVector(1f).normalize().dot(toLamp.normalize()) >= Math.cos(Math.toRadians(LURE_CONE));
            return facing && visible(level, eye, lamp);
        }
        // Sight line to 60% of the target's height.
        if (tendril(attack)) return visible(level, bell(), target.position().add(0, target.getBbHeight() * 0.6, 0));
        // Other patterns are never gated here.
        return true; // not a pull pattern this system owns
    }

    // --- warn: gather motes in to the focal point; tendril also buzzes the bell itself -----------------------

    void warn(ServerLevel level, BossAttack attack, int time) {
        int color = color();
        if (lure(attack)) {
            Vec3 lamp = lantern();
            // Every other tick, 3 motes from a shell 1.6 to 3.0 blocks out and ±0.8 high, moving
            // 9% of their offset per tick toward the lantern.
            if (time % 2 == 0) for (int i = 0; i < 3; i++) {
                double ang = boss.getRandom().nextDouble() * Math.PI * 2, d = 1.6 + boss.getRandom().nextDouble() * 1.4;
                Vec3 from = lamp.add(Math.cos(ang) * d, (boss.getRandom().nextDouble() - 0.5) * 1.6, Math.sin(ang) * d);
                Sprays.fling(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.4f), from,
                    lamp.subtract(from).scale(0.09));
            }
            if (time % 5 == 0) {
                // Spark size and warn pitch both rise with time, 0.02 per tick.
                Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.2f + time * 0.02f), lamp.x, lamp.y, lamp.z, 2, 0.15, 0.15, 0.15, 0.02);
                boss.playSound(ModSounds.of("act.boss.pulls.warn"), 1.4f, 0.5f + time * 0.02f);
            }
        } else if (tendril(attack)) {
            Vec3 bell = bell();
            if (time % 2 == 0) for (int i = 0; i < 3; i++) {
                // Bolts ring the bell at 40% of the boss width and fall up to half its height
                // below it.
                double ang = boss.getRandom().nextDouble() * Math.PI * 2, d = boss.getBbWidth() * 0.4;
                Vec3 at = bell.add(Math.cos(ang) * d, -boss.getRandom().nextDouble() * boss.getBbHeight() * 0.5, Math.sin(ang) * d);
                Sprays.burst(level, new BossParticle(BossParticle.Kind.BOLT, color, 1.1f), at.x, at.y, at.z, 1, 0.05, 0.1, 0.05, 0);
            }
            if (time % 6 == 0) boss.playSound(ModSounds.layer(SoundEvents.BEEHIVE_WORK), 1.6f, 0.4f);
        }
    }

    // --- the live channel: send motes toward caught players (lure), hold hook beams (tendril) ---------------

    void tick(ServerLevel level, BossAttack attack, int time) {
        if (!lure(attack) && !tendril(attack)) return;
        int color = color();
        Set<UUID> struck = new HashSet<>();

        for (Player player : level.getEntitiesOfClass(Player.class,
            boss.getBoundingBox().inflate(attack.range()), this::foe)) {
            // The box query is only a coarse cube; this is the real reach, measured between
            // positions and widened by the boss's half width.
            if (player.distanceTo(boss) > attack.range() + boss.getBbWidth() * 0.5 || !affects(level, attack, player)) continue;
            struck.add(player.getUUID());

            if (lure(attack)) {
                // Still counted as struck on odd ticks, so the player isn't dropped from the
                // caught set.
                if (time % 2 != 0) continue;
                // a brief mote drain travelling from the lamp out to the player, reversing the warn gather
                Vec3 lamp = lantern();
                Vec3 eye = player.getEyePosition();
                Vec3 toward = eye.subtract(lamp);
                double distance = toward.length();
                // Start anywhere on the first half of the lantern-to-eye line. Speed is 0.03 per
                // block of distance, capped at 0.25: 5 blocks gives 0.15, and the cap is hit past
                // about 8.3 blocks.
                Vec3 at = lamp.add(toward.scale(boss.getRandom().nextDouble() * 0.5));
                Sprays.fling(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.5f), at,
                    toward.normalize().scale(Math.min(0.25, distance * 0.03)), 2.2);
            } else {
                Vec3 bell = bell();
                Vec3 mid = player.position().add(0, player.getBbHeight() * 0.55, 0);
                BossBeam bolt = bolts.get(player.getUUID());
                // A new beam, and its sound, only when the player has none or the old one is gone
                // or fading.
                if (bolt == null || bolt.isRemoved() || bolt.fading()) {
                    bolt = BossBeam.spawn(level, bell, "bolt", color, 0.7f);
                    bolts.put(player.getUUID(), bolt);
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.layer(SoundEvents.TRIDENT_THUNDER), boss.getSoundSource(), 0.8f, 1.6f);
                }
                bolt.tint(color);
                // Re-aimed every tick so the beam follows the player.
                bolt.aim(bell, null, mid, 2);
                if (time % 4 == 0) Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.2f), mid.x, mid.y, mid.z, 2, 0.2, 0.3, 0.2, 0.05);
            }
        }

        // Players no longer caught lose their beam. If caught again they get a fresh beam and
        // sound.
        bolts.entrySet().removeIf(e -> {
            if (struck.contains(e.getKey())) return false;
            e.getValue().fade();
            return true;
        });
    }

    // --- end: burst around the focal point --------------------------------------------------------------------

    void end(ServerLevel level, BossAttack attack) {
        if (!lure(attack) && !tendril(attack)) return;
        // Lure's burst goes off at the mouth, not the lantern.
        Vec3 center = lure(attack) ? boss.mouth(1f) : bell();
        double radius = boss.getBbWidth() * 0.5 + 2.2;
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        int color = color();

        // The box gets 1 block of slack; the real test is the distance from each target's mid-body
        // to the centre.
        for (LivingEntity struck : level.getEntitiesOfClass(LivingEntity.class,
            boss.getBoundingBox().inflate(radius + 1), this::foe)) {
            // angle is irrelevant here: the burst goes off around the focal point, so everything
            // in reach catches it regardless of facing
            if (struck.position().add(0, struck.getBbHeight() * 0.5, 0).distanceTo(center) > radius) continue;

            // The hold and the effect apply only if the damage landed. The particle burst below
            // plays either way.
            if (struck.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage)) {
                Ledge.hold(struck);
                Ability effect = attack.effect();
                if (effect != null) boss.strike(struck, EnumSet.of(effect));
            }
            Sprays.burst(level, new BossParticle(boss.kind().boss().phase(boss.phase()).particle(), color, 1.4f), struck.getX(), struck.getY() + struck.getBbHeight() * 0.6, struck.getZ(), 10, 0.3, 0.4, 0.3, 0.12);
        }
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, color, (float) Math.max(1.5, radius * 0.9)), center.x, center.y, center.z, 1, 0, 0, 0, 0);

        if (lure(attack)) {
            boss.playSound(ModSounds.of("act.boss.pulls.end"), 2.0f, 0.5f);
            boss.playSound(ModSounds.layer(SoundEvents.GLASS_BREAK), 1.2f, 0.6f);
        } else {
            Sprays.burst(level, new BossParticle(BossParticle.Kind.BOLT, color, 1.6f), center.x, center.y, center.z, 18, radius * 0.4, 0.8, radius * 0.4, 0.05);
            boss.playSound(ModSounds.layer(SoundEvents.LIGHTNING_BOLT_IMPACT), 1.6f, 1.2f);
        }
        // Any beams still hooked fade once the burst is done.
        release();
    }

    void release() {
        bolts.values().forEach(BossBeam::fade);
        bolts.clear();
    }

    private int color() {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    /** Anything alive and not a spectator, except the boss itself and hostile creatures of its own world. */
    private boolean foe(LivingEntity e) {
        // Creatures of the boss's own world that are hostile are allies; everything else alive
        // counts.
        return e != boss && e.isAlive() && !e.isSpectator()
            && !(e instanceof Creature other && other.kind().world().equals(boss.kind().world()) && other.kind().hostile());
    }

}
