/*
 * Runs a boss's cone-shaped inhale attack from warning to bite. During windup, warn redraws a
 * widening outline toward the target every third tick. start then locks the yaw, facing, phase and
 * countdown. tick, called once per server tick, keeps the boss turned that way, sprays inflowing
 * particles, and every fourth tick pulls foes standing inside the cone toward the maw. When the
 * countdown runs out, chomp hurts and flings whatever is near the maw. A non-null attack marks the
 * move as running; release, the boss's death or a phase change ends it without a chomp.
 */
package me.welbevik.unbound.creature.boss;

import java.util.EnumSet;
import java.util.List;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Gulp: a cone that pulls everything caught in it toward the maw, then snaps
 * shut.
 *
 * <p>Warning draws the open edge of where it will reach. The cone pulls for
 * its whole duration. The chomp is a burst at the maw only after the swallow
 * time has elapsed.
 *
 * <p>Touches no world blocks.
 */
public final class Gulp {

    /**
     * Particles go only to players within this many blocks of the spawn point.
     */
    private static final double REACH = 64.0;
    /**
     * Cap on a victim's horizontal speed after each pull, in blocks per tick.
     */
    private static final double TOP_SPEED = 0.45;

    private final BossCreature boss;

    private @Nullable BossAttack attack;
    private Vec3 facing = Vec3.ZERO;
    private float yaw;
    /**
     * Ticks until the chomp; counted down once per tick call.
     */
    private int left;
    /**
     * Phase at start; if the boss's phase differs later, the attack is dropped.
     */
    private int phase;

    public Gulp(BossCreature boss) {
        this.boss = boss;
    }

    public boolean active() {
        return attack != null;
    }

    public void warn(ServerLevel level, BossAttack attack, @Nullable LivingEntity target, int elapsed) {
        if (elapsed == 1) {
            boss.playSound(ModSounds.of("act.boss.gulp.warn"), 3.0F, 0.35F);
        }
        // Outline every third tick only.
        if (elapsed % 3 != 0) {
            return;
        }
        // Flattened direction to the target, or the boss's own yaw when there is none.
        Vec3 dir = target == null
                ? Vec3.directionFromRotation(0, boss.getYRot())
                : new Vec3(target.getX() - boss.getX(), 0, target.getZ() - boss.getZ()).normalize();
        // Marker scale grows from 0.6 toward 1.4 across the windup; windup 30 at elapsed 15 gives
        // 1.0. The max guards a zero windup.
        float size = 0.6F + 0.8F * (float) elapsed / Math.max(1, attack.windup());
        edges(level, dir, attack, size);
    }

    public void start(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        this.attack = attack;
        this.phase = boss.phase();
        if (target != null) {
            // Yaw in the game's convention: a target due +X gives atan2(-1, 0) = -90 degrees,
            // which directionFromRotation maps back to (1, 0, 0).
            this.yaw = (float) Math.toDegrees(
                    Math.atan2(-(target.getX() - boss.getX()), target.getZ() - boss.getZ()));
        } else {
            this.yaw = boss.getYRot();
        }
        this.facing = Vec3.directionFromRotation(0, yaw);
        // At least 10 ticks pass before the chomp, whatever the duration.
        this.left = Math.max(10, attack.duration());

        boss.playSound(ModSounds.of("act.boss.gulp"), 3.5F, 0.30F);
        boss.playSound(ModSounds.layer(SoundEvents.ELDER_GUARDIAN_CURSE), 1.0F, 0.40F);
    }

    public void tick(ServerLevel level) {
        BossAttack attack = this.attack;
        if (attack == null) {
            return;
        }
        if (!boss.isAlive() || boss.phase() != phase) {
            // Dead boss, or the phase changed mid-attack.
            release();
            return;
        }
        // The boss is pinned to the start yaw so the cone cannot swing onto new victims.
        boss.setYRot(yaw);
        boss.setYBodyRot(yaw);
        boss.setYHeadRot(yaw);

        Vec3 maw = mouth();
        double reach = Math.max(4.0, attack.range());
        Vec3 side = new Vec3(-facing.z, 0, facing.x);
        int color = color();

        for (int i = 0; i < 3; i++) {
            // Each particle spawns between 2 blocks and the reach, within the cone's widening
            // half-width, and drifts at 9% of its offset back toward the maw.
            double along = 2.0 + boss.getRandom().nextDouble() * (reach - 2.0);
            double across = (boss.getRandom().nextDouble() * 2.0 - 1.0) * (0.6 + 0.5 * along);
            Vec3 at = maw.add(facing.scale(along)).add(side.scale(across))
                    .add(0, (boss.getRandom().nextDouble() - 0.6) * 2.0, 0);
            Vec3 flow = maw.subtract(at).scale(0.09);
            Sprays.fling(
                    level, new BossParticle(signature(), color, 1.3F), at, flow, 2.0);
        }

        if (boss.tickCount % 4 == 0) {
            edges(level, facing, attack, 1.5F);
            if (boss.tickCount % 12 == 0) {
                boss.playSound(ModSounds.layer(SoundEvents.BREEZE_INHALE), 2.5F,
                        0.30F + boss.getRandom().nextFloat() * 0.1F);
            }
            List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                    boss.getBoundingBox().inflate(Math.hypot(reach, 1.0 + 0.5 * reach) + 2.0), this::foe);
            for (LivingEntity victim : caught) {
                Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
                Vec3 rel = at.subtract(maw);
                // Projects the victim onto the facing and its sideways axis; the half-width 1 +
                // 0.5 * along matches the rows drawn by edges.
                double along = rel.x * facing.x + rel.z * facing.z;
                double off = Math.abs(rel.x * side.x + rel.z * side.z);
                // The cone widens as it recedes.
                if (along < -1.0 || along > reach
                        || off > 1.0 + 0.5 * Math.max(0, along)
                        || Math.abs(rel.y) > 4.0
                        || !visible(level, maw, at)) {
                    continue;
                }
                Vec3 pull = new Vec3(maw.x - victim.getX(), 0, maw.z - victim.getZ());
                // Victims within half a block horizontally of the maw are left alone.
                if (pull.lengthSqr() < 0.25) {
                    continue;
                }
                // Full strength at the maw, ~70% at the lip.
                double strength = Math.max(0.0, attack.speed()) * 4.0
                        * (victim.isCrouching() ? 0.5 : 1.0)
                        * (0.70 + 0.30 * (1.0 - along / reach));
                Vec3 want = pull.normalize().scale(strength);
                Vec3 now = victim.getDeltaMovement();
                Vec3 set = new Vec3(now.x + want.x, now.y, now.z + want.z);
                double top = Math.hypot(set.x, set.z);
                // A combined velocity of (0.4, 0.3) has length 0.5 and is scaled to (0.36, 0.27),
                // keeping the direction.
                if (top > TOP_SPEED) {
                    set = new Vec3(set.x / top * TOP_SPEED, now.y, set.z / top * TOP_SPEED);
                }
                // Vertical speed is raised to at least 0.02, so a pulled victim never keeps
                // falling speed on a pull tick.
                victim.setDeltaMovement(set.x, Math.max(set.y, 0.02), set.z);
                // The new velocity has to be sent to the client.
                victim.needsSync = true;
                if (victim instanceof ServerPlayer player) {
                    player.syncVelocity = true;
                }
                Ledge.hold(victim);
            }
        }

        left--;
        // The countdown is checked after the pull, so the last pull tick is also the chomp tick.
        if (left <= 0) {
            chomp(level, attack);
        }
    }

    private void chomp(ServerLevel level, BossAttack attack) {
        // Cleared first, so active() reads false and later ticks return at once.
        this.attack = null;
        Vec3 maw = mouth();
        double radius = Math.max(1.5, attack.radius());
        // The attack's damage is a multiplier on the boss's attack-damage attribute.
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();

        List<LivingEntity> around = level.getEntitiesOfClass(LivingEntity.class,
                boss.getBoundingBox().inflate(radius + 3.0), this::foe);
        for (LivingEntity victim : around) {
            Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
            // The hit test measures from the victim's middle and adds half its width; radius 3
            // with width 0.6 reaches 3.3 blocks.
            if (at.distanceTo(maw) > radius + victim.getBbWidth() * 0.5) {
                continue;
            }
            // The status effect applies only when the hurt call succeeds and the attack names an
            // effect.
            if (victim.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage)
                    && attack.effect() != null) {
                boss.strike(victim, EnumSet.of(attack.effect()));
            }
            // Thrown out along the facing.
            victim.setDeltaMovement(facing.x * 1.2, 0.55, facing.z * 1.2);
            victim.needsSync = true;
            if (victim instanceof ServerPlayer player) {
                player.syncVelocity = true;
            }
            Ledge.hold(victim);
        }

        int color = color();
        send(level, new BossParticle(BossParticle.Kind.RING, color, (float) (radius * 1.2)),
                maw.x, maw.y, maw.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(BossParticle.Kind.SLASH, color, 1.6F),
                maw.x, maw.y + 0.4, maw.z, 2, 0.4, 0.3, 0.4, 0.0);
        Sprays.burst(
                level, new BossParticle(BossParticle.Kind.SPARK, color, 1.6F),
                maw.x, maw.y, maw.z, 18, radius * 0.4, 0.5, radius * 0.4, 0.2);
        Sprays.burst(
                level, new BossParticle(signature(), color, 1.5F),
                maw.x, maw.y, maw.z, 16, radius * 0.4, 0.5, radius * 0.4, 0.25);
        boss.playSound(ModSounds.of("act.boss.gulp.chomp"), 3.0F, 0.40F);
        boss.playSound(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.2F, 0.70F);
    }

    /** Two flat rows of motes marking where the maw will reach. */
    private void edges(ServerLevel level, Vec3 dir, BossAttack attack, float scale) {
        double reach = Math.max(4.0, attack.range());
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Vec3 base = boss.position().add(dir.scale(boss.getBbWidth() * 0.5 + 1.2));
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, color(), scale);
        double y = boss.getY() - 0.8;
        // One pair of motes per whole block of reach, so reach 4 draws 8 motes, 0.8 below the
        // boss's feet.
        for (double along = 1.0; along <= reach; along += 1.0) {
            double width = 1.0 + 0.5 * along;
            for (int edge = -1; edge <= 1; edge += 2) {
                Vec3 at = base.add(dir.scale(along)).add(side.scale(edge * width));
                send(level, mote, at.x, y, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Ends the attack with no chomp and no damage.
     */
    public void release() {
        this.attack = null;
    }

    /**
     * Sits half the boss's width plus 1.2 blocks ahead, at 30% of its height; it relies on facing,
     * which start sets.
     */
    private Vec3 mouth() {
        return boss.position().add(facing.scale(boss.getBbWidth() * 0.5 + 1.2))
                .add(0, boss.getBbHeight() * 0.3, 0);
    }

    private boolean visible(ServerLevel level, Vec3 from, Vec3 to) {
        // Only block collision shapes count; fluids never block the line.
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
        return hit.getType() == HitResult.Type.MISS;
    }

    private int color() {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    private BossParticle.Kind signature() {
        return boss.kind().boss().phase(boss.phase()).particle();
    }

    /**
     * Decides who the pull and bite affect: never the boss itself, dead entities or spectators.
     */
    private boolean foe(LivingEntity entity) {
        // Hostile creatures of the boss's own world are spared.
        return entity != boss && entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof Creature creature
                && creature.kind().world().equals(boss.kind().world())
                && creature.kind().hostile());
    }

    private static void send(ServerLevel level, ParticleOptions particle,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sent per player so each distance check uses that player's position; the squared compare
        // avoids a square root.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
