/*
 * Runs one area attack for a boss as a storm that lasts many ticks. The boss calls warn on each
 * wind-up tick, then cast once to start the storm, then tick on every server tick; release or calm
 * ends it. prepare fixes a center on the ground under the target, or under the boss, and sets a
 * calm eye a few blocks away. Each tick then moves the eye, draws the storm, swirls foes around
 * the center and queues lightning strikes that count down before they hit. All of these share the
 * center, eye, timers and strike list, so a storm only makes sense after prepare has run.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ship.HullCover;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The cyclone's whole move, owned in one place: the eye wandering through the fight, the wind that swirls
 * everything around it, the lightning that marks where it lands before it does, and the calm at the end.
 */
public final class Cyclone {

    /**
     * Particles are sent only to players within this distance of the spot; send compares squared
     * distances.
     */
    private static final double REACH = 64.0;
    /**
     * The fixed colour of the eye, its rune and the closing burst, unlike color(), which follows
     * the boss phase.
     */
    private static final int CALM = 0xFFF2C8;
    /**
     * The most horizontal speed the wind may leave on an entity; vertical speed is never capped.
     */
    private static final double TOP_SPEED = 0.4;

    /**
     * left is a one-element array so the removeIf lambda can count it down, since record fields
     * are final; total keeps the starting fuse so the warning ring can show how far along it is.
     */
    private record Strike(Vec3 at, int[] left, int total) {}

    private final BossCreature boss;
    /**
     * Non-null from prepare until release; active() reports exactly this.
     */
    private @Nullable BossAttack attack;
    private Vec3 center = Vec3.ZERO;
    private Vec3 eye = Vec3.ZERO;
    private double heading;
    private double turn;
    /**
     * left counts down the storm's ticks; total is the full duration, 0 before cast and after
     * release, which tells tick and calm whether a storm was ever started.
     */
    private int left;
    private int total;
    /**
     * Ticks until the next round of strikes is marked.
     */
    private int strikeIn;
    /**
     * The boss phase when the storm was prepared; tick ends the storm as soon as it changes.
     */
    private int phase;
    private final List<Strike> strikes = new ArrayList<>();

    public Cyclone(BossCreature boss) {
        this.boss = boss;
    }

    public boolean active() {
        return attack != null;
    }

    /** The wind-up: the eye is placed on the first tick and the storm gathers toward it. */
    public void warn(ServerLevel level, BossAttack attack, @Nullable LivingEntity target, int windup) {
        // prepare runs on the first wind-up tick, or whenever a different attack arrives, so
        // center and eye always belong to the current attack.
        if (windup == 1 || this.attack != attack) prepare(level, attack, target);
        int color = color();
        // Every other tick the eye is drawn, growing brighter over the wind-up: tick 10 of 20
        // gives 0.6 + 0.4 × 0.5 = 0.8.
        if (windup % 2 == 0) drawEye(level, attack, 0.6 + 0.4 * (double) windup / Math.max(1, attack.windup()));

        double reach = Math.max(6.0, attack.range());
        // Three motes start 60–100% of the reach from the center, moving a quarter block inward
        // plus 0.3 sideways, so they spiral in toward it.
        for (int i = 0; i < 3; i++) {
            double a = boss.getRandom().nextDouble() * Math.PI * 2;
            double d = reach * (0.6 + boss.getRandom().nextDouble() * 0.4);
            Vec3 at = new Vec3(center.x + Math.cos(a) * d, center.y + 0.5 + boss.getRandom().nextDouble() * 4,
                center.z + Math.sin(a) * d);
            Vec3 off = new Vec3(center.x - at.x, 0, center.z - at.z).normalize();
            Vec3 rot = off.scale(0.25).add(-off.z * 0.3, 0, off.x * 0.3);
            Sprays.fling(level, new BossParticle(signature(), color, 1.4F), at, rot);
        }
        // The warning sounds play only once, on the first wind-up tick.
        if (windup == 1) {
            boss.playSound(ModSounds.of("act.boss.cyclone.warn"), 3.0F, 0.4F);
            boss.playSound(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.5F, 1.4F);
        }
    }

    private void prepare(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        this.attack = attack;
        this.phase = boss.phase();
        this.left = 0;
        strikes.clear();

        // If no floor is found, the center falls back to the raw position, which may be in the
        // air.
        Vec3 from = target != null ? target.position() : boss.position();
        Vec3 seat = ground(level, from.x, from.y + 1, from.z);
        center = seat != null ? seat : from;
        eye = center;

        // The eye starts on the ground a few blocks from the center, trying the widest ring first.
        double a0 = boss.getRandom().nextDouble() * Math.PI * 2;
        // Twelve angles 30° apart are tried on rings of 6, 5 and 4 blocks, and the first floor
        // within 2 blocks of the center's height wins; if none qualifies, the eye stays on the
        // center.
        rings:
        for (double ring : new double[]{6, 5, 4}) {
            for (int i = 0; i < 12; i++) {
                double a = a0 + i * Math.PI / 6;
                Vec3 p = ground(level, center.x + Math.cos(a) * ring, center.y + 1, center.z + Math.sin(a) * ring);
                if (p != null && Math.abs(p.y - center.y) <= 2) {
                    eye = p;
                    // The heading starts along the ring's tangent, so the eye's first steps go
                    // around the center rather than toward it.
                    heading = a + Math.PI / 2;
                    break rings;
                }
            }
        }
        turn = 0;
    }

    /** The strike: starts the storm, its duration and the first lightning timer. */
    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        // Skips prepare when warn already set up this attack, which keeps the eye where the
        // wind-up showed it.
        if (this.attack != attack) prepare(level, attack, target);
        // The storm lasts at least 40 ticks, and strikes come at most once per 10 ticks.
        total = Math.max(40, attack.duration());
        left = total;
        strikeIn = Math.max(10, attack.delay());

        boss.playSound(ModSounds.of("act.boss.cyclone"), 2.5F, 0.6F);
        boss.playSound(ModSounds.layer(SoundEvents.BREEZE_WHIRL), 3.0F, 0.5F);
        send(level, new BossParticle(BossParticle.Kind.RING, CALM, (float) (attack.radius() * 1.6)),
            eye.x, eye.y + 0.2, eye.z, 1, 0, 0, 0, 0);
    }

    public void tick(ServerLevel level) {
        BossAttack attack = this.attack;
        if (attack == null) return;
        // A dead boss or a new phase cuts the storm short, pending strikes included.
        if (!boss.isAlive() || boss.phase() != phase) {
            calm(level, attack);
            return;
        }

        // Strikes are ticked before the duration check, so bolts marked late in the storm still
        // land after it runs out.
        tickStrikes(level, attack);
        if (left <= 0) {
            // If tick runs before cast, left and total are both 0, so it returns without ending
            // anything; after the storm, calm waits until every strike has fallen.
            if (total > 0 && strikes.isEmpty()) calm(level, attack);
            return;
        }
        left--;

        moveEye(level, attack);
        // Halfway through, for example at left 50 of 100, the eye swerves by a fixed angle and
        // flashes a wider ring with a chime.
        if (left == total / 2) {
            heading += 2.670353755551324;
            send(level, new BossParticle(BossParticle.Kind.RING, CALM, (float) (attack.radius() * 1.8)),
                eye.x, eye.y + 0.2, eye.z, 1, 0, 0, 0, 0);
            level.playSound(null, eye.x, eye.y, eye.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                boss.getSoundSource(), 2.0F, 1.4F);
        }
        if (left % 2 == 0) drawEye(level, attack, 1.0);
        storm(level, attack);
        if (left % 2 == 0) wind(level, attack);
        // strikeIn drops every tick; on reaching 0 it resets and a new round of strikes is marked.
        if (--strikeIn <= 0) {
            strikeIn = Math.max(10, attack.delay());
            mark(level, attack);
        }
        if (left % 40 == 0) {
            boss.playSound(ModSounds.layer(SoundEvents.BREEZE_WHIRL), 2.5F, 0.45F + boss.getRandom().nextFloat() * 0.1F);
        }
        // Keeps total positive once the count hits 0, so later ticks take the ended branch and
        // call calm.
        if (left == 0) total = Math.max(1, total);
    }

    /** The eye wanders inside the storm, turning now and then, and only onto ground it can stand on. */
    private void moveEye(ServerLevel level, BossAttack attack) {
        // Every 30 ticks the eye picks a new steady drift of up to ±0.04 radians per tick.
        if (left % 30 == 0) turn = (boss.getRandom().nextDouble() - 0.5) * 0.08;
        heading += turn;

        double speed = Math.max(0.02, attack.speed());
        // Keeps the whole eye inside the storm: range 12 with radius 3 leaves a reach of 8, and
        // never less than 3.
        double reach = Math.max(3.0, attack.range() - attack.radius() - 1.0);
        // Headings are tried from straight ahead through wider swerves to a full reverse; the
        // first step that passes every check becomes the new heading, and if none passes the eye
        // stays put this tick.
        for (double turnBy : new double[]{0.0, 0.6, -0.6, 1.2, -1.2, 1.9, -1.9, Math.PI}) {
            double h = heading + turnBy;
            double x = eye.x + Math.cos(h) * speed;
            double z = eye.z + Math.sin(h) * speed;
            if (Math.hypot(x - center.x, z - center.z) > reach) continue;
            Vec3 floor = ground(level, x, eye.y + 1, z);
            // A step may not climb or drop more than 1.2 blocks, which stops the eye from falling
            // off ledges.
            if (floor == null || Math.abs(floor.y - eye.y) > 1.2) continue;
            // Floor must also lie one eye-radius further along, so the eye turns away before its
            // ring reaches an edge.
            if (ground(level, x + Math.cos(h) * attack.radius(), eye.y + 1,
                z + Math.sin(h) * attack.radius()) == null) continue;
            eye = floor;
            heading = h;
            return;
        }
    }

    /** Draws the ring of the eye, a rune at its center and motes rising inside. */
    private void drawEye(ServerLevel level, BossAttack attack, double alpha) {
        // The ring radius is at least 1.5, and its mote count grows with size: radius 3 gives 18 +
        // 12 = 30 motes, turning 0.05 radians per boss tick.
        double r = Math.max(1.5, attack.radius());
        BossParticle wall = new BossParticle(BossParticle.Kind.MOTE, CALM, (float) (1.2 + alpha * 0.5));
        int count = 18 + (int) Math.round(r * 4);
        double turn = boss.tickCount * 0.05;
        for (int i = 0; i < count; i++) {
            double a = turn + i * Math.PI * 2 / count;
            send(level, wall, eye.x + Math.cos(a) * r, eye.y + 0.1, eye.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        if (boss.tickCount % 6 == 0) {
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RUNE, CALM, 2.2F),
                eye.x, eye.y + 0.3, eye.z, 1, 0, 0, 0, 0);
        }
        BossParticle calm = new BossParticle(BossParticle.Kind.MOTE, CALM, 1.1F);
        // Two motes rise straight up from random points in a square the width of the radius.
        for (int i = 0; i < 2; i++) {
            Sprays.fling(level, calm,
                new Vec3(eye.x + (boss.getRandom().nextDouble() - 0.5) * r, eye.y + 0.2,
                    eye.z + (boss.getRandom().nextDouble() - 0.5) * r),
                new Vec3(0, 0.18, 0));
        }
    }

    /** The storm itself: motes whipping around the center, and bolts flickering overhead. */
    private void storm(ServerLevel level, BossAttack attack) {
        double reach = Math.max(6.0, attack.range());
        int color = color();
        // Five motes per tick start 1.5 blocks to 1.5 + reach from the center, skipping the eye,
        // and are pushed 0.35 along the tangent with a slight inward pull.
        for (int i = 0; i < 5; i++) {
            double a = boss.getRandom().nextDouble() * Math.PI * 2;
            double d = 1.5 + boss.getRandom().nextDouble() * reach;
            Vec3 at = new Vec3(center.x + Math.cos(a) * d, center.y + 0.3 + boss.getRandom().nextDouble() * 3.5,
                center.z + Math.sin(a) * d);
            if (inEye(at, attack)) continue;
            Vec3 push = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.35)
                .add(Math.cos(a) * -0.03, 0, Math.sin(a) * -0.03);
            Sprays.fling(level, new BossParticle(signature(), color, 1.5F), at, push, 2.5);
        }
        // A flicker of bolts shows 9 to 13 blocks above the storm every 9 boss ticks.
        if (boss.tickCount % 9 == 0) {
            double a = boss.getRandom().nextDouble() * Math.PI * 2;
            double d = boss.getRandom().nextDouble() * reach;
            send(level, new BossParticle(BossParticle.Kind.BOLT, 0xFFFFFF, 2.2F),
                center.x + Math.cos(a) * d, center.y + 9 + boss.getRandom().nextDouble() * 4,
                center.z + Math.sin(a) * d, 2, 1.0, 0.6, 1.0, 0);
        }
    }

    /** Swirls everything outside the eye around the center, drifting slightly outward. Weaker against a crouch. */
    private void wind(ServerLevel level, BossAttack attack) {
        double reach = Math.max(6.0, attack.range());
        // The box query is only a coarse filter; the exact check is the circle test below.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(reach, 6, reach), this::foe)) {
            if (inEye(entity.position(), attack)) continue;
            Vec3 from = new Vec3(entity.getX() - center.x, 0, entity.getZ() - center.z);
            double distance = from.length();
            // Entities almost on the center are skipped, since their direction from it would be
            // unreliable.
            if (distance > reach || distance < 0.3) continue;
            Vec3 out = from.scale(1.0 / distance);
            Vec3 bent = new Vec3(-out.z, 0, out.x);

            double hold = entity.isCrouching() ? 0.5 : 1.0;
            // The push is 0.11 around the center plus 0.02 outward, halved while crouching.
            Vec3 push = bent.scale(0.11 * hold).add(out.scale(0.02 * hold));
            Vec3 speed = entity.getDeltaMovement().add(push);
            double plain = Math.hypot(speed.x, speed.z);
            // An over-fast result is scaled back onto the cap: horizontal (0.4, 0.3) has speed 0.5
            // and becomes (0.32, 0.24).
            if (plain > TOP_SPEED) speed = new Vec3(speed.x / plain * TOP_SPEED, speed.y, speed.z / plain * TOP_SPEED);
            entity.setDeltaMovement(speed);
            // Both flags make the changed velocity reach clients; players need syncVelocity as
            // well.
            entity.needsSync = true;
            if (entity instanceof ServerPlayer player) player.syncVelocity = true;
            Ledge.hold(entity);
        }
    }

    /** The thunder: marks before it falls, so the dropping can be read. */
    private void mark(ServerLevel level, BossAttack attack) {
        double reach = Math.max(6.0, attack.range());
        // Fuses run half the delay plus 4, but at least 8: a delay of 20 gives 14.
        int fuse = Math.max(8, attack.delay() / 2 + 4);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(reach, 6, reach), this::foe)) {
            if (inEye(entity.position(), attack)) continue;
            if (Math.hypot(entity.getX() - center.x, entity.getZ() - center.z) > reach) continue;
            Vec3 at = ground(level, entity.getX(), entity.getY() + 0.5, entity.getZ());
            // One strike is queued under each foe outside the eye; with no floor found, it lands
            // at the foe's feet.
            strikes.add(new Strike(at != null ? at : entity.position(), new int[]{fuse}, fuse));
        }
        // Two more strikes land at random, the second 3 ticks later; a spot with no floor or
        // inside the eye is dropped.
        for (int i = 0; i < 2; i++) {
            double a = boss.getRandom().nextDouble() * Math.PI * 2;
            double d = 2 + boss.getRandom().nextDouble() * reach;
            Vec3 at = ground(level, center.x + Math.cos(a) * d, center.y + 2, center.z + Math.sin(a) * d);
            if (at == null || inEye(at, attack)) continue;
            strikes.add(new Strike(at, new int[]{fuse + i * 3}, fuse + i * 3));
        }
    }

    private void tickStrikes(ServerLevel level, BossAttack attack) {
        if (strikes.isEmpty()) return;
        int color = color();
        strikes.removeIf(strike -> {
            // Each strike counts down, drawing a shrinking ring while ticks remain, and fires its
            // bolt when the count reaches 0.
            int ticks = --strike.left()[0];
            if (ticks > 0) {
                if (ticks % 2 == 0) {
                    // fill runs from 0 to 1: a fuse of 14 at 7 ticks left gives fill 0.5, a spread
                    // of 1.6 × 0.85 = 1.36, and larger motes.
                    double fill = 1.0 - (double) ticks / strike.total();
                    BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, color, (float) (1.1 + fill * 0.6));
                    double spread = 1.6 * (1.15 - fill * 0.6);
                    for (int i = 0; i < 10; i++) {
                        double a = i * Math.PI / 5 + fill * 2;
                        send(level, mote, strike.at().x + Math.cos(a) * spread, strike.at().y + 0.08,
                            strike.at().z + Math.sin(a) * spread, 1, 0, 0, 0, 0);
                    }
                }
                if (ticks % 4 == 0) {
                    Sprays.burst(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.7F),
                        strike.at().x, strike.at().y + 0.3, strike.at().z, 1, 0, 0, 0, 0);
                }
                return false;
            }
            bolt(level, attack, strike.at(), color);
            // Returning true removes the strike once its bolt has fallen.
            return true;
        });
    }

    private void bolt(ServerLevel level, BossAttack attack, Vec3 at, int color) {
        // The falling bolt, and the thunder that comes with it. It lands where it was marked.
        BossBeam.strike(level, at.add((boss.getRandom().nextDouble() - 0.5) * 2.0, 14,
            (boss.getRandom().nextDouble() - 0.5) * 2.0), at, "bolt", color, 1.7F, 7, 17);

        // Damage is the boss's attack damage attribute times the attack's multiplier.
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(2.0, 3.0, 2.0), this::foe)) {
            // A hit needs the entity within 1.6 blocks plus half its width; anyone the eye has
            // since reached is spared.
            if (Math.hypot(entity.getX() - at.x, entity.getZ() - at.z) > 1.6 + entity.getBbWidth() * 0.5) continue;
            if (inEye(entity.position(), attack)) continue;
            // The attack's effect is applied only when the damage went through.
            if (entity.hurtServer(level, HullCover.by(boss.damageSources().lightningBolt(), boss), (float) damage)
                && attack.effect() != null) boss.strike(entity, EnumSet.of(attack.effect()));
        }

        send(level, new BossParticle(BossParticle.Kind.RING, color, 2.0F), at.x, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.6F),
            at.x, at.y + 0.4, at.z, 14, 0.5, 0.4, 0.5, 0.2);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.BOLT, color, 1.8F), at.x, at.y + 2, at.z,
            4, 0.3, 1.5, 0.3, 0);
        Sprays.burst(level, new BossParticle(signature(), color, 1.3F), at.x, at.y + 0.5, at.z, 6, 0.6, 0.3, 0.6, 0.12);
        level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.boss.cyclone.bolt"), boss.getSoundSource(),
            1.6F, 1.1F + boss.getRandom().nextFloat() * 0.3F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_THUNDER),
            boss.getSoundSource(), 0.8F, 1.4F + boss.getRandom().nextFloat() * 0.3F);
    }

    private void calm(ServerLevel level, BossAttack attack) {
        // The closing ring, burst and sound play only if the storm was cast; release always runs.
        if (total > 0) {
            send(level, new BossParticle(BossParticle.Kind.RING, CALM, (float) (attack.radius() * 2.4)),
                eye.x, eye.y + 0.2, eye.z, 1, 0, 0, 0, 0);
            int color = color();
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                Sprays.fling(level, new BossParticle(signature(), color, 1.4F),
                    center.add(Math.cos(a) * 2, 1, Math.sin(a) * 2),
                    new Vec3(Math.cos(a) * 0.4, 0.05, Math.sin(a) * 0.4));
            }
            boss.playSound(ModSounds.of("act.boss.cyclone.calm"), 2.0F, 0.8F);
        }
        release();
    }

    /**
     * Clears all state so active() turns false; queued strikes are dropped without falling.
     */
    public void release() {
        attack = null;
        left = 0;
        total = 0;
        strikes.clear();
    }

    private boolean inEye(Vec3 at, BossAttack attack) {
        // The eye is a cylinder at least 1.5 blocks wide that reaches less than 3 blocks above and
        // below its floor.
        return Math.hypot(at.x - eye.x, at.z - eye.z) <= Math.max(1.5, attack.radius())
            && Math.abs(at.y - eye.y) < 3;
    }

    /**
     * Colour and particle kind are read from the boss's current phase on every call.
     */
    private int color() {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    private BossParticle.Kind signature() {
        return boss.kind().boss().phase(boss.phase()).particle();
    }

    private boolean foe(LivingEntity entity) {
        // Foes exclude the boss itself, the dead, spectators, and hostile creatures from the
        // boss's own world.
        return entity != boss && entity.isAlive() && !entity.isSpectator()
            && !(entity instanceof Creature kin
            && kin.kind().world().equals(boss.kind().world()) && kin.kind().hostile());
    }

    /**
     * Scans down from 3 blocks above y across ten cells for an empty cell over a solid one,
     * returning the top of that block's shape, so a slab gives half a block; null if no such pair
     * is found.
     */
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos at = BlockPos.containing(x, y + 3, z).mutable();
        for (int i = 0; i < 10; i++) {
            BlockPos below = at.below();
            BlockState state = level.getBlockState(below);
            if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                && !state.getCollisionShape(level, below).isEmpty()) {
                return new Vec3(x, below.getY() + state.getCollisionShape(level, below).max(Direction.Axis.Y), z);
            }
            at.move(0, -1, 0);
        }
        return null;
    }

    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                             int count, double sx, double sy, double sz, double speed) {
        for (ServerPlayer watcher : level.players()) {
            // Each player in range gets the particles separately.
            if (watcher.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(watcher, particle, true, false, x, y, z, count, sx, sy, sz, speed);
            }
        }
    }
}
