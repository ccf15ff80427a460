/*
 * Runs a per-level heartbeat event: each run call reads the cycle phase from the active event's
 * start and plays a thump at phase 0 and at SECOND. At phase 0 it also grows every unopened bulge
 * and then, when intensity is at least 0.4, tries to raise one near each player. Every call also
 * opens any bulge whose rose_core heart has been replaced, calm when the tick lies within WINDOW
 * of a thump and a player is found, otherwise as a burst. All block changes go through
 * VentsFormations under ID, a per-bulge group number and an expiry from until. Bulges and raise
 * counts live in a per-level State created lazily by run or the public raise and dropped by
 * forget.
 */
package me.welbevik.unbound.event.hook.depths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.event.hook.ceres.Prizes;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Magmaquake - a heartbeat event that raises magma bubbles near players.
 * <pre>
 * thump  two beats per cycle (phase 0 and {@link #SECOND}); at phase 0
 *        each unopened bubble grows one stage, and players may raise new ones.
 * swell  a raise is skipped with 35% chance, past {@link #PER_PLAYER} raises,
 *        or with {@link #NEAR} bubbles already within 24 blocks.
 * open   a bubble opens once its rose_core heart is gone, calm when within
 *        {@link #WINDOW} ticks of a thump and a player is near; the third
 *        stage bursts on its own.
 * </pre>
 */
public final class Magmaquake {
    /**
     * Key used to find the active event, as the owner tag for VentsFormations changes, and as the
     * prefix of the great-rose prize key.
     */
    public static final String ID = "magmaquake";

    /** ticks per cycle */
    public static final int PERIOD = 180;

    /** phase of the second thump */
    public static final int SECOND = 7;

    /** |toThump| at or under this and the bubble opens calm */
    private static final int WINDOW = 8;

    /**
     * Cap on unforced raises per player UUID; the counts are dropped only together with the whole
     * State in forget.
     */
    private static final int PER_PLAYER = 8;

    /**
     * An unforced raise is skipped once this many bulges have their ground within 24 blocks of the
     * player (576 is 24 squared).
     */
    private static final int NEAR = 2;

    /** great fire roses per player */
    private static final int GREAT_LIMIT = 1;

    /**
     * Shared by the rune shown when a bulge rises and the ring shown at each growth stage.
     */
    private static final int GLOW = 0xFF6A28;

    /**
     * One mound: ground is the solid block it stands on, sides the four spots built around it,
     * group the VentsFormations group for all its blocks, stage the number of growths so far, and
     * open is set once it has opened, after which run drops it.
     */
    private static final class Bulge {
        final BlockPos ground;
        final List<BlockPos> sides;
        final int group;
        int stage;
        boolean open;

        Bulge(BlockPos ground, List<BlockPos> sides, int group) {
            this.ground = ground;
            this.sides = sides;
            this.group = group;
        }

        /** the mound's rose_core; the bulge opens once it is gone */
        BlockPos heart() {
            // mound puts two column blocks at ground+1 and ground+2 and the rose_core at ground+3,
            // so this must stay in step with mound.
            return ground.above(3);
        }
    }

    /**
     * bulges holds only unopened bulges between run calls; groups only counts up, so every bulge
     * in a level gets a fresh group number, even across failed raise attempts.
     */
    private static final class State {
        final List<Bulge> bulges = new ArrayList<>();
        final Map<UUID, Integer> raised = new HashMap<>();

        int groups;
    }

    /**
     * Weak keys let an entry go once its level is no longer reachable; forget removes it
     * explicitly.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private Magmaquake() {
    }

    /** Ticks since the start of the current cycle. */
    public static long phase(long start, long time) {
        // floorMod keeps the result in [0, PERIOD) even before start: start 100, time 90 gives
        // -10, which maps to 170.
        return Math.floorMod(time - start, (long) PERIOD);
    }

    /**
     * The heartbeat envelope in [0,1] - two decaying thumps per cycle,
     * the second at 70% strength.
     */
    public static float thump(long start, double time) {
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by
        // PERIOD.
        double p = (time - start) % PERIOD;
        if (p < 0.0) {
            p += PERIOD;
        }
        // The first thump falls linearly from 1 at phase 0 to 0 at WINDOW; the second does the
        // same from SECOND, scaled by 0.7. At p=11 the second gives (1 - 4/8) * 0.7 = 0.35. At p=7
        // the first is still 0.125, so the max picks 0.7. From p=15 on the result is 0.
        float lub = p < WINDOW ? (float) (1.0 - p / WINDOW) : 0.0f;
        float dub = p >= SECOND && p < SECOND + WINDOW
                ? (float) (1.0 - (p - SECOND) / WINDOW) * 0.7f
                : 0.0f;
        return Math.max(lub, dub);
    }

    /** Signed ticks to the nearest thump. */
    public static long toThump(long start, long time) {
        // Positive means the thump is ahead, negative means it has passed.
        long p = phase(start, time);
        long best = Long.MAX_VALUE;

        // Beats of the neighbouring cycles are included so phases near the wrap find the close
        // thump: p=170 gives 10 (to 180), not -170; p=3 gives -3. On a tie, strict < keeps the
        // earlier candidate.
        for (long beat : new long[]{0, SECOND, PERIOD, PERIOD + SECOND, -PERIOD + SECOND}) {
            if (Math.abs(beat - p) < Math.abs(best)) {
                best = beat - p;
            }
        }

        return best;
    }

    /* server */

    static void run(ServerLevel level, float intensity, List<ServerPlayer> players) {
        Events.Active event = Events.find(level, ID);

        // With no active event nothing runs and no State is created.
        if (event == null) {
            return;
        }

        State state = STATES.computeIfAbsent(level, l -> new State());
        long time = level.getGameTime();
        long p = phase(event.start(), time);
        RandomSource random = level.getRandom();

        if (p == 0 || p == SECOND) {
            // The downbeat flag only changes the thump sound.
            beat(level, players, intensity, p == 0, random);
        }

        if (p == 0) {
            // Growth runs before raising, so a bulge raised on this beat stays at stage 0 until
            // the next phase 0. grow may already open a bulge at its third stage.
            for (Bulge bulge : state.bulges) {
                if (!bulge.open) {
                    grow(level, bulge, event, random);
                }
            }

            if (intensity >= 0.4f) {
                for (ServerPlayer player : players) {
                    raise(level, state, player, event, random);
                }
            }
        }

        for (Bulge bulge : state.bulges) {
            // Already opened bulges, hearts in unloaded chunks and hearts still holding rose_core
            // are left alone.
            if (bulge.open || !level.isLoaded(bulge.heart())
                    || level.getBlockState(bulge.heart()).is(RockFx.block("rose_core"))) {
                continue;
            }

            // May be null; the calm path needs both a player and the thump window, else the bulge
            // bursts.
            ServerPlayer nearest = Prizes.nearest(level, Vec3.atCenterOf(bulge.heart()), 7.0);
            open(level, bulge, event, Math.abs(toThump(event.start(), time)) <= WINDOW, nearest, random);
        }

        // Opened bulges are removed after the loops rather than inside them, which would break the
        // iteration.
        state.bulges.removeIf(bulge -> bulge.open);
    }

    private static void beat(ServerLevel level, List<ServerPlayer> players, float intensity,
                             boolean downbeat, RandomSource random) {
        // The downbeat passes 0.55 instead of 0.5; the other value grows with intensity, from 0.8
        // at 0 to 1.4 at 1.
        RockFx.everywhere(level, ModSounds.of("act.event.quake.beat"),
                0.8f + intensity * 0.6f, downbeat ? 0.55f : 0.5f);
        RockFx.everywhere(level, ModSounds.layer(SoundEvents.BASALT_BREAK), 0.5f * intensity, 0.5f);

        for (ServerPlayer player : players) {
            for (int i = 0; i < 4; i++) {
                // Four ash puffs per player, spread up to 7 blocks either way horizontally and 4
                // to 10 blocks above.
                double x = player.getX() + (random.nextDouble() - 0.5) * 14.0;
                double z = player.getZ() + (random.nextDouble() - 0.5) * 14.0;

                RockFx.emit(level, RockFx.fx(BossParticle.Kind.ASH, 0x6A4A3C, 1.0f), x,
                        player.getY() + 4.0 + random.nextDouble() * 6.0, z, 3, 0.6, 0.4, 0.6, 0.0);

            }
        }
    }

    /**
     * Raises a bulge near the player right away, ignoring the per-player
     * cap, the chance and nearby bulges. Returns whether a bulge rose.
     */
    static boolean raise(ServerLevel level, ServerPlayer player, RandomSource random) {
        Events.Active event = Events.find(level, ID);
        // Returns false without an event; a forced raise can still fail if none of the ten spots
        // suits, and a success still adds to the player's count.
        return event != null && raise(level, STATES.computeIfAbsent(level, l -> new State()),
                player, event, random, true);
    }

    private static void raise(ServerLevel level, State state, ServerPlayer player, Events.Active event,
                              RandomSource random) {
        raise(level, state, player, event, random, false);
    }

    private static boolean raise(ServerLevel level, State state, ServerPlayer player, Events.Active event,
                              RandomSource random, boolean force) {
        int rose = state.raised.getOrDefault(player.getUUID(), 0);

        // Checked first, so a player at the cap costs no random draw; otherwise 35% of raises are
        // skipped.
        if (!force && (rose >= PER_PLAYER || random.nextFloat() < 0.35f)) {
            return false;
        }

        int near = 0;

        for (Bulge bulge : state.bulges) {
            if (Vec3.atCenterOf(bulge.ground).distanceToSqr(player.position()) < 576.0) {
                near++;
            }
        }

        if (!force && near >= NEAR) {
            return false;
        }

        // Up to ten random spots at 5 to 12 blocks from the player. RockFx.below starts three
        // blocks above the player's block with a reach of 8 and may return null.
        for (int attempt = 0; attempt < 10; attempt++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            float distance = Mth.lerp(random.nextFloat(), 5.0f, 12.0f);

            BlockPos ground = RockFx.below(level, Mth.floor(player.getX() + Mth.cos(angle) * distance),
                    Mth.floor(player.getY()) + 3, Mth.floor(player.getZ() + Mth.sin(angle) * distance), 8);

            List<BlockPos> sides = ground == null ? null : sides(level, ground);

            // A spot needs a side list, a ground block and an untouched area as judged by
            // RockFx.untouched.
            if (sides == null || !RockFx.ground(level.getBlockState(ground))
                    || !RockFx.untouched(level, ground, 2, 1, 4)) {
                continue;
            }

            // The group number is taken before the reshape, so a failed attempt still consumes
            // one.
            Bulge bulge = new Bulge(ground, sides, ++state.groups);
            long until = until(event, level.getGameTime(), random);

            VentsFormations.of(level).reshape(level, ID, bulge.group, mound(bulge, 0), until);

            // the core didn't take: undo the mound and try another spot
            if (!level.getBlockState(bulge.heart()).is(RockFx.block("rose_core"))) {
                VentsFormations.of(level).reshape(level, ID, bulge.group, Map.of(), until);
                continue;
            }

            state.bulges.add(bulge);
            // Counted only once the bulge is recorded, so failed attempts don't use up the cap.
            state.raised.put(player.getUUID(), rose + 1);

            ModCommon.LOGGER.debug("Magma bubble rises for {} at {}",
                    player.getScoreboardName(), ground.toShortString());

            Vec3 center = Vec3.atCenterOf(ground.above());

            RockFx.emit(level, RockFx.fx(BossParticle.Kind.RUNE, GLOW, 1.8f), center.x, center.y - 0.45, center.z, 1, 0.0, 0.0, 0.0, 0.0);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.EMBER, 0xFFA040, 1.0f), center.x, center.y + 1.0, center.z, 10, 0.6, 0.6, 0.6, 0.04);
            RockFx.sound(level, center, ModSounds.of("act.event.quake.swell"), 1.2f, 0.7f);

            return true;
        }

        return false;
    }

    /** The four side spots around a raise point, or {@code null} if the spot above isn't air or a side lacks ground. */
    private static @Nullable List<BlockPos> sides(ServerLevel level, BlockPos ground) {
        // The column starts directly above ground, so that block must be air.
        if (!level.getBlockState(ground.above()).isAir()) {
            return null;
        }

        List<BlockPos> sides = new ArrayList<>();

        for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Each of the four axis neighbours is searched from ground's height with a reach of 1;
            // the side spot sits on top of the soil found. Any miss rejects the whole spot.
            BlockPos soil = RockFx.below(level, ground.getX() + dir[0], ground.getY(), ground.getZ() + dir[1], 1);

            if (soil == null || !RockFx.ground(level.getBlockState(soil))) {
                return null;
            }

            sides.add(soil.above());
        }

        return sides;
    }

    /** stage 0: basalt column with ember_crust sides; stage 1 turns the sides to deep_magma, stage 2 the column too */
    private static Map<BlockPos, BlockState> mound(Bulge bulge, int stage) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        BlockState crust = RockFx.block("ember_crust").defaultBlockState();
        BlockState wall = RockFx.block("deep_basalt").defaultBlockState();
        BlockState magma = RockFx.block("deep_magma").defaultBlockState();
        BlockPos heart = bulge.ground.above();

        // Column at ground+1 and ground+2, rose_core at ground+3, matching Bulge.heart. Each call
        // returns the full block map for the stage, not just what changed.
        blocks.put(heart, stage >= 2 ? magma : wall);
        blocks.put(heart.above(), stage >= 2 ? magma : wall);
        blocks.put(heart.above(2), RockFx.block("rose_core").defaultBlockState());

        for (BlockPos side : bulge.sides) {
            blocks.put(side, stage >= 1 ? magma : crust);
        }

        return blocks;
    }

    private static void grow(ServerLevel level, Bulge bulge, Events.Active event, RandomSource random) {
        // Stage is raised before the check, so growths at successive phase-0 beats give stages 1,
        // 2 and then a burst at 3, unless the heart is taken first.
        bulge.stage++;

        Vec3 visual = Vec3.atCenterOf(bulge.ground.above(2));

        // the third stage bursts
        if (bulge.stage >= 3) {
            open(level, bulge, event, false, null, random);

            return;
        }

        VentsFormations.of(level).reshape(level, ID, bulge.group, mound(bulge, bulge.stage), until(event, level.getGameTime(), random));

        // Particle counts and ring size scale with stage: stage 1 gives 6 steam and 12 embers,
        // stage 2 gives 9 and 18.
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.STEAM, 0xFFC090, 1.0f), visual.x, visual.y, visual.z, 3 + bulge.stage * 3, 0.6, 0.6, 0.6, 0.03);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.EMBER, 0xFFA040, 1.1f), visual.x, visual.y + 0.5, visual.z, 6 + bulge.stage * 6, 0.7, 0.7, 0.7, 0.06);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.RING, GLOW, 1.4f + bulge.stage * 0.6f), visual.x, bulge.ground.getY() + 1.05, visual.z, 1, 0.0, 0.0, 0.0, 0.0);
        RockFx.sound(level, visual, ModSounds.of(bulge.stage == 1 ? "act.event.quake.crack" : "act.event.quake.hiss"),
                1.2f, 0.8f + bulge.stage * 0.1f);

    }

    private static void open(ServerLevel level, Bulge bulge, Events.Active event, boolean on, @Nullable ServerPlayer prized, RandomSource random) {
        // Set first so that run drops the bulge at the end of the call, whichever path follows.
        bulge.open = true;

        ModCommon.LOGGER.debug("Magma bubble at {} {}", bulge.ground.toShortString(), on ? "opens calm" : "bursts");

        Vec3 origin = Vec3.atCenterOf(bulge.ground.above(2));
        long until = until(event, level.getGameTime(), random);
        VentsFormations vents = VentsFormations.of(level);

        // The group's blocks are swapped for the geode, built with the same calm flag and the same
        // expiry as the bed.
        vents.reshape(level, ID, bulge.group, geode(level, bulge, on, random), until);

        // cover the surrounding ground with fire_rose_bed
        BlockState bed = RockFx.block("fire_rose_bed").defaultBlockState();

        // The 3x3 ground under and around the bulge, ground itself included; spots already bed are
        // skipped.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos soil = bulge.ground.offset(dx, 0, dz);
                BlockState standing = level.getBlockState(soil);

                if (RockFx.ground(standing) && !standing.is(bed.getBlock())) {
                    vents.replace(level, soil, standing, bed, until, ID, bulge.group);
                }
            }
        }

        // A calm open needs both the thump window and a player. Otherwise, including every grow
        // burst, the burst path runs.
        if (on && prized != null) {
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.RING, 0xFFD27A, 2.4f), origin.x, bulge.ground.getY() + 1.05, origin.z, 1, 0.0, 0.0, 0.0, 0.0);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.SPARK, 0xFFE0A0, 1.4f), origin.x, origin.y, origin.z, 16, 0.6, 0.6, 0.6, 0.05);

            RockFx.sound(level, origin, ModSounds.of("act.event.quake.calm"), 1.4f, 1.0f);
            RockFx.pop(level, origin, "fire_rose", 1, 0.2);
            RockFx.pop(level, origin, "deep_ember", 2, 0.2);

            // A 20% roll, then only if the player has a great-rose allowance left under
            // "magmaquake/great" with limit GREAT_LIMIT; the allowance is counted before the drop.
            if (random.nextFloat() < 0.2f && Prizes.left(level, prized, ID + "/great", GREAT_LIMIT) > 0) {
                Prizes.count(level, prized, ID + "/great", 1);
                RockFx.pop(level, origin, "great_fire_rose", 1, 0.25);
            }

            // The calm path ends here: no damage, knockback or burst effects.
            return;
        }

        RockFx.emit(level, RockFx.fx(BossParticle.Kind.FLASH, 0xFF8030, 3.0f), origin.x, origin.y, origin.z, 1, 0.0, 0.0, 0.0, 0.0);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.RING, 0xFF5020, 3.0f), origin.x, bulge.ground.getY() + 1.05, origin.z, 1, 0.0, 0.0, 0.0, 0.0);

        for (int i = 0; i < 18; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double power = 0.2 + random.nextDouble() * 0.25;

            // Eighteen shards at random headings, with horizontal speed 0.2 to 0.45 and upward
            // speed 0.2 to 0.5.
            RockFx.fling(level, RockFx.fx(BossParticle.Kind.SHARD, 0xFF9A50, 1.2f), origin.x, origin.y, origin.z, Math.cos(angle) * power, 0.2 + random.nextDouble() * 0.3, Math.sin(angle) * power);
        }

        RockFx.emit(level, RockFx.fx(BossParticle.Kind.EMBER, 0xFFB050, 1.2f), origin.x, origin.y, origin.z, 20, 1.0, 0.8, 1.0, 0.1);

        RockFx.sound(level, origin, ModSounds.of("act.event.quake.burst"), 2.0f, 0.8f);
        RockFx.sound(level, origin, ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), 1.6f, 0.6f);

        // Living entities in a box 6.4 by 5 by 6.4 blocks around ground+2's centre.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(origin, origin).inflate(3.2, 2.5, 3.2), LivingEntity::isAlive)) {
            Vec3 away = entity.position().subtract(origin).multiply(1.0, 0.0, 1.0);
            // An entity at the exact centre has no horizontal direction, so it is pushed along +x.
            Vec3 outward = away.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();

            if (entity.hurtServer(level, RockFx.damage(level, "crystal_spike"), 4.0f)) {
                // Fire follows only when hurtServer reports the damage was dealt.
                entity.igniteForSeconds(2.0f);
            }

            RockFx.impulse(entity, outward.x * 0.35, 0.3, outward.z * 0.35);
        }

        // 70% chance of embers, 2 of them with a further 30%, so 21% overall gives two.
        if (random.nextFloat() < 0.7f) {
            RockFx.pop(level, origin, "deep_ember", 1 + (random.nextFloat() < 0.3f ? 1 : 0), 0.3);
        }

    }

    /**
     * The opened bubble: a rose_core in the middle, ringed by fire_rose
     * clusters and up to two rose_crystal spires on the corners.
     */
    private static Map<BlockPos, BlockState> geode(ServerLevel level, Bulge bulge, boolean on, RandomSource random) {
        BlockPos ground = bulge.ground;
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        BlockState spire = RockFx.block("rose_crystal").defaultBlockState();
        BlockState core = RockFx.block("rose_core").defaultBlockState();
        BlockState filling = RockFx.block("fire_rose_cluster").defaultBlockState();
        BlockPos heart = ground.above();

        // The opened core sits at ground+1, two blocks lower than the mound's heart.
        blocks.put(heart, core);

        int taller = 0;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Each of the eight neighbours is kept with 95% chance on a calm open and 75% on a
                // burst.
                if ((dx == 0 && dz == 0) || random.nextFloat() >= (on ? 0.95f : 0.75f)) {
                    continue;
                }

                BlockPos spot = heart.offset(dx, 0, dz);

                // A neighbour is dropped when the block below it is one of the mound's side spots
                // or is not ground.
                if (bulge.sides.contains(spot.below()) || !RockFx.ground(level.getBlockState(spot.below()))) {
                    continue;
                }

                // Corners may become two-high spires, at most two per geode, with a spire or a
                // cluster on top. Edges on a calm open may hold an extra rose_core at 40%.
                if (dx * dz != 0 && taller < 2 && random.nextFloat() < 0.5f) {
                    taller++;
                    blocks.put(spot, spire);
                    blocks.put(spot.above(), random.nextFloat() < 0.5f ? spire : filling);
                } else {
                    blocks.put(spot, on && dx * dz == 0 && random.nextFloat() < 0.4f ? core : filling);
                }
            }
        }

        return blocks;
    }

    private static long until(Events.@Nullable Active event, long time, RandomSource random) {
        // At least 200 ticks from now or the event's end if that is later (2400 ticks with no
        // event), plus 0 to 159 ticks. Time 1000 and end 1100 give 1200 to 1359.
        return Math.max(time + 200L, event != null ? event.end() : time + 2400L) + random.nextInt(160);
    }

    static void melted(ServerLevel level, BlockPos pos, RandomSource random) {
        // Only 30% of calls show two embers at the block's centre.
        if (random.nextFloat() < 0.3f) {
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.EMBER, 0xFFA040, 0.8f), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.03);
        }
    }

    /**
     * Nearest point two blocks above a bulge's ground, or null with no State or no unopened
     * bulges; ties keep the earlier bulge.
     */
    static @Nullable Vec3 focus(ServerLevel level, Vec3 position) {
        State state = STATES.get(level);
        Vec3 best = null;

        if (state == null) {
            return null;
        }

        for (Bulge bulge : state.bulges) {
            Vec3 candidate = Vec3.atCenterOf(bulge.ground.above(2));

            if (best == null || candidate.distanceToSqr(position) < best.distanceToSqr(position)) {
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Same search as focus but returns the rose_core position at ground+3.
     */
    static @Nullable BlockPos heart(ServerLevel level, Vec3 position) {
        State state = STATES.get(level);
        BlockPos best = null;

        if (state == null) {
            return null;
        }

        for (Bulge bulge : state.bulges) {
            if (best == null || Vec3.atCenterOf(bulge.heart()).distanceToSqr(position) < Vec3.atCenterOf(best).distanceToSqr(position)) {
                best = bulge.heart();
            }
        }

        return best;
    }

    static String state(ServerLevel level) {
        State state = STATES.get(level);
        Events.Active event = Events.find(level, ID);

        // A one-line status such as "bulges 2 stages [0, 1] toBeat -3"; the toBeat part only
        // appears while the event is active.
        return (state == null ? "bulges 0" : "bulges " + state.bulges.size() + " stages " + state.bulges.stream().map(bulge -> bulge.stage).toList())
                + (event == null ? "" : " toBeat " + toThump(event.start(), level.getGameTime()));
    }

    /** Drops the level's state. */
    static void forget(ServerLevel level) {
        STATES.remove(level);
    }
}
