/*
 * Runs a boss's dive attack on the server. The boss turns invisible while a shadow marker on the
 * ground follows its target, then a warning funnel marks a locked spot, and the boss reappears
 * there with an eruption that hurts and launches nearby foes and raises block columns. start arms
 * the dive, and tick must then be called every server tick to count down travel, then warn, and
 * finally call surface. The fields attack, shadow, lock, travel, warn and phase carry state
 * between calls, and a non-null attack means a dive is in progress. release, death or a phase
 * change end the dive without an eruption, and the static dig is a separate windup effect.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.EnumSet;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Dive {
    /**
     * Particles go only to players within this many blocks, compared squared (64 × 64 = 4096) in
     * send.
     */
    private static final double REACH = 64.0;
    /**
     * Value of warn at which the boss teleports to the spot, so it is already in place four ticks
     * before it surfaces.
     */
    private static final int MOVE_AHEAD = 4;
    /**
     * Fixed packed colour for the outer shadow ring; it does not follow the phase colour.
     */
    private static final int SHADOW = 0x2A2438;
    private final BossCreature boss;
    /**
     * Non-null exactly while a dive runs; surface and release both clear it.
     */
    @Nullable private BossAttack attack;
    /**
     * Current ground position of the moving marker, updated on each travel tick.
     */
    private Vec3 shadow = Vec3.ZERO;
    /**
     * Set from shadow on the last travel tick; the warning and the eruption use this spot.
     */
    @Nullable private Vec3 lock;
    private int travel;
    private int warn;
    /**
     * Phase at start; if the boss's phase differs later, tick ends the dive early.
     */
    private int phase;

    public Dive(BossCreature boss) {
        this.boss = boss;
    }

    public boolean hidden() {
        return attack != null;
    }

    /** Cosmetic dig during the dive windup: particles thrown around the boss, the dive sound at the
     *  start and a wind-charge burst shortly before the windup ends. */
    public static void dig(BossCreature creature, ServerLevel level, BossAttack attack, int step) {
        int color = color(creature);
        // The dive sound plays once, on the first windup step.
        if (step == 1) creature.playSound(ModSounds.of("act.boss.dive"), 3.0F, 0.4F);
        if (step % 2 == 0) {
            double radius = creature.getBbWidth() * 0.8;
            for (int k = 0; k < 3; k++) {
                double angle = creature.getRandom().nextDouble() * Math.PI * 2.0;
                Vec3 pos = new Vec3(creature.getX() + Math.cos(angle) * radius, creature.getY() + 0.2, creature.getZ() + Math.sin(angle) * radius);
                Vec3 vel = new Vec3(-Math.sin(angle) * 0.2, -0.08, Math.cos(angle) * 0.2);
                Sprays.fling(level, new BossParticle(signature(creature), color, 1.4F), pos, vel);
            }
        }
        // Burst two steps before the windup ends, e.g. windup 20 gives step 18; a windup of 3 or
        // less clamps to step 1.
        if (step == Math.max(1, attack.windup() - 2)) {
            creature.playSound(ModSounds.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST), 2.5F, 0.5F);
        }
    }

    public void start(ServerLevel level, BossAttack attack, @Nullable LivingEntity victim) {
        this.attack = attack;
        this.phase = boss.phase();
        Vec3 under = ground(level, boss.getX(), boss.getY(), boss.getZ());
        // If no surface is found below the boss, the marker starts at the boss's own position.
        this.shadow = under == null ? boss.position() : under;
        this.lock = null;
        // Floors stop short attacks skipping a phase, e.g. duration 4 still gives 10 travel ticks
        // and delay 3 gives 8 warn ticks.
        this.travel = Math.max(10, attack.duration());
        this.warn = Math.max(8, attack.delay());
        boss.setInvisible(true);
        int color = color(boss);
        send(level, new BossParticle(BossParticle.Kind.RING, color, boss.getBbWidth() * 1.4F), boss.getX(), boss.getY() + 0.5, boss.getZ(), 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(signature(boss), color, 1.5F), boss.getX(), boss.getY() + 0.8, boss.getZ(), 24, boss.getBbWidth() * 0.5, 0.5, boss.getBbWidth() * 0.5, 0.2);
        boss.playSound(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.4F, 0.5F);
    }

    public void tick(ServerLevel level) {
        // Local copy so the null check holds for the rest of this tick.
        BossAttack attack = this.attack;
        if (attack == null) return;
        // boss died or changed phase: come back up without erupting
        if (!boss.isAlive() || boss.phase() != phase) {
            surface(level, false);
            return;
        }
        if (travel > 0) {
            travel--;
            LivingEntity target = boss.getTarget();
            if (target != null && target.isAlive() && target.level() == level) {
                // Horizontal offset only; height comes from the ground search below.
                Vec3 track = new Vec3(target.getX() - shadow.x, 0, target.getZ() - shadow.z);
                // Step length is the smaller of the distance and the speed (floored at 0.1), so
                // the marker never overshoots; e.g. 0.5 blocks away at speed 2 moves 0.5.
                double keep = Math.min(track.length(), Math.max(0.1, attack.speed()));
                // Skips when already on the target, where normalizing a near-zero vector would
                // fail.
                if (track.lengthSqr() > 0.0001) {
                    Vec3 step = track.normalize().scale(keep);
                    // Tries the full step, then only its x part, then only its z part; the first
                    // whose ground lies within 1.5 blocks of the current height wins, so the
                    // marker slides along walls instead of stopping or climbing cliffs.
                    for (Vec3 move : new Vec3[]{step, new Vec3(step.x, 0, 0), new Vec3(0, 0, step.z)}) {
                        Vec3 ground = ground(level, shadow.x + move.x, shadow.y + 1.0, shadow.z + move.z);
                        if (ground != null && Math.abs(ground.y - shadow.y) <= 1.5) {
                            shadow = ground;
                            break;
                        }
                    }
                }
            }
            drawShadow(level);
            // Last travel tick: the spot is fixed and the warning starts on the next tick.
            if (travel == 0) {
                lock = shadow;
                level.playSound(null, shadow.x, shadow.y, shadow.z, ModSounds.layer(SoundEvents.BREEZE_WHIRL), boss.getSoundSource(), 2.5F, 0.4F);
            }
            return;
        }
        Vec3 spot = lock == null ? shadow : lock;
        if (warn > 0) {
            warn--;
            funnel(level, spot, attack.radius(), color(boss));
            if (warn == MOVE_AHEAD) move(spot);
            // Also fires at warn 0, together with the eruption.
            if (warn % 6 == 0) level.playSound(null, spot.x, spot.y, spot.z, ModSounds.layer(SoundEvents.BREEZE_WHIRL), boss.getSoundSource(), 2.0F, 0.35F);
            // surface clears attack, so every later tick returns at the null check.
            if (warn == 0) surface(level, true);
        }
    }

    /** Ends the dive without an eruption and makes the boss visible again. */
    public void release() {
        // Does nothing when no dive is active.
        if (attack == null) return;
        attack = null;
        lock = null;
        boss.setInvisible(false);
    }

    private void drawShadow(ServerLevel level) {
        int color = color(boss);
        // Rings are redrawn every other tick: ten edge points π/5 apart on a 1.4 by 0.9 ellipse,
        // and six rune points on a radius-2 circle spinning the other way.
        if (boss.tickCount % 2 == 0) {
            BossParticle edge = new BossParticle(BossParticle.Kind.MOTE, SHADOW, 2.0F);
            for (int i = 0; i < 10; i++) {
                double angle = Math.PI * i / 5 + boss.tickCount * 0.25;
                send(level, edge, shadow.x + Math.cos(angle) * 1.4, shadow.y + 0.1, shadow.z + Math.sin(angle) * 0.9, 1, 0, 0, 0, 0);
            }
            BossParticle rune = new BossParticle(BossParticle.Kind.MOTE, color, 1.6F);
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * i / 3 - boss.tickCount * 0.3;
                send(level, rune, shadow.x + Math.cos(angle) * 2.0, shadow.y + 0.12, shadow.z + Math.sin(angle) * 2.0, 1, 0, 0, 0, 0);
            }
        }
        Sprays.burst(level, new BossParticle(signature(boss), color, 1.4F), shadow.x, shadow.y + 0.3, shadow.z, 2, 0.6, 0.15, 0.6, 0.04);
        if (boss.tickCount % 5 == 0) {
            // Samples the block half a block under the marker; air gives no debris particles.
            BlockState ground = level.getBlockState(BlockPos.containing(shadow.x, shadow.y - 0.5, shadow.z));
            if (!ground.isAir()) {
                send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), shadow.x, shadow.y + 0.1, shadow.z, 4, 0.6, 0.05, 0.6, 0.1);
            }
            level.playSound(null, shadow.x, shadow.y, shadow.z, ModSounds.layer(SoundEvents.ELYTRA_FLYING), boss.getSoundSource(), 0.6F, 0.4F);
        }
    }

    /** Warning marker at the eruption spot: a spinning ring of motes, a rune in the middle and
     *  particles swirling along the edge. */
    private void funnel(ServerLevel level, Vec3 spot, double radius, int color) {
        // Radius floored at 1.5; points grow with size, e.g. radius 3 gives 18 + 15 = 33 motes.
        double outer = Math.max(1.5, radius);
        if (warn % 2 == 0) {
            BossParticle edge = new BossParticle(BossParticle.Kind.MOTE, color, 1.6F);
            int points = 18 + (int) Math.round(outer * 5);
            double spin = warn * 0.12;
            for (int k = 0; k < points; k++) {
                double angle = spin + k * 2 * Math.PI / points;
                send(level, edge, spot.x + Math.cos(angle) * outer, spot.y + 0.1, spot.z + Math.sin(angle) * outer, 1, 0, 0, 0, 0);
            }
            Sprays.burst(level, new BossParticle(BossParticle.Kind.RUNE, color, 2.6F), spot.x, spot.y + 0.3, spot.z, 1, 0, 0, 0, 0);
        }
        for (int k = 0; k < 2; k++) {
            double angle = boss.getRandom().nextDouble() * Math.PI * 2;
            Vec3 from = new Vec3(spot.x + Math.cos(angle) * outer, spot.y + 0.3, spot.z + Math.sin(angle) * outer);
            // Velocity mixes an inward pull (0.15) with a sideways push (0.2), so particles swirl
            // toward the centre.
            Vec3 vel = new Vec3(-Math.cos(angle) * 0.15 - Math.sin(angle) * 0.2, 0.02, -Math.sin(angle) * 0.15 + Math.cos(angle) * 0.2);
            Sprays.fling(level, new BossParticle(signature(boss), color, 1.3F), from, vel);
        }
    }

    private void move(Vec3 spot) {
        boss.teleportTo(spot.x, spot.y + 0.2, spot.z);
        LivingEntity target = boss.getTarget();
        if (target != null) {
            // Yaw in degrees from atan2 of the negated x offset and the z offset, turning the boss
            // to face its target.
            float turn = (float) Math.toDegrees(Math.atan2(-(target.getX() - spot.x), target.getZ() - spot.z));
            boss.setYRot(turn);
            boss.setYBodyRot(turn);
            boss.setYHeadRot(turn);
        }
    }

    private void surface(ServerLevel level, boolean erupt) {
        // State is cleared before any effect, so the dive ends even when there is no eruption.
        BossAttack what = attack;
        attack = null;
        lock = null;
        boss.setInvisible(false);
        if (!erupt || what == null) return;
        int color = color(boss);
        Vec3 at = boss.position();
        double radius = Math.max(1.5, what.radius());
        // Damage is the attack attribute times the attack's multiplier, e.g. 10 × 1.5 = 15.
        double dmg = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * what.damage();
        // Box reaches radius + 1 sideways and 4 up and down; the circle check below then trims it,
        // e.g. radius 3 and width 0.6 hit out to 3.3 blocks.
        AABB box = new AABB(at, at).inflate(radius + 1.0, 4.0, radius + 1.0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::foe)) {
            double dist = Math.hypot(victim.getX() - at.x, victim.getZ() - at.z);
            if (dist > radius + victim.getBbWidth() * 0.5) continue;
            // The effect is applied only when the hit actually lands.
            if (victim.hurtServer(level, boss.damageSources().mobAttack(boss), (float) dmg) && what.effect() != null) {
                boss.strike(victim, EnumSet.of(what.effect()));
            }
            Vec3 kick = new Vec3(victim.getX() - at.x, 0, victim.getZ() - at.z);
            // Outward push of 0.6 plus 1.0 upward; a victim almost exactly at the centre is only
            // thrown up.
            Vec3 push = kick.lengthSqr() < 0.01 ? Vec3.ZERO : kick.normalize().scale(0.6);
            victim.setDeltaMovement(push.x, 1.0, push.z);
            // send the new velocity to clients; players need it flagged separately
            victim.needsSync = true;
            if (victim instanceof ServerPlayer player) player.syncVelocity = true;
            Ledge.hold(victim);
        }
        // a ring of block columns around the breach, built from the attack's block for this phase
        BlockState state = block(what, boss.phase());
        // A negative count is treated as zero.
        int spires = Math.max(0, what.count());
        for (int k = 0; k < spires; k++) {
            // Columns are spaced evenly around the circle, e.g. 6 columns are 60° apart, each
            // shifted by up to 0.5 radians at random.
            double angle = k * Math.PI * 2 / Math.max(1, spires) + boss.getRandom().nextDouble() * 0.5;
            // Each column stands between 70% and 100% of the radius out.
            double reach = radius * (0.7 + boss.getRandom().nextDouble() * 0.3);
            Vec3 pillar = ground(level, at.x + Math.cos(angle) * reach, at.y + 1.0, at.z + Math.sin(angle) * reach);
            // Columns with no ground below them are skipped.
            if (pillar == null) continue;
            float width = 0.6F + boss.getRandom().nextFloat() * 0.3F;
            float lean = 3.0F + boss.getRandom().nextFloat() * 2.0F;
            float swing = (float) Math.toDegrees(Math.atan2(Math.cos(angle), Math.sin(angle)));
            float twist = 10.0F + boss.getRandom().nextFloat() * 14.0F;
            column(level, pillar, state, width, lean, swing, twist);
        }
        send(level, new BossParticle(BossParticle.Kind.RING, color, (float) (radius * 1.4)), at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(BossParticle.Kind.RING, color, (float) (radius * 0.8)), at.x, at.y + 1.4, at.z, 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(signature(boss), color, 1.7F), at.x, at.y + 1.5, at.z, 40, radius * 0.5, 1.0, radius * 0.5, 0.3);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.7F), at.x, at.y + 1.2, at.z, 24, radius * 0.4, 0.8, radius * 0.4, 0.2);
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!ground.isAir()) {
            send(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.4, at.z, 40, radius * 0.5, 0.3, radius * 0.5, 0.3);
        }
        boss.playSound(ModSounds.of("act.boss.dive.surface"), 3.0F, 0.5F);
        boss.playSound(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 2.0F, 0.6F);
        boss.playSound(ModSounds.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST), 2.5F, 0.6F);
    }

    /** One eruption column: a block that starts as a flat base, grows into a tall column and then
     *  shrinks back down, tilted by the given yaw and twist. */
    private static void column(ServerLevel level, Vec3 base, BlockState state, float girth, float length, float yaw, float twist) {
        // Random extra tilt from 0 to 90 degrees, shared by all three shapes.
        float lean = level.getRandom().nextFloat() * 90.0F;
        Transformation flared = BossFx.shape(girth * 0.6F, 0.02F, girth * 0.6F, yaw, twist, lean);
        Transformation column = BossFx.shape(girth, length, girth, yaw, twist, lean);
        Transformation tip = BossFx.shape(girth * 0.3F, 0.02F, girth * 0.3F, yaw, twist, lean);
        // Base is sunk 0.05 below the ground; the three shapes are chained in order: flat base,
        // full column, then a small flat tip.
        BossFx.spawn(level, base.add(0, -0.05, 0), state, flared, 40).then(2, column, 3).then(26, tip, 10);
    }

    private static BlockState block(BossAttack attack, int phase) {
        String id = attack.block(phase);
        // White wool is used both when the attack gives no block id for this phase and when the id
        // is not registered.
        if (id == null) return Blocks.WOOL.white().defaultBlockState();
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).map(Block::defaultBlockState).orElse(Blocks.WOOL.white().defaultBlockState());
    }

    private static int color(BossCreature boss) {
        // Colour comes from the boss kind's entry for the current phase, so it changes with the
        // phase.
        return boss.kind().boss().phase(boss.phase()).color();
    }

    private static BossParticle.Kind signature(BossCreature boss) {
        return boss.kind().boss().phase(boss.phase()).particle();
    }

    private boolean foe(LivingEntity entity) {
        if (entity == boss || !entity.isAlive() || entity.isSpectator()) return false;
        // Any entity that is not a Creature counts as a foe; a Creature is spared only if it
        // shares the boss's world and is hostile.
        return !(entity instanceof Creature c) || !c.kind().world().equals(boss.kind().world()) || !c.kind().hostile();
    }

    @Nullable
    private static Vec3 ground(ServerLevel level, double x, double y, double z) {
        // Search span of 12 passed to Ledge.surface; returns null when no surface is found.
        return Ledge.surface(level, x, y, z, 12);
    }

    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sent player by player so the REACH limit applies, with each send forced to show even at
        // a distance.
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(viewer, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
