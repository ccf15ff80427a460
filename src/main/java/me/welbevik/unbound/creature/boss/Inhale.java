package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The boss's inhale attack. Pockets of air are placed on the ground around the fight; while the
 * boss breathes in, foes outside a pocket are pulled toward its mouth, lose suit oxygen, and are
 * periodically hurt and made nauseous, while foes inside a pocket regain oxygen.
 *
 * <p>Particles for the drawn air use the current phase's signature particle and color.
 */
public final class Inhale {

    private static final double     REACH      = 64.0;
    private static final int        AIR        = 0xD8FFF6;
    /**
     * Oxygen drained from an exposed foe's tank on every pulse, every 10 ticks.
     */
    private static final int        DRAIN      = 300;
    /**
     * Oxygen restored per pulse inside a pocket; also the nausea length in ticks.
     */
    private static final int        BREATHE    = 100;

    private static final double PULL_REACH     = 18.0;

    private final BossCreature boss;
    private final List<Vec3>   pockets          = new ArrayList<>();

    private @Nullable BossAttack attack;

    private double radius       = 1.6;
    /**
     * Height of the ground under the target; pockets must sit within 1.5 blocks of it.
     */
    private double floor;
    private int    breath;
    /**
     * Boss phase at prepare time; a change mid-breath ends it.
     */
    private int    phase;

    public Inhale(BossCreature boss) {
        this.boss = boss;
    }

    /** Pick where the air should be: one pocket near the target, then up to the attack's count
     *  spread around the boss. Falls back to a single pocket at the target if none fit. */
    public void prepare(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        this.pockets.clear();
        this.attack   = attack;
        this.phase    = boss.phase();
        this.breath   = 0;
        // Set before any placement, since place() spaces pockets and keeps clear of the boss by
        // this radius.
        this.radius   = Math.max(1.2, attack.radius());

        Vec3 maw = boss.position();
        Vec3 beneath = target != null ? target.position()
                : maw.add(Vec3.directionFromRotation(0.0F, boss.getYRot()).scale(6.0));
        // Must be set before place(), which rejects pockets more than 1.5 blocks off this height.
        floor = beneath.y;

        double toward = Math.atan2(beneath.z - maw.z, beneath.x - maw.x);
        int count = Math.max(1, attack.count());

        // First pocket a few blocks from the target, roughly on the far side from the boss.
        for (int t = 0; t < 12 && pockets.isEmpty(); t++) {
            // Within 70° either side of the boss-to-target bearing, 3.5 to 6 blocks out.
            double ang  = toward + (boss.getRandom().nextDouble() - 0.5) * Math.toRadians(140);
            double dist = 3.5 + boss.getRandom().nextDouble() * 2.5;
            place(level, beneath.x + Math.cos(ang) * dist, beneath.y,
                    beneath.z + Math.sin(ang) * dist);
        }

        double sweep = boss.getRandom().nextDouble() * Math.PI * 2.0;
        // Up to four tries per pocket. The pocket from the target loop counts toward the total, so
        // count is the overall number.
        for (int i = 0; i < count * 4 && pockets.size() < count; i++) {
            // Step is 2π/(count - 1), at least π; with count 4 each step is 120°, plus up to ±0.4
            // rad of jitter.
            double ang  = sweep + i * Math.PI * 2.0 / Math.max(2, count - 1)
                    + (boss.getRandom().nextDouble() - 0.5) * 0.8;
            double dist = boss.getBbWidth() * 0.5 + 3.5 + boss.getRandom().nextDouble() * 5.0;
            place(level, maw.x + Math.cos(ang) * dist, maw.y, maw.z + Math.sin(ang) * dist);
        }

        if (pockets.isEmpty()) {
            // No candidate fit, so always leave at least one safe place to stand.
            Vec3 grounded = ground(level, beneath.x, beneath.y + 1.0, beneath.z);
            pockets.add(grounded != null ? grounded : beneath);
        }

        boss.playSound(ModSounds.of("act.boss.inhale.warn"), 3.0F, 0.45F);
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.6F, 0.5F);
    }

    /** Telegraph during the windup: pockets glow and air starts drifting toward the maw. */
    public void warn(ServerLevel level, BossAttack attack, int elapsed) {
        if (this.attack != attack) return;
        // Runs 0 to 1 over the windup; the max keeps a zero windup from dividing by zero.
        double t = (double) elapsed / Math.max(1, attack.windup());
        for (Vec3 p : pockets) {
            glow(level, p, elapsed, t);
        }
        // Strands per tick rise from 2 to 5 as the windup completes.
        draw(level, 2 + (int) Math.round(t * 3));
        if (elapsed % 12 == 0) {
            boss.playSound(ModSounds.layer(SoundEvents.BREEZE_INHALE), 2.5F, (float) (0.4 + t * 0.4));
        }
    }

    public void cast(ServerLevel level, BossAttack attack) {
        // A cast with no matching prepare sets the pockets up now, against the current target.
        if (this.attack != attack) prepare(level, attack, boss.getTarget());
        // At least 20 ticks. With 20, pulses land at breath 10 and 0, and only the one at 0 bites.
        this.breath = Math.max(20, attack.duration());

        int color = color(boss);
        Vec3 maw = maw();

        // Rings at the maw mark where the breath starts.
        send(level, new BossParticle(BossParticle.Kind.RING, color, boss.getBbWidth() * 1.6F),
                maw.x, maw.y, maw.z, 1, 0, 0, 0, 0);
        send(level, new BossParticle(BossParticle.Kind.RING, AIR, boss.getBbWidth()),
                maw.x, maw.y, maw.z, 1, 0, 0, 0, 0);

        boss.playSound(ModSounds.of("act.boss.inhale"), 4.0F, 0.3F);
        boss.playSound(ModSounds.layer(SoundEvents.ELDER_GUARDIAN_CURSE), 1.2F, 0.6F);
    }

    public void tick(ServerLevel level) {
        BossAttack atk = this.attack;
        if (atk == null || breath <= 0) return;

        // Stop if the boss died or changed phase mid-breath.
        if (!boss.isAlive() || boss.phase() != phase) {
            release();
            return;
        }

        // Decrement first so the last tick runs with breath at 0, firing a final pulse before the
        // pockets close.
        breath--;

        for (Vec3 p : pockets) {
            glow(level, p, breath, 1.0);
        }
        draw(level, 6);
        // One pulse every 10 ticks; the one at breath 0 lands before the release below.
        if (breath % 10 == 0) breathe(level, atk);

        if (breath % 16 == 0) {
            boss.playSound(ModSounds.layer(SoundEvents.BREEZE_INHALE), 2.5F,
                    0.35F + boss.getRandom().nextFloat() * 0.1F);
        }

        if (breath == 0) {
            // Show the pockets closing.
            for (Vec3 p : pockets) {
                send(level, new BossParticle(BossParticle.Kind.RING, AIR, (float) (radius * 1.4)),
                        p.x, p.y + 0.2, p.z, 1, 0, 0, 0, 0);
            }
            // Exhale puff in the current phase's signature.
            Vec3 maw = maw();
            send(level, new BossParticle(signature(boss), color(boss), 1.5F),
                    maw.x, maw.y, maw.z, 30, boss.getBbWidth() * 0.6, 0.4,
                    boss.getBbWidth() * 0.6, 0.18);
            boss.playSound(ModSounds.of("act.boss.inhale.puff"), 2.5F, 0.4F);
            release();
        }
    }

    /** End the breath and drop the pockets. */
    public void release() {
        // Clearing the attack makes breathing() false, makes warn() ignore stray calls and makes
        // the next cast prepare afresh.
        this.attack = null;
        this.breath = 0;
        this.pockets.clear();
    }

    // --- the breath itself

    /** Pull and drain foes in the open; let the sheltered breathe. */
    private void breathe(ServerLevel level, BossAttack attack) {
        // Attribute damage times the attack's multiplier, e.g. 8 × 0.5 = 4 per bite.
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        // Pulses come every 10 ticks, so every second one also hurts and nauseates.
        boolean bite = breath % 20 == 0;
        Vec3 maw = maw();

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                boss.getBoundingBox().inflate(PULL_REACH), this::foe)) {
            ItemStack torso = Suit.torso(target);

            if (sheltered(target)) {
                // Inside a pocket the suit's tank refills.
                if (Suit.hasTank(torso)) {
                    Suit.setOxygen(torso, Suit.oxygen(torso) + BREATHE);
                }
                sendAround(level, new BossParticle(BossParticle.Kind.SPARK, AIR, 1.2F),
                        target.getX(), target.getY() + target.getBbHeight() * 0.8,
                        target.getZ(), 3, 0.3, 0.3, 0.3, 0.04);
                continue;
            }

            if (Suit.hasTank(torso)) {
                Suit.setOxygen(torso, Suit.oxygen(torso) - DRAIN);
            }

            Vec3 motion = target.getDeltaMovement();
            if (bite) {
                target.hurtServer(level,
                        boss.damageSources().mobAttack(boss), (float) damage);
                // Nausea for BREATHE (100) ticks at level I, without particles but with its icon.
                target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, BREATHE, 0, false, false, true), boss);
            }

            // Pull horizontally toward the maw, unless already within two blocks of it.
            Vec3 pull = new Vec3(maw.x - target.getX(), 0, maw.z - target.getZ());
            if (pull.lengthSqr() > 4.0) {
                // Adds 0.35 blocks per tick of horizontal speed on each pulse.
                Vec3 reel = pull.normalize().scale(0.35);
                // Built on the motion read before the hit, so any velocity the hit added is
                // replaced by the pull.
                target.setDeltaMovement(motion.add(reel.x, 0, reel.z));
                // Velocity set by the server has to be synced explicitly to reach the client.
                target.needsSync = true;
                if (target instanceof ServerPlayer sp) {
                    sp.syncVelocity = true;
                }
            }

            // Keep the pull from carrying them off an edge.
            Ledge.hold(target);

            sendAround(level, new BossParticle(signature(boss), color(boss), 1.2F),
                    target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    4, 0.35, 0.4, 0.35, 0.03);
        }
    }

    private boolean sheltered(LivingEntity target) {
        for (Vec3 p : pockets) {
            // A pocket reaches 30% of the target's width past its radius, and spans from 1.5
            // blocks below to 3 above its height.
            double r = radius + target.getBbWidth() * 0.3;
            if (Math.hypot(target.getX() - p.x, target.getZ() - p.z) <= r
                    && target.getY() > p.y - 1.5 && target.getY() < p.y + 3.0) {
                return true;
            }
        }
        return false;
    }

    // --- particles

    /** Particles for one pocket: a rotating ring at its rim, a few rising motes, and an
     *  occasional rune at its centre. */
    private void glow(ServerLevel level, Vec3 p, int phase, double strength) {
        if (phase % 2 == 0) {
            BossParticle motes = new BossParticle(BossParticle.Kind.MOTE, AIR,
                    (float) (1.5 + strength * 0.4));
            BossParticle halo = new BossParticle(BossParticle.Kind.MOTE, AIR, 0.8F);
            // Larger pockets get more ring motes.
            int count = 16 + (int) Math.round(radius * 6);
            double turn = phase * 0.06;
            for (int i = 0; i < count; i++) {
                double ang = turn + i * Math.PI * 2 / count;
                pocketMote(level, p, halo, motes, p.x + Math.cos(ang) * radius, p.y + 0.1,
                        p.z + Math.sin(ang) * radius, 0);
            }
        }

        // Motes rising from just inside the rim.
        BossParticle rising = new BossParticle(BossParticle.Kind.MOTE, AIR, 1.4F);
        BossParticle air = new BossParticle(BossParticle.Kind.MOTE, AIR, 0.6F);
        int count = 3;
        for (int i = 0; i < count; i++) {
            double ang    = boss.getRandom().nextDouble() * Math.PI * 2;
            double rr     = radius * (0.8 + boss.getRandom().nextDouble() * 0.2);
            // Upward speed 0.18 to 0.34; the eye check covers ten times that much rise.
            double amount = 0.18 + boss.getRandom().nextDouble() * 0.16;
            Vec3 at = new Vec3(p.x + Math.cos(ang) * rr, p.y + 0.2, p.z + Math.sin(ang) * rr);
            // Skip motes whose path would pass through a player's eyes.
            if (!nearEyes(level, at, at.add(0, amount * 10, 0), 1.1)) {
                pocketMote(level, p, air, rising, at.x, at.y, at.z, amount);
            }
        }
        if (phase % 8 == 0) {
            send(level, new BossParticle(BossParticle.Kind.RUNE, AIR, 1.8F),
                    p.x, p.y + 0.3, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** The air being pulled in, toward the maw. */
    private void draw(ServerLevel level, int amount) {
        // Strand velocity is 5.5% of its offset from the maw, so farther strands start faster.
        double pull = 0.055;
        BossParticle dust = new BossParticle(signature(boss), color(boss), 1.0F);
        Vec3 maw = maw();
        for (int i = 0; i < amount; i++) {
            double ang  = boss.getRandom().nextDouble() * Math.PI * 2;
            double dist = 4 + boss.getRandom().nextDouble() * 10;
            double x = boss.getX() + Math.cos(ang) * dist;
            double y = boss.getY() + 0.3 + boss.getRandom().nextDouble() * 3.5;
            double z = boss.getZ() + Math.sin(ang) * dist;
            if (inside(x, z)) continue;                               // keep the pockets clear
            // Skip strands that would pass through a player's eyes.
            if (nearEyes(level, new Vec3(x, y, z), maw, 1.6)) continue;

            fling(level, dust, x, y, z,
                    (maw.x - x) * pull, (maw.y - y) * pull, (maw.z - z) * pull);
        }
    }

    /** Whether the segment from {@code p} to {@code to} passes within {@code margin} of a
     *  nearby player's eyes. */
    private static boolean nearEyes(ServerLevel level, Vec3 p, Vec3 to, double margin) {
        Vec3 seg = to.subtract(p);
        double len = seg.lengthSqr();
        for (ServerPlayer sp : level.players()) {
            Vec3 eye = sp.getEyePosition();
            // 900 is 30 squared: players whose eyes are over 30 blocks from the start are ignored.
            if (eye.distanceToSqr(p) > 900) continue;
            // Projects the eye onto the segment, clamped to its ends; a near-zero segment tests
            // the start point only.
            double s = len < 1e-6 ? 0 : Math.clamp(eye.subtract(p).dot(seg) / len, 0, 1);
            if (p.add(seg.scale(s)).distanceToSqr(eye) < margin * margin) return true;
        }
        return false;
    }

    // --- geometry

    private boolean inside(double x, double z) {
        for (Vec3 p : pockets) {
            if (Math.hypot(x - p.x, z - p.z) <= radius + 0.5) return true;
        }
        return false;
    }

    private void place(ServerLevel level, double x, double y, double z) {
        Vec3 at = ground(level, x, y + 1.0, z);
        if (at == null) return;

        // Not too close to the boss.
        if (Math.hypot(at.x - boss.getX(), at.z - boss.getZ())
                < boss.getBbWidth() * 0.5 + radius + 1.0) return;

        // Keep the pocket at about the height of the target's floor.
        if (Math.abs(at.y - floor) > 1.5) return;

        // And keep them apart.
        for (Vec3 other : pockets) {
            // Centres at least 2r + 1.5 apart, e.g. 4.7 blocks for radius 1.6.
            if (Math.hypot(at.x - other.x, at.z - other.z) < radius * 2.0 + 1.5) return;
        }
        pockets.add(at);
    }

    private Vec3 maw() {
        // The maw sits at three quarters of the boss's height.
        return boss.position().add(0, (double) boss.getBbHeight() * 0.75, 0);
    }

    private static int color(BossCreature boss) {
        return boss.kind().boss().phase(boss.phase()).color();
    }

    private static BossParticle.Kind signature(BossCreature boss) {
        return boss.kind().boss().phase(boss.phase()).particle();
    }

    private boolean foe(LivingEntity entity) {
        if (entity == boss || !entity.isAlive() || entity.isSpectator()) return false;
        // Anything that is not a Creature is a foe; a Creature is spared only if it is hostile and
        // of the boss's world.
        return !(entity instanceof Creature c)
                || !c.kind().world().equals(boss.kind().world())
                || !c.kind().hostile();
    }

    // --- surface

    /** The top of the first solid block with open space above it, walking down from three blocks
     *  above {@code y}. Returns {@code null} if none is found within ten blocks. */
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos cursor = BlockPos.containing(x, y + 3.0, z).mutable();
        for (int i = 0; i < 10; i++) {
            BlockPos below = cursor.below();
            BlockState under = level.getBlockState(below);
            if (level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()
                    && !under.getCollisionShape(level, below).isEmpty()) {
                // Uses the collision shape's top, so a slab gives a half-block height.
                return new Vec3(x, below.getY() + under.getCollisionShape(level, below).max(Direction.Axis.Y), z);
            }
            cursor.move(0, -1, 0);
        }
        return null;
    }

    // particle plumbing

    private static void send(ServerLevel level, ParticleOptions particle,
                             double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.players()) {
            // 4096 is 64 squared: only players within 64 blocks get the particle.
            if (p.distanceToSqr(x, y, z) <= 4096) {
                level.sendParticles(p, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /** Like {@link #send}, but skips players whose eyes are within two blocks of the point. */
    private static void sendAround(ServerLevel level, ParticleOptions particle,
                                   double x, double y, double z, int count,
                                   double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(x, y, z) > 4096) continue;
            if (p.getEyePosition().distanceToSqr(x, y, z) <= 4.0) continue;
            level.sendParticles(p, particle, true, false, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** Sends one pocket particle per viewer: {@code near} to players standing at or inside the
     *  pocket, {@code held} to everyone else. */
    private void pocketMote(ServerLevel level, Vec3 pocket, BossParticle near, BossParticle held,
                            double x, double y, double z, double drift) {
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(x, y, z) > 4096) continue;
            // Players within the radius plus 1.5 blocks get the smaller variant.
            boolean inside = Math.hypot(p.getX() - pocket.x, p.getZ() - pocket.z) < radius + 1.5;
            // Count 0 makes the offset a velocity, so drift is the mote's upward speed.
            level.sendParticles(p, inside ? near : held, true, false, x, y, z, 0, 0, drift, 0, 1.0);
        }
    }

    private static void fling(ServerLevel level, ParticleOptions particle,
                              double x, double y, double z, double vx, double vy, double vz) {
        send(level, particle, x, y, z, 0, vx, vy, vz, 1.0);
    }

    public boolean breathing() {
        return this.attack != null && this.breath > 0;
    }
}
