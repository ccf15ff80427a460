/*
 * Runs dragon-breath clouds for each ServerLevel. While rider is above 0.3, a player whose due
 * time has passed gets a try at choose(), which picks a sturdy open-sky point at least ISLANDS
 * high and 5 blocks from other clouds. Each Cloud descends as particles for DESCEND ticks, then
 * lingers for up to LINGER ticks. While it lingers it burns living entities inside its radius and
 * lets players holding glass bottles fill them, and each filling shrinks the cloud. At the end the
 * cloud condenses into sparks and possibly an item. force() adds a cloud with none of choose()'s
 * checks.
 */
package me.welbevik.unbound.event.hook.rifts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A violet dragon's breath cloud descends from the sky, lingers and burns
 * whatever stands in it, then condenses, sometimes into loot.
 */
public final class DragonExhale {

    /**
     * A cloud lives at most DESCEND + LINGER = 440 ticks.
     */
    private static final int DESCEND = 40;
    private static final int LINGER = 400;
    private static final float RADIUS = 3.0f;
    private static final float BURN = 3.0f;
    /**
     * Extra reach for bottling beyond the burn radius.
     */
    private static final double RIM = 1.5;
    /** Clouds never appear below this height. */
    private static final int ISLANDS = 150;

    private static final int VIOLET = 0xB070F0;
    private static final int PINK = 0xF0A8E0;

    private DragonExhale() {}

    /**
     * radius starts at RADIUS and loses 0.35 per filled bottle. From 3.0, seven fillings bring it
     * to 0.55, below the 0.6 cut-off, which ends the cloud.
     */
    private static final class Cloud {
        final Vec3 center;
        final long born;
        float radius = RADIUS;

        Cloud(Vec3 center, long born) {
            this.center = center;
            this.born = born;
        }
    }

    private static final class State {
        final List<Cloud> clouds = new ArrayList<>();
        final Map<UUID, Long> next = new HashMap<>();
        /**
         * lastGrowl limits the growl to once per 400 ticks for the whole level.
         */
        long lastGrowl = -1_000_000_000L;
        long seen = -1_000_000_000L;
    }

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    public static void tick(ServerLevel level, float rider, List<ServerPlayer> players) {
        long now = level.getGameTime();
        State state = STATES.computeIfAbsent(level, l -> new State());
        // A gap of more than 40 ticks drops every cloud, with no condense or loot, along with the
        // player timers.
        if (now - state.seen > 40) {
            state.clouds.clear();
            state.next.clear();
        }
        state.seen = now;
        RandomSource random = level.getRandom();

        if (rider > 0.3f) {
            for (ServerPlayer player : players) {
                UUID id = player.getUUID();
                // The first try comes 60 to 139 ticks after a player is first seen.
                long due = state.next.computeIfAbsent(id, k -> now + 60 + random.nextInt(80));
                if (now < due) continue;
                Cloud cloud = choose(level, player, state, random, now);
                // A failed try is retried after 30 ticks; a spawned cloud waits 150 to 229 ticks.
                state.next.put(id, now + (cloud == null ? 30 : 150 + random.nextInt(80)));
                if (cloud == null) continue;
                state.clouds.add(cloud);
                if (now - state.lastGrowl > 400) {
                    state.lastGrowl = now;
                    RiftFx.sound(level, cloud.center.add(0, 20, 0), ModSounds.of("act.event.dragon.growl"), 1.2f, 1.3f);
                }
            }
        }

        Iterator<Cloud> iterator = state.clouds.iterator();
        while (iterator.hasNext()) {
            Cloud cloud = iterator.next();
            long age = now - cloud.born;
            if (age < DESCEND) {
                descend(level, cloud, age, random);
                continue;
            }
            // Linger age counts from the end of the descent. A cloud that fades or is bottled away
            // condenses before it is removed.
            if (!linger(level, cloud, age - DESCEND, random)) {
                condense(level, cloud, random);
                iterator.remove();
            }
        }
    }

    /**
     * Scripted entry — spawn one cloud at a chosen point and let the normal
     * descend/linger/condense lifecycle run. Returns the spawn point.
     */
    public static Vec3 force(ServerLevel level, ServerPlayer player, double ahead) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        // Setting seen stops the next tick() from wiping this cloud as stale.
        state.seen = level.getGameTime();
        // An ahead of zero or less puts the cloud on the player's own block.
        BlockPos spot = ahead <= 0 ? player.blockPosition() : RiftFx.ahead(level, player, ahead);
        Cloud cloud = new Cloud(Vec3.atBottomCenterOf(spot), level.getGameTime());
        state.clouds.add(cloud);
        return cloud.center;
    }

    private static Cloud choose(ServerLevel level, ServerPlayer player, State state, RandomSource random, long now) {
        for (int tries = 0; tries < 8; tries++) {
            BlockPos surface = RiftFx.around(level, player, 3, 13, 6, random);
            if (surface == null || surface.getY() < ISLANDS || !level.canSeeSky(surface)) continue;
            BlockPos anchor = surface.below();
            if (!level.getBlockState(anchor).isFaceSturdy(level, anchor, Direction.UP)) continue;
            Vec3 point = Vec3.atBottomCenterOf(surface);
            boolean busy = false;
            // Clouds closer than 5 blocks (squared distance 25) block the spot.
            for (Cloud cloud : state.clouds) busy |= cloud.center.distanceToSqr(point) < 25;
            if (busy) continue;
            return new Cloud(point, now);
        }
        return null;
    }

    private static void descend(ServerLevel level, Cloud cloud, long age, RandomSource random) {
        // Height falls linearly from 14 to near 0: age 20 gives 7, and age 39 gives 0.35.
        double height = 14.0 * (1.0 - age / (double) DESCEND);
        Vec3 at = cloud.center.add(0, 0.5 + height, 0);
        RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.FUME, VIOLET, 1.1f), at, 3, 0.45, 0.01);
        RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.MOTE, PINK, 1.0f), at, 1, 0.5, 0.0);
        if (age % 4 == 0) {
            RiftFx.groundRing(level, RiftFx.particle(BossParticle.Kind.RUNE, VIOLET, 1.1f),
                    cloud.center, RADIUS, 12, 0.1, age * 0.05f);
        }
        if (age == 0) {
            RiftFx.sound(level, at, ModSounds.of("act.event.dragon.cloud"), 0.9f, 0.7f);
        }
    }

    /** @return false once the cloud has faded out or been bottled away */
    private static boolean linger(ServerLevel level, Cloud cloud, long age, RandomSource random) {
        // The landing effects run before the fade check, so they always play once.
        if (age == 0) {
            RiftFx.sound(level, cloud.center, ModSounds.of("act.event.dragon.land"), 1.0f, 1.0f);
            RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, VIOLET, 2.2f),
                    cloud.center.add(0, 0.15, 0), 1, 0.0, 0.0);
        }
        long fading = LINGER - age;
        if (fading <= 0 || cloud.radius < 0.6f) return false;

        // Over the last 60 ticks the radius scales down with the ticks left: 30 ticks left halves
        // it.
        float radius = fading < 60 ? cloud.radius * fading / 60.0f : cloud.radius;
        // Radius 3 gives 3 + round(4.8) = 8 wisps.
        int wisps = 3 + Math.round(radius * 1.6f);
        for (int i = 0; i < wisps; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Taking the square root of the random value spreads wisps evenly over the disc's area
            // rather than bunching them at the centre.
            double distance = Math.sqrt(random.nextDouble()) * radius;
            double px = cloud.center.x + Math.cos(angle) * distance;
            double pz = cloud.center.z + Math.sin(angle) * distance;
            double py = RiftFx.groundY(level, px, pz, cloud.center.y) + 0.2 + random.nextDouble() * 0.6;
            int colour = i % 3 == 0 ? PINK : VIOLET;
            RiftFx.fling(level, RiftFx.particle(BossParticle.Kind.FUME, colour, 1.0f), px, py, pz, 0, 0.01, 0);
        }

        // Burns on ages 10, 30, 50 and so on, once every 20 ticks. The box reaches from 1.2 below
        // to 2.8 above the centre, and the distance check trims it to a cylinder.
        if (age % 20 == 10) {
            AABB area = new AABB(cloud.center, cloud.center).inflate(radius, 2.0, radius).move(0, 0.8, 0);
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
                if (living.position().subtract(cloud.center).horizontalDistance() > radius) continue;
                living.hurtServer(level, level.damageSources().dragonBreath(), BURN);
            }
        }

        if (age % 10 == 0) {
            AABB near = new AABB(cloud.center, cloud.center).inflate(radius + RIM, 2.0, radius + RIM).move(0, 0.8, 0);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, near, LivingEntity::isAlive)) {
                if (player.position().subtract(cloud.center).horizontalDistance() > radius + RIM) continue;
                // Each player who fills a bottle in the same check shrinks the cloud. The smaller
                // radius applies from the next tick, because this tick's local radius is
                // unchanged.
                if (bottle(level, player)) cloud.radius -= 0.35f;
            }
        }

        return true;
    }

    /*
     * Fills the first glass bottle the player holds with dragon's breath;
     * true if one was filled.
     */
    private static boolean bottle(ServerLevel level, ServerPlayer player) {
        // The main hand is checked before the off hand, and at most one bottle is filled per call.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (!held.is(Items.GLASS_BOTTLE)) continue;
            player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, new ItemStack(Items.DRAGON_BREATH)));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.event.dragon.bottle"), SoundSource.PLAYERS, 1.0f, 1.0f);
            return true;
        }
        return false;
    }

    private static void condense(ServerLevel level, Cloud cloud, RandomSource random) {
        Vec3 at = cloud.center.add(0, 0.5, 0);
        RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, PINK, 1.1f), at, 8, 0.6, 0.05);
        // 25% drops vapour_pearl, 10% drops void_shard and 65% drops nothing. This runs whether
        // the cloud faded or was bottled away.
        float roll = random.nextFloat();
        if (roll < 0.25f) {
            RiftFx.pop(level, at, "vapour_pearl", 1, RiftFx.toss(random, 0.25));
        } else if (roll < 0.35f) {
            RiftFx.pop(level, at, "void_shard", 1, RiftFx.toss(random, 0.25));
        }
    }
}
