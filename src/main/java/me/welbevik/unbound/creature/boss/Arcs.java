package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drives the boss's arc attack: bolts leave the boss's chest and travel high arcs to marked spots
 * around the target, striking everyone near a spot when they land. The spots are fixed at the
 * cast, so a target that keeps moving walks out from under them.
 */
public final class Arcs {
    /** The highest an arc rises above the straight line between its ends, at its middle. */
    private static final double RISE = 4.0;
    /** Share of the attack radius by which later spots are spread around the target. */
    private static final double SPREAD = 2.2;

    private final BossCreature boss;
    private final List<Bolt> bolts = new ArrayList<>();

    public Arcs(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Launches count bolts. The first lands on the target, or in front of the boss when there is
     * none; each later one lands around it and two ticks after the one before, so the strikes
     * ripple outward.
     */
    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        Vec3 from = chest();
        Vec3 center = target != null ? target.position()
                : boss.position().add(Vec3.directionFromRotation(0, boss.getYRot()).scale(6.0));
        double radius = Math.max(1.0, attack.radius());
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        // Flight time grows with distance, at least 10 ticks. With speed 0 the bolt covers 0.8
        // blocks a tick, so a target 16 blocks away is struck after 20 ticks.
        double pace = attack.speed() > 0 ? attack.speed() : 0.8;
        int count = Math.max(1, attack.count());
        for (int i = 0; i < count; i++) {
            Vec3 to = center;
            if (i > 0) {
                double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
                double out = radius * (1.0 + boss.getRandom().nextDouble() * SPREAD);
                to = center.add(Math.cos(angle) * out, 0.0, Math.sin(angle) * out);
            }
            int flight = Math.max(10, Math.max(attack.delay(), (int) Math.ceil(from.distanceTo(to) / pace))) + i * 2;
            bolts.add(new Bolt(from, to, flight, radius, damage, attack.effect()));
        }
        boss.playSound(ModSounds.of("act.boss.arcs"), 2.0F, 0.8F);
        boss.playSound(ModSounds.layer(SoundEvents.TRIDENT_THUNDER), 0.8F, 1.6F);
    }

    public void tick(ServerLevel level) {
        if (bolts.isEmpty()) {
            return;
        }
        int color = boss.phaseColor();
        bolts.removeIf(bolt -> {
            bolt.age++;
            if (bolt.age < bolt.flight) {
                fly(level, bolt, color);
                return false;
            }
            land(level, bolt, color);
            return true;
        });
    }

    public void release() {
        bolts.clear();
    }

    private Vec3 chest() {
        return boss.position().add(0, boss.getBbHeight() * 0.6, 0);
    }

    private void fly(ServerLevel level, Bolt bolt, int color) {
        Vec3 head = bolt.at((double) bolt.age / bolt.flight);
        Vec3 tail = bolt.at(Math.max(0.0, (bolt.age - 1.0) / bolt.flight));
        Sprays.burst(level, new BossParticle(BossParticle.Kind.BOLT, color, 1.3F), head.x, head.y, head.z, 2, 0.08, 0.08, 0.08, 0.02);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 0.9F), tail.x, tail.y, tail.z, 1, 0.05, 0.05, 0.05, 0.01);
        // The landing spot is marked from launch, brighter as the bolt closes in.
        if (bolt.age % 4 == 0) {
            float scale = (float) (bolt.radius * (0.8 + 0.4 * bolt.age / bolt.flight));
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, color, scale), bolt.to.x, bolt.to.y + 0.1, bolt.to.z, 1, 0, 0, 0, 0);
        }
    }

    private void land(ServerLevel level, Bolt bolt, int color) {
        AABB box = new AABB(bolt.to, bolt.to).inflate(bolt.radius + 1.0, 2.5, bolt.radius + 1.0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::foe)) {
            if (victim.position().distanceToSqr(bolt.to) > bolt.radius * bolt.radius) {
                continue;
            }
            if (!victim.hurtServer(level, boss.damageSources().mobAttack(boss), (float) bolt.damage)) {
                continue;
            }
            if (bolt.effect != null) {
                boss.strike(victim, EnumSet.of(bolt.effect));
            }
            Ledge.hold(victim);
        }
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, color, (float) Math.max(1.2, bolt.radius * 1.2)), bolt.to.x, bolt.to.y + 0.2, bolt.to.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.5F), bolt.to.x, bolt.to.y + 0.3, bolt.to.z, 16, bolt.radius * 0.4, 0.2, bolt.radius * 0.4, 0.2);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.FLASH, color, 1.2F), bolt.to.x, bolt.to.y + 0.5, bolt.to.z, 1, 0, 0, 0, 0);
        level.playSound(null, bolt.to.x, bolt.to.y, bolt.to.z, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_IMPACT), boss.getSoundSource(), 0.9F, 1.4F);
    }

    private boolean foe(LivingEntity who) {
        if (who == boss || !who.isAlive() || who.isSpectator()) {
            return false;
        }
        if (who instanceof Player player && player.isCreative()) {
            return false;
        }
        // Hostile creatures of the boss's own world are its kin and are spared.
        return !(who instanceof Creature creature) || !creature.kind().world().equals(boss.kind().world()) || !creature.kind().hostile();
    }

    private static final class Bolt {
        final Vec3 from;
        final Vec3 to;
        final int flight;
        final double radius;
        final double damage;
        final @Nullable Ability effect;
        int age;

        Bolt(Vec3 from, Vec3 to, int flight, double radius, double damage, @Nullable Ability effect) {
            this.from = from;
            this.to = to;
            this.flight = flight;
            this.radius = radius;
            this.damage = damage;
            this.effect = effect;
        }

        /** The point at share t of the flight: the straight line raised by a parabola. */
        Vec3 at(double t) {
            double lift = 4.0 * t * (1.0 - t) * (RISE + from.distanceTo(to) * 0.15);
            return from.lerp(to, t).add(0, lift, 0);
        }
    }
}
