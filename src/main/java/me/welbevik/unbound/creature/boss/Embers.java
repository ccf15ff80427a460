package me.welbevik.unbound.creature.boss;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ship.HullCover;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The embers volley: the boss plants burning heaps on the ground around it, each with a timed life. Every second,
 * players standing outside all live ember rings stack chill and, after enough checks, take freeze damage; inside a
 * ring the chill eases and cold exposure thaws.
 */
public final class Embers {

    /** Minimum distance from the boss at which embers are planted. */
    private static final double NEAR = 4.0;
    /** Minimum spacing between live embers. */
    private static final double APART = 4.5;
    private static final double FIELD = 1.8;
    /** Most embers alive at once. */
    private static final int MAX = 8;
    /** Consecutive chill checks outside the rings before freeze damage starts. */
    private static final int FROSTBITE = 3;
    /** Cold applied to a player per chill check outside the rings. */
    private static final float CHILL = 0.3F;
    private static final double REACH = 64.0;

    private final BossCreature boss;
    /**
     * Embers stay listed for six ticks after burning out so their heaps can finish shrinking. Only
     * live ones count toward MAX, crowding and warmth.
     */
    private final List<Ember> embers = new ArrayList<>();
    /**
     * Chill tally per player UUID: +1 for each check outside every ring, -2 (never below 0) for
     * each check inside one. All tallies are dropped once no ember is alive.
     */
    private final Map<UUID, Integer> chill = new HashMap<>();
    /**
     * The attack from the latest cast. It is null until the first cast, and tick skips the chill
     * checks while it is.
     */
    private BossAttack attack;

    public Embers(BossCreature boss) {
        this.boss = boss;
    }

    /**
     * Telegraph effects drawn on every third telegraph tick, with the fire sound on every twelfth.
     */
    public void warn(ServerLevel level, BossAttack attack, int telegraph) {
        if (telegraph % 3 != 0) {
            return;
        }
        int color = boss.phaseColor();
        Vec3 eyeRing = boss.position().add(0, boss.getBbHeight() * 0.6, 0);
        for (int i = 0; i < 3; i++) { // sparks drawn in toward the boss
            double angle = boss.getRandom().nextDouble() * Math.PI * 2;
            double reach = 2.5 + boss.getRandom().nextDouble() * 2.0;
            Vec3 start = eyeRing.add(Math.cos(angle) * reach, (boss.getRandom().nextDouble() - 0.5) * 3.0, Math.sin(angle) * reach);
            Sprays.fling(level, new BossParticle(BossParticle.Kind.EMBER, color, 1.4F), start, eyeRing.subtract(start).scale(0.08));
        }
        if (telegraph % 12 == 0) {
            boss.playSound(ModSounds.layer(SoundEvents.FIRE_AMBIENT), 2.0F, 0.6F);
        }
    }

    public void cast(ServerLevel level, BossAttack attack) {
        this.attack = attack;
        // Room left under MAX. It is zero when eight embers are alive; then nothing is planted,
        // but the cast sounds still play.
        int cap = MAX - (int) embers.stream().filter(Ember::alive).count();
        // At least one ember is asked for even when the attack's count is zero or negative, but
        // never more than the room left.
        int count = Math.min(Math.max(1, attack.count()), cap);
        int color = boss.phaseColor();

        // the phase's block for the heap; a missing or unknown block id falls back to magma
        String id = attack.block(boss.phase());
        BlockState block = id == null
                ? Blocks.MAGMA_BLOCK.defaultBlockState()
                : BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).map(Block::defaultBlockState).orElse(Blocks.MAGMA_BLOCK.defaultBlockState());
        double yaw = boss.getRandom().nextDouble() * Math.PI * 2;
        int placed = 0;
        // Up to eight tries per ember. Rejected spots are skipped, so fewer than count may land;
        // for count 3 that is at most 24 tries.
        for (int i = 0; i < count * 8 && placed < count; i++) {
            double angle = yaw + i * 2.39996; // golden-angle step spreads the attempts around the boss
            // spread across the band between NEAR and the attack's range
            double reach = NEAR + boss.getRandom().nextDouble() * Math.max(0.5, attack.range() - NEAR);
            Vec3 ledge = Ledge.surface(level, boss.getX() + Math.cos(angle) * reach, boss.getY(), boss.getZ() + Math.sin(angle) * reach, 10);
            // Reject spots with no surface, spots more than four blocks above or below the boss,
            // and spots too close to a live ember.
            if (ledge == null || Math.abs(ledge.y - boss.getY()) > 4.0 || crowded(ledge)) {
                continue;
            }
            // staggered lifetimes: each later ember lasts longer, up to the attack's full duration
            int life = Math.max(60, (int) Math.round(attack.duration() * (0.5 + 0.5 * placed / Math.max(1.0, count - 1.0))));
            Ember ember = new Ember(ledge, life, color);
            heap(level, ember, block);
            embers.add(ember);
            placed++;
            // an arc of ember particles from the boss to the landing spot
            Vec3 mouth = boss.position().add(0, boss.getBbHeight() * 0.55, 0);
            Vec3 across = ledge.subtract(mouth);
            for (int step = 1; step <= 6; step++) {
                double fraction = step / 6.0;
                Vec3 point = mouth.add(across.scale(fraction)).add(0, Math.sin(fraction * Math.PI) * 2.0, 0);
                send(level, new BossParticle(BossParticle.Kind.EMBER, color, 1.6F), point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
            // a ground ring and a spark burst at the landing spot
            send(level, new BossParticle(BossParticle.Kind.RING, color, 1.8F), ledge.x, ledge.y + 0.1, ledge.z, 1, 0, 0, 0, 0);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.4F), ledge.x, ledge.y + 0.4, ledge.z, 8, 0.3, 0.2, 0.3, 0.12);
        }
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), ModSounds.of("act.boss.embers"), boss.getSoundSource(), 2.0F, 0.5F);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), boss.getSoundSource(), 1.6F, 0.6F);
    }

    /** Whether a live ember already stands closer than {@link #APART} to this spot. */
    private boolean crowded(Vec3 ledge) {
        for (Ember live : embers) {
            // Burnt-out embers still in the list do not block a new one.
            if (live.alive() && live.at.distanceToSqr(ledge) < APART * APART) {
                return true;
            }
        }
        return false;
    }

    /** The scaled-block heap: a big plate and two smaller ones offset and twisted off-axis. Each grows in over six ticks
     * and shrinks over the last twenty ticks of the ember's life. */
    private static void heap(ServerLevel level, Ember ember, BlockState block) {
        // width, height, depth, dx, dz, yaw
        float[][] parts = {
            {0.9F, 0.55F, 0.8F, 0.0F, 0.0F, 0.0F},
            {0.6F, 0.45F, 0.7F, 0.35F, 0.0F, 40.0F},
            {0.5F, 0.35F, 0.5F, -0.3F, 0.2F, -25.0F},
        };
        for (float[] part : parts) {
            // Each display starts squashed to 5% height and lives six ticks past the ember,
            // matching when tick drops the ember from the list.
            BossFx fx = BossFx.spawn(level, ember.at.add(part[3], 0, part[4]), block, shape(part[0], part[1], part[2], part[5], 0.05F), ember.life + 6);
            // grows in, then shrinks as the ember's timer runs out
            fx.then(2, shape(part[0], part[1], part[2], part[5], 1.0F), 6);
            // The floor of 8 keeps the shrink from starting before the grow-in has finished.
            fx.then(Math.max(8, ember.life - 20), shape(part[0], part[1], part[2], part[5], 0.25F), 20);
            ember.heap.add(fx);
        }
    }

    /**
     * The rotated half-size offset centres the plate on the spot horizontally, and its base stays
     * at the spot's height. heightScale squashes only the height, so growing and shrinking happen
     * from the ground up.
     */
    private static Transformation shape(float width, float height, float depth, float yawDegrees, float heightScale) {
        var rotation = new Quaternionf().rotateY((float) Math.toRadians(yawDegrees));
        var start = new Vector3f(-width / 2.0F, 0.0F, -depth / 2.0F).rotate(rotation);
        return new Transformation(start, rotation, new Vector3f(width, height * heightScale, depth), null);
    }

    public void tick(ServerLevel level) {
        // With no embers at all there is nothing to warm or chill, so leftover tallies are
        // dropped.
        if (embers.isEmpty()) {
            if (!chill.isEmpty()) {
                chill.clear();
            }
            return;
        }
        for (Ember ember : embers) {
            ember.age++;
            if (ember.alive() && ember.age % 4 == 0) {
                glow(level, ember);
            }
            // Exactly one tick per ember reaches age == life, so the burn-out puff and sound fire
            // once.
            if (ember.age == ember.life) { // the ember burns out
                send(level, new BossParticle(BossParticle.Kind.ASH, ember.color, 1.6F), ember.at.x, ember.at.y + 0.4, ember.at.z, 12, 0.4, 0.3, 0.4, 0.04);
                level.playSound(null, ember.at.x, ember.at.y, ember.at.z, ModSounds.of("act.boss.embers.out"), SoundSource.HOSTILE, 1.0F, 0.7F);
            }
        }
        embers.removeIf(ember -> ember.age > ember.life + 6); // kept a few ticks past burn-out while the heaps vanish
        // Chill checks run once a second by the boss's tick count, and only after a cast has set
        // the attack.
        if (boss.tickCount % 20 == 0 && attack != null) {
            freeze(level);
        }
    }

    /** Ember particles rising from a burning heap, and every 12 ticks a ring of motes marking the warm radius. */
    private void glow(ServerLevel level, Ember ember) {
        // Remaining fuel, from 1 at planting toward 0 at burn-out; particle size runs from 1.8
        // down toward 1.2. Age 30 of a 120-tick life gives 0.75 and size 1.65.
        double fuel = 1.0 - (double) ember.age / ember.life;
        send(level, new BossParticle(BossParticle.Kind.EMBER, ember.color, (float) (1.2 + fuel * 0.6)),
                ember.at.x, ember.at.y + 0.6, ember.at.z, 2, 0.25, 0.2, 0.25, 0.03);
        if (ember.age % 12 == 0 && attack != null) { // a ring of motes at the warm radius
            BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, ember.color, 1.2F);
            // Every ember's ring uses the latest attack's radius, the same radius freeze counts as
            // warm.
            double ringSize = attack.radius();
            for (int i = 0; i < 18; i++) {
                double angle = i * Math.PI * 2 / 18 + ember.age * 0.01; // slow drift
                send(level, mote, ember.at.x + Math.cos(angle) * ringSize, ember.at.y + 0.15,
                        ember.at.z + Math.sin(angle) * ringSize, 1, 0, 0, 0, 0);
            }
        }
    }

    /** Players outside every live ember's ring stack chill and, past {@link #FROSTBITE}, take freeze damage; inside a
     * ring the chill eases and cold exposure thaws. */
    private void freeze(ServerLevel level) {
        if (!embers.stream().anyMatch(Ember::alive)) { // only burnt-out heaps remain
            chill.clear();
            return;
        }
        // Players are searched within max(8, range × 1.8) of the boss sideways and 12 blocks up or
        // down; a range of 10 reaches 18. Players outside this box keep their tally unchanged.
        double near = Math.max(8.0, attack.range() * 1.8);
        double grip = attack.radius();
        // Freeze damage is the boss's attack damage scaled by the attack's damage multiplier.
        double freezing = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        AABB scope = boss.getBoundingBox().inflate(near, 12, near);
        for (ServerPlayer victim : level.getEntitiesOfClass(ServerPlayer.class, scope, p -> p.isAlive() && !p.isSpectator() && !p.isCreative())) {
            double nearest = Double.MAX_VALUE;
            for (Ember ember : embers) {
                if (ember.alive()) {
                    // horizontal distance: a ledge two blocks up is still standing inside it
                    nearest = Math.min(nearest, ember.at.distanceToSqr(victim.getX(), ember.at.y, victim.getZ()));
                }
            }
            int tally = chill.getOrDefault(victim.getUUID(), 0);
            // Compares squared distances; standing exactly on the radius counts as inside.
            if (nearest <= grip * grip) {
                // Warming sheds two chill per check, so a tally of 3 falls to 1, then to 0.
                chill.put(victim.getUUID(), Math.max(0, tally - 2));
                float exposure = Climate.exposure(victim);
                if (exposure < 0) {
                    // cold exposure steps back toward neutral without overshooting into warm
                    Climate.set(victim, Mth.approach(exposure, 0, 0.20F));
                }
                continue;
            }
            // Starting from zero, damage lands on the third outside check and on every outside
            // check after it, until warming brings the tally back down.
            tally++;
            chill.put(victim.getUUID(), tally);
            Climate.strike(victim, -CHILL);
            Sprays.burst(level, new BossParticle(BossParticle.Kind.FROST, 0xBFE8FF, 1.3F), victim.getX(), victim.getY() + 1.0, victim.getZ(), 6, 0.4, 0.5, 0.4, 0.02);
            if (tally >= FROSTBITE) {
                victim.hurtServer(level, HullCover.by(level.damageSources().freeze(), boss), (float) freezing);
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), ModSounds.layer(SoundEvents.PLAYER_HURT_FREEZE), SoundSource.HOSTILE, 0.8F, 0.8F);
            }
        }
    }

    /**
     * Ends the volley at once: heaps are set to expire, and all embers and chill tallies are
     * forgotten, so later ticks find nothing to do.
     */
    public void release() {
        for (Ember ember : embers) {
            for (BossFx heap : ember.heap) {
                if (!heap.isRemoved()) heap.lifeLeft(1); // let each display expire on its next tick
            }
        }
        embers.clear();
        chill.clear();
    }

    private static void send(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (var player : level.players()) {
            // 4096 is 64 squared, so only players within 64 blocks of the point get the particles.
            if (player.distanceToSqr(x, y, z) <= 4096) {
                level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * age counts ticks since planting; the ember is alive for ages 0 through life - 1.
     */
    private static final class Ember {
        final Vec3 at;
        final int life;
        final int color;
        final List<BossFx> heap = new ArrayList<>();
        int age;

        Ember(Vec3 at, int life, int color) {
            this.at = at;
            this.life = life;
            this.color = color;
        }

        boolean alive() {
            return age < life;
        }
    }
}
