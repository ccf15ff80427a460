/*
 * Runs a timed event in which patches of a particular snow block near players go through phases: a
 * warning glow, conversion to powder snow through VentsFormations, seething gas with occasional
 * mineral pops, a settling ring, and finally an upward push on living things standing in the
 * powder. tick, called per level with its players, spawns patches within per-player caps and then
 * steps each loaded patch, dropping finished or overdue ones. Per-level state lives in a weak map
 * and is wiped whenever the active event's start time changes, so patches and counts never carry
 * over between events. force adds a patch outside the caps, and spots lists current patch centres.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// A patch of snow near a player warns, melts into powder snow, seethes with gas
// and mineral pops, then settles and throws anything standing in it upwards.
public final class SnowBoil {

    public static final String ID = "snow_boil";

    private static final int AT_ONCE = 3;        // patches near one player at once
    private static final int PER_EVENT = 10;     // patches per player per event

    private static final int WARN = 40;          // ticks of warning before the melt
    private static final int SETTLE = 60;        // ticks of settling before the throw
    private static final int GIFTS = 4;          // mineral pops per patch

    /**
     * Colour values handed to IceFx.fx for the gas, spark and rune particles.
     */
    private static final int GAS = 0xeaf6ff;
    private static final int SPARK = 0xc8ecff;
    private static final int RUNE = 0x9ad8ff;

    /**
     * One boil; born and until are game times, and step picks the phase from age = now - born and
     * from how close now is to until.
     */
    private static final class Patch {
        final BlockPos center;
        final List<BlockPos> cells; // snow cells: what gets melted and puffed
        final long born;            // creation time
        final long until;           // geyser time
        final int group;
        int gifts;
        boolean done;

        Patch(BlockPos center, List<BlockPos> cells, long born, long until) {
            this.center = center;
            this.cells = cells;
            this.born = born;
            this.until = until;
            // Masks the packed position down to a non-negative int, used as the group id when the
            // cells are swapped through VentsFormations.
            this.group = (int) (center.asLong() & 0x7fffffff);
        }

        /**
         * Centre of the top face of the centre block, where most effects are anchored.
         */
        Vec3 middle() {
            return new Vec3(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5);
        }
    }

    private static final class State {
        final List<Patch> patches = new ArrayList<>();
        /**
         * Counts only naturally spawned patches per player UUID; force never adds to it.
         */
        final Map<UUID, Integer> made = new HashMap<>(); // per player this event
        /**
         * Sentinel start, so the first state() call with a real event start clears and adopts it.
         */
        long start = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a level's state go once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SnowBoil() {}

    static void tick(ServerLevel level, float mult, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return;
        State state = state(level, active.start());
        long now = level.getGameTime();
        RandomSource source = level.getRandom();

        for (ServerPlayer player : players) {
            int mine = state.made.getOrDefault(player.getUUID(), 0);
            if (mine >= PER_EVENT || near(state, player) >= AT_ONCE) continue;
            // With mult 1 this is a 4% chance per eligible player per tick.
            if (source.nextFloat() > 0.04f * mult) continue;
            // No new patches in the last 1400 ticks: a patch lives at most 40 + 900 + 299 = 1239
            // ticks plus 40 of grace, i.e. 1279, so every patch ends before the event does.
            if (now > active.end() - 1400L) continue;
            // Natural patches use the 6 to 18 block range; force uses the tighter 5 to 8.
            Patch patch = find(level, player, source, now, 6f, 18f);
            if (patch != null) {
                state.patches.add(patch);
                state.made.put(player.getUUID(), mine + 1);
            }
        }

        Iterator<Patch> iterator = state.patches.iterator();
        while (iterator.hasNext()) {
            Patch patch = iterator.next();
            // Unloaded patches are not stepped but keep ageing, so the 40-tick grace after until
            // is what removes them if they never reach done.
            if (level.isLoaded(patch.center)) step(level, patch, now, source);
            if (patch.done || now > patch.until + 40L) iterator.remove();
        }
    }

    @Nullable
    static Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return null;
        State state = state(level, active.start());
        // forced patches don't count toward the per-player limit
        Patch patch = find(level, player, level.getRandom(), level.getGameTime(), 5f, 8f);
        if (patch == null) return null;
        state.patches.add(patch);
        return patch.middle();
    }

    /** Boil centers. */
    static List<Vec3> spots(ServerLevel level) {
        // Reads the map directly without the start check, so it lists whatever patches the last
        // tick or force left.
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state != null) state.patches.forEach(patch -> out.add(patch.middle()));
        return out;
    }

    private static State state(ServerLevel level, long start) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        // A changed start means a new event, so old patches and per-player counts are discarded.
        if (state.start != start) {
            state.start = start;
            state.patches.clear();
            state.made.clear();
        }
        return state;
    }

    private static int near(State state, ServerPlayer player) {
        int count = 0;
        for (Patch patch : state.patches) {
            // 1600 is 40 squared: patches whose centre lies within 40 blocks of the player.
            if (patch.center.distToCenterSqr(player.position()) < 1600.0) count++;
        }
        return count;
    }

    private static boolean snow(BlockState state) {
        return IceFx.is(state, "enceladus_snow");
    }

    // A patch needs at least eight snow cells inside a wobble-shaped outline
    // around an untouched snow top near the player.
    private static @Nullable Patch find(ServerLevel level, ServerPlayer player, RandomSource source,
                                        long now, float minD, float maxD) {
        // Up to eight random spots are tried before giving up with null.
        for (int attempt = 0; attempt < 8; attempt++) {
            Vec3 at = IceFx.around(player, source, minD, maxD);
            BlockPos top = IceFx.top(level, Mth.floor(at.x), Mth.floor(at.z));
            if (top == null || !snow(level.getBlockState(top))) continue;
            // The surface just above the snow top must be within 6 blocks vertically of the
            // player's feet.
            if (Math.abs(top.getY() + 1.0 - IceFx.feet(level, player)) > 6.0) continue;

            // Radius is 2.0 to 3.5, so ext is 2, 3 or 4; for example 2.7 gives ext 3 and the
            // untouched check covers 4 blocks out.
            double radius = 2.0 + source.nextDouble() * 1.5;
            int ext = Mth.ceil(radius);
            if (!IceFx.untouched(level, top, ext + 1, 3, 2)) continue;

            long wobble = source.nextLong();
            List<BlockPos> cells = new ArrayList<>();
            for (int dx = -ext; dx <= ext; dx++) {
                for (int dz = -ext; dz <= ext; dz++) {
                    double angle = Math.atan2(dz, dx);
                    // The low three bits of wobble and the next three give phase offsets of 0 to 7
                    // for the three- and five-lobe terms, so r swings between 0.4 and 1.2 times
                    // radius; with both offsets 0 and angle 0, r is 0.8 times radius.
                    double r = radius * (0.8 + 0.3 * Math.sin(angle * 3 + (wobble & 7))
                        + 0.1 * Math.sin(angle * 5 + ((wobble >> 3) & 7)));
                    if (dx * dx + dz * dz > r * r) continue;
                    BlockPos cell = IceFx.top(level, top.getX() + dx, top.getZ() + dz);
                    // The column's top must be the same snow and within one block of the centre's
                    // height.
                    if (cell == null || Math.abs(cell.getY() - top.getY()) > 1 || !snow(level.getBlockState(cell))) continue;
                    cells.add(cell);
                    // Snow directly beneath is taken too, so a column can add two cells and the
                    // melt goes two deep; the eight-cell minimum counts both.
                    if (snow(level.getBlockState(cell.below()))) cells.add(cell.below());
                }
            }
            if (cells.size() < 8) continue;

            // Geyser time lands 940 to 1239 ticks after birth.
            long until = now + WARN + 900L + source.nextInt(300);
            IceFx.sound(level, Vec3.atCenterOf(top.above()), ModSounds.of("act.event.boil.hiss"), 1.2f, 0.8f);
            return new Patch(top, cells, now, until);
        }
        return null;
    }

    private static void step(ServerLevel level, Patch patch, long now, RandomSource source) {
        long age = now - patch.born;
        Vec3 middle = patch.middle();
        // Roughly 1.5 cells per column turn the cell count into an area; 24 cells give sqrt(24 /
        // 1.5 / pi) + 0.5, about 2.76.
        double radius = Math.sqrt(patch.cells.size() / 1.5 / Math.PI) + 0.5; // visual footprint

        if (age < WARN) {
            if (age % 5 == 0) {
                IceFx.ring(level, IceFx.fx(BossParticle.Kind.MOTE, RUNE, 1.5f), middle, radius, 12, 0.1, age * 0.1f);
                IceFx.emit(level, IceFx.fx(BossParticle.Kind.RUNE, RUNE, 1.8f), middle.x, middle.y + 0.05, middle.z, 1, 0, 0, 0, 0);
            }
            puff(level, patch, source, 0.5f);
            return;
        }

        // The melt runs only on the exact tick age equals WARN.
        if (age == WARN) {
            melt(level, patch);
            return;
        }

        // From five ticks before until: throw, sound and mark done, so this branch runs once
        // before removal.
        if (now >= patch.until - 5L) {
            // throw up anything standing in the powder snow
            for (LivingEntity entity : IceFx.living(level, new AABB(middle, middle).inflate(radius + 0.5, 2.0, radius + 0.5))) {
                // Either the entity's powder-snow flag or a powder snow block at its position
                // qualifies it for the 0.6 upward impulse.
                if (entity.isInPowderSnow || level.getBlockState(entity.blockPosition()).is(Blocks.POWDER_SNOW)) {
                    IceFx.impulse(entity, 0.0, 0.6, 0.0);
                }
            }
            IceFx.sound(level, middle, ModSounds.of("act.event.boil.settle"), 1f, 0.8f);
            patch.done = true;
            return;
        }

        // The last 60 ticks before the throw show only the smaller ring, without puffs, gas or
        // pops.
        if (now >= patch.until - SETTLE) {
            // the patch settles: only a shrinking ring remains
            if (now % 4 == 0) {
                IceFx.ring(level, IceFx.fx(BossParticle.Kind.MOTE, SPARK, 1.2f), middle, radius * 0.7, 10, 0.2, now * 0.1f);
            }
            return;
        }

        puff(level, patch, source, 1f);
        seethe(level, patch, middle, radius, age);

        // gas pockets pop a mineral item now and then, capped per patch
        if ((age - WARN) % 45 == 20 && patch.gifts < GIFTS) {
            BlockPos cell = patch.cells.get(source.nextInt(patch.cells.size()));
            float roll = source.nextFloat();
            // Roll below 0.50 gives phosphate salt, up to 0.85 plume dust, up to 0.95 stardust;
            // the last 5% gives nothing and does not use up a pop.
            String material = roll < 0.50f ? "phosphate_salt"
                : roll < 0.85f ? "plume_dust"
                : roll < 0.95f ? "stardust"
                : null;
            if (material != null) {
                IceFx.pop(level, new Vec3(cell.getX() + 0.5, cell.getY() + 1.1, cell.getZ() + 0.5), material, 1, 0.35, 0.2);
                patch.gifts++;
            }
        }
    }

    // Warning over: the patch's snow turns to powder snow until the geyser time.
    private static void melt(ServerLevel level, Patch patch) {
        VentsFormations cracks = VentsFormations.of(level);
        BlockState powder = Blocks.POWDER_SNOW.defaultBlockState();
        for (BlockPos cell : patch.cells) {
            // Each cell is handed to VentsFormations with its current state, powder snow, the
            // geyser time, the event id and the patch group.
            cracks.replace(level, cell, level.getBlockState(cell), powder, patch.until, ID, patch.group);
        }
        Vec3 middle = patch.middle();
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.WISP, GAS, 2.0f), middle.x, middle.y + 0.3, middle.z, 8, 1.2, 0.2, 1.2, 0.04);
        IceFx.sound(level, middle, ModSounds.layer(SoundEvents.POWDER_SNOW_BREAK), 1.2f, 0.6f);
    }

    // A pulsing circle and gas over the patch, sized to it.
    private static void seethe(ServerLevel level, Patch patch, Vec3 middle, double radius, long age) {
        // Every 6 ticks a circle slightly wider than the patch, its rotation advanced by age; gas
        // every second tick spread over 0.45 of the radius.
        if (age % 6 == 0) {
            IceFx.circle(level, IceFx.fx(BossParticle.Kind.MOTE, RUNE, 1.9f), middle.add(0, 0.12, 0), radius + 0.3, 18, age * 0.05f);
        }
        if (age % 2 == 0) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.WISP, GAS, 1.8f), middle.x, middle.y + 0.35, middle.z, 3,
                radius * 0.45, 0.08, radius * 0.45, 0.01);
        }
    }

    private static void puff(ServerLevel level, Patch patch, RandomSource source, float chance) {
        // Chance 0.5 during the warning; 1 while seething always passes since nextFloat is below
        // 1.
        if (source.nextFloat() > chance) return;
        BlockPos cell = patch.cells.get(source.nextInt(patch.cells.size()));
        double x = cell.getX() + 0.2 + source.nextDouble() * 0.6;
        double z = cell.getZ() + 0.2 + source.nextDouble() * 0.6;
        // Taking the higher of cell and centre height makes puffs from lower cells rise from the
        // surface rather than inside the snow.
        double y = Math.max(cell.getY(), patch.center.getY()) + 1.0;
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.SPLASH, GAS, 1.4f + source.nextFloat() * 0.6f), x, y + 0.05, z, 0, 0.10, 0);
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.FROST, SPARK, 1.0f), x, y + 0.2, z,
            (source.nextDouble() - 0.5) * 0.1, 0.14, (source.nextDouble() - 0.5) * 0.1);
        if (source.nextInt(3) == 0) {
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.WISP, GAS, 1.5f), x, y + 0.3, z, 0, 0.05, 0);
        }
        // A bubble sound on about one puff in fourteen.
        if (source.nextInt(14) == 0) {
            IceFx.sound(level, new Vec3(x, y, z), ModSounds.of("act.event.boil.bubble"), 0.8f, 0.6f + source.nextFloat() * 0.4f);
        }
    }
}
