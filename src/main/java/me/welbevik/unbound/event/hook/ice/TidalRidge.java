package me.welbevik.unbound.event.hook.ice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Tidal Ridge — a crack runs through the ice near a player and splits open; the gap then cycles
// through bubbling, flooding with temporary water, a spray burst and a freezing ridge along its rim.
public final class TidalRidge {
    private TidalRidge() {}
    public static final String ID = "tidal_ridge";

    private static final int PER_EVENT = 3;         // cracks per player per event
    private static final int RUN = 60;              // ticks the crack takes to run
    private static final int PAUSE = 20;            // ticks between the split and the first cycle
    private static final int CYCLE = 240;           // bubble → flood → spray → freeze
    private static final int CYCLES = 6;
    private static final int BUBBLE = 30;
    private static final int LAYER = 3;
    private static final int HOLD = 30;
    private static final int RIDGE = 3;             // max ridge blocks stacked on one cell

    private static final int LIGHT = 0x9AD8FF;      // crack and rune colour
    private static final int WATER = 0xBFE8FF;      // bubble colour
    private static final int SPRAY = 0xE4F6FF;      // spray, wisp and frost colour

    private record Column(int x, int z, int top) {}

    private static final class Crack {
        final List<Column> path;                              // the crack's surface columns, in order
        final Map<Long, Column> columns = new LinkedHashMap<>(); // columns actually opened, keyed by x/z
        final Map<Long, Integer> ridge = new HashMap<>();     // ridge blocks built per neighbouring cell
        final long born; final int sea, group; int gifts; boolean done;
        Crack(List<Column> path, long born, int sea) {
            this.path = path; this.born = born; this.sea = sea;
            // The first column packed at sea level, masked to a non-negative int. It tags this
            // crack's water placements.
            this.group = (int) (BlockPos.asLong(path.getFirst().x(), sea, path.getFirst().z()) & 0x7FFFFFFF);
        }
        // midpoint of the path, just above the surface
        Vec3 middle() { Column m = path.get(path.size() / 2); return new Vec3(m.x() + 0.5, m.top() + 1, m.z() + 0.5); }
        /**
         * Height of the deepest opened column above sea level, e.g. top = sea+3 gives 4. It is 0
         * when nothing was opened, and at most 15 given the height limit in find.
         */
        int depth() { int d = 0; for (Column c : columns.values()) d = Math.max(d, c.top() - sea + 1); return d; }
    }

    private static final class State {
        final Map<UUID, Crack> cracks = new HashMap<>();      // NORMAL cracks — at most one per player
        final List<Crack> forced = new ArrayList<>();
        final Map<UUID, Integer> made = new HashMap<>();
        final Map<UUID, Long> rest = new HashMap<>();         // per-player cooldown until the next crack
        long start = Long.MIN_VALUE;
    }
    /**
     * Weak keys let a level's state go once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    // Per-tick scan: each player may get their own crack, then all running cracks advance.
    static void tick(ServerLevel level, float mult, List<ServerPlayer> players) {
        Events.Active event = Events.find(level, ID);
        if (event == null) return;
        State state = state(level, event.start());
        long now = level.getGameTime();
        RandomSource rng = level.getRandom();
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            if (state.cracks.containsKey(id)) continue;
            if (state.made.getOrDefault(id, 0) >= PER_EVENT) continue;
            // With no recorded cooldown, the far-past default always lets the player through.
            if (now < state.rest.getOrDefault(id, -1_000_000_000L)) continue;
            // About a 3% chance per tick per eligible player at mult 1.
            if (rng.nextFloat() > 0.03F * mult) continue;
            // no new cracks too close to the end of the event
            if (now > event.end() - RUN - PAUSE - 480) continue;
            Crack crack = find(level, player, rng, now, 7.0F, 13.0F);
            if (crack != null) { state.cracks.put(id, crack); state.made.merge(id, 1, Integer::sum); }
        }
        Iterator<Map.Entry<UUID, Crack>> it = state.cracks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Crack> entry = it.next();
            step(level, entry.getValue(), now, rng);
            if (entry.getValue().done) {
                it.remove();
                // breathe before this player's next crack
                state.rest.put(entry.getKey(), now + 300 + rng.nextInt(300));
            }
        }
        // forced cracks have no cooldown
        Iterator<Crack> fit = state.forced.iterator();
        while (fit.hasNext()) {
            Crack crack = fit.next();
            step(level, crack, now, rng);
            if (crack.done) fit.remove();
        }
    }

    // Lay a crack near this player right now.
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active event = Events.find(level, ID);
        if (event == null) return null;
        State state = state(level, event.start());
        Crack crack = find(level, player, level.getRandom(), level.getGameTime(), 5.0F, 7.0F);
        if (crack == null) return null;
        state.forced.add(crack);
        return crack.middle();
    }

    // The centres of all running cracks.
    static List<Vec3> spots(ServerLevel level) {
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state == null) return out;
        state.cracks.values().forEach(c -> out.add(c.middle()));
        state.forced.forEach(c -> out.add(c.middle()));
        return out;
    }

    private static State state(ServerLevel level, long start) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        // A new event start drops every running crack and all counters. Blocks already changed
        // stay as they are.
        if (state.start != start) { state.start = start; state.cracks.clear(); state.forced.clear(); state.made.clear(); state.rest.clear(); }
        return state;
    }

    private static boolean ice(BlockState s) {
        return IceFx.is(s, "europa_ice") || IceFx.is(s, "band_ice") || IceFx.is(s, "brine_ice") || IceFx.is(s, "glow_ice");
    }

    // A crack path near the player, or null. The path is an arc around a centre set off to the
    // side of a point near the player, passing through that point.
    private static @Nullable Crack find(ServerLevel level, ServerPlayer player, RandomSource rng, long now, float nearMin, float nearMax) {
        int sea = level.getSeaLevel();
        for (int attempt = 0; attempt < 6; attempt++) {
            Vec3 base = IceFx.around(player, rng, nearMin, nearMax);
            double heading = rng.nextDouble() * Math.PI * 2;
            double reach = 16 + rng.nextDouble() * 10;
            double length = 20 + rng.nextDouble() * 8;   // arc length of the crack
            double sideways = heading + Math.PI / 2;
            // The arc's centre sits reach blocks to the side of base, so base lies on the arc's
            // circle.
            double startX = base.x + Math.cos(sideways) * reach;
            double startZ = base.z + Math.sin(sideways) * reach;
            // angle from the arc's centre back to the base point, and the arc's half-angle
            double toward = Math.atan2(base.z - startZ, base.x - startX);
            // Half-angle in radians, so the arc spans about length blocks. For example, length 24
            // and reach 20 give 0.6 rad either side.
            double width = length / 2 / reach;

            List<Column> path = new ArrayList<>();
            Map<Long, Boolean> cells = new HashMap<>();
            boolean ok = true;
            // Each angle step moves about 0.35 blocks along the arc.
            for (double f = -width; f <= width; f += 0.35 / reach) {
                // Runs for 0.0 and 0.9 only, sampling two radii so the path is roughly two cells
                // wide.
                for (double step = 0.0; step <= 0.9; step += 0.9) {
                    double ang = toward + f;
                    int tx = Mth.floor(startX + Math.cos(ang) * (reach + step));
                    int tz = Mth.floor(startZ + Math.sin(ang) * (reach + step));
                    // Each x/z cell is checked once; put returns the earlier value for a repeat.
                    if (cells.put(BlockPos.asLong(tx, 0, tz), Boolean.TRUE) != null) continue;
                    BlockPos top = IceFx.top(level, tx, tz);
                    if (top == null) { ok = false; break; }   // no usable surface here: drop this attempt
                    if (!ice(level.getBlockState(top))) continue; // only ice columns join the path
                    if (top.getY() <= sea || top.getY() > sea + 14) continue; // above sea level, at most 14 blocks up
                    path.add(new Column(tx, tz, top.getY()));
                }
                if (!ok) break;
            }
            // Needs at least 24 distinct ice columns.
            if (!ok || path.size() < 24) continue; // too short
            // the path must not already run through a broken gap
            Column a = path.getFirst(), m = path.get(path.size() / 2), b = path.getLast();
            if (!IceFx.untouched(level, new BlockPos(a.x(), a.top(), a.z()), LAYER, RIDGE, LAYER)) continue;
            if (!IceFx.untouched(level, new BlockPos(m.x(), m.top(), m.z()), LAYER, RIDGE, LAYER)) continue;
            if (!IceFx.untouched(level, new BlockPos(b.x(), b.top(), b.z()), LAYER, RIDGE, LAYER)) continue;
            return new Crack(path, now, sea);
        }
        return null;
    }

    private static void step(ServerLevel level, Crack crack, long now, RandomSource rng) {
        long age = now - crack.born;
        BlockPos mid = BlockPos.containing(crack.middle());
        // While the middle is unloaded nothing advances and the crack just times out at its full
        // lifetime. If age passes RUN here, the split never runs, columns stays empty, and the
        // crack ends on its first tick back in a loaded area.
        if (!level.isLoaded(mid)) { crack.done = age > RUN + PAUSE + CYCLES * CYCLE; return; }

        if (age < RUN) { run(level, crack, age, rng); return; }
        // The split happens only on this exact tick.
        if (age == RUN) { split(level, crack, rng); return; }

        long b = age - RUN - PAUSE;
        if (b < 0) return;
        // Also ends a crack whose split opened nothing. Bubble and spray pick with nextInt(size),
        // which throws on an empty list, so this check must stay before them.
        if (b >= CYCLES * CYCLE || crack.columns.isEmpty()) { crack.done = true; return; }
        int depth = crack.depth();
        long c = b % CYCLE;
        long floodEnd = BUBBLE + LAYER * depth;
        if (c < BUBBLE) { bubble(level, crack, c, rng); return; }
        if (c < floodEnd) {
            // A layer goes in every LAYER ticks, and each is set to expire at the flood's end plus
            // HOLD, pushed later by perSite. With depth 4 and the flood starting at c=30, floodEnd
            // is 42. The top layer expires at c=72 and layer 0 at c=81, so the water drains from
            // the top down.
            if ((c - BUBBLE) % LAYER == 0) flood(level, crack, (int) ((c - BUBBLE) / LAYER), now + (floodEnd - c) + HOLD, depth);
            return;
        }
        if (c < floodEnd + HOLD) { spray(level, crack, c - floodEnd, rng); return; }
        // Fires once per cycle, LAYER+4 ticks after the lowest layer's expiry time (c=88 in the
        // depth-4 example). With depth at most 15, the latest case is c=154, which still fits
        // inside CYCLE.
        if (c == floodEnd + HOLD + LAYER * depth + 4) freeze(level, crack, rng);
    }

    // --- stage 1: the crack runs ---------------------------------------------

    private static void run(ServerLevel level, Crack crack, long age, RandomSource rng) {
        // Index the crack has reached, truncated. At age RUN-1 it equals the path size.
        int front = (int) (crack.path.size() * (age + 1) / (double) RUN);
        // particles along the last few columns behind the front
        for (int i = Math.max(0, front - 3); i < Math.min(front, crack.path.size()); i++) {
            Column col = crack.path.get(i);
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.CRACK, LIGHT, 1.6F), col.x() + 0.5, col.top() + 1.02, col.z() + 0.5, 1, 0.2, 0.0, 0.2, 0.0);
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.MOTE, LIGHT, 1.4F), col.x() + 0.5, col.top() + 1.2, col.z() + 0.5, 1, 0.1, 0.1, 0.1, 0);
        }
        // runes along the part already run
        if (age % 4 == 0)
            for (int i = 0; i < front && i < crack.path.size(); i += 4) {
                Column col = crack.path.get(i);
                IceFx.emit(level, IceFx.fx(BossParticle.Kind.RUNE, LIGHT, 1.6F), col.x() + 0.5, col.top() + 1.05, col.z() + 0.5, 1, 0, 0, 0, 0);
            }
        // a creak at the tip
        if (age % 8 == 0 && front > 0) {
            Column tip = crack.path.get(Math.min(front, crack.path.size()) - 1);
            IceFx.sound(level, new Vec3(tip.x() + 0.5, tip.top() + 1, tip.z() + 0.5), ModSounds.of("act.event.ridge.creak"), 1.4F, 0.6F + rng.nextFloat() * 0.3F);
        }
    }

    // --- stage 2: the crack opens ---------------------------------------------
    // Each path column is hollowed down to just above sea level, unless something living stands in it.

    private static void split(ServerLevel level, Crack crack, RandomSource rng) {
        for (Column col : crack.path) {
            // leave columns with living entities in them intact
            if (!IceFx.living(level, new AABB(col.x(), crack.sea, col.z(), col.x() + 1, col.top() + 3, col.z() + 1)).isEmpty()) continue;
            int broke = 0;
            // Hollows from the top down to sea+1 and stops at the first non-ice block. The column
            // is still recorded with its original top.
            for (int y = col.top(); y > crack.sea; y--) {
                BlockPos p = new BlockPos(col.x(), y, col.z());
                BlockState s = level.getBlockState(p);
                if (!ice(s)) break; // stop at the first non-ice block
                if (y == col.top() && rng.nextInt(3) == 0) level.levelEvent(2014, p, Block.getId(s));
                // Only the client update flag is set, so neighbours are not notified.
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                broke++;
            }
            // Keys use y=0, the same form rim and freeze look up; they must stay consistent.
            if (broke > 0) crack.columns.put(BlockPos.asLong(col.x(), 0, col.z()), new Column(col.x(), col.z(), col.top()));
        }
        Vec3 at = crack.middle();
        IceFx.sound(level, at, ModSounds.of("act.event.ridge.split"), 2.4F, 0.6F);
        IceFx.sound(level, at, ModSounds.layer(SoundEvents.GLASS_BREAK), 1.6F, 0.5F);
        // wisps rising out of the gap
        for (Column col : crack.columns.values())
            if (rng.nextInt(3) == 0) IceFx.fly(level, IceFx.fx(BossParticle.Kind.WISP, SPRAY, 1.8F), col.x() + 0.5, crack.sea + 1, col.z() + 0.5, 0, 0.12, 0);
    }

    // --- stage 3: the water comes ---------------------------------------------

    private static void bubble(ServerLevel level, Crack crack, long c, RandomSource rng) {
        // a couple of bubbles per tick from random gap columns
        List<Column> g = new ArrayList<>(crack.columns.values());
        for (int i = 0; i < 2; i++) {
            Column col = g.get(rng.nextInt(g.size()));
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.BUBBLE, WATER, 1.3F), col.x() + 0.5, crack.sea + 0.6, col.z() + 0.5, 0, 0.18, 0);
        }
        if (c == 0) IceFx.sound(level, crack.middle(), ModSounds.of("act.event.ridge.gurgle"), 1.6F, 0.6F);
    }

    private static void flood(ServerLevel level, Crack crack, int layer, long expire, int depth) {
        VentsFormations vents = VentsFormations.of(level);
        BlockState water = Blocks.WATER.defaultBlockState();
        // Worked with depth 4: layer 0 gets 9 extra ticks, layer 3 gets none.
        long perSite = LAYER * (depth - 1 - layer); // lower layers expire later
        int y = crack.sea + 1 + layer;
        for (Column col : crack.columns.values()) {
            // Layers above a column's original top are skipped.
            if (y <= col.top()) vents.place(level, new BlockPos(col.x(), y, col.z()), water, expire + perSite, ID, crack.group);
        }
        if (layer == 0) IceFx.sound(level, crack.middle(), ModSounds.of("act.event.ridge.surge"), 2.0F, 0.7F);
    }

    // --- stage 4: the spray -------------------------------------------------------

    private static void spray(ServerLevel level, Crack crack, long c, RandomSource rng) {
        List<Column> g = new ArrayList<>(crack.columns.values());
        // splash puffs thrown up from random gap columns
        for (int i = 0; i < 3; i++) {
            Column col = g.get(rng.nextInt(g.size()));
            double side = rng.nextBoolean() ? 1 : -1;
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.SPLASH, SPRAY, 1.6F + rng.nextFloat()), col.x() + 0.5, col.top() + 1.1, col.z() + 0.5,
                (rng.nextDouble() - 0.5) * 0.3 * side, 0.35 + rng.nextDouble() * 0.2, (rng.nextDouble() - 0.5) * 0.3 * side);
        }
        // Everything below runs only on the first spray tick of each cycle.
        if (c != 0) return;
        IceFx.sound(level, crack.middle(), ModSounds.layer(SoundEvents.GENERIC_SPLASH), 1.6F, 0.6F);

        // entities in or beside the gap get launched or pushed away and frozen, once per cycle
        Set<LivingEntity> hit = new HashSet<>();
        for (Column col : g)
            for (LivingEntity living : IceFx.living(level, new AABB(col.x() - 1.5, crack.sea, col.z() - 1.5, col.x() + 2.5, col.top() + 2.5, col.z() + 2.5))) {
                if (!hit.add(living)) continue;
                // Below the rim means inside the gap: thrown straight up.
                if (living.getY() < col.top() + 0.5) {
                    IceFx.impulse(living, 0, 0.7, 0); IceFx.freeze(living, 100);
                } else if (living.onGround()) {
                    Vec3 away = living.position().subtract(col.x() + 0.5, living.getY(), col.z() + 0.5);
                    // An entity right over the column centre has no usable direction, so it gets a
                    // fixed push along +x.
                    Vec3 push = away.lengthSqr() < 0.01 ? new Vec3(0.3, 0, 0) : away.normalize().scale(0.45);
                    IceFx.impulse(living, push.x, 0.25, push.z);
                    IceFx.freeze(living, 40);
                }
            }

        // the gift: an item thrown clear of the gap — the first one always drops, later ones only by chance
        Column col = g.get(rng.nextInt(g.size()));
        float roll = rng.nextFloat();
        // First gift: 55% raw copper, 45% gold nugget. Later gifts: 30% copper, 25% gold, 12%
        // stardust, and 33% nothing.
        String gift = crack.gifts == 0 ? (roll < 0.55F ? "minecraft:raw_copper" : "minecraft:gold_nugget")
            : (roll < 0.30F ? "minecraft:raw_copper" : roll < 0.55F ? "minecraft:gold_nugget" : roll < 0.67F ? "stardust" : null);
        if (gift != null) {
            Direction outward = rim(crack, col, rng);
            ItemEntity lump = IceFx.pop(level, new Vec3(col.x() + 0.5, col.top() + 1.4, col.z() + 0.5), gift, 1, 0.42, 0);
            if (lump != null) {
                lump.setDeltaMovement(outward.getStepX() * 0.22, 0.42, outward.getStepZ() * 0.22);
                // Only an item that actually spawned counts, so the guaranteed first gift retries
                // next cycle if none appeared.
                crack.gifts++;
            }
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.SPLASH, SPRAY, 2.2F), col.x() + 0.5, col.top() + 1.3, col.z() + 0.5, 4, 0.3, 0.3, 0.3, 0.12);
        }
    }

    // A random horizontal direction whose next two cells are not part of the gap, else any.
    private static Direction rim(Crack crack, Column col, RandomSource rng) {
        List<Direction> dirs = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
        // Seeding from the level's random keeps the shuffle tied to the level's RandomSource.
        Collections.shuffle(dirs, new Random(rng.nextLong()));
        for (Direction dir : dirs) {
            if (crack.columns.containsKey(BlockPos.asLong(col.x() + dir.getStepX(), 0, col.z() + dir.getStepZ()))
                || crack.columns.containsKey(BlockPos.asLong(col.x() + dir.getStepX() * 2, 0, col.z() + dir.getStepZ() * 2))) continue;
            return dir;
        }
        // All four directions border the gap, so take the first shuffled one.
        return dirs.getFirst();
    }

    // --- stage 5: the ridge freezes ---------------------------------------------
    // Mostly brine ice, now and then glow ice, stacked on the ice beside the gap.

    private static void freeze(ServerLevel level, Crack crack, RandomSource rng) {
        Block brine = IceFx.block("brine_ice");
        Block glow = IceFx.block("glow_ice");
        int built = 0;
        for (Column col : crack.columns.values())
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int x = col.x() + dir.getStepX(), z = col.z() + dir.getStepZ();
                long key = BlockPos.asLong(x, 0, z);
                if (crack.columns.containsKey(key)) continue; // part of the gap itself
                // The cap holds across all columns and all cycles, so a cell bordering several gap
                // columns still gets at most RIDGE blocks.
                if (crack.ridge.getOrDefault(key, 0) >= RIDGE) continue; // this cell's ridge is full
                BlockPos top = IceFx.top(level, x, z);
                if (top == null || !ice(level.getBlockState(top))) continue; // only on top of ice
                // Cells that stand more than 3 above this gap column get no ridge.
                if (top.getY() > col.top() + 3) continue;
                if (!IceFx.build(level, top.above(), rng.nextFloat() < 0.12F ? glow : brine)) continue;
                crack.ridge.merge(key, 1, Integer::sum);
                built++;
                if (rng.nextInt(4) == 0) IceFx.emit(level, IceFx.fx(BossParticle.Kind.FROST, SPRAY, 1.1F), x + 0.5, top.getY() + 2, z + 0.5, 1, 0.3, 0.1, 0.3, 0.02);
            }
        if (built > 0) IceFx.sound(level, crack.middle(), ModSounds.of("act.event.ridge.freeze"), 1.4F, 0.8F);
    }
}
