/*
 * While the hollow_growth event is active in a level, this code opens blisters near players, fumes
 * each one for a warning span, and then collapses it into a shallow pan of new blocks. tick drives
 * the whole cycle and keeps one State per level. It resets that State when the event's start time
 * changes, paces new blisters per player, ages every blister and hands it to fume or collapse.
 * find and flat choose a site, and spots reports live blister centres plus recent collapse points.
 */
package me.welbevik.unbound.event.hook.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * {@code hollow_growth} — blisters open on flat ground near players: pale
 * vapour and gold motes rise over each one as a warning, and then the shell
 * gives way in a flat pan — scree shed on top, hollow salt left under the
 * cleared blocks, golden sulfide settling in the middle — with a crack and
 * a slide of sand. Never right beside players; every blister has a warning
 * first.
 */
public final class HollowGrowth {

    /**
     * The key looked up through Events.find and matched by the switch in InnerPlanets.
     */
    public static final String ID = "hollow_growth";

    /**
     * The age at which a blister collapses; age rises by 2 per tick call, so a blister collapses
     * on its 30th call.
     */
    private static final int WARNING = 60;
    /**
     * Cap on blisters per player for one event run, since the made counts are cleared only when
     * the event's start changes.
     */
    private static final int PER_PLAYER = 16;
    /**
     * Packed colours passed to Ground.fx for the vapour and the gold motes.
     */
    private static final int VAPOUR = 0xFFE7A0, GOLD = 0xFFC640;

    /** A blister's place, covered size and age toward collapse. */
    private static final class Patch {
        final BlockPos center;
        final int radius;
        /**
         * Starts at 0 and only grows, in steps of 2, inside tick.
         */
        int age;

        Patch(final BlockPos center, final int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private static final class State {
        final List<Patch> patches = new ArrayList<>();
        /**
         * The game time after which each player may get another blister.
         */
        final Map<UUID, Long> next = new HashMap<>();
        /**
         * The number of blisters placed for each player during the current run.
         */
        final Map<UUID, Integer> made = new HashMap<>();
        /**
         * Up to six collapse points, newest first, kept by InnerPlanets.remember; a restart does
         * not clear this list.
         */
        final List<Vec3> recent = new ArrayList<>();
        /**
         * Long.MIN_VALUE makes the first tick see a start mismatch and adopt the active run's
         * start.
         */
        long start = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a level's State be dropped once nothing else holds the level.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private HollowGrowth() {
    }

    static void tick(final ServerLevel level,
                     final float intensity,
                     final List<ServerPlayer> players) {
        final Events.Active active = Events.find(level, ID);
        if (active == null) {
            return;
        }
        final State state = STATES.computeIfAbsent(level, ignored -> new State());
        // A new start time means a new run, so pending blisters, schedules and counts from the old
        // run are discarded.
        if (state.start != active.start()) {
            state.start = active.start();
            state.patches.clear();
            state.next.clear();
            state.made.clear();
        }
        final long now = level.getGameTime();
        final RandomSource random = level.getRandom();
        for (final ServerPlayer player : players) {
            // A player seen for the first time gets a due time 100 ticks ahead, which is stored so
            // later calls keep it.
            final long due = state.next.getOrDefault(player.getUUID(), now + 100);
            state.next.putIfAbsent(player.getUUID(), due);
            final int made = state.made.getOrDefault(player.getUUID(), 0);
            // Below 0.3 intensity the stored due time is left alone, so blistering resumes as soon
            // as intensity recovers.
            if (now < due || made >= PER_PLAYER || intensity < 0.3f) {
                continue;
            }
            // The next delay is (220 to 379) divided by intensity, with the divisor floored at
            // 0.4. For example, a roll of 80 at intensity 0.5 gives 300 / 0.5 = 600 ticks. The
            // delay is set before find runs, so a failed search also waits a full interval.
            state.next.put(player.getUUID(), now + Math.round((220 + random.nextInt(160)) / Math.max(0.4f, intensity)));
            final Patch patch = find(level, player, random);
            if (patch == null) {
                continue;
            }
            state.patches.add(patch);
            // Only blisters that were actually placed count toward PER_PLAYER.
            state.made.put(player.getUUID(), made + 1);
        }
        final Iterator<Patch> iterator = state.patches.iterator();
        while (iterator.hasNext()) {
            final Patch patch = iterator.next();
            patch.age += 2;
            if (patch.age < WARNING) {
                fume(level, patch, random);
                continue;
            }
            collapse(level, patch, random);
            iterator.remove();
            // The collapse point is remembered as the bottom centre of the block above the blister
            // centre, the same point spots reports for live blisters.
            InnerPlanets.remember(state.recent, Vec3.atBottomCenterOf(patch.center.above()));
        }
    }

    /**
     * Returns a fresh list that is empty when the level has no State. Live blisters come first,
     * then the recent collapse points if includeRecent is set.
     */
    static List<Vec3> spots(final ServerLevel level, final boolean includeRecent) {
        final State state = STATES.get(level);
        final List<Vec3> result = new ArrayList<>();
        if (state == null) {
            return result;
        }
        for (final Patch patch : state.patches) {
            result.add(Vec3.atBottomCenterOf(patch.center.above()));
        }
        if (includeRecent) {
            result.addAll(state.recent);
        }
        return result;
    }

    private static @Nullable Patch find(final ServerLevel level,
                                        final ServerPlayer player,
                                        final RandomSource random) {
        // Up to six random tries; if every one fails, the result is null and tick moves on.
        for (int attempt = 0; attempt < 6; attempt++) {
            final Vec3 spot = Ground.around(player, random, 6.0f, 26.0f);
            final int column = Mth.floor(spot.x), row = Mth.floor(spot.z);
            final int surface = Ground.ground(level, column, row);
            // The blister radius is 2 or 3.
            final int blister = 2 + random.nextInt(2);
            final BlockPos center = new BlockPos(column, surface, row);
            // A larger blister asks Ground.nearPlayer for more clearance, namely radius + 2.
            if (Ground.nearPlayer(level, column + 0.5, row + 0.5, blister + 2.0)) {
                continue;
            }
            if (!flat(level, center, blister)) {
                continue;
            }
            // The first argument is the blister radius + 2.
            if (Ground.untouched(level, center, blister + 3 - 1, 3, 4)) {
                return new Patch(center, blister);
            }
        }
        return null;
    }

    /**
     * Every column inside the disc dx² + dz² ≤ r² must have its surface within one block of the
     * centre's Y. With r = 2, the offset (2, 1) gives 5 > 4 and is skipped.
     */
    private static boolean flat(final ServerLevel level, final BlockPos center, final int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                if (Math.abs(Ground.ground(level, center.getX() + dx, center.getZ() + dz) - center.getY()) > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each call lights two vapour and mote pairs at random points within the radius. The vapour
     * size grows from 0.9 at age 0 toward 1.9 at WARNING.
     */
    private static void fume(final ServerLevel level, final Patch patch, final RandomSource random) {
        final double cx = patch.center.getX() + 0.5;
        final double y = patch.center.getY() + 1.0;
        final double cz = patch.center.getZ() + 0.5;
        for (int i = 0; i < 2; i++) {
            final float angle = random.nextFloat() * Mth.TWO_PI;
            final float reach = random.nextFloat() * patch.radius;
            final double x = cx + Mth.cos(angle) * reach,
                    z = cz + Mth.sin(angle) * reach;
            Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, VAPOUR,
                    0.9f + patch.age / (float) WARNING), x, y, z, 0.0, 0.05, 0.0);
            Ground.fly(level, Ground.fx(BossParticle.Kind.MOTE, GOLD, 1.0f), x, y + 0.2, z, 0.0, 0.07, 0.0);
        }
        // Age is always even, so this fires at ages 10, 20, 30, 40 and 50, which is every fifth
        // call.
        if (patch.age % 10 == 0) {
            // the vapour's thin hiss, and the shell ticking under it
            Ground.sound(level, cx, y, cz, ModSounds.of("act.event.hollow.fume"),
                    0.9f, 1.4f + random.nextFloat() * 0.3f);
            Ground.sound(level, cx, y, cz, ModSounds.layer(SoundEvents.CALCITE_BREAK),
                    0.7f, 0.6f);
        }
        // The rune and its ring appear at ages 30, 36, 42, 48 and 54, which is every third call.
        if (patch.age < 30 || patch.age % 6 != 0) {
            return;
        }
        // from halfway to collapse, a rune marks the blister, ringed by motes
        Ground.emit(level, Ground.fx(BossParticle.Kind.RUNE, GOLD,
                        1.0f + patch.radius * 0.35f), cx, y + 0.08, cz, 1, 0.0, 0.0, 0.0, 0.0);
        for (int i = 0; i < 6; i++) {
            final float angle = random.nextFloat() * Mth.TWO_PI;
            Ground.fly(level, Ground.fx(BossParticle.Kind.MOTE, GOLD, 0.9f),
                    cx + Mth.cos(angle) * (patch.radius + 0.4),
                    y + 0.1,
                    cz + Mth.sin(angle) * (patch.radius + 0.4), 0.0, 0.02, 0.0);
        }
    }

    private static void collapse(final ServerLevel level, final Patch patch, final RandomSource random) {
        final Block salt = Ground.block("hollow_salt");
        final Block sulfide = Ground.block("golden_sulfide");
        final BlockPos center = patch.center;
        for (int dx = -patch.radius; dx <= patch.radius; dx++) {
            for (int dz = -patch.radius; dz <= patch.radius; dz++) {
                final float planar = Mth.sqrt(dx * dx + dz * dz);
                // The 0.3 slack lets the collapse reach slightly past the disc checked by flat.
                // For example, (2, 1) at radius 2 gives √5 ≈ 2.24, which is included here.
                if (planar > patch.radius + 0.3f) {
                    continue;
                }
                final int column = center.getX() + dx, row = center.getZ() + dz;
                final int surface = Ground.ground(level, column, row);
                final BlockPos field = new BlockPos(column, surface, row);
                final BlockState above = level.getBlockState(field.above());
                // Only a non-air block accepted by Ground.wild on top of the surface is crumbled.
                if (!above.isAir() && Ground.wild(above)) {
                    Ground.crumble(level, field.above(), false); // the shed scree
                }
                // the basin takes an extra course; the rim keeps its lip
                final int depth = planar <= patch.radius - 1.2f ? 2 : 1;
                int cleared = 0;
                // Clearing stops at the first block Ground.wild rejects, so cleared may fall short
                // of depth or stay at 0.
                while (cleared < depth && Ground.wild(level.getBlockState(field.below(cleared)))) {
                    // The second argument is true for about one block in three.
                    Ground.crumble(level, field.below(cleared), random.nextInt(3) == 0);
                    cleared++;
                }
                if (cleared > 0) {
                    // Salt is placed only where something was cleared, on the first block left
                    // below the dug-out column.
                    Ground.replace(level, field.below(cleared), salt); // left clinging
                }
            }
        }
        // The surface is read again after clearing, so the sulfide lands on the new floor at the
        // middle.
        final int surface = Ground.ground(level, center.getX(), center.getZ());
        final BlockPos drift = new BlockPos(center.getX(), surface, center.getZ());
        Ground.replace(level, drift, sulfide);
        // Half the time a second sulfide block is set on top, but only into air.
        if (random.nextBoolean() && level.getBlockState(drift.above()).isAir()) {
            level.setBlock(drift.above(), sulfide.defaultBlockState(), Block.UPDATE_ALL);
        }
        final double cx = center.getX() + 0.5;
        final double cz = center.getZ() + 0.5;
        final double y = surface + 1.0;
        Ground.emit(level, Ground.fx(BossParticle.Kind.FUME, VAPOUR, 1.8f),
                cx, y + 0.5, cz, 14, patch.radius * 0.6, 0.6, patch.radius * 0.6, 0.06);
        Ground.emit(level, Ground.fx(BossParticle.Kind.MOTE, GOLD, 1.2f),
                cx, y + 0.5, cz, 24, patch.radius * 0.6, 1.0, patch.radius * 0.6, 0.12);
        Ground.sound(level, cx, y, cz, ModSounds.of("act.event.hollow.collapse"),
                1.6f, 0.6f); // the long crack
        Ground.sound(level, cx, y, cz, ModSounds.layer(SoundEvents.SAND_BREAK),
                1.4f, 0.7f); // and the slide into it
        // a puff of flame sets the living around the pan alight; a worn Suit protects
        final AABB knock = new AABB(cx - patch.radius - 0.5, y - 3, cz - patch.radius - 0.5,
                cx + patch.radius + 0.5, y + 3, cz + patch.radius + 0.5);
        // The box reaches radius + 0.5 sideways and 3 blocks above and below the pan. Every living
        // entity in it without a worn Suit burns for 3 seconds.
        for (final LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, knock, LivingEntity::isAlive)) {
            if (!Suit.worn(living)) {
                living.igniteForSeconds(3.0f);
            }
        }
        // a bead of quicksilver, rarely, over the middle of the pan
        if (random.nextFloat() < 0.25f) {
            Ground.pop(level, cx, y + 0.5, cz, Ground.item("quicksilver"), 1, 0.4, 0.1);
        }
    }
}
