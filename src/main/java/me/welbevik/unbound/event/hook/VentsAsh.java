/*
 * Runs two timed world events in a level: a ghost caravan, where spectral figures walk a
 * precomputed path past players and leave a barrel cache where it ends, and a pale draw, where
 * soul fires are kept lit near players, flare, chill nearby creatures and pull offered items into
 * themselves. caravan and draw each return at once unless Events.find reports their event active,
 * and they advance their effects by the level's game time. All state lives in static
 * per-ServerLevel WeakHashMaps. tick does upkeep during and after the events (cache motes,
 * dismissing and sweeping figures, clearing bookkeeping), and focus reads the same maps to report
 * where each event's action is.
 */
package me.welbevik.unbound.event.hook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holder of static state and helpers only; the private constructor below keeps it from being
 * instantiated.
 */
final class VentsAsh {

    // The ghost caravan ====================================================================

    static final String CARAVAN = "ghost_caravan";
    /**
     * Both ids are used to look the event up with Events.find and as the group key for formations
     * placed by that event.
     */
    static final String DRAW = "pale_draw";

    /**
     * Figures per procession; sizes the figures array and the per-pilgrim loops in walk.
     */
    private static final int PILGRIMS = 6;
    /**
     * Gap between pilgrims in path points; path points are one block apart, so each pilgrim trails
     * the one ahead by 3.2 blocks, or 64 ticks at SPEED.
     */
    private static final double SPACING = 3.2;
    /**
     * Path points advanced per tick: 0.05 means one block every 20 ticks.
     */
    private static final double SPEED = 0.05;
    /**
     * BEFORE and AFTER give the path 56 + 120 + 1 = 177 points, so the lead needs 176 / 0.05 =
     * 3520 ticks to reach the end.
     */
    private static final int BEFORE = 56;
    private static final int AFTER = 120;
    /**
     * Ticks the figures spend fading and sinking after the lead arrives, before the cache
     * surfaces.
     */
    private static final int SINKING = 60;
    private static final int SOUL = 0x9FE8FF;
    /**
     * Tag put on every summoned figure so tick's sweep can find strays.
     */
    private static final String PILGRIM = "vents_pilgrim";
    private static final int MIST = 0xB8D4F0;

    /// One procession: a precomputed path, six figures walking it, and the spot where
    /// they'll vanish and leave their cache.
    private static final class Procession {
        /**
         * Ground-following points, one per block step; never empty, since plan always adds 177.
         */
        final List<Vec3> path;
        final long start;
        /**
         * Game tick at which the lead first reached the end; -1 until then.
         */
        long arrived = -1;
        /**
         * Set once the cache has surfaced, so surface runs only once per procession.
         */
        boolean surfaced;
        /**
         * Slots stay null until walk first summons a figure for that pilgrim.
         */
        final Entity[] figures = new Entity[PILGRIMS];

        Procession(List<Vec3> path, long start) {
            this.path = path;
            this.start = start;
        }

        /// Where pilgrim {@code i} should be standing at {@code time}, or null if it hasn't set
        /// out yet. Lerps between path points so the motion is smooth at any fractional
        /// progress.
        @Nullable Vec3 at(int i, long time) {
            // Progress is clamped at the last index before subtracting the pilgrim's offset, so
            // once the lead stops, followers halt 3.2 points apart behind it. Example: start 0,
            // time 100 gives 5.0; pilgrim 1 is at 5.0 - 3.2 = 1.8, a lerp 0.8 of the way from
            // point 1 to point 2; pilgrim 2 gets 5.0 - 6.4 < 0 and returns null.
            double f = Math.min((time - start) * SPEED, path.size() - 1) - i * SPACING;
            if (f < 0) return null;

            int s = Mth.floor(f);

            // Clamping s + 1 makes the final point lerp with itself instead of indexing past the
            // end.
            return path
                .get(Math.min(s, path.size() - 1))
                .lerp(path.get(Math.min(s + 1, path.size() - 1)), f - s);
        }

        /**
         * True once the lead's raw progress reaches the last index; followers may still be short
         * of it, parked behind.
         */
        boolean done(long time) {
            return (time - start) * SPEED >= path.size() - 1;
        }

        Vec3 end() {
            return path.getLast();
        }
    }

    /**
     * Processions currently walking in each level.
     */
    private static final Map<ServerLevel, List<Procession>> PROCESSIONS = new WeakHashMap<>();
    /**
     * Start tick of the caravan run the lists belong to; a different start means a new run.
     */
    private static final Map<ServerLevel, Long> CARAVAN_START = new WeakHashMap<>();
    /**
     * Players already given or covered by a procession this run, so each gets at most one.
     */
    private static final Map<ServerLevel, Set<UUID>> SERVED = new WeakHashMap<>();

    private VentsAsh() {
    }

    /// Drops the processions tracked for `level`.
    static void forget(ServerLevel level) {
        // Only the procession list is dropped; its figures stay in the world until tick's 200-tick
        // sweep, which no longer finds an owner for them. SERVED and CARAVAN_START are kept.
        PROCESSIONS.remove(level);
    }

    /**
     * Per call: resets state when a new run starts, launches processions for unserved players,
     * then advances, fades and finishes the existing ones.
     */
    static void caravan(ServerLevel level, float power, List<ServerPlayer> despairs) {
        Events.Active caravan = Events.find(level, CARAVAN);
        if (caravan == null) return;

        long now = level.getGameTime();
        var processions = PROCESSIONS.computeIfAbsent(level, l -> new ArrayList<>());
        var served = SERVED.computeIfAbsent(level, l -> new HashSet<>());

        // Also true on the first call for a level, when nothing is stored yet; old figures are
        // dismissed and the served set is emptied so every player can be served again.
        if (!Long.valueOf(caravan.start()).equals(CARAVAN_START.get(level))) {
            processions.forEach(p -> dismiss(level, p));
            processions.clear();
            served.clear();
            CARAVAN_START.put(level, caravan.start());
        }

        // launch new processions

        if (now < caravan.end() - caravan.event().ramp() && power > 0.4F && now - caravan.start() > 200L) {
            // Launching happens only before the ramp-down window, with power above 0.4, and more
            // than 200 ticks after the run began.
            for (var despair : despairs) {
                if (served.contains(despair.getUUID())) continue;

                // a player who already has a procession walking on/near them doesn't need another

                if (processions.stream().anyMatch(p -> near(p, despair.position(), 96))) {
                    // Counted as served without a procession of their own, so they are not tested
                    // again this run.
                    served.add(despair.getUUID());

                    continue;
                }

                var procession = plan(level, despair, now);
                if (procession != null) {
                    processions.add(procession);
                    served.add(despair.getUUID());
                }
            }
        }

        // walk existing ones

        var random = level.getRandom();

        // An explicit iterator lets finished processions be removed while looping.
        for (var it = processions.iterator(); it.hasNext(); ) {
            var procession = it.next();

            if (!procession.done(now)) {
                walk(level, procession, now, random, 1);

                continue;
            }

            // Stamped on the first call after done, so the fade below counts from that tick.
            if (procession.arrived < 0) procession.arrived = now;

            long sinking = now - procession.arrived;
            if (sinking < SINKING) {
                // Opacity falls linearly: at sinking 30 it is 0.5, and walk lowers the figures by
                // (1 - 0.5) * 2.2 = 1.1 blocks.
                walk(level, procession, now, random, 1 - sinking / (float) SINKING);
            } else if (!procession.surfaced) {
                // The flag is set before the calls, then figures vanish, the cache is placed, and
                // the procession is dropped from the list.
                procession.surfaced = true;
                dismiss(level, procession);
                surface(level, procession, caravan);
                it.remove();
            }
        }
    }

    /**
     * Samples every eighth path point against the squared range; a 177-point path is checked at 23
     * points, from 0 to 176.
     */
    private static boolean near(Procession procession, Vec3 where, double range) {
        for (int k = 0; k < procession.path.size(); k += 8) {
            if (procession.path.get(k).distanceToSqr(where) < range * range) return true;
        }
        return false;
    }

    /**
     * Builds a path along a random heading that passes beside the player; start is the tick the
     * lead sets out.
     */
    private static @Nullable Procession plan(ServerLevel level, ServerPlayer player, long start) {
        var random = level.getRandom();

        float yaw = random.nextFloat() * Mth.TWO_PI;
        var forward = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        // Perpendicular to forward in the XZ plane; the random sign picks which side of the player
        // the path runs on.
        var sideways = new Vec3(-forward.z, 0, forward.x)
            .scale(random.nextBoolean() ? 1 : -1);

        var where = player.position();
        var path = new ArrayList<Vec3>();

        double y = Double.NaN;
        float phase = random.nextFloat() * Mth.TWO_PI;

        // Index 56 (s = 0) is the point level with the player, so pilgrims approach, pass and walk
        // on.
        for (int s = -BEFORE; s <= AFTER; s++) {
            double along = s;

            // a slow lateral sine: the procession reads alive instead of ruled across the land
            double side = 12.0 + 6.0 * Mth.sin((float) (along / 40.0 * (float) Math.PI) + phase);

            // The side offset swings between 6 and 18 blocks with a period of 80 blocks along the
            // heading, phase-shifted per procession.
            var point = where.add(forward.scale(along)).add(sideways.scale(side));
            double ground = ground(level, Mth.floor(point.x), Mth.floor(point.z));

            // A column with no top reuses the previous height, or the player's height for the
            // first point.
            if (Double.isNaN(ground)) ground = Double.isNaN(y) ? where.y : y;

            // terrain can jump; the path climbs or drops at most half a block per step
            y = Double.isNaN(y) ? ground : y + Mth.clamp(ground - y, -0.5, 0.5);
            // y is smoothed; the raw ground height is only a target the path moves toward.
            path.add(new Vec3(point.x, y, point.z));
        }

        return new Procession(path, start);
    }

    /// Walkable height of one column: just above the first solid block below the top, skipping
    /// giant bone. NaN if the column has no top.
    private static double ground(ServerLevel level, int x, int z) {
        // A column VentsHooks.top cannot resolve yields NaN, which plan replaces with a fallback
        // height.
        var top = VentsHooks.top(level, x, z);
        if (top == null) return Double.NaN;

        var dome = VentsHooks.block("giant_bone");
        var cursor = top.mutable();

        // Walks down at most 90 blocks and never below the level's minimum height; if nothing
        // qualifies, the top's height plus one is used.
        for (int i = 0; i < 90 && cursor.getY() > level.getMinY(); i++) {
            var state = level.getBlockState(cursor);

            // a block that blocks motion, not just anything non-air

            if (!state.is(dome) && !state.isAir() && state.is(BlockTags.BLOCKS_MOTION)) {
                return cursor.getY() + 1.0;
            }

            cursor.move(Direction.DOWN);
        }

        return top.getY() + 1.0;
    }

    /**
     * One step of one procession: places each started figure, emits its light and mist, chills
     * nearby creatures while fully visible, and rings the lead's bell. opacity is 1 while walking
     * and falls toward 0 while sinking.
     */
    private static void walk(
        ServerLevel level,
        Procession procession,
        long now,
        RandomSource random,
        float opacity
    ) {
        for (int i = 0; i < PILGRIMS; i++) {
            // Pilgrims that have not set out get no figure and no particles yet.
            var here = procession.at(i, now);
            if (here == null) continue;

            // sinking into the floor rather than vanishing in a puff: the dissolve is gradual

            var sunk = here.add(0, -(1 - opacity) * 2.2, 0);

            // facing the direction of travel, estimated with the same formula a second ahead
            var ahead = procession.at(i, now + 20);

            // atan2(-dx, dz) in degrees gives the game's yaw, where 0 faces +Z. When a pilgrim is
            // parked and the point ahead equals its own, the 1.0e-4 squared-distance guard makes
            // yaw fall back to 0.
            float yaw = ahead != null && ahead.distanceToSqr(here) >= 1.0e-4
                ? (float) Math.toDegrees(Math.atan2(-(ahead.x - here.x), ahead.z - here.z))
                : 0;

            var wraith = procession.figures[i];
            // Figures are summoned lazily and summoned again if something else removed them.
            if (wraith == null || wraith.isRemoved()) {
                wraith = summon(level, sunk, yaw);
                procession.figures[i] = wraith;
            }

            // summon returns null if the entity type is not registered; the pilgrim then has no
            // figure, but its particles still show.
            if (wraith != null) {
                // With no AI, gravity or physics, this snap on each call is the only thing that
                // moves the figure.
                wraith.snapTo(sunk.x, sunk.y, sunk.z, yaw, 0);
                wraith.setYHeadRot(yaw);
                if (wraith instanceof LivingEntity living) living.yBodyRot = yaw;
            }

            // a soul light carried at the side, bobbing slightly

            double hover = Mth.sin((now + i * 13) * 0.12f) * 0.15;
            // Yaw + 90 turned to radians; (-sin, cos) of it places the light 0.55 blocks off to
            // one side of the facing direction.
            double heading = Math.toRadians(yaw + 90);

            var light = sunk.add(-Math.sin(heading) * 0.55 + hover * 0.3, 1.15 + Mth.sin((now + i * 7) * 0.08f) * 0.06, Math.cos(heading) * 0.55);
            VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, SOUL, 1.4f * opacity), light.x, light.y, light.z, 1, 0.02, 0.02, 0.02, 0);

            if (random.nextInt(3) == 0) {
                VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, MIST, 0.8f * opacity), here.x, here.y + 0.1, here.z, 1, 0.25, 0.02, 0.25, 0);
            }

            // they're cold: walking through them chills

            if (opacity >= 1) chill(level, here, 2.6, 8);
        }

        // the bell on the lead pilgrim, every four seconds while fully visible

        var lead = procession.at(0, now);
        // The elapsed-tick check needs an exact multiple of 80, so the bell sounds only on those
        // ticks.
        if (lead != null && opacity >= 1 && (now - procession.start) % 80 == 0) {
            VentsHooks.sound(level, lead.x, lead.y + 1.5, lead.z, ModSounds.of("act.vents.caravan.bell"), 1.6f, 0.5f + random.nextFloat() * 0.06f);
            VentsHooks.sound(level, lead.x, lead.y, lead.z, ModSounds.layer(SoundEvents.SOUL_SAND_STEP), 0.8f, 0.6f);
        }
    }

    /**
     * Creates one figure of the "ash_wraith" type by id, or returns null if the type is missing or
     * creation fails.
     */
    private static @Nullable Entity summon(ServerLevel level, Vec3 at, float yaw) {
        var entity = VentsHooks.entity("ash_wraith");
        var wraith = entity == null ? null : entity.create(level, EntitySpawnReason.EVENT);
        if (wraith == null) return null;

        // No AI, silent, invulnerable, no gravity and no collision, so it neither wanders nor
        // reacts and only follows walk's snaps.
        if (wraith instanceof Mob mob) mob.setNoAi(true);

        wraith.setSilent(true);
        wraith.setPermanentlyInvulnerable(true);
        wraith.setNoGravity(true);
        wraith.noPhysics = true;
        wraith.addTag(PILGRIM);
        wraith.snapTo(at.x, at.y, at.z, yaw, 0);
        level.addFreshEntity(wraith);

        VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, MIST, 0.9f), at.x, at.y + 1.0, at.z, 4, 0.3, 0.5, 0.3, 0.01);
        return wraith;
    }

    /**
     * Puffs and discards each live figure; array slots keep their now-removed references.
     */
    private static void dismiss(ServerLevel level, Procession procession) {
        for (var wraith : procession.figures) {
            if (wraith == null || wraith.isRemoved()) continue;

            VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, MIST, 0.8f), wraith.getX(), wraith.getY() + 1, wraith.getZ(), 3, 0.3, 0.4, 0.3, 0.01);
            wraith.discard();
        }
    }

    /// The procession has gone still. Its cache surfaces on the ash near where the path ended.
    private static void surface(ServerLevel level, Procession procession, Events.Active caravan) {
        // The search starts from the block just below the path's last point.
        var where = procession.end();
        var spot = spot(level, BlockPos.containing(where.x, where.y - 1, where.z));

        VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, SOUL, 1), where.x, where.y + 0.1, where.z, 1, 0, 0, 0, 0);
        VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, SOUL, 1.2f), where.x, where.y + 0.8, where.z, 24, 1.2, 0.8, 1.2, 0.02);
        VentsHooks.sound(level, where.x, where.y, where.z, ModSounds.of("act.vents.caravan.cache"), 2, 0.6f);

        // The ring, motes and sound play even when no spot was found, but no cache is placed.
        if (spot == null) return;

        var cache = spot.above();

        // the barrel is placed as a formation, kept until a minute after the event ends

        var barrel = Blocks.BARREL
            .defaultBlockState()
            .setValue(BarrelBlock.FACING, Direction.UP);

        // The barrel formation expires 1200 ticks, one minute at 20 ticks a second, after the
        // event ends; if placement fails nothing is filled, announced or spawned.
        if (!VentsFormations.of(level).place(level, cache, barrel, caravan.end() + 1200, CARAVAN, cache.hashCode(), true)) return;

        // The chest is filled only if the placed block has a Container block entity.
        if (level.getBlockEntity(cache) instanceof Container container) {
            fill(level, container);
        }

        // smoke and a thud at the barrel; everyone within 64 blocks is told

        VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, MIST, 1.4f), cache.getX() + 0.5, cache.getY() + 0.5, cache.getZ() + 0.5, 12, 0.8, 0.4, 0.8, 0.02);
        VentsHooks.sound(level, cache.getX() + 0.5, cache.getY(), cache.getZ() + 0.5, ModSounds.layer(SoundEvents.SOUL_SAND_BREAK), 1.2f, 0.5f);

        for (var despair : level.players()) {
            // The squared distance to the block's corner is compared with 4096, which is 64
            // squared.
            if (despair.distanceToSqr(cache.getX(), cache.getY(), cache.getZ()) < 64 * 64) {
                Notice.send(despair, Notice.Kind.DONE, Component.translatable("message.unbound.vents.caravan_cache"));
            }
        }

        // one or two wraiths turn up around the cache

        var random = level.getRandom();
        // Either 1 or 2 wraiths.
        int hunters = 1 + random.nextInt(2);

        for (int i = 0; i < hunters; i++) {
            var at = VentsHooks.around(random, Vec3.atBottomCenterOf(cache), 3, 6);
            // The height is the cache's Y plus 1.5, whatever the ground is at the chosen column.
            VentsHooks.spawn(level, "ash_wraith", at.x, cache.getY() + 1.5, at.z);
        }
    }

    /**
     * Widening search: attempt 0 tries the exact column once, then attempts 2, 4 and on up to 12
     * each try 10 random columns within plus or minus attempt blocks, up to 61 tries in all. At
     * attempt 4, nextInt(9) - 4 gives offsets from -4 to 4.
     */
    private static @Nullable BlockPos spot(ServerLevel level, BlockPos around) {
        var ash = VentsHooks.block("soul_ash");
        var cinder = VentsHooks.block("soul_cinder");

        for (int attempt = 0; attempt <= 12; attempt += 2) {
            for (int tries = 0; tries < (attempt == 0 ? 1 : 10); tries++) {
                var candidate = VentsHooks.ground(
                    level,
                    around.getX() + (attempt == 0 ? 0 : level.getRandom().nextInt(attempt * 2 + 1) - attempt),
                    around.getZ() + (attempt == 0 ? 0 : level.getRandom().nextInt(attempt * 2 + 1) - attempt)
                );

                // Null or unloaded candidates are skipped.
                if (candidate == null || !level.isLoaded(candidate)) continue;

                var state = level.getBlockState(candidate);
                // Only soul ash or soul cinder qualifies.
                if (!state.is(ash) && !state.is(cinder)) continue;

                // air above, and untouched ground around it

                if (level.getBlockState(candidate.above()).isAir()
                    && VentsHooks.untouched(level, candidate, 2, -1, 3)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /// What the pilgrims were carrying: a few common stacks and some rarer extras.
    private static void fill(ServerLevel level, Container cache) {
        var random = level.getRandom();
        var loot = new ArrayList<ItemStack>();

        // Always present: 6 to 9 deep_ember, 1 to 3 raw_wraith_iron, 1 or 2 ember_tuft and 2 to 4
        // bones. Chance extras: soul_marrow 60%, soul_ember 30%, heat_tile 25%, suit_heater 8%. At
        // most eight stacks.
        add(loot, "deep_ember", 6 + random.nextInt(4));
        add(loot, "raw_wraith_iron", 1 + random.nextInt(3));

        if (random.nextFloat() < 0.6f) add(loot, "soul_marrow", 1 + random.nextInt(2));

        add(loot, "ember_tuft", 1 + random.nextInt(2));
        add(loot, "minecraft:bone", 2 + random.nextInt(3));

        if (random.nextFloat() < 0.3f) add(loot, "soul_ember", 1);
        if (random.nextFloat() < 0.25f) add(loot, "heat_tile", 1 + random.nextInt(2));
        if (random.nextFloat() < 0.08f) add(loot, "suit_heater", 1);

        // The shuffle uses a java.util.Random seeded from the level's random source, so the order
        // follows the level's random stream.
        var slots = new ArrayList<Integer>();
        for (int i = 0; i < cache.getContainerSize(); i++) slots.add(i);

        // scatter the stacks over random slots instead of filling from the front
        Collections.shuffle(slots, new Random(random.nextLong()));

        // Stops at whichever list is shorter; each chosen slot is overwritten.
        for (int i = 0; i < loot.size() && i < slots.size(); i++) {
            cache.setItem(slots.get(i), loot.get(i));
        }
    }

    /**
     * Ids that VentsHooks.item cannot resolve are skipped, so the cache just holds fewer stacks.
     */
    private static void add(List<ItemStack> into, String id, int count) {
        var item = VentsHooks.item(id);
        if (item != null) into.add(new ItemStack(item, count));
    }

    // The pale draw ========================================================================

    private static final int FLAME_REACH = 22;
    /**
     * FLAME_REACH is the half-width of the square rescan searches: 45 by 45 columns per player.
     */
    private static final double CHILL = 3.6;
    /**
     * Target number of soul fires within 18 blocks of each player; kindle lights the shortfall.
     */
    private static final int KINDLE = 3;
    private static final int PALE = 0x88CCFF;

    /// An item offered near a soul fire, tracked until the flame takes it or it is gone.
    private record Drawn(WeakReference<ItemEntity> ref, BlockPos flame) {
        /**
         * The item is held weakly, so this tracking alone does not keep a discarded item entity
         * reachable.
         */
        Drawn(ItemEntity entity, BlockPos flame) {
            this(new WeakReference<>(entity), flame);
        }

        @Nullable ItemEntity item() {
            return ref.get();
        }
    }

    /**
     * Known soul fire positions, rebuilt every 40 ticks; between rebuilds they can hold fires that
     * have gone out.
     */
    private static final Map<ServerLevel, List<BlockPos>> FLAMES = new WeakHashMap<>();
    /**
     * For each flame, the earliest tick its next column may rise.
     */
    private static final Map<ServerLevel, Map<BlockPos, Long>> FLARES = new WeakHashMap<>();
    /**
     * Offerings being pulled toward their flames.
     */
    private static final Map<ServerLevel, List<Drawn>> DRAWN = new WeakHashMap<>();

    /**
     * Per call: refreshes the flame list on 40-tick boundaries, flares every lit flame, raises
     * columns, sometimes drops offerings near players, and steers the tracked offerings.
     */
    static void draw(ServerLevel level, float power, List<ServerPlayer> despairs) {
        Events.Active draw = Events.find(level, DRAW);
        if (draw == null) return;

        long now = level.getGameTime();
        var random = level.getRandom();

        var flames = FLAMES.computeIfAbsent(level, l -> new ArrayList<>());

        if (now % 40 == 0) rescan(level, despairs, flames, draw, power);

        var lit = FLARES.computeIfAbsent(level, l -> new HashMap<>());

        for (var flame : flames) {
            // Checked again here because the list can be up to 39 ticks old.
            if (!level.getBlockState(flame).is(Blocks.SOUL_FIRE)) continue;

            flare(level, flame, random, power);

            // the column, at most once every 56 ticks per flame
            if (power > 0.3F && lit.getOrDefault(flame, 0L) <= now) {
                column(level, flame, random);
                // Stored as an immutable copy, since the key must not change after insertion.
                lit.put(flame.immutable(), now + 56L);
            }
        }

        // Drops entries whose ready tick is 200 or more ticks past; one ready at 1000 goes at tick
        // 1200. A flame that lost its entry simply counts as ready again.
        lit.values().removeIf(t -> t <= now - 200L);

        // now and then an offering turns up by a flame near a player

        if (power > 0.40f) {
            for (var despair : despairs) {
                // Each player independently has a 1-in-60 chance per call.
                if (random.nextInt(60) == 0) offer(level, despair, flames, random);
            }
        }

        // Runs whatever the power, so offerings already dropped keep moving.
        pull(level, random);
    }

    /**
     * Rebuilds the flame list from the columns around each player and, where a player has too few
     * nearby, lights more.
     */
    private static void rescan(
        ServerLevel level,
        List<ServerPlayer> despairs,
        List<BlockPos> flames,
        Events.Active draw,
        float power
    ) {
        // Emptied first; flames in no player's square drop out.
        flames.clear();

        for (var despair : despairs) {
            int cx = despair.getBlockX();
            int cz = despair.getBlockZ();

            int nearby = 0;

            for (int x = cx - FLAME_REACH; x <= cx + FLAME_REACH; x++) {
                for (int z = cz - FLAME_REACH; z <= cz + FLAME_REACH; z++) {
                    // Only the block VentsHooks.top returns for each column is tested, and only
                    // within 24 blocks of the player's height.
                    var fire = VentsHooks.top(level, x, z);
                    if (fire == null || Math.abs(fire.getY() - despair.getY()) >= 24) continue;
                    if (!level.getBlockState(fire).is(Blocks.SOUL_FIRE)) continue;

                    // The check keeps flames found from overlapping player squares from being
                    // listed twice.
                    if (!flames.contains(fire)) flames.add(fire);

                    // Only flames within 18 blocks count toward KINDLE; the square's far corners
                    // do not.
                    if (fire.distSqr(despair.blockPosition()) < 18 * 18) nearby++;
                }
            }

            // no new flames once the event is ramping down

            long now = level.getGameTime();
            boolean ramping = now >= draw.end() - draw.event().ramp();

            // No kindling when enough flames are nearby, power is 0.4 or lower, or the event is in
            // its ramp-down window.
            if (nearby >= KINDLE || power <= 0.4F || ramping) continue;

            // too few flames near this player: light some
            kindle(level, despair, KINDLE - nearby, draw, flames);
        }
    }

    /// Lights up to `want` soul fires on the ash around a player, in at most a dozen tries.
    private static void kindle(
        ServerLevel level,
        ServerPlayer despair,
        int want,
        Events.Active draw,
        List<BlockPos> flames
    ) {
        var random = level.getRandom();

        var ash = VentsHooks.block("soul_ash");
        var cinder = VentsHooks.block("soul_cinder");
        var formations = VentsFormations.of(level);
        int kindled = 0;

        // Stops after 12 attempts or once want fires are lit, whichever comes first.
        for (int attempt = 0; attempt < 12 && kindled < want; attempt++) {
            var spot = VentsHooks.around(random, despair.position(), 6, 15);
            int x = Mth.floor(spot.x);
            int z = Mth.floor(spot.z);

            var top = VentsHooks.top(level, x, z);
            if (top == null) continue;

            var state = level.getBlockState(top);
            // Fires go only on soul ash or soul cinder tops.
            if (!state.is(ash) && !state.is(cinder)) continue;

            // only on untouched ground

            if (!VentsHooks.untouched(level, top, 1, 0, 2)) continue;

            // the fire is placed as a formation that lasts until the event ends
            if (!formations.place(
                level,
                top.above(),
                Blocks.SOUL_FIRE.defaultBlockState(),
                draw.end(),
                DRAW,
                top.hashCode()
            )) continue;

            // Added at once so the new fire flares on this call rather than waiting for the next
            // rescan.
            flames.add(top.above());

            // the tell: a pale ring and a sound where the flame lights

            VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, PALE, 0.5f), top.getX() + 0.5, top.getY() + 1.05, top.getZ() + 0.5, 1, 0, 0, 0, 0);
            VentsHooks.sound(level, top.getX() + 0.5, top.getY() + 1, top.getZ() + 0.5, ModSounds.of("act.vents.draw.kindle"), 1, 0.7f);

            kindled++;
        }
    }

    /**
     * Per-call flame effects: embers and a rising streak, inward-drifting motes, a rare sound, and
     * a chill around the flame.
     */
    private static void flare(ServerLevel level, BlockPos flame, RandomSource random, float power) {
        double x = flame.getX() + 0.5;
        double y = flame.getY();
        double z = flame.getZ() + 0.5;

        // embers off the flame

        if (random.nextInt(2) == 0) {
            VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.EMBER, PALE, 1.2f), x, y + 0.4, z, 2, 0.18, 0.1, 0.18, 0.06);
            // a streak climbing above the flame
            VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.EMBER, 0xC8F0FF, 0.9f), x + (random.nextDouble() - 0.5) * 0.3, y + 1.4 + random.nextDouble() * 1.2, z + (random.nextDouble() - 0.5) * 0.3, 0, 0.12, 0);
        }

        // motes drifting in toward the flame from a few blocks out

        if (random.nextInt(2) == 0) {
            float ang = random.nextFloat() * Mth.TWO_PI;
            double r = 3.5 + random.nextDouble() * 1.5;

            double mx = x + Mth.cos(ang) * r;
            double mz = z + Mth.sin(ang) * r;
            double my = y + 0.3 + random.nextDouble() * 1.6;

            // Velocity is 0.085 times the gap to a point 0.6 blocks above the flame's base, so the
            // mote heads for the flame.
            VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.MOTE, PALE), mx, my, mz, (x - mx) * 0.085, (y + 0.6 - my) * 0.085, (z - mz) * 0.085);
        }

        // About one call in 40 plays the flare sound.
        if (random.nextInt(40) == 0) {
            VentsHooks.sound(level, x, y, z, ModSounds.of("act.vents.draw.flare"), 0.8f, 0.5f + random.nextFloat() * 0.2f);
        }

        // Chill ticks scale with power: power 0.5 gives round(8.0) = 8, and power 1 gives 10.
        chill(level, new Vec3(x, y, z), CHILL, Math.round(6 + 4 * power));
    }

    /// A soul-fire pillar rising out of the flame, with a narrower crown above it.
    private static void column(ServerLevel level, BlockPos flame, RandomSource random) {
        var block = Blocks.SOUL_FIRE.defaultBlockState();
        var foot = Vec3.atBottomCenterOf(flame.above());
        float yaw = random.nextFloat() * 360;

        // the pillar: a squat base surging up, then settling

        BossFx.spawn(level, foot, block,
                BossFx.shape(0.9f, 0.2f, 0.9f, yaw, 0, yaw), 60)
                .then(1, BossFx.shape(0.9f, 1.10f, 0.9f, yaw, 0, yaw), 8)
                .then(20, BossFx.shape(0.85f, 0.9f, 0.85f, yaw, 0, yaw), 14)
                .then(36, BossFx.shape(0.90f, 1.15f, 0.90f, yaw, 0, yaw), 14)
                .then(52, BossFx.shape(0.9f, 0.6f, 0.9f, yaw, 0, yaw), 8);

        // the crown: a block higher, narrower, turned 45 degrees

        BossFx.spawn(level, foot.add(0, 1, 0), block,
                BossFx.shape(0.50f, 0.10f, 0.50f, yaw + 45, 0, yaw + 45), 60)
                .then(4, BossFx.shape(0.60f, 0.9f, 0.60f, yaw + 45, 0, yaw + 45), 10)
                .then(24, BossFx.shape(0.50f, 1.20f, 0.50f, yaw + 45, 4, yaw + 45), 14)
                .then(40, BossFx.shape(0.55f, 0.8f, 0.55f, yaw + 45, 0, yaw + 45), 12)
                .then(52, BossFx.shape(0.4f, 0.2f, 0.4f, yaw + 45, 0, yaw + 45), 8);
    }

    /// Drops an item a few blocks from a soul fire near the player; the flame then draws it in.
    private static void offer(ServerLevel level, ServerPlayer despair, List<BlockPos> flames, RandomSource random) {
        // Collects flames within 16 blocks of the player that are still lit.
        List<BlockPos> near = new ArrayList<>();

        for (var flame : flames) {
            if (flame.distSqr(despair.blockPosition()) < 16 * 16 && level.getBlockState(flame).is(Blocks.SOUL_FIRE)) {
                near.add(flame);
            }
        }

        // No eligible flame means no offering.
        if (near.isEmpty()) return;

        var flame = near.get(random.nextInt(near.size()));
        var spot = VentsHooks.around(random, Vec3.atBottomCenterOf(flame), 3.5f, 5f);

        var top = VentsHooks.top(level, Mth.floor(spot.x), Mth.floor(spot.z));
        // The landing column must stand within 3 blocks of the flame's height, so the item can
        // roll in on roughly level ground.
        if (top == null || Math.abs(top.getY() + 1 - flame.getY()) > 3) return;

        // Item odds: deep_ember 40%, bone 22%, raw_wraith_iron 18%, soul_ember 12%, soul_marrow
        // 8%.
        float pick = random.nextFloat();

        var item = VentsHooks.item(
            pick < 0.40f ? "deep_ember"
                : pick < 0.62f ? "minecraft:bone"
                : pick < 0.80f ? "raw_wraith_iron"
                : pick < 0.92f ? "soul_ember"
                : "soul_marrow"
        );

        if (item == null) return;

        double x = Mth.floor(spot.x) + 0.5;
        double y = top.getY() + 1.1;
        double z = Mth.floor(spot.z) + 0.5;

        // Spawned at the centre of the block above the column with a 0.25 upward pop and no
        // horizontal motion.
        var offering = new ItemEntity(level, x, y, z, new ItemStack(item), 0, 0.25, 0);
        // A short pickup delay of 6 ticks before a player can take it.
        offering.setPickUpDelay(6);
        level.addFreshEntity(offering);

        // Paired with its flame so pull knows where to steer it.
        DRAWN.computeIfAbsent(level, l -> new ArrayList<>()).add(new Drawn(offering, flame));

        VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, PALE), x, y, z, 6, 0.2, 0.1, 0.2, 0.05);
        VentsHooks.sound(level, x, y, z, ModSounds.of("act.vents.draw.offer"), 0.9f, 0.8f);
    }

    /// Nudges each offering toward its flame and burns it once it arrives.
    private static void pull(ServerLevel level, RandomSource random) {
        // Steers each tracked offering horizontally toward its flame, burning it on arrival and
        // dropping it from tracking if it vanished or its flame went out.
        var offerings = DRAWN.get(level);
        if (offerings == null || offerings.isEmpty()) return;

        for (var it = offerings.iterator(); it.hasNext(); ) {
            var drawn = it.next();
            var item = drawn.item();

            // Picked up, despawned or collected: tracking stops.
            if (item == null || item.isRemoved()) {
                it.remove();

                continue;
            }

            // Horizontal vector from the item to the flame's bottom centre; y is zeroed so height
            // differences do not affect the distance.
            var toward = Vec3
                .atBottomCenterOf(drawn.flame())
                .subtract(item.position())
                .multiply(1, 0, 1);

            double distance = toward.length();

            // accepted into the flame - or the flame went out and the pull stops with it
            if (distance < 0.6 || !level.getBlockState(drawn.flame()).is(Blocks.SOUL_FIRE)) {
                // Untracked in both cases, but only an arrived item is burned; if the flame went
                // out, the item stays where it is.
                it.remove();
                if (distance < 0.6) {
                    VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, 0xA8D8FF, 0.8f), item.getX(), item.getY() + 0.3, item.getZ(), 4, 0.1, 0.2, 0.1, 0.02);
                    VentsHooks.sound(level, item.getX(), item.getY(), item.getZ(), ModSounds.of("act.vents.draw.burn"), 1.0f, 1.2f);
                    item.discard();
                }
                continue;
            }

            // a velocity nudge, not setPos: the item keeps its physics. only steered while on
            // the ground.

            if (item.onGround()) {
                // Sets horizontal speed to 0.05 blocks a tick toward the flame and keeps vertical
                // motion. At distance 4 the vector is scaled by 0.0125, giving length 0.05.
                var step = toward.scale(0.05 / distance);
                item.setDeltaMovement(step.x, item.getDeltaMovement().y, step.z);
            }

            if (random.nextInt(3) == 0) {
                VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, PALE, 0.7f), item.getX(), item.getY() + 0.15, item.getZ(), 1, 0.05, 0.02, 0.05, 0);
            }
        }
    }

    /// Adds freeze ticks to living things within range, halved for anyone wearing the suit,
    /// capped one second past fully frozen.
    private static void chill(ServerLevel level, Vec3 at, double range, int ticks) {
        // The box reaches range horizontally and 2 blocks vertically; the check below trims it to
        // a vertical cylinder.
        var box = new AABB(at, at).inflate(range, 2, range);

        for (var living : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive() && !e.isSpectator() && e.canFreeze())) {
            // Distance is measured at the entity's own height, so only horizontal separation
            // counts.
            if (living.position().distanceToSqr(at.x, living.getY(), at.z) > range * range) continue;

            // Integer halving: 9 ticks becomes 4 for a suit wearer.
            int exposure = Suit.worn(living) ? ticks / 2 : ticks;
            // Cap is 20 ticks past fully frozen; with 140 required, frozen ticks stop growing at
            // 160.
            int top = living.getTicksRequiredToFreeze() + 20;

            living.setTicksFrozen(Math.min(top, living.getTicksFrozen() + exposure));
        }
    }

    /// The nearest point of interest for an event: a caravan's lead pilgrim (or its cache once
    /// no procession walks), otherwise the nearest pale-draw flame.
    static @Nullable Vec3 focus(ServerLevel level, String kind, Vec3 anchor) {
        // Closest candidate to anchor by squared distance, or null if there is none.
        Vec3 best = null;

        if (kind.equals(CARAVAN)) {
            long now = level.getGameTime();

            for (var procession : PROCESSIONS.getOrDefault(level, List.of())) {
                var at = procession.at(0, now);
                // The lead is null only before its start tick, and then the path's first point
                // stands in.
                var head = at != null ? at : procession.path.getFirst();

                if (best == null || head.distanceToSqr(anchor) < best.distanceToSqr(anchor)) best = head;
            }

            // no procession walking: fall back to the nearest cache

            if (best == null) {
                // Any position grouped under CARAVAN counts, including barrels that lingered after
                // their procession.
                for (var at : VentsFormations.of(level).positions(CARAVAN)) {
                    var center = Vec3.atCenterOf(at);

                    if (best == null || center.distanceToSqr(anchor) < best.distanceToSqr(anchor)) best = center;
                }
            }

            return best;
        }

        // Every kind other than CARAVAN is answered from the pale draw's flames.
        for (var flame : FLAMES.getOrDefault(level, List.of())) {
            var center = Vec3.atCenterOf(flame);

            if (best == null || center.distanceToSqr(anchor) < best.distanceToSqr(anchor)) best = center;
        }

        return best;
    }

    /// Per-level upkeep: soul motes over caravan caches, and cleanup once the events end.
    static void tick(ServerLevel level) {
        // motes rising over each standing cache barrel

        var formations = VentsFormations.existing(level);
        // Every fourth tick, one mote rises above each formation position under CARAVAN.
        if (formations != null && level.getGameTime() % 4 == 0) {
            for (var at : formations.positions(CARAVAN)) {
                // Skipped if unloaded or no longer a barrel, since the formation record can
                // outlast the block.
                if (!level.isLoaded(at) || !level.getBlockState(at).is(Blocks.BARREL)) continue;

                var random = level.getRandom();

                VentsHooks.fling(
                    level,
                    VentsHooks.particle(BossParticle.Kind.MOTE, SOUL, 1.1f),
                    at.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.4,
                    at.getY() + 1.2 + random.nextDouble() * 4,
                    at.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.4,
                    0,
                    0.1,
                    0
                );
            }
        }

        // The checks below run only on 40-tick boundaries.
        if (level.getGameTime() % 40 != 0) return;

        // Once the caravan is over, figures are removed at once; CARAVAN_START and SERVED are left
        // alone.
        if (Events.find(level, CARAVAN) == null) {
            var processions = PROCESSIONS.get(level);
            if (processions != null && !processions.isEmpty()) {
                processions.forEach(p -> dismiss(level, p));
                processions.clear();
            }
        }

        // sweep pilgrims that no procession owns any more

        if (level.getGameTime() % 200 == 0) {
            // Figures still owned by a live procession; null slots go in too but match no entity.
            var mine = new HashSet<Entity>();

            for (var procession : PROCESSIONS.getOrDefault(level, List.of())) {
                mine.addAll(Arrays.asList(procession.figures));
            }

            for (var despair : level.players()) {
                // Searches 192 blocks sideways and 96 vertically around each player and discards
                // any PILGRIM-tagged entity no procession owns, such as figures left behind by
                // forget.
                for (var stray : level.getEntitiesOfClass(
                    Entity.class,
                    despair.getBoundingBox().inflate(192, 96, 192),
                    e -> e.entityTags().contains(PILGRIM) && !mine.contains(e)
                )) {
                    stray.discard();
                }
            }
        }

        // the pale draw is over: drop its bookkeeping

        if (Events.find(level, DRAW) == null) {
            // The lists and map are emptied but stay registered for the level, ready for the next
            // draw.
            var offerings = DRAWN.get(level);
            if (offerings != null) offerings.clear();

            var flames = FLAMES.get(level);
            if (flames != null) flames.clear();

            var lit = FLARES.get(level);
            if (lit != null) lit.clear();
        }
    }

}
