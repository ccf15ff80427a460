/*
 * Drives a boss attack that marks circles on the ground, then weighs down foes standing in them
 * and ends with a crushing hit. Calling cast queues the zones, and tick is expected once per game
 * tick. Each tick counts every zone down through a warning stage and a heavy stage and crushes the
 * zone when it expires. Each tick also compares the set of foes inside active zones with the
 * previous tick's set, so the weight modifiers are added on entry and removed on exit. A static
 * per-player map of last refresh ticks lets expire lift the weight from a player that no zone has
 * refreshed for more than 4 ticks.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Weight {
    private static final Identifier HEAVY = ModCommon.id("grief_weight");
    /**
     * Each pull is applied as ADD_MULTIPLIED_TOTAL under one shared id, which scales the total by
     * one plus the amount: jump strength drops to 0, speed is halved and gravity is tripled.
     */
    private static final List<Pull> PULLS = List.of(new Pull(Attributes.JUMP_STRENGTH, -1), new Pull(Attributes.MOVEMENT_SPEED, -0.5), new Pull(Attributes.GRAVITY, 2));
    private static final double REACH = 64.0;
    // Last game tick each player was seen inside a zone; used to lift the burden once they stop being refreshed.
    private static final Map<UUID, Long> REFRESHED = new HashMap<>();
    private final BossCreature boss;
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Foes that currently carry the modifiers from this boss, keyed by UUID. Each tick rebuilds it
     * from the zones.
     */
    private final Map<UUID, LivingEntity> weighed = new HashMap<>();

    public Weight(BossCreature boss) {
        this.boss = boss;
    }

    public void cast(ServerLevel level, BossAttack attack, @Nullable LivingEntity target) {
        Vec3 center = target != null ? target.position() : boss.position();
        // Radius is at least 1.5 and the zone count at least 1, whatever the attack data says.
        double radius = Math.max(1.5, attack.radius());
        double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        int span = Math.max(1, attack.count());

        for (int i = 0; i < span; i++) {
            double angle = boss.getRandom().nextDouble() * Math.PI * 2.0;
            // The first zone sits exactly on the centre. Later zones go between 1.6 and 3.0 radii
            // away, so radius 2 places them 3.2 to 6.0 blocks out.
            double push = i == 0 ? 0.0 : radius * 1.6 + boss.getRandom().nextDouble() * radius * 1.4;
            Vec3 at = ground(level, center.x + Math.cos(angle) * push, center.y, center.z + Math.sin(angle) * push);
            // If no floor is found near the point, that zone is skipped, so fewer zones than the
            // count can appear.
            if (at != null) {
                // Warning lasts at least 6 ticks plus 3 per index, so the zones land one after
                // another. With delay 10 the third zone warns for 16 ticks. The heavy stage lasts
                // at least 20 ticks.
                zones.add(new Zone(at, radius, Math.max(6, attack.delay()) + i * 3, Math.max(20, attack.duration()), damage));
            }
        }

        boss.playSound(ModSounds.of("act.boss.weight"), 3.0F, 0.5F);
        boss.playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2.0F, 0.4F);
    }

    public void tick(ServerLevel level) {
        if (this.zones.isEmpty()) {
            if (!this.weighed.isEmpty()) {
                release();
            }

            return;
        }

        int color = this.boss.kind().boss().phase(this.boss.phase()).color();
        // A zone warns until its warn count reaches 0, then pre-decrements heavy. With heavy 20 it
        // presses for 19 ticks and crushes on the 20th, after which it is removed.
        this.zones.removeIf(zone -> {
            if (zone.warn > 0) {
                zone.warn--;
                warn(level, zone, color);
                if (zone.warn == 0) {
                    level.playSound(null, zone.at.x, zone.at.y, zone.at.z, ModSounds.layer(SoundEvents.ANVIL_LAND), this.boss.getSoundSource(), 0.6F, 0.5F);
                }

                return false;
            } else if (--zone.heavy > 0) {
                press(level, zone, color);
                return false;
            }

            crush(level, zone, color);
            return true;
        });

        // Only zones past their warning weigh anyone. A foe standing in overlapping zones is
        // counted once through its UUID.
        Map<UUID, LivingEntity> now = new HashMap<>();
        for (Zone zone : this.zones) {
            if (zone.warn > 0) {
                continue;
            }

            // The box is only a coarse search, one block wider than the radius and 3 blocks up and
            // down. Zone.holds does the exact circle test.
            AABB box = new AABB(zone.at, zone.at).inflate(zone.radius + 1.0, 3.0, zone.radius + 1.0);
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::foe)) {
                if (zone.holds(victim)) {
                    now.put(victim.getUUID(), victim);
                }
            }
        }

        for (LivingEntity fall : now.values()) {
            if (!this.weighed.containsKey(fall.getUUID())) {
                // Modifiers are added only when a foe enters. Foes that stay are not touched
                // again.
                burden(fall, true);
            }

            if (fall instanceof ServerPlayer) {
                // Stamps the player so that expire can tell the weight is still being refreshed.
                REFRESHED.put(fall.getUUID(), level.getGameTime());
            }
        }

        // This compares against last tick's set before it is replaced, so the order of these steps
        // matters.
        for (Map.Entry<UUID, LivingEntity> was : this.weighed.entrySet()) {
            if (!now.containsKey(was.getKey())) {
                burden(was.getValue(), false);
            }
        }

        this.weighed.clear();
        this.weighed.putAll(now);
    }

    /**
     * Drops pending zones without crushing them and strips the modifiers from everyone weighed.
     * The static refresh stamps are left in place.
     */
    public void release() {
        for (LivingEntity fall : this.weighed.values()) {
            burden(fall, false);
        }

        this.weighed.clear();
        this.zones.clear();
    }

    public static void expire(ServerPlayer player) {
        Long last = REFRESHED.get(player.getUUID());
        if (last == null) {
            return;
        }

        long now = player.level().getGameTime();
        // Lifts the weight when more than 4 ticks have passed, for example stamp 100 and now 105.
        // It also lifts it when the game time is lower than the stamp.
        if (now - last > 4L || now < last) {
            REFRESHED.remove(player.getUUID());
            burden(player, false);
        }
    }

    /**
     * Entities lacking one of the attributes simply skip that pull. Removal looks up the shared id
     * only.
     */
    private static void burden(LivingEntity fall, boolean on) {
        for (Pull pull : PULLS) {
            AttributeInstance attr = fall.getAttribute(pull.attribute());
            if (attr == null) {
                continue;
            }

            if (on) {
                attr.addOrUpdateTransientModifier(new AttributeModifier(HEAVY, pull.amount(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else {
                attr.removeModifier(HEAVY);
            }
        }

        // Applying the weight also kills any upward motion and keeps the horizontal motion.
        // Players get syncVelocity so the change reaches their client.
        if (on && fall.getDeltaMovement().y > 0.0) {
            fall.setDeltaMovement(fall.getDeltaMovement().multiply(1.0, 0.0, 1.0));
            if (fall instanceof ServerPlayer home) {
                home.syncVelocity = true;
            }
        }
    }

    private void warn(ServerLevel level, Zone zone, int color) {
        // Draws only on even countdown values. The ring turns 0.05 radians per remaining tick,
        // with 22 motes for radius 2.
        if (zone.warn % 2 != 0) {
            return;
        }

        BossParticle mark = new BossParticle(BossParticle.Kind.MOTE, color, 1.3F);
        int points = 14 + (int) Math.round(zone.radius * 4.0);
        double turn = (double) zone.warn * 0.05;
        for (int i = 0; i < points; i++) {
            double angle = turn + (double) i * Math.PI * 2.0 / (double) points;
            send(level, mark, zone.at.x + Math.cos(angle) * zone.radius, zone.at.y + 0.08, zone.at.z + Math.sin(angle) * zone.radius, 1, 0.0, 0.0, 0.0, 0.0);
        }

        if (this.boss.getRandom().nextInt(3) == 0) {
            send(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.8F), zone.at.x, zone.at.y + 0.3, zone.at.z, 1, 0.0, 0.0, 0.0, 0.0);
        }

        tears(level, zone, color, 2);
    }

    private void press(ServerLevel level, Zone zone, int color) {
        tears(level, zone, color, 3);
        // A ring with a random phase every third heavy tick, and a heartbeat every 20 ticks.
        if (zone.heavy % 3 == 0) {
            BossParticle seal = new BossParticle(BossParticle.Kind.MOTE, color, 1.6F);
            int points = 18 + (int) Math.round(zone.radius * 5.0);
            double turn = this.boss.getRandom().nextDouble();
            for (int i = 0; i < points; i++) {
                double angle = ((double) i + turn) * Math.PI * 2.0 / (double) points;
                send(level, seal, zone.at.x + Math.cos(angle) * zone.radius, zone.at.y + 0.1, zone.at.z + Math.sin(angle) * zone.radius, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        if (zone.heavy % 20 == 0) {
            level.playSound(null, zone.at.x, zone.at.y, zone.at.z, ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), this.boss.getSoundSource(), 1.6F, 0.6F);
        }
    }

    private void crush(ServerLevel level, Zone zone, int color) {
        AABB box = new AABB(zone.at, zone.at).inflate(zone.radius + 1.0, 3.0, zone.radius + 1.0);

        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::foe)) {
            if (!zone.holds(victim)) {
                continue;
            }

            // Victims are damaged, their horizontal motion is cut to a fifth and their vertical
            // motion is set to -0.4 before they are handed to Ledge.hold.
            victim.hurtServer(level, this.boss.damageSources().mobAttack(this.boss), (float) zone.damage);
            victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.2, 0.0, 0.2).add(0.0, -0.4, 0.0));
            if (victim instanceof ServerPlayer home) {
                home.syncVelocity = true;
            }
            Ledge.hold(victim);
        }

        send(level, new BossParticle(BossParticle.Kind.RING, color, (float) Math.max(1.4, zone.radius * 1.2)), zone.at.x, zone.at.y + 0.2, zone.at.z, 1, 0.0, 0.0, 0.0, 0.0);
        send(level, new BossParticle(drop(), color, 1.3F), zone.at.x, zone.at.y + 0.4, zone.at.z, 18, zone.radius * 0.45, 0.2, zone.radius * 0.45, 0.15);

        // Samples the block half a block under the zone point, which is the floor that ground
        // found, for debris particles.
        BlockState seen = level.getBlockState(BlockPos.containing(zone.at.x, zone.at.y - 0.5, zone.at.z));
        if (!seen.isAir()) {
            send(level, new BlockParticleOption(ParticleTypes.BLOCK, seen), zone.at.x, zone.at.y + 0.1, zone.at.z, 20, zone.radius * 0.4, 0.05, zone.radius * 0.4, 0.1);
        }

        level.playSound(null, zone.at.x, zone.at.y, zone.at.z, ModSounds.of("act.boss.weight.crush"), this.boss.getSoundSource(), 1.4F, 0.4F);
        level.playSound(null, zone.at.x, zone.at.y, zone.at.z, ModSounds.layer(SoundEvents.GLASS_BREAK), this.boss.getSoundSource(), 1.2F, 0.5F);
    }

    private BossParticle.Kind drop() {
        // Always takes phase 0's particle kind, while the colour follows the current phase.
        return this.boss.kind().boss().phase(0).particle();
    }

    private void tears(ServerLevel level, Zone zone, int color, int amount) {
        BossParticle run = new BossParticle(drop(), color, 1.0F);
        for (int i = 0; i < amount; i++) {
            double angle = this.boss.getRandom().nextDouble() * Math.PI * 2.0;
            // The square root spreads the points evenly over the disc's area instead of bunching
            // them at the centre. With a count of 0 the offsets act as a motion vector, so each
            // particle starts 2.6 to 4.1 blocks up and falls straight down.
            double out = Math.sqrt(this.boss.getRandom().nextDouble()) * zone.radius;
            send(level, run, zone.at.x + Math.cos(angle) * out, zone.at.y + 2.6 + this.boss.getRandom().nextDouble() * 1.5, zone.at.z + Math.sin(angle) * out, 0, 0.0, -0.35, 0.0, 1.0);
        }
    }

    private boolean foe(LivingEntity who) {
        // The boss itself, dead entities, spectators and creative players are never foes.
        if (who == this.boss || !who.isAlive() || who.isSpectator()) {
            return false;
        }

        // A Creature is spared only if it is hostile and shares the boss's world. Any other living
        // entity counts as a foe.
        return !(who instanceof Player home) || !home.isCreative() ? !(who instanceof Creature pet) || !pet.kind().world().equals(this.boss.kind().world()) || !pet.kind().hostile() : false;
    }

    // Scans down from a few blocks above the point for the first open space sitting on a solid surface.
    private static @Nullable Vec3 ground(ServerLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos spot = BlockPos.containing(x, y + 3.0, z).mutable();

        // Starts 3 blocks above y and tries 10 spots, so the floor block may lie from 2 above to 7
        // below. The returned height is the top of the floor's collision shape, so slabs give half
        // heights.
        for (int drop = 0; drop < 10; drop++) {
            BlockPos below = spot.below();
            BlockState floor = level.getBlockState(below);
            BlockState air = level.getBlockState(spot);
            if (air.getCollisionShape(level, spot).isEmpty() && !floor.getCollisionShape(level, below).isEmpty()) {
                return new Vec3(x, below.getY() + floor.getCollisionShape(level, below).max(Direction.Axis.Y), z);
            }

            spot.move(0, -1, 0);
        }

        return null;
    }

    private void send(ServerLevel level, ParticleOptions particle, double x, double y, double z, int n, double spread, double lift, double fall, double speed) {
        for (ServerPlayer home : level.players()) {
            // 4096 is 64 squared, so only players within 64 blocks receive the particles.
            if (home.distanceToSqr(x, y, z) <= 4096.0) {
                level.sendParticles(home, particle, true, false, x, y, z, n, spread, lift, fall, speed);
            }
        }
    }

    private record Pull(Holder<Attribute> attribute, double amount) {
    }

    /**
     * The warn and heavy fields are countdowns that tick decrements in place.
     */
    private static final class Zone {
        final Vec3 at;
        final double radius;
        final double damage;
        int warn;
        int heavy;

        Zone(Vec3 at, double radius, int warn, int heavy, double damage) {
            this.at = at;
            this.radius = radius;
            this.warn = warn;
            this.heavy = heavy;
            this.damage = damage;
        }

        boolean holds(LivingEntity who) {
            double near = Math.hypot(who.getX() - this.at.x, who.getZ() - this.at.z);
            // The horizontal test allows the radius plus 30% of the entity's width, so radius 2
            // and width 0.6 reach 2.18. The vertical window runs from 1.5 below to 3 above the
            // zone, with both ends excluded.
            return near > this.radius + (double) who.getBbWidth() * 0.3 ? false : who.getY() > this.at.y - 1.5 && who.getY() < this.at.y + 3.0;
        }
    }
}
