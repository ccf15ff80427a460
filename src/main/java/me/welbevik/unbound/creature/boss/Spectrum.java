/*
 * Runs a boss attack that fans evenly spaced coloured beams out from the boss at knee height and
 * sweeps them around it. warn is called once per wind-up step. Step 1 stores the start angle, spin
 * direction and beam height in the plan fields, and later steps draw converging motes and dotted
 * previews of the planned rays. cast uses that plan to build a Fan with one BossBeam per hue and
 * aims it at once. tick then ages, rotates and re-aims the fan, draws glitter and applies hits
 * until its time runs out or the boss dies; release and the timeout both fade the beams through
 * end.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Spectrum {

    /**
     * Palette ordered around the colour wheel. hues picks evenly spaced entries from it, and each
     * ray applies its entry's ability to whatever it damages.
     */
    private static final Hue[] HUES = {
            new Hue(0xFF5A64, "red", Ability.HEAT),
            new Hue(0xFFA040, "orange", Ability.HEAT),
            new Hue(0xFFF060, "yellow", Ability.SHOCK),
            new Hue(0x70FF90, "lime", Ability.ACID),
            new Hue(0x60F0FF, "light_blue", Ability.FREEZE),
            new Hue(0x6A8CFF, "blue", Ability.FREEZE),
            new Hue(0xC070FF, "purple", Ability.LEVITATE)
    };

    /**
     * Height of the beam plane above the feet of the entity it is levelled to; warn subtracts it
     * again to draw its previews just above the ground.
     */
    private static final double KNEE = 0.5;
    /**
     * Smallest horizontal padding added to a hitbox when testing a ray, used whenever the attack
     * radius is smaller.
     */
    private static final double WIDTH = 0.35;
    /**
     * Ticks an entity is left alone by this fan after being hit; see the countdown in tick.
     */
    private static final int PAUSE = 12;
    /**
     * How far past the boss's edge aim searches for the first spot without collision at knee
     * height before it gives a ray zero length.
     */
    private static final double FOOTING = 6.0;
    /**
     * Horizontal radius within which players are sent this class's particles.
     */
    private static final double REACH = 64.0;

    private record Hue(int color, String glass, Ability effect) {
    }

    /**
     * Per-beam state that aim recomputes every tick: from and to are distances from the fan axis
     * along the ray's direction, and blocked records whether the clip stopped on a block.
     */
    private static final class Ray {
        final Hue hue;
        final BossBeam beam;
        double from;
        double to;
        boolean blocked;

        Ray(Hue hue, BossBeam beam) {
            this.hue = hue;
            this.beam = beam;
        }
    }

    /**
     * One live cast. axis, heart and knee are fixed when the fan is made, so the beams stay
     * centred where the boss stood at cast time even if it moves, while angle and age advance each
     * tick.
     */
    private static final class Fan {
        final BossAttack attack;
        final Vec3 axis;
        final double heart;
        final double knee;
        final List<Ray> rays = new ArrayList<>();
        /**
         * Hit cooldowns by entity UUID, counting down from PAUSE; an entity with an entry is
         * skipped by every ray.
         */
        final Map<UUID, Integer> hit = new HashMap<>();
        final int turn;
        /**
         * Rotation in degrees of ray 0; ray i sits i times 360 / ray count further round.
         */
        float angle;
        int age;

        Fan(BossAttack attack, Vec3 axis, double heart, double knee, float angle, int turn) {
            this.attack = attack;
            this.axis = axis;
            this.heart = heart;
            this.knee = knee;
            this.angle = angle;
            this.turn = turn;
        }
    }

    private final BossCreature boss;
    /**
     * Set by cast and cleared by tick or release; null whenever no beams are out.
     */
    private @Nullable Fan fan;
    private float planAngle;
    /**
     * Zero doubles as "not yet planned", and cast then derives the height from its own target
     * instead.
     */
    private double planKnee;
    private int planTurn = 1;

    public Spectrum(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Clamps count to 2..7 and spreads the picks over the whole palette, keeping both ends. For
     * count 3 the indices are round(0*6/2)=0, round(6/2)=3 and round(12/2)=6, giving red, lime and
     * purple; count 1 is raised to 2 and gives red and purple.
     */
    private static List<Hue> hues(int count) {
        int n = Math.max(2, Math.min(HUES.length, count));
        List<Hue> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(HUES[Math.round(i * (HUES.length - 1) / (float) (n - 1))]);
        }
        return out;
    }

    public void warn(ServerLevel level, BossAttack attack, @Nullable LivingEntity target, int step) {
        List<Hue> hues = hues(attack.count());
        // Gap between neighbouring rays, for example 90 degrees for four hues.
        float separation = 360f / hues.size();
        if (step == 1) {
            // Faces the target, or the boss's heading when there is none (yaw plus 90 turns
            // Minecraft yaw into this cos/sin angle), then shifts by half a gap so the target
            // starts between two rays. With four hues and a target due +X, the rays start at 45,
            // 135, 225 and 315 degrees.
            planAngle = (float) (target == null ? boss.getYRot() + 90.0
                    : Math.toDegrees(Math.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX())))
                    + separation * 0.5f;
            planTurn = boss.getRandom().nextBoolean() ? 1 : -1;
            planKnee = knee(target);
            boss.playSound(ModSounds.of("act.boss.spectrum.warn"), 2.0F, 0.7F);
            boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.5F, 0.6F);
        }
        Vec3 heart = heart();
        // On even steps three white motes spawn 3 to 5.5 blocks round the heart. With a particle
        // count of zero the offsets act as velocity, and each is 0.09 times the negated offset, so
        // the motes drift in toward the heart.
        if (step % 2 == 0) {
            BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, 0xFFFFFF, 1.3F);
            for (int i = 0; i < 3; i++) {
                double theta = boss.getRandom().nextDouble() * Math.PI * 2;
                double r = 3.0 + boss.getRandom().nextDouble() * 2.5;
                double rise = (boss.getRandom().nextDouble() - 0.3) * 2.0;
                send(level, mote, heart.x + Math.cos(theta) * r, heart.y + rise,
                        heart.z + Math.sin(theta) * r, 0, -Math.cos(theta) * r * 0.09,
                        -rise * 0.09, -Math.sin(theta) * r * 0.09, 1.0);
            }
        }
        // Every third step draws the planned rays as dotted lines just above the floor, since
        // planKnee minus KNEE is the feet height.
        if (step % 3 != 0) return;
        double y = planKnee - KNEE + 0.1;
        // Just outside the boss's hitbox; aim starts its rays at the same distance.
        double start = boss.getBbWidth() * 0.5 + 0.6;
        double reach = Math.max(4.0, attack.range());
        // Alternates 0.75 and 0: step 3 gives (1 % 2) * 0.75 = 0.75 and step 6 gives 0, so the
        // dots, 1.5 apart, seem to crawl outward.
        double slide = ((step / 3) % 2) * 0.75;
        for (int i = 0; i < hues.size(); i++) {
            Hue hue = hues.get(i);
            double angle = Math.toRadians(planAngle + i * separation);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, hue.color(), 1.25F);
            for (double range = start + slide; range < reach; range += 1.5) {
                send(level, mote, boss.getX() + dx * range, y,
                        boss.getZ() + dz * range, 1, 0, 0, 0, 0);
            }
            // Every sixth step also marks each ray with a rune one block beyond start.
            if (step % 6 == 0) {
                send(level, new BossParticle(BossParticle.Kind.RUNE, hue.color(), 1.3F),
                        boss.getX() + dx * (start + 1.0), y + 0.15, boss.getZ() + dz * (start + 1.0), 1, 0, 0, 0, 0);
            }
        }
    }

    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        // Fades any fan still running, so the previous cast's beams do not linger once this one
        // replaces it.
        release();
        List<Hue> hues = hues(attack.count());
        Vec3 axis = new Vec3(boss.getX(), boss.getY(), boss.getZ());
        // Uses the planned height, or works it out now if warn never reached step 1; the planned
        // angle and turn are used as they stand.
        Fan fan = new Fan(attack, axis, heart().y, planKnee == 0.0 ? knee(target) : planKnee,
                planAngle, planTurn);
        for (Hue hue : hues) {
            BossBeam beam = BossBeam.spawn(level, new Vec3(axis.x, fan.heart, axis.z),
                    "spectrum", hue.color(), 1.0F);
            fan.rays.add(new Ray(hue, beam));
        }
        this.fan = fan;
        // Aims straight away so the new beams have a span before the first tick.
        aim(level, fan);
        Vec3 heart = heart();
        send(level, new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, 2.2F),
                heart.x, heart.y, heart.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.6F),
                heart.x, heart.y, heart.z, 24, 0.5, 0.5, 0.5, 0.2);
        for (Hue hue : hues) {
            send(level, new BossParticle(BossParticle.Kind.SPARK, hue.color(), 1.4F),
                    heart.x, heart.y, heart.z, 4, 0.4, 0.4, 0.4, 0.25);
        }
        boss.playSound(ModSounds.of("act.boss.spectrum"), 2.5F, 1.3F);
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 2.0F, 0.6F);
    }

    public void tick(ServerLevel level) {
        Fan fan = this.fan;
        if (fan == null) return;
        fan.age++;
        // The fan lives at least 20 ticks even when the attack duration is shorter. Once age
        // passes that, or the boss has died, the beams fade and the fan is dropped.
        if (fan.age > Math.max(20, fan.attack.duration()) || !boss.isAlive()) {
            end(fan);
            this.fan = null;
            return;
        }
        // Sweeps by speed degrees per tick, one way or the other depending on turn.
        fan.angle += (float) (fan.turn * fan.attack.speed());
        aim(level, fan);
        // Cooldowns count down before strike runs, so an entry that reaches zero frees its entity
        // to be hit again this same tick. An entity hit on tick t gets 12, reaches 0 and is
        // removed on tick t+12.
        fan.hit.replaceAll((uuid, frames) -> frames - 1);
        fan.hit.values().removeIf(frames -> frames <= 0);
        glitter(level, fan);
        strike(level, fan);
        if (fan.age % 20 == 0) {
            boss.playSound(ModSounds.layer(SoundEvents.BEACON_AMBIENT), 2.0F, 1.6F);
        }
    }

    public void release() {
        if (fan != null) {
            end(fan);
            fan = null;
        }
    }

    /**
     * Re-derives each ray's span from the current angle. Walking the start outward in half-block
     * steps past blocks that have collision at knee height lets a beam begin beyond a wall pressed
     * against the boss.
     */
    private void aim(ServerLevel level, Fan fan) {
        float separation = 360f / fan.rays.size();
        double start = boss.getBbWidth() * 0.5 + 0.6;
        double reach = Math.max(4.0, fan.attack.range());
        for (int i = 0; i < fan.rays.size(); i++) {
            Ray ray = fan.rays.get(i);
            double angle = Math.toRadians(fan.angle + i * separation);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double range = start;
            while (range < start + FOOTING && solid(level, fan.axis.x + dx * range, fan.knee, fan.axis.z + dz * range)) {
                range += 0.5;
            }
            ray.from = range;
            ray.blocked = false;
            ray.to = range;
            // A ray that found no open spot within FOOTING keeps from equal to to, and glitter and
            // strike skip it as too short.
            if (range < start + FOOTING) {
                Vec3 eye = new Vec3(fan.axis.x + dx * range, fan.knee, fan.axis.z + dz * range);
                Vec3 far = new Vec3(fan.axis.x + dx * reach, fan.knee, fan.axis.z + dz * reach);
                BlockHitResult hit = level.clip(new ClipContext(eye, far,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
                ray.blocked = hit.getType() == HitResult.Type.BLOCK;
                // A blocked ray ends at the hit point, measured from the open start. An unblocked
                // ray runs the full reach, which is at least 4 blocks.
                ray.to = ray.blocked ? range + hit.getLocation().distanceTo(eye) : reach;
            }
            if (!ray.beam.isRemoved()) {
                // The drawn segment begins at the boss's edge rather than at the open spot. It is
                // at least 0.05 long, so it still has length when the ray has no span.
                double tail = Math.max(0.5, start);
                Vec3 origin = new Vec3(fan.axis.x, fan.heart, fan.axis.z);
                Vec3 from = new Vec3(fan.axis.x + dx * tail, fan.knee, fan.axis.z + dz * tail);
                Vec3 to = new Vec3(fan.axis.x + dx * Math.max(tail + 0.05, ray.to),
                        fan.knee, fan.axis.z + dz * Math.max(tail + 0.05, ray.to));
                // Bit 1 marks a ray that stopped on a block and bit 16 marks every ray after the
                // first; BossBeam.aim reads them.
                int flags = (ray.blocked ? 1 : 0) | (i > 0 ? 16 : 0);
                ray.beam.aim(origin, from, to, flags);
            }
        }
    }

    private void glitter(ServerLevel level, Fan fan) {
        // Draws only on every other tick.
        if (fan.age % 2 != 0) return;
        float separation = 360f / fan.rays.size();
        for (int i = 0; i < fan.rays.size(); i++) {
            Ray ray = fan.rays.get(i);
            if (ray.to - ray.from < 0.5) continue;
            double angle = Math.toRadians(fan.angle + i * separation);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, ray.hue.color(), 1.3F);
            for (int n = 0; n < 1; n++) {
                // One mote per ray, at a random point between from and to.
                double range = ray.from + boss.getRandom().nextDouble() * (ray.to - ray.from);
                send(level, mote, fan.axis.x + dx * range, fan.knee + 0.05,
                        fan.axis.z + dz * range, 1, 0.04, 0.04, 0.04, 0.01);
            }
            // Every fourth tick a blocked ray throws sparks at its end. It also shows break
            // particles of the block 0.3 further along the ray, unless that block is air.
            if (ray.blocked && fan.age % 4 == 0) {
                double x = fan.axis.x + dx * ray.to;
                double z = fan.axis.z + dz * ray.to;
                send(level, new BossParticle(BossParticle.Kind.SPARK, ray.hue.color(), 1.3F),
                        x, fan.knee, z, 3, 0.12, 0.12, 0.12, 0.08);
                BlockState below = level.getBlockState(BlockPos.containing(x + dx * 0.3, fan.knee, z + dz * 0.3));
                if (!below.isAir()) {
                    send(level, new BlockParticleOption(ParticleTypes.BLOCK, below),
                            x, fan.knee, z, 2, 0.1, 0.1, 0.1, 0.1);
                }
            }
        }
        if (fan.age % 4 == 0) {
            send(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.2F),
                    fan.axis.x, fan.heart, fan.axis.z, 2, 0.35, 0.35, 0.35, 0.05);
        }
    }

    /**
     * Collects candidate foes once, then tests each ray's segment against each foe's padded
     * hitbox.
     */
    private void strike(ServerLevel level, Fan fan) {
        // Scales the boss's attack damage by the attack's multiplier.
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * fan.attack.damage();
        double cut = Math.max(WIDTH, fan.attack.radius());
        float separation = 360f / fan.rays.size();
        double reach = Math.max(4.0, fan.attack.range()) + 1.0;
        // Box one block beyond the reach horizontally and three blocks up and down around the
        // axis, large enough for anything a ray can touch; if it holds no foe the tick ends early.
        AABB sweep = new AABB(fan.axis, fan.axis).inflate(reach, 3.0, reach);
        List<LivingEntity> souls = level.getEntitiesOfClass(LivingEntity.class, sweep, this::foe);
        if (souls.isEmpty()) return;
        for (int i = 0; i < fan.rays.size(); i++) {
            Ray ray = fan.rays.get(i);
            // Rays shorter than 0.3 have no hit segment.
            if (ray.to - ray.from < 0.3) continue;
            double angle = Math.toRadians(fan.angle + i * separation);
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            Vec3 eye = new Vec3(fan.axis.x + dx * ray.from, fan.knee, fan.axis.z + dz * ray.from);
            Vec3 far = new Vec3(fan.axis.x + dx * ray.to, fan.knee, fan.axis.z + dz * ray.to);
            for (LivingEntity soul : souls) {
                // Checked per entity, so once one ray hits an entity the other rays skip it for
                // the rest of this tick and for PAUSE ticks after.
                if (fan.hit.containsKey(soul.getUUID())) continue;
                AABB box = soul.getBoundingBox().inflate(cut, 0, cut);
                // Counts as a hit when the ray starts inside the padded box or its segment crosses
                // it. Padding is horizontal only, so the ray must pass at the entity's height.
                if (!box.contains(eye) && box.clip(eye, far).isEmpty()) continue;
                // The cooldown starts before the damage, so an entity that refuses the damage is
                // still paused and still pushed below.
                fan.hit.put(soul.getUUID(), PAUSE);
                if (soul.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage)) {
                    // The hue's ability is added only when the damage went through.
                    boss.strike(soul, EnumSet.of(ray.hue.effect()));
                }
                // Unit vector at right angles to the ray, pointing the way the fan turns, so
                // struck entities are swept along with the beam; LEVITATE hues lift them twice as
                // high.
                Vec3 push = new Vec3(-dz * fan.turn, 0, dx * fan.turn);
                soul.setDeltaMovement(push.x * 0.45, ray.hue.effect() == Ability.LEVITATE ? 0.5 : 0.25,
                        push.z * 0.45);
                // Marks the velocity change for sending to clients; players need their own flag as
                // well.
                soul.needsSync = true;
                if (soul instanceof ServerPlayer player) player.syncVelocity = true;
                Ledge.hold(soul);
                // Impact sparks go to every nearby player except the struck entity itself.
                sendAround(level, soul, new BossParticle(BossParticle.Kind.SPARK, ray.hue.color(), 1.5F),
                        soul.getX(), soul.getY() + soul.getBbHeight() * 0.4, soul.getZ(), 8, 0.25, 0.3, 0.25, 0.12);
                level.playSound(null, soul.getX(), soul.getY(), soul.getZ(),
                        ModSounds.of("act.boss.spectrum.strike"), boss.getSoundSource(), 1.6F, 1.4F);
            }
        }
    }

    private static void end(Fan fan) {
        // Fades every beam; the caller drops the Fan itself.
        for (Ray ray : fan.rays) ray.beam.fade();
    }

    private Vec3 heart() {
        // Two thirds of the way up the boss, where beams start and where warn's motes converge.
        return new Vec3(boss.getX(), boss.getY() + boss.getBbHeight() * 0.66, boss.getZ());
    }

    private double knee(@Nullable LivingEntity target) {
        // Levels the beams to the target's feet plus KNEE when the target stands within 3 blocks
        // of the boss's height, and otherwise to the boss's own feet plus KNEE.
        if (target != null && Math.abs(target.getY() - boss.getY()) <= 3.0) {
            return target.getY() + KNEE;
        }
        return boss.getY() + KNEE;
    }

    private static boolean solid(ServerLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        // Any block with a collision shape counts, including partial blocks.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private boolean foe(LivingEntity e) {
        if (e == boss || !e.isAlive() || e.isSpectator()) return false;
        // Spares hostile Creatures from the boss's own world. Every other living, non-spectator
        // entity except the boss is a foe, including non-hostile Creatures.
        if (e instanceof Creature c && c.kind().world().equals(boss.kind().world())
                && c.kind().hostile()) return false;
        return true;
    }

    private static void sendAround(ServerLevel level, LivingEntity skip, ParticleOptions options,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Same per-player filter as send, but leaves out one entity.
        for (ServerPlayer player : level.players()) {
            if (player != skip && player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    private static void send(ServerLevel level, ParticleOptions options, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed) {
        // Sends the particles separately to each player within REACH of the point.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= REACH * REACH) {
                level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }
}
