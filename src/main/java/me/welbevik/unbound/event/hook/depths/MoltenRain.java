/*
 * Runs a per-level molten rain event: run, called with the event strength and the players, gives
 * each player a random cadence, aims a drop near them, draws its falling thread for the warning
 * window, then splashes it. A splash burns and ignites living things nearby and lays a temporary
 * deep magma patch through the VentsFormations ledger, tagged with this event's id and a patch
 * group. While the event is active, a magma centre can be recorded for the drop's owner, and
 * melted later turns a recorded centre into an ember nest. All mutable data sits in one State per
 * level, which focus and state read and forget drops.
 */
package me.welbevik.unbound.event.hook.depths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.event.hook.ceres.RockFx;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Molten rain: glowing threads fall near players and splash on impact, burning living things close
 * by and turning the ground into a temporary deep magma patch. A patch centre struck for a player may
 * later cool into an ember nest, up to a cap per player.
 *
 * <p>State lives per level.
 */
public final class MoltenRain {
    public static final String ID = "molten_rain";

    /**
     * A drop splashes WARN ticks after it is aimed, and thread draws it for that whole window.
     */
    private static final int WARN = 50;     // ticks from aim to impact
    /**
     * Each patch cell gets an expiry of the current game time plus MOLTEN plus 0 to 29 extra
     * ticks.
     */
    private static final int MOLTEN = 400;  // base ticks the patch stays molten
    /**
     * Caps how many patch centres splash records for one owner UUID.
     */
    private static final int NESTS = 6;     // nest centres per player
    private static final int FIRE = 0xFF8A2E; // ember orange-red

    /**
     * ground is the block found at aim time, at is the impact tick, and owner is the UUID the nest
     * cap counts against.
     */
    private record Drop(BlockPos ground, long at, UUID owner) {}

    /**
     * next holds each player's next aim tick, nests counts recorded centres per owner, centers
     * holds packed BlockPos longs that wait for melted, and groups numbers patches.
     */
    private static final class State {
        final List<Drop> drops = new ArrayList<>();
        final Map<ServerPlayer, Long> next = new WeakHashMap<>();
        final Map<UUID, Integer> nests = new HashMap<>();
        final Set<Long> centers = new HashSet<>();
        int groups;
    }

    /**
     * Weak keys, so a level's state can be collected once nothing else references that level.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private MoltenRain() {}

    static void run(ServerLevel level, float strength, List<ServerPlayer> players) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        long now = level.getGameTime();
        RandomSource random = level.getRandom();

        // Aim a drop near each player on their own cadence, which shortens as the strength rises.
        for (ServerPlayer player : players) {
            // A player seen for the first time is scheduled 40 to 119 ticks out. This happens
            // before the strength check, so a due time exists even during weak phases.
            long due = state.next.computeIfAbsent(player, p -> now + 40 + random.nextInt(80));
            // Below 0.3 strength nothing is aimed, but due times remain, so once strength rises an
            // overdue player is aimed at right away.
            if (strength < 0.3f || now < due) continue;
            // Example: a roll of 30 gives a base of 100; at strength 1 that is 100 ticks, at
            // strength 2 it is 50, and at 0.4 the divisor clamps to 0.5, giving 200.
            long cadence = (long) ((70 + random.nextInt(80)) / Math.max(0.5f, strength));
            state.next.put(player, now + cadence);
            aim(level, state, player, random, now);
        }

        // Falling threads; they splash once their time is up.
        for (int i = state.drops.size() - 1; i >= 0; i--) {
            Drop drop = state.drops.get(i);
            if (now >= drop.at) {
                state.drops.remove(i);
                splash(level, state, drop, random);
            } else {
                thread(level, drop, now, random);
            }
        }
    }

    /** Targeted burst: a single drop at a random horizontal offset around {@code player}. */
    static boolean aim(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Lets callers outside run add one drop. It returns false when all eight placement tries
        // fail.
        State state = STATES.computeIfAbsent(level, k -> new State());
        return aim(level, state, player, random, level.getGameTime());
    }

    private static boolean aim(
            ServerLevel level, State state, ServerPlayer player, RandomSource random, long now) {
        for (int attempt = 0; attempt < 8; attempt++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            // The product of two uniform rolls leans toward 0, so drops cluster near 2 blocks from
            // the player. Example: 0.5 * 0.5 = 0.25 gives 4.75 blocks.
            float dist = Mth.lerp(random.nextFloat() * random.nextFloat(), 2f, 13f);
            int x = Mth.floor(player.getX() + Mth.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Mth.sin(angle) * dist);
            BlockPos ground = RockFx.below(level, x, Mth.floor(player.getY()) + 40, z, 48);
            // Rejects ground found more than 8 blocks below the player's feet, and the loop tries
            // another angle.
            if (ground == null || ground.getY() < player.getY() - 8) continue;
            state.drops.add(new Drop(ground, now + WARN, player.getUUID()));
            RockFx.sound(level, Vec3.atCenterOf(ground.above()), ModSounds.of("act.event.molten.thread"),
                    1.2f, 0.8f + random.nextFloat() * 0.2f);
            return true;
        }
        return false;
    }

    private static void thread(ServerLevel level, Drop drop, long now, RandomSource random) {
        // left counts down from WARN to 1, because run splashes once now reaches at.
        long left = drop.at - now;
        Vec3 ground = Vec3.atBottomCenterOf(drop.ground.above());
        // Every fourth tick, four shaft particles stack at about 3, 10, 17 and 24 blocks up, plus
        // up to 2 at random, with a rune on the ground.
        if (left % 4 == 0) {
            for (int i = 0; i < 4; i++) {
                double y = ground.y + 3 + i * 7 + random.nextDouble() * 2;
                RockFx.emit(level, RockFx.fx(BossParticle.Kind.SHAFT, FIRE, 1.2f),
                        ground.x, y, ground.z, 1, 0, 0, 0, 0);
            }
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.RUNE, 0xFF6A20, 1.5f),
                    ground.x, ground.y + 0.05, ground.z, 1, 0, 0, 0, 0);
        }
        // Twelve ticks before impact, a blob is flung from 20 blocks up at -1.65; 20 / 1.65 is
        // about 12, so it nears the ground around the splash tick.
        if (left == 12) {
            for (int i = 0; i < 4; i++) {
                RockFx.fling(level, RockFx.fx(BossParticle.Kind.MOLTEN_DROP, 0xFFB050, 1.6f),
                        ground.x, ground.y + 20 + i * 0.8, ground.z, 0, -1.65, 0);
            }
            RockFx.fling(level, RockFx.fx(BossParticle.Kind.JET, 0xFFD080, 2.0f),
                    ground.x, ground.y + 20, ground.z, 0, -1.65, 0);
        }
    }

    private static void splash(ServerLevel level, State state, Drop drop, RandomSource random) {
        // Searches for ground again, because terrain can change during the warning. If the new
        // ground is more than 16 blocks off the aimed height, the splash is abandoned with no
        // effects.
        BlockPos ground = RockFx.below(level, drop.ground.getX(), drop.ground.getY() + 40, drop.ground.getZ(), 56);
        if (ground == null || Math.abs(ground.getY() - drop.ground.getY()) > 16) return;
        Vec3 at = Vec3.atBottomCenterOf(ground.above());

        RockFx.emit(level, RockFx.fx(BossParticle.Kind.SPLASH, FIRE, 1.6f),
                at.x, at.y + 0.1, at.z, 3, 0.3, 0, 0.3, 0);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.RING, 0xFF7020, 2.2f),
                at.x, at.y + 0.05, at.z, 1, 0, 0, 0, 0);
        for (int i = 0; i < 12; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 0.12 + random.nextDouble() * 0.18;
            RockFx.fling(level, RockFx.fx(BossParticle.Kind.MOLTEN_DROP, 0xFFA040, 1.0f),
                    at.x, at.y + 0.3, at.z,
                    Math.cos(angle) * speed, 0.25 + random.nextDouble() * 0.2, Math.sin(angle) * speed);
        }
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.EMBER, 0xFFB050, 1.0f),
                at.x, at.y + 0.5, at.z, 10, 0.6, 0.4, 0.6, 0.06);
        RockFx.sound(level, at, ModSounds.of("act.event.molten.splash"), 1.6f, 0.8f + random.nextFloat() * 0.2f);
        RockFx.sound(level, at, ModSounds.layer(SoundEvents.LAVA_POP), 1.2f, 0.7f);

        // Burn and ignite living things caught in the splash.
        List<LivingEntity> riding = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(2.2, 1.6, 2.2), LivingEntity::isAlive);
        for (LivingEntity living : riding) {
            // Ignition and the debug log only follow when hurtServer reports the damage as
            // applied.
            if (living.hurtServer(level, level.damageSources().inFire(), 3.0f)) {
                living.igniteForSeconds(3.0f);
                if (living instanceof ServerPlayer p) ModCommon.LOGGER.debug("Molten rain splashes {}", p.getScoreboardName());
            }
        }

        // Magma patch: centre and sides always, corners by chance, only where the ground is open above.
        if (!RockFx.ground(level.getBlockState(ground)) || !RockFx.untouched(level, ground, 2, 1, 2)) return;
        // Looked up here because a centre is only recorded while this event is active.
        Events.Active event = Events.find(level, ID);
        long until = level.getGameTime();
        VentsFormations ledger = VentsFormations.of(level);
        BlockState magma = RockFx.block("deep_magma").defaultBlockState();
        // Pre-increment, so the first patch is group 1. Every cell of the patch shares this group,
        // and melted passes it on to the nest.
        int group = ++state.groups;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Centre and the four sides always qualify, and each corner passes half the time,
                // so between 5 and 9 cells are attempted.
                if (dx == 0 || dz == 0 || random.nextFloat() >= 0.5f) {
                    BlockPos cell = ground.offset(dx, 0, dz);
                    BlockState old = level.getBlockState(cell);
                    // Each cell, not just the centre, needs a ground-like block with air directly
                    // above it.
                    if (RockFx.ground(old) && level.getBlockState(cell.above()).isAir()) {
                        ledger.replace(level, cell, old, magma,
                                until + MOLTEN + random.nextInt(30), ID, group);
                    }
                }
            }
        }
        int mine = state.nests.getOrDefault(drop.owner, 0);
        // The centre counts only if it really became magma, since the ledger can decline a
        // replacement. The owner must also be under NESTS and the event must still be active.
        if (level.getBlockState(ground).is(magma.getBlock()) && mine < NESTS && event != null) {
            state.nests.put(drop.owner, mine + 1);
            state.centers.add(ground.asLong());
        }
    }

    /** An occasional puff of smoke above the given block. */
    static void warn(ServerLevel level, BlockPos ground, RandomSource random) {
        // Roughly one call in seven emits a puff.
        if (random.nextFloat() < 0.15f) {
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.SMOKE, 0x40302A, 0.6f),
                    ground.getX() + 0.5, ground.getY() + 1.1, ground.getZ() + 0.5,
                    1, 0.3, 0.1, 0.3, 0.01);
        }
    }

    /** The ledger's melt hook: a kept magma centre turns into an ember nest. */
    static void melted(ServerLevel level, VentsFormations.Entry entry, BlockPos pos) {
        State state = STATES.get(level);
        // Needs existing state, an entry block name ending in deep_magma, and a recorded centre.
        // remove consumes the centre, so each one nests at most once.
        if (state == null || !entry.block().endsWith("deep_magma") || !state.centers.remove(pos.asLong())) return;
        Events.Active event = Events.find(level, ID);
        long now = level.getGameTime();
        BlockState ground = level.getBlockState(pos);
        BlockState nest = RockFx.block("ember_nest").defaultBlockState();
        // Example: with an event ending at 5000 and now at 4200 the nest lasts until 6200; with no
        // event it lasts until now + 1200.
        long nestUntil = (event == null ? now : Math.max(event.end(), now)) + 1200;
        // Cooling effects play only when the ledger accepts the replacement.
        if (VentsFormations.of(level).replace(
                level, pos, ground, nest, nestUntil, ID, entry.group())) {
            Vec3 at = Vec3.atCenterOf(pos.above());
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.STEAM, 0xE0C8B0, 1.0f),
                    at.x, at.y, at.z, 4, 0.3, 0.2, 0.3, 0.02);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.EMBER, 0xFFC060, 0.9f),
                    at.x, at.y, at.z, 6, 0.3, 0.2, 0.3, 0.03);
            RockFx.sound(level, at, ModSounds.of("act.event.molten.cool"), 1.0f, 0.9f);
        }
    }

    /** The event strength when the player's eye is open to the sky, else 0. */
    public static float exposure(ServerPlayer player) {
        float strength = Events.strength(player.level(), ID);
        if (strength <= 0f) return 0f;
        BlockPos eye = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        // The eye counts as open when the MOTION_BLOCKING height of its column is at or below the
        // eye block's Y. Example: height 70 with the eye at Y 70 returns the strength.
        return player.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                eye.getX(), eye.getZ()) <= eye.getY() ? strength : 0f;
    }

    /** Nearest molten focus — a falling drop or a cooling patch centre — or null if none. */
    static @Nullable Vec3 focus(ServerLevel level, Vec3 from) {
        State state = STATES.get(level);
        if (state == null) return null;
        Vec3 best = null;
        // A linear scan over falling drops, measured at the block above each drop's ground.
        for (Drop drop : state.drops) {
            Vec3 pos = Vec3.atCenterOf(drop.ground.above());
            if (best == null || pos.distanceToSqr(from) < best.distanceToSqr(from)) best = pos;
        }
        // Recorded centres are measured at the magma block itself, not the block above it.
        for (long centre : state.centers) {
            Vec3 pos = Vec3.atCenterOf(BlockPos.of(centre));
            if (best == null || pos.distanceToSqr(from) < best.distanceToSqr(from)) best = pos;
        }
        return best;
    }

    static String state(ServerLevel level) {
        State state = STATES.get(level);
        // A level with no state yet reports zero drops and leaves out the cooling count.
        return state == null ? "drops 0" : "drops " + state.drops.size() + " cooling " + state.centers.size();
    }

    static void forget(ServerLevel level) {
        // Discards the drops, cadences, nest counts and centres together, so the next run starts
        // this level from fresh state.
        STATES.remove(level);
    }
}
