/*
 * Runs a boss's homing-bullet volley. warn draws particles converging on the launch arc during the
 * windup. cast loads the attack's count, delay, levitation length and damage and fires the first
 * bullet, and tick fires the rest one per delay until the count runs out. Each bullet is kept in a
 * list so release can burst and discard any still flying. The static hit reads damage and
 * levitation from the boss's own Bullets, so impacts use whatever the latest cast stored.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Bullets {
    /**
     * Radius for send, compared squared against distanceToSqr, so 4096.
     */
    private static final double REACH = 64.0;

    private final BossCreature boss;
    /**
     * Bullets fired by this instance; tick prunes removed ones and release discards the rest.
     */
    private final List<ShulkerBullet> flying = new ArrayList<>();
    private @Nullable BossAttack attack;
    /**
     * Shots still to fire; wait counts ticks until the next one; shot counts bullets actually
     * spawned and drives both lane and player rotation.
     */
    private int left;
    private int wait;
    private int shot;
    /**
     * Defaults in effect until the first cast; hit reads lift and damage from here.
     */
    private int lift = 80;
    private double damage = 4.0;

    public Bullets(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Returns the boss that fired the bullet, or null for any other owner or none.
     */
    public static @Nullable BossCreature ours(ShulkerBullet bullet) {
        Entity owner = bullet.getOwner();
        return owner instanceof BossCreature boss ? boss : null;
    }

    public void warn(ServerLevel level, BossAttack attack, int age) {
        // Particles are drawn only on even ages.
        if (age % 2 != 0) {
            return;
        }
        int color = color();
        // Grows from 0 to 1 across the windup; the max keeps a windup of 0 from dividing by zero.
        double progress = age / (double) Math.max(1, attack.windup());
        for (int i = 0; i < 3; i++) {
            Vec3 to = cell(boss.getRandom().nextDouble() * 2.0 - 1.0);
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
            // Each mote starts 1.6 to 2.6 blocks out horizontally and -0.4 to 1.0 vertically from
            // a random arc point; with a count of 0 the deltas act as its velocity, 12% of the
            // gap, so it drifts toward that point.
            double far = 1.6 + boss.getRandom().nextDouble();
            double x = to.x + Math.cos(angle) * far;
            double y = to.y + boss.getRandom().nextDouble() * 1.4 - 0.4;
            double z = to.z + Math.sin(angle) * far;
            send(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.3f), x, y, z, 0,
                    (to.x - x) * 0.12, (to.y - y) * 0.12, (to.z - z) * 0.12, 1.0);
        }
        // Every sixth age a wax puff appears, its size rising from 1.0 to 1.6 as the windup
        // completes.
        if (age % 6 == 0) {
            Vec3 to = cell(boss.getRandom().nextDouble() * 2.0 - 1.0);
            send(level, new BossParticle(BossParticle.Kind.WAX, color, (float) (1.0 + progress * 0.6)),
                    to.x, to.y, to.z, 2, 0.2, 0.2, 0.2, 0.03);
        }
        // Sound is tied to eight ticks before the windup ends, floored at 1; a windup of 30 gives
        // age 22.
        if (age == Math.max(1, attack.windup() - 8)) {
            boss.playSound(ModSounds.of("act.boss.bullets.warn"), 1.6f, 0.6f);
        }
    }

    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        this.attack = attack;
        // A count of 3 fires one bullet below and two more from tick.
        left = Math.max(1, attack.count());
        wait = 0;
        shot = 0;
        lift = Math.max(20, attack.duration());
        // An attack damage of 8 with a multiplier of 0.5 stores 4 per hit.
        damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        fire(level, target);
    }

    public void tick(ServerLevel level) {
        // Pruned every tick, even after the volley ends, so finished bullets leave the list.
        flying.removeIf(Entity::isRemoved);
        if (left <= 0 || attack == null) {
            return;
        }
        // fire resets wait to the delay, so a delay of 5 spaces shots five ticks apart.
        if (--wait <= 0) {
            fire(level, boss.getTarget());
        }
    }

    public void release() {
        for (ShulkerBullet bullet : flying) {
            if (!bullet.isRemoved() && bullet.level() instanceof ServerLevel level) {
                burst(level, boss, bullet.position(), 0.8f);
                bullet.discard();
            }
        }
        flying.clear();
        // Zeroing left stops tick from firing again until the next cast.
        left = 0;
    }

    private void fire(ServerLevel level, @Nullable LivingEntity nudge) {
        BossAttack cast = attack;
        if (cast == null) {
            left = 0;
            return;
        }
        // A shot is spent even when no target is found, so a volley can end with fewer bullets
        // than its count.
        left--;
        wait = Math.max(2, cast.delay());

        LivingEntity target = pick(level, nudge, cast.range());
        if (target == null) {
            return;
        }

        // staggered side by side so the volley reads as a fan, not one muzzle.
        double lane = shot % 2 == 0 ? -0.8 + 1.6 * ((shot / 2) % 3) / 2.0 : 0.8 - 1.6 * ((shot / 2) % 3) / 2.0;
        // Traced lanes for shots 0 to 5 are -0.8, 0.8, 0, 0, 0.8, -0.8, then the pattern repeats.
        shot++;
        Vec3 spawn = cell(lane);
        Vec3 overhead = boss.position().add(0.0, boss.getBbHeight() + 0.4, 0.0);
        // If the arc point's box is blocked, or a block lies between the point above the head and
        // it, spawn falls back to that overhead point, or to the eye position when that is blocked
        // too.
        if (!level.noCollision(new AABB(spawn, spawn).inflate(0.2))
                || level.clip(new ClipContext(overhead, spawn, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, boss)).getType() != HitResult.Type.MISS) {
            spawn = level.noCollision(new AABB(overhead, overhead).inflate(0.2)) ? overhead : boss.getEyePosition();
        }

        ShulkerBullet bullet = new ShulkerBullet(level, boss, target, Direction.Axis.Y);
        bullet.snapTo(spawn.x, spawn.y, spawn.z, bullet.getYRot(), bullet.getXRot());
        // Push the bullet outward from the body and upward before it starts homing.
        Vec3 body = boss.position().add(0.0, boss.getBbHeight() * 0.55, 0.0);
        Vec3 dive = spawn.subtract(body).normalize();
        // Only the horizontal part of the body-to-spawn direction is used, at 0.25, plus a fixed
        // 0.30 upward.
        bullet.setDeltaMovement(dive.x * 0.25, 0.30, dive.z * 0.25);
        level.addFreshEntity(bullet);
        flying.add(bullet);

        int color = color();
        send(level, new BossParticle(BossParticle.Kind.WAX, color, 1.3f), spawn.x, spawn.y, spawn.z,
                6, 0.2, 0.2, 0.2, 0.08);
        send(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.2f), spawn.x, spawn.y, spawn.z,
                4, 0.1, 0.1, 0.1, 0.06);
        boss.playSound(ModSounds.of("act.boss.bullets"), 2.0f, 0.75f + boss.getRandom().nextFloat() * 0.2f);
    }

    /**
     * With two or more eligible players in range, rotates through them by shot count and ignores
     * nudge; otherwise prefers a living nudge, which need not be a player, then the single player,
     * else null.
     */
    private @Nullable LivingEntity pick(ServerLevel level, @Nullable LivingEntity nudge, double range) {
        List<Player> near = new ArrayList<>();
        for (Player player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && !player.isCreative()
                    && player.distanceTo(boss) <= range) {
                near.add(player);
            }
        }
        if (near.size() > 1) {
            return near.get(shot % near.size());
        }
        if (nudge != null && nudge.isAlive()) {
            return nudge;
        }
        return near.isEmpty() ? null : near.getFirst();
    }

    // A point on an arc above and behind the boss; lane -1..1 sweeps it from one side to the other.
    private Vec3 cell(double lane) {
        double angle = Math.toRadians(boss.yBodyRot);
        Vec3 forward = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
        Vec3 sideways = new Vec3(forward.z, 0.0, -forward.x);
        double scale = boss.visualScale();
        double pitch = lane * Math.toRadians(65.0);
        // Lane 0 gives 4.475 times scale above and nothing sideways; lane 1 tilts 65 degrees,
        // about 3.26 above and 1.90 to the side; the offset behind is always 1.3125 times scale.
        double above = (2.375 + Math.cos(pitch) * 2.1) * scale;
        double beside = Math.sin(pitch) * 2.1 * scale;
        double ahead = -(1.3125 * scale);
        return boss.position()
                .add(forward.scale(ahead))
                .add(sideways.scale(beside))
                .add(0.0, above, 0.0);
    }

    private int color(){
        return color(boss);
    }
    private static int color(BossCreature boss){
        BossKind kind = boss.kind().boss();
         // Uses a fixed fallback colour when the kind has no boss entry, otherwise the colour of
         // the current phase.
         return kind == null ? 13923572 : kind.phase(boss.phase()).color();
    }

    public static ParticleOptions trail(BossCreature boss) {
        return new BossParticle(BossParticle.Kind.MOTE, color(boss), 1.1f);
    }

    public static void hit(BossCreature boss, ShulkerBullet bullet, Entity entity) {
        if (!(bullet.level() instanceof ServerLevel level)) {
            return;
        }
        // The burst plays before the checks, so even hits on the boss or on spared creatures show
        // it.
        burst(level, boss, bullet.position(), 1.0f);
        if (entity == boss) {
            return;
        }
        // Creatures whose kind has the same world value as the boss take no harm.
        if (entity instanceof Creature other && other.kind().world().equals(boss.kind().world())) {
            return;
        }
        Bullets bullets = boss.bullets();
        // Levitation and Ledge.hold apply only when hurtServer reports the damage landed; the
        // effect is amplifier 0, not ambient, without particles, with an icon.
        if (entity.hurtServer(level, boss.damageSources().mobProjectile(bullet, boss), (float) bullets.damage)
                && entity instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.LEVITATION, bullets.lift, 0, false, false, true), boss);
            Ledge.hold(living);
        }
    }

    /**
     * hit calls this at scale 1.0 and release at 0.8.
     */
    public static void burst(ServerLevel level, BossCreature boss, Vec3 at, float scale) {
        int color = color(boss);
        send(level, new BossParticle(BossParticle.Kind.WAX, color, 1.2f * scale), at.x, at.y, at.z,
                8, 0.2, 0.2, 0.2, 0.10);
        send(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.1f * scale), at.x, at.y, at.z,
                5, 0.15, 0.15, 0.15, 0.08);
    }

    // Sends the particles to every player within 64 blocks, forcing long-distance rendering.
    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                             int amount, double dx, double dy, double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, particle, true, false, x, y, z,
                        amount, dx, dy, dz, speed);
            }
        }
    }
}
