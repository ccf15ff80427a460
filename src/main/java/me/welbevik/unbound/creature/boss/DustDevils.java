/*
 * Runs a boss attack in three stages that share instance state. During the windup, warn picks seed
 * spots on its first tick and draws a telegraph over them. Then cast turns each seed into a Devil
 * that chases a foe, and clears the seeds. After that, tick ages, moves, grabs with and draws
 * every live devil, and collapses any that expire or get stuck. A map of recent grabs stops a foe
 * from being hit by every devil at once, and release drops all of this state with no effects.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Boss attack that raises dust devils on open ground near the boss. During the
 * windup ({@code warn}) the seed spots swirl with dust; on {@code cast} each seed
 * becomes a devil that chases a foe and lifts, damages and flings any foe it
 * reaches. Fiery devils come from attacks with the heat effect.
 */
public final class DustDevils {
    /**
     * Players farther than this from a particle don't receive it; send compares squared distances,
     * so the limit is 4096.
     */
    private static final double REACH = 64.0;
    /** Body height at full growth. */
    private static final double HEIGHT = 4.6;
    /** Highest a foe may stand above the devil's base and still be caught. */
    private static final double GRIP = 3.2;
    /** Most the heading turns toward the foe per tick. */
    private static final double TURN = Math.toRadians(3.2);
    /** Ticks to reach full speed, to grow in, and to fade out. */
    private static final int SPEED_UP = 24, GROW = 8, FADE = 12;
    /** Most devils alive at once; the oldest goes first. */
    private static final int LIMIT = 6;
    /** Ticks before the same foe can be grabbed again. */
    private static final int RECATCH = 30;
    /** Ticks a devil coasts straight on after a grab. */
    private static final int PASS = 40;
    /** Sideways offset from the foe for flanking chasers, in blocks. */
    private static final double FLANK = 2.8;
    /** Age up to which a blocked devil is kept alive. */
    private static final int GRACE = 16;
    /**
     * Players whose eyes are within this distance of a particle don't receive it, so dust is not
     * drawn right in front of a caught foe's eyes.
     */
    private static final double CLEAR = 1.6;
    /** Base dust palette. */
    private static final int DUST       = 0xD39A64;
    /**
     * Body colour of devils from attacks with the heat effect, used in place of DUST.
     */
    private static final int FIRE       = 0xFF8A3A;
    private static final int GRIT       = 0xA65E44;
    /**
     * Floor mark left under an ordinary devil every other tick; SCORCH replaces it for fiery
     * devils.
     */
    private static final int TRACK      = 0x2C150D;
    private static final int SCORCH     = 0x3C1408;

    /**
     * Owner of the attack; it supplies the position, random numbers, sound source, damage source
     * and current phase.
     */
    private final BossCreature boss;

    /**
     * One live column. The final fields are fixed when cast creates it, and move and grab update
     * the rest each tick.
     */
    private static final class Devil {
        /**
         * Source of speed, radius, damage, effect and duration for this devil.
         */
        final BossAttack attack;
        final int color;
        final BossParticle.Kind glint;
        final boolean fiery;
        /**
         * Random phase in radians, set by cast, so devils raised together don't swirl or wobble in
         * step.
         */
        final double shift;
        /**
         * Lifetime in ticks; tick collapses the devil once age reaches it.
         */
        final int life;
        Vec3 at, heading;
        @Nullable UUID target;
        /** Chase side: -1 or +1 heads for a flank of the foe, 0 heads straight at it. */
        int flank;
        /** Ticks left coasting straight after a grab. */
        int pass;
        /**
         * Ticks lived; tick raises it before anything else, so the first move sees age 1.
         */
        int age;

        Devil(BossAttack attack, int color, BossParticle.Kind glint, Vec3 at, Vec3 heading, double shift) {
            this.attack = attack;
            this.color = color;
            this.glint = glint;
            this.fiery = attack.effect() == Ability.HEAT;
            this.shift = shift;
            // At least 40 ticks, even when the attack's duration is shorter or zero.
            this.life = Math.max(40, attack.duration());
            this.at = at;
            this.heading = heading;
        }

        /**
         * Grows in over GROW ticks and fades over the last FADE, capped at 1. Age 0 gives 2/8 =
         * 0.25 and age 6 reaches 1.0. With life 40, age 34 gives 6/12 = 0.5 and age 39 gives 1/12.
         * At age == life the value is 0.
         */
        double growth() {
            return Math.min(1.0, Math.min((age + 2.0) / GROW, (life - age) / (double) FADE));
        }

        int body() {
            return fiery ? FIRE : DUST;
        }
    }

    /**
     * Seed spots placed by place, drawn by warn, then turned into devils and cleared by cast.
     */
    private final List<Vec3> seeds = new ArrayList<>();
    /**
     * Kept in creation order, so removing the first entry drops the oldest devil.
     */
    private final List<Devil> devils = new ArrayList<>();
    /**
     * Game time of each foe's last grab, shared by all devils, so a grab by one devil protects
     * that foe from every devil for RECATCH ticks.
     */
    private final Map<UUID, Long> caught = new HashMap<>();

    public DustDevils(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Telegraph: picks the seed spots on the first tick, then swirls dust over
     * them that grows as the windup runs on.
     */
    public void warn(ServerLevel level, BossAttack attack, @Nullable LivingEntity target, int age) {
        // Seeds are chosen only on the first windup tick; cast places them itself if this never
        // ran.
        if (age == 1) {
            place(level, attack, target);
            for (Vec3 seed : seeds) {
                level.playSound(null, seed.x, seed.y, seed.z, ModSounds.of("act.boss.devils.warn"),
                        boss.getSoundSource(), 1.8F, 0.55F);
            }
        }
        // Windup progress from 0 to 1; the max(1, …) keeps a zero windup from dividing by zero.
        double ramp = Math.min(1.0, (double) age / Math.max(1, attack.windup()));
        int accent = color();
        // Same rule as Devil.fiery, since no Devil exists yet during the windup.
        int body = attack.effect() == Ability.HEAT ? FIRE : DUST;

        for (int s = 0; s < seeds.size(); s++) {
            Vec3 at = seeds.get(s);
            if (age == 1 || age % 5 == 0) {
                send(level, new BossParticle(BossParticle.Kind.RUNE, accent, 2.2F),
                        at.x, at.y + 0.2, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            for (int arm = 0; arm < 2; arm++) {
                // The height on the swirl cycles from 0 to 1 at 0.23 per tick, with the two arms
                // half a cycle apart. It is then scaled by 0.3 + 1.8 × ramp, so early dust stays
                // within 0.3 blocks of the floor and late dust climbs to 2.1.
                double t = ((age * 0.23) + arm * 0.5) % 1.0 * (0.3 + 1.8 * ramp);
                // The s × 1.7 term offsets each seed, so neighbouring swirls don't turn in step.
                double angle = age * 0.7 + arm * Math.PI + s * 1.7 + t * 1.6;
                double r = width(t) * (0.6 + 0.4 * ramp);
                // The velocity (-sin, cos) is tangent to the circle, so each puff carries on
                // around the seed after it spawns.
                fling(level, new BossParticle(BossParticle.Kind.DUST, body, (float) (0.30 + 0.12 * t)),
                        at.x + Math.cos(angle) * r, at.y + 0.1 + t, at.z + Math.sin(angle) * r,
                        -Math.sin(angle) * 0.06, 0.02, Math.cos(angle) * 0.06);
            }
            if (age % 2 == 0) {
                BossParticle spot = new BossParticle(BossParticle.Kind.MOTE, accent, 1.4F);
                // The ring of six motes closes from radius 2.0 to 0.6 as the windup completes.
                double r = 2.0 - 1.4 * ramp;
                for (int k = 0; k < 6; k++) {
                    double a = age * 0.28 + k * Math.PI / 3.0;
                    send(level, spot, at.x + Math.cos(a) * r, at.y + 0.12, at.z + Math.sin(a) * r,
                            1, 0.0, 0.0, 0.0, 0.0);
                }
                crumbs(level, at, 2, 0.4);
            }
        }
    }

    /**
     * Turns every seed into a devil, spreading them over the foes near the boss, then clears the
     * seeds.
     */
    public void cast(ServerLevel level, BossAttack attack) {
        if (seeds.isEmpty()) {
            place(level, attack, boss.getTarget());
        }
        int accent = color();
        BossParticle.Kind glint = boss.kind().boss().phase(boss.phase()).particle();

        // Foes are gathered once per cast; claimed[i] counts how many new devils have chosen foe
        // i.
        List<LivingEntity> foes = foes(level, 40.0);
        int[] claimed = new int[foes.size()];
        for (Vec3 seed : seeds) {
            // Each devil starts heading straight out from the boss. A seed at the boss's centre
            // falls back to the boss's facing, because normalizing a zero vector gives no
            // direction.
            Vec3 out = new Vec3(seed.x - boss.getX(), 0.0, seed.z - boss.getZ());
            Vec3 heading = out.lengthSqr() < 1.0e-4
                    ? Vec3.directionFromRotation(0.0F, boss.getYRot())
                    : out.normalize();
            Devil devil = new Devil(attack, accent, glint, seed, heading, boss.getRandom().nextDouble() * Math.PI * 2.0);
            int pick = -1;
            // The foe with the fewest chasers so far, the nearest one on a tie.
            for (int i = 0; i < foes.size(); i++) {
                // With two foes and three seeds, the first seed takes the nearer foe, the second
                // takes the other, and the third takes whichever is nearer once both have one
                // chaser.
                if (pick < 0
                        || claimed[i] < claimed[pick]
                        || (claimed[i] == claimed[pick]
                            && foes.get(i).distanceToSqr(seed) < foes.get(pick).distanceToSqr(seed))) {
                    pick = i;
                }
            }
            if (pick >= 0) {
                // The first chaser comes straight in; later ones alternate flanks.
                devil.flank = claimed[pick] == 0 ? 0 : (claimed[pick] % 2 == 1 ? 1 : -1);
                claimed[pick]++;
                devil.target = foes.get(pick).getUUID();
            }
            // Past the cap, drop the oldest devil.
            while (devils.size() >= LIMIT) {
                devils.removeFirst();
            }
            devils.add(devil);
            send(level, new BossParticle(BossParticle.Kind.RING, accent, 1.3F),
                    seed.x, seed.y + 0.2, seed.z, 1, 0.0, 0.0, 0.0, 0.0);
            send(level, new BossParticle(BossParticle.Kind.DUST, devil.body(), 0.8F),
                    seed.x, seed.y + 0.6, seed.z, 10, 0.5, 0.4, 0.5, 0.1);
            crumbs(level, seed, 10, 0.7);
            level.playSound(null, seed.x, seed.y, seed.z, ModSounds.of("act.boss.devils"),
                    boss.getSoundSource(), 1.6F, 0.6F);
        }
        // Cleared so the next windup starts from fresh seeds.
        seeds.clear();
        boss.playSound(ModSounds.layer(SoundEvents.BREEZE_WHIRL), 2.0F, 0.45F);
    }

    /**
     * Per-tick update. Expiry is checked before moving, and grab runs after move so it tests the
     * new position. Removal goes through the iterator so the list can shrink during the loop.
     */
    public void tick(ServerLevel level) {
        if (devils.isEmpty()) {
            // Grab times are only dropped once no devil is left, so the RECATCH guard holds across
            // overlapping casts.
            if (!caught.isEmpty()) {
                caught.clear();
            }
            return;
        }
        Iterator<Devil> each = devils.iterator();
        while (each.hasNext()) {
            Devil devil = each.next();
            devil.age++;
            // Expiry ends in a quiet collapse; a devil that can't move gets the larger blocked
            // collapse.
            if (devil.age >= devil.life) {
                collapse(level, devil, false);
                each.remove();
                continue;
            }
            if (!move(level, devil)) {
                collapse(level, devil, true);
                each.remove();
                continue;
            }
            grab(level, devil);
            draw(level, devil);
        }
    }

    /**
     * Drops all seeds, devils and grab times at once, with no collapse effects.
     */
    public void release() {
        seeds.clear();
        devils.clear();
        caught.clear();
    }

    /** Fans seed spots out from the boss toward the target, on open ground near the boss's height. */
    private void place(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        seeds.clear();
        // At least one seed is tried, even when the attack's count is zero or less.
        int count = Math.max(1, attack.count());
        // Gives the bearing in atan2(z, x) form. With no target, yaw + 90° converts Minecraft yaw,
        // which faces (-sin, cos), to the same form.
        double bearing = target != null
                ? Math.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX())
                : Math.toRadians(boss.getYRot() + 90.0F);
        // Seeds spread over 70° in total. For a count of 3, fan takes the values -1, 0 and 1, so
        // the seeds sit at -35°, 0° and +35° from the bearing.
        double arc = count == 1 ? 0.0 : Math.toRadians(70.0) / (count - 1);
        // Just outside the boss's body: half its width plus two blocks.
        double outer = boss.getBbWidth() * 0.5 + 2.0;
        for (int i = 0; i < count; i++) {
            double fan = i - (count - 1) / 2.0;
            Vec3 spot = null;
            // Tries drifts of about 15° and 30° to either side, and for each drift radius changes
            // of 0, -1, +1 and -2 blocks. The first spot that passes is kept.
            for (double drift : new double[] {0.0, -0.26, 0.26, -0.52, 0.52}) {
                double angle = bearing + fan * arc + drift;
                for (double grow : new double[] {0.0, -1.0, 1.0, -2.0}) {
                    double radius = outer + grow;
                    Vec3 ground = ground(level, boss.getX() + Math.cos(angle) * radius,
                            boss.getY() + 1.0, boss.getZ() + Math.sin(angle) * radius);
                    // Rejects spots with no ground, ground more than 2 blocks above or below the
                    // boss's feet, no room to stand, or no room 1.5 blocks farther out, which is
                    // the devil's first heading.
                    if (ground == null || Math.abs(ground.y - boss.getY()) > 2.0
                            || !open(level, ground)
                            || !open(level, ground.add(Math.cos(angle) * 1.5, 0.0, Math.sin(angle) * 1.5))) {
                        continue;
                    }
                    spot = ground;
                    break;
                }
                if (spot != null) {
                    break;
                }
            }
            // Copied into an effectively final local so the lambda can use it.
            Vec3 found = spot;
            // Drops any spot within about 1.41 blocks (squared distance 2) of an earlier seed, so
            // there may be fewer seeds than count.
            if (found != null && seeds.stream().noneMatch(seed -> seed.distanceToSqr(found) < 2.0)) {
                seeds.add(found);
            }
        }
    }

    /** Steers the devil toward its foe and steps it along the ground; false when it is stuck. */
    private boolean move(ServerLevel level, Devil devil) {
        // May also change devil.target when the old foe is gone or too far away.
        LivingEntity foe = target(level, devil);
        double angle = Math.atan2(devil.heading.z, devil.heading.x);
        // A small sinusoidal wobble of up to 0.012 rad per tick is always applied, even while
        // coasting.
        double turn = Math.sin(devil.age * 0.21 + devil.shift) * 0.012;
        if (devil.pass > 0) {
            // Just grabbed: keep going straight for a while.
            devil.pass--;
        } else if (foe != null) {
            // Aim at a point beside the foe on this devil's flank.
            double ex = foe.getX() - devil.at.x, ez = foe.getZ() - devil.at.z;
            // Clamped so the division below stays finite when the devil sits on the foe.
            double gap = Math.max(0.01, Math.hypot(ex, ez));
            double offset = FLANK * devil.flank;
            // The goal is the foe shifted sideways by FLANK × flank along the perpendicular (-ez,
            // ex)/gap. Flank 0 aims at the foe itself, and ±1 aims 2.8 blocks to either side.
            double goal = Math.atan2(foe.getZ() + (ex / gap) * offset - devil.at.z,
                    foe.getX() - (ez / gap) * offset - devil.at.x);
            // Wraps the angle difference into [-π, π] so the devil turns the short way, then
            // clamps it to 3.2° per tick.
            double steer = Math.atan2(Math.sin(goal - angle), Math.cos(goal - angle));
            turn += Math.max(-TURN, Math.min(TURN, steer));
        }
        angle += turn;
        devil.heading = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        // Speed is at least 0.02 and ramps in over SPEED_UP ticks: at age 1 it is 5/24 ≈ 0.21 of
        // full, and it reaches full speed at age 20.
        double speed = Math.max(0.02, devil.attack.speed()) * Math.min(1.0, (devil.age + 4.0) / SPEED_UP);

        double dx = devil.heading.x * speed, dz = devil.heading.z * speed;
        Vec3 step = step(level, devil, dx, dz);
        if (step == null) {
            // Blocked: try sliding along the larger axis, then along the other one.
            boolean xFree = Math.abs(dx) >= Math.abs(dz);
            step = xFree ? step(level, devil, dx, 0.0) : step(level, devil, 0.0, dz);
            boolean sliding = step != null && Math.max(Math.abs(dx), Math.abs(dz)) >= speed * 0.7;
            if (!sliding && devil.age > GRACE) {
                return false;
            }
            if (step == null) {
                step = xFree ? step(level, devil, 0.0, dz) : step(level, devil, dx, 0.0);
                if (step == null) {
                    return devil.age <= GRACE;
                }
            }
        }

        // Takes on the ground height found by step, so the devil follows slopes and steps.
        devil.at = step;
        return true;
    }

    /** The ground at the given offset, or null when the way is blocked. */
    private static @Nullable Vec3 step(ServerLevel level, Devil devil, double dx, double dz) {
        // ground searches down from three blocks above the point given, so this covers from four
        // blocks above the devil's base downward.
        Vec3 ground = ground(level, devil.at.x + dx, devil.at.y + 1.0, devil.at.z + dz);
        // Ground more than one step from the current height is a wall, not a ramp.
        if (ground == null || Math.abs(ground.y - devil.at.y) > 1.2) {
            return null;
        }
        return open(level, ground) ? ground : null;
    }

    /** The devil's foe while it is alive and near, otherwise the nearest foe. */
    private @Nullable LivingEntity target(ServerLevel level, Devil devil) {
        // Keeps the current foe while it is alive and within 48 blocks (48² = 2304). Otherwise it
        // picks the nearest foe from those within 40 blocks of the boss, not of the devil.
        if (devil.target != null && level.getEntity(devil.target) instanceof LivingEntity e
                && e.isAlive() && e.distanceToSqr(devil.at) < 2304.0) {
            return e;
        }
        LivingEntity nearest = null;
        for (LivingEntity e : foes(level, 40.0)) {
            if (nearest == null || e.distanceToSqr(devil.at) < nearest.distanceToSqr(devil.at)) {
                nearest = e;
            }
        }
        // Cleared when no foe is found; the flank chosen at cast is kept for any new foe.
        devil.target = (nearest == null) ? null : nearest.getUUID();
        return nearest;
    }

    /**
     * Damages and flings foes inside the column, each foe at most once per
     * {@link #RECATCH} ticks.
     */
    private void grab(ServerLevel level, Devil devil) {
        // Not until the devil is half grown.
        if (devil.growth() < 0.5) {
            return;
        }
        // Catch radius of at least 0.6 blocks, even for attacks with a smaller radius.
        double reach = Math.max(0.6, devil.attack.radius());
        Vec3 at = devil.at;
        long now = level.getGameTime();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach + 1.0, 4.2, reach + 1.0), this::foe)) {
            if (e instanceof Player gust && (gust.isCreative() || gust.isSpectator())) {
                continue;
            }
            double dx = e.getX() - at.x, dz = e.getZ() - at.z;
            // Caught only when the foe's body reaches within the radius of the axis and its feet
            // are between 0.5 below and GRIP above the base.
            if (Math.hypot(dx, dz) > reach + e.getBbWidth() * 0.5
                    || e.getY() < at.y - 0.5 || e.getY() > at.y + GRIP) {
                continue;
            }
            Long last = caught.get(e.getUUID());
            if (last != null && now - last < RECATCH) {
                continue;
            }
            // Recorded, and the devil set to coast, before damage is tried, so a grab counts even
            // when hurtServer refuses the damage.
            caught.put(e.getUUID(), now);
            devil.pass = PASS;
            // The boss's attack damage attribute times the attack's damage multiplier.
            double hit = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * devil.attack.damage();
            if (e.hurtServer(level, boss.damageSources().mobAttack(boss), (float) hit)) {
                // The effect is applied only when the hit actually landed.
                if (devil.attack.effect() != null) {
                    boss.strike(e, EnumSet.of(devil.attack.effect()));
                }
            }

            // Throw the foe up and around the column.
            double out = Math.hypot(dx, dz);
            // Unit vector pointing out from the axis. A foe within 0.05 of the centre uses the
            // heading turned 90° instead.
            double bx = out < 0.05 ? -devil.heading.z : dx / out;
            double bz = out < 0.05 ? devil.heading.x : dz / out;
            double side = 0.42;
            // Launch speed is 0.62 up, plus 0.22 outward, 0.42 along the perpendicular (-bz, bx)
            // and 0.15 along the heading. The sideways part spins the foe around the column.
            e.setDeltaMovement(bx * 0.22 - bz * side + devil.heading.x * 0.15, 0.62,
                    bz * 0.22 + bx * side + devil.heading.z * 0.15);
            e.needsSync = true;
            e.syncVelocity = true;
            Ledge.hold(e);

            // Effects burst at the foe's mid-height.
            double height = e.getY() + e.getBbHeight() * 0.5;
            send(level, new BossParticle(BossParticle.Kind.DUST, devil.body(), 0.9F),
                    e.getX(), height, e.getZ(), 8, 0.4, 0.5, 0.4, 0.1);
            send(level, new BossParticle(BossParticle.Kind.GRIT, GRIT, 1.3F),
                    e.getX(), height, e.getZ(), 10, 0.3, 0.4, 0.3, 0.25);
            if (devil.fiery) {
                send(level, new BossParticle(BossParticle.Kind.EMBER, FIRE, 1.4F),
                        e.getX(), height, e.getZ(), 10, 0.4, 0.5, 0.4, 0.08);
            }
            level.playSound(null, e.getX(), e.getY(), e.getZ(), ModSounds.of("act.boss.devils.grab"),
                    boss.getSoundSource(), 1.4F, 0.75F);
            if (devil.fiery) {
                level.playSound(null, e.getX(), e.getY(), e.getZ(), ModSounds.layer(SoundEvents.FIRECHARGE_USE),
                        boss.getSoundSource(), 1.2F, 0.7F);
            }
        }
    }

    /**
     * Draws the column. Two arms of three strands spiral up to HEIGHT × growth, with a base swirl,
     * floor marks, grit, glints and embers at fixed tick intervals.
     */
    private void draw(ServerLevel level, Devil devil) {
        double growth = devil.growth();
        double height = HEIGHT * growth;
        Vec3 at = devil.at;
        int body = devil.body();

        for (int arm = 0; arm < 2; arm++) {
            for (int strand = 0; strand < 3; strand++) {
                // The 0.5 arm offset and 0.167 strand offsets spread the six dust points almost
                // evenly over one cycle.
                double t = ((devil.age * 0.21) + arm * 0.5 + strand * 0.167 + devil.shift) % 1.0;
                double y = t * height;
                // Widens toward the top: at full growth, r runs from 0.32 at the base to about
                // 1.06 at 4.6 blocks.
                double r = (0.5 + 0.5 * growth) * width(y);
                double angle = devil.age * 0.62 + arm * Math.PI + y * 1.4 + devil.shift;
                // Climbing the wall.
                double rise = 0.05 + 0.012 * y;
                // Tangential speed grows from 0.05 at the base to about 0.105 at the top, so the
                // upper dust spins faster.
                fling(level, new BossParticle(BossParticle.Kind.DUST, body, (float) (0.32 + 0.12 * y)),
                        at.x + Math.cos(angle) * r, at.y + 0.1 + y, at.z + Math.sin(angle) * r,
                        -Math.sin(angle) * rise, 0.015, Math.cos(angle) * rise);
            }
        }
        // A small swirl around the base.
        double eye = devil.age * 1.3 + devil.shift;
        fling(level, new BossParticle(BossParticle.Kind.DUST, body, 0.55F),
                at.x + Math.cos(eye) * 0.6, at.y + 0.15, at.z + Math.sin(eye) * 0.6,
                Math.cos(eye) * 0.05, 0.01, Math.sin(eye) * 0.05);
        // Track mark, floor crumbs, and grit thrown out of the column.
        if (devil.age % 2 == 0) {
            send(level, new BossParticle(BossParticle.Kind.MOTE, devil.fiery ? SCORCH : TRACK, 2.2F),
                    at.x, at.y + 0.04, at.z, 1, 0.15, 0.0, 0.15, 0.0);
            crumbs(level, at, 3, 0.45);

            // Grit leaves from a random height in the lower 70% of the column, just outside its
            // width. Its sideways velocity is mostly tangential, at 0.2, with 0.05 outward.
            double up = boss.getRandom().nextDouble() * height * 0.7;
            double makeup = boss.getRandom().nextDouble() * Math.PI * 2.0;
            double mr = width(up) + 0.15;
            fling(level, new BossParticle(BossParticle.Kind.GRIT, GRIT, 1.1F),
                    at.x + Math.cos(makeup) * mr, at.y + 0.3 + up, at.z + Math.sin(makeup) * mr,
                    -Math.sin(makeup) * 0.2 + Math.cos(makeup) * 0.05, 0.12,
                    Math.cos(makeup) * 0.2 + Math.sin(makeup) * 0.05);
        }
        // Every third tick, one glint in the phase's particle kind and colour appears at a random
        // point inside the column.
        if (devil.age % 3 == 0) {
            double y = boss.getRandom().nextDouble() * height;
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
            double r = width(y) * 0.6 * growth;
            send(level, new BossParticle(devil.glint, devil.color, 1.3F),
                    at.x + Math.cos(angle) * r, at.y + 0.2 + y, at.z + Math.sin(angle) * r,
                    1, 0.05, 0.05, 0.05, 0.02);
        }
        if (devil.fiery) {
            double y = boss.getRandom().nextDouble() * height * 0.8;
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
            fling(level, new BossParticle(BossParticle.Kind.EMBER, FIRE, 1.3F),
                    at.x + Math.cos(angle) * 0.4, at.y + 0.2 + y, at.z + Math.sin(angle) * 0.4,
                    -Math.sin(angle) * 0.08, 0.08, Math.cos(angle) * 0.08);
        }
        // Occasional ambient sounds.
        if (devil.age % 18 == 0) {
            level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.BREEZE_IDLE_GROUND),
                    boss.getSoundSource(), 1.6F, 0.45F + boss.getRandom().nextFloat() * 0.15F);
        }
        if (devil.age % 25 == 7) {
            level.playSound(null, at.x, at.y, at.z,
                    devil.fiery ? ModSounds.layer(SoundEvents.FIRE_AMBIENT) : ModSounds.layer(SoundEvents.SAND_IDLE),
                    boss.getSoundSource(), 1.4F, 0.6F);
        }
    }

    /**
     * A blocked devil gives about twice the dust, grit and crumbs, a ring and an extra sound; both
     * cases play the sand-fall sound.
     */
    private void collapse(ServerLevel level, Devil devil, boolean blocked) {
        Vec3 at = devil.at;
        int body = devil.body();
        // Growth is 0 at natural expiry, so the 0.3 floor puts the burst around 4.6 × 0.3 = 1.38
        // blocks high rather than on the floor.
        double height = HEIGHT * Math.max(0.3, devil.growth());
        send(level, new BossParticle(BossParticle.Kind.DUST, body, 0.9F), at.x, at.y + height * 0.5, at.z,
                blocked ? 16 : 8, 0.6, height * 0.3, 0.6, blocked ? 0.16 : 0.05);
        send(level, new BossParticle(BossParticle.Kind.GRIT, GRIT, 1.2F), at.x, at.y + height * 0.4, at.z,
                blocked ? 14 : 6, 0.4, height * 0.25, 0.4, 0.2);
        crumbs(level, at, blocked ? 12 : 6, 0.7);
        if (blocked) {
            send(level, new BossParticle(BossParticle.Kind.RING, devil.color, 1.1F), at.x, at.y + 1.2, at.z,
                    1, 0.0, 0.0, 0.0, 0.0);
            level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.boss.devils.collapse"),
                    boss.getSoundSource(), 1.5F, 0.5F);
        }
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.SAND_FALL),
                boss.getSoundSource(), 1.3F, blocked ? 0.6F : 0.8F);
    }

    /** Crumbs of the block under the point, kicked up. */
    private void crumbs(ServerLevel level, Vec3 at, int count, double radius) {
        // Samples the block half a block below the point; air gives no crumbs.
        BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (under.isAir()) {
            return;
        }
        send(level, new BlockParticleOption(ParticleTypes.BLOCK, under), at.x, at.y + 0.15, at.z,
                count, radius, 0.08, radius, 0.15);
    }

    /**
     * Collects every valid foe whose box meets the boss's box grown by radius. Creative and
     * spectator players are left out both here and for the boss's own target.
     */
    private List<LivingEntity> foes(ServerLevel level, double radius) {
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                boss.getBoundingBox().inflate(radius), this::foe)) {
            if (e instanceof Player gust && (gust.isSpectator() || gust.isCreative())) {
                continue;
            }
            found.add(e);
        }
        // The boss's own target counts even when it is out of range.
        LivingEntity aggro = boss.getTarget();
        if (aggro != null && aggro.isAlive() && !found.contains(aggro) && foe(aggro)) {
            if (!(aggro instanceof Player gust && (gust.isSpectator() || gust.isCreative()))) {
                found.add(aggro);
            }
        }
        return found;
    }

    /** Living entities other than bosses and hostile creatures of the boss's world. */
    private boolean foe(LivingEntity entity) {
        return entity != boss
                && entity.isAlive()
                && !(entity instanceof BossCreature)
                && !(entity instanceof Creature other
                    && other.kind().world().equals(boss.kind().world())
                    && other.kind().hostile());
    }

    /**
     * True when a 0.6-wide box from 0.5 to 2.8 blocks above the point meets no block collision
     * shape.
     */
    private static boolean open(ServerLevel level, Vec3 at) {
        AABB body = new AABB(at.x - 0.3, at.y + 0.5, at.z - 0.3, at.x + 0.3, at.y + 2.8, at.z + 0.3);
        return level.noBlockCollision(null, body);
    }

    /**
     * Accent colour of the boss's current phase.
     */
    private int color() {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    /**
     * Column radius grows linearly with height: 0.32 at the base and 1.056 at 4.6 blocks.
     */
    private static double width(double y) {
        return 0.32 + 0.16 * y;
    }

    /** Top of the first solid block with free space above, searching down from three blocks up, or null. */
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        // Checks ten cells, from three blocks above y down to six below it.
        BlockPos.MutableBlockPos probe = BlockPos.containing(x, y + 3.0, z).mutable();
        for (int fall = 0; fall < 10; fall++) {
            BlockPos below = probe.below();
            BlockState under = level.getBlockState(below);
            // Stops at the first passable cell whose cell below has a collision shape.
            if (level.getBlockState(probe).getCollisionShape(level, probe).isEmpty()
                    && !under.getCollisionShape(level, below).isEmpty()) {
                // Uses the top of that block's collision shape, so a bottom slab gives half a
                // block; x and z are returned unchanged.
                return new Vec3(x, below.getY() + under.getCollisionShape(level, below).max(Direction.Axis.Y), z);
            }
            probe.move(0, -1, 0);
        }
        return null;
    }

    /**
     * With a count of 0, sendParticles treats the offsets as one particle's velocity scaled by
     * speed; a speed of 1 keeps them as given.
     */
    private static void fling(ServerLevel level, ParticleOptions particle,
            double x, double y, double z, double vx, double vy, double vz) {
        send(level, particle, x, y, z, 0, vx, vy, vz, 1.0);
    }

    /**
     * Sends to each player one at a time, so the REACH and CLEAR filters apply per player.
     */
    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
            int count, double sx, double sy, double sz, double speed) {
        for (ServerPlayer player : level.players()) {
            // Only nearby players, and not those whose eyes are right at the particle.
            if (player.distanceToSqr(x, y, z) <= REACH * REACH
                    && player.getEyePosition().distanceToSqr(x, y, z) >= CLEAR * CLEAR) {
                level.sendParticles(player, particle, true, false, x, y, z, count, sx, sy, sz, speed);
            }
        }
    }
}
