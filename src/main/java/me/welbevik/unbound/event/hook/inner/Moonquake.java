/*
 * Runs the moonquake event for one level: a hashed envelope times one tremor per window, and each
 * tremor's rising edge may plan a winding fissure near each player. The per-level State keeps the
 * planned fissures, a per-player count and recently finished spots, and is cleared whenever the
 * active event's start tick changes. Each tick every fissure ages; it shows warning effects for
 * its first ticks, then opens one cell per tick until none are left. At that point it is dropped,
 * and its middle is handed to InnerPlanets.remember. spots reports the same middle points to
 * callers.
 */
package me.welbevik.unbound.event.hook.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Moonquake event: periodic shocks rumble around players and may open fissures in the ground nearby.
 */
public final class Moonquake {

    public static final String ID = "moonquake";

    /**
     * Ticks per tremor window; each window holds exactly one SHOCK-long tremor.
     */
    private static final int WINDOW = 400;
    private static final int SHOCK = 120;
    /**
     * A fissure only warns while its age is below this, so digging starts on its 44th tick.
     */
    private static final int WARNING = 44;
    /**
     * Cap on fissures planned per player within one event run, counted in State.made.
     */
    private static final int PER_PLAYER = 6;

    private static final int SELENITE = 0x8ab4f0;
    private static final int DUST = 0xb4b4be;

    /**
     * Cells are kept in planned order, and opened is the index of the next one to dig. age grows
     * by one every tick, even after digging starts.
     */
    private static final class Fissure {
        final List<Cell> cells;
        int age, opened;
        Fissure(List<Cell> cells) { this.cells = cells; }
    }

    /** One column of a fissure: surface height and how deep it opens. */
    private record Cell(int x, int z, int ground, int depth) {}

    private static final class State {
        final List<Fissure> fissures = new ArrayList<>();
        final Map<UUID, Integer> made = new HashMap<>();
        /** Recently finished fissures, reported by spots() on request. */
        final List<Vec3> recent = new ArrayList<>();
        /**
         * Long.MIN_VALUE matches no real start, so the first tick of any event always resets the
         * state.
         */
        long start = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a level's state go once the level is no longer referenced. The state lives
     * only in memory, so fissures in progress are not saved.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private Moonquake() {}

    /** 0 between shocks, rising quickly for the tremor and falling back; the offset in each window is hashed. */
    public static float shock(long start, long time) {
        long since = time - start;
        if (since < 0) return 0;
        long period = WINDOW;
        // The hash mixes the event start with the window index. Each window therefore gets its own
        // offset and amplitude, and the same values come back for the same tick.
        long h = Ground.mix(start * 31 + since / period);
        // The offset lies in [0, 280), so the 120-tick tremor always ends inside its 400-tick
        // window.
        int offset = (int) Math.floorMod(h, period - SHOCK);
        float t = ((since % period) - offset) / (float) SHOCK;
        if (t < 0 || t > 1) return 0;
        // rise reaches 1 once t hits .08, about 10 ticks in. fall then drops to 0 at t = 1, and
        // squaring it makes the tail decay faster. Example: offset 100 and since % 400 = 110 give
        // t = 10/120 ≈ .083, rise 1, fall ≈ .996.
        float rise = Mth.clamp(t / .08f, 0, 1);
        float fall = 1 - Mth.clamp((t - .08f) / .92f, 0, 1);
        // The amplitude factor runs from .6 to 1.0, taken from 8 bits of the hash. Even the
        // weakest peak (about .6) passes the .3 trigger.
        return rise * fall * fall * (.6f + .4f * ((h >>> 20) & 0xff) / 255f);
    }

    static void tick(ServerLevel level, float chance, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, ID);
        if (active == null) return;
        State state = STATES.computeIfAbsent(level, l -> new State());
        if (state.start != active.start()) {
            state.start = active.start();
            state.fissures.clear();
            state.made.clear();
        }
        long time = level.getGameTime();
        float shock = shock(active.start(), time);
        float before = shock(active.start(), time - 1);
        RandomSource r = level.getRandom();

        // Comparing with the previous tick catches the single upward crossing of .3. The envelope
        // rises and then falls, so sounds and fissure planning happen once per tremor, not once
        // per tick.
        if (before < .3f && shock >= .3f) {
            for (ServerPlayer p : players) {
                Ground.sound(level, p.getX(), p.getY(), p.getZ(),
                        ModSounds.of("act.event.moonquake"), 1.6f, .5f + r.nextFloat() * .1f);
                Ground.sound(level, p.getX(), p.getY() - 2, p.getZ(),
                        ModSounds.layer(SoundEvents.WARDEN_DIG), 1.4f, .6f);
                int made = state.made.getOrDefault(p.getUUID(), 0);
                // Each player's chance at a new fissure is 75% of the event chance, and only below
                // the per-player cap.
                if (made < PER_PLAYER && r.nextFloat() < .75f * chance) {
                    Fissure f = plan(level, p, r);
                    if (f != null) {
                        state.fissures.add(f);
                        state.made.put(p.getUUID(), made + 1);
                    }
                }
            }
        }

        for (var it = state.fissures.iterator(); it.hasNext(); ) {
            Fissure f = it.next();
            if (++f.age < WARNING) {
                warn(level, f, r);
            } else if (!open(level, f, r)) {
                it.remove();
                Cell c = f.cells.get(f.cells.size() / 2);
                InnerPlanets.remember(state.recent,
                        new Vec3(c.x() + .5, c.ground() + 1, c.z() + .5));
            }
        }
    }

    /** Middle of each live fissure, plus on request the recently finished ones. */
    static List<Vec3> spots(ServerLevel level, boolean includeRecent) {
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state != null) {
            for (Fissure f : state.fissures) {
                Cell c = f.cells.get(f.cells.size() / 2);
                out.add(new Vec3(c.x() + .5, c.ground() + 1, c.z() + .5));
            }
            if (includeRecent) out.addAll(state.recent);
        }
        return out;
    }

    /** A winding chain of cells near the player; null when no attempt fits. */
    private static @Nullable Fissure plan(ServerLevel level, ServerPlayer p, RandomSource r) {
        // Tries up to 8 random paths. A path fails on a height jump or on a failed safety check;
        // if all 8 fail, the result is null and no fissure is counted.
        for (int attempt = 0; attempt < 8; attempt++) {
            Vec3 start = Ground.around(p, r, 10, 26);
            float heading = r.nextFloat() * Mth.TWO_PI;
            // Paths take 9 to 16 unit steps. The heading turns by up to ±0.4 radians per step,
            // which makes the chain wind.
            int len = 9 + r.nextInt(8);
            double x = start.x;
            double z = start.z;
            int base = Ground.ground(level, Mth.floor(x), Mth.floor(z));
            List<Cell> cells = new ArrayList<>();
            Set<Long> visited = new HashSet<>();
            boolean ok = true;
            for (int i = 0; i < len && ok; i++) {
                int cx = Mth.floor(x);
                int cz = Mth.floor(z);
                // Unit steps in floating point can land in the same block column twice, so
                // repeated columns are skipped and the step is not retried.
                if (visited.add(BlockPos.asLong(cx, 0, cz))) {
                    int ground = Ground.ground(level, cx, cz);
                    // Any column more than 3 blocks above or below the start's ground rejects the
                    // whole attempt.
                    if (Math.abs(ground - base) > 3) {
                        ok = false;
                    } else {
                        // Depth tapers from 2 at the ends to 4 in the middle. With len 9, i = 4
                        // gives sin(π/2) = 1 and depth 4, while i = 1 gives sin(π/8) ≈ .38, so
                        // depth 2 + round(.77) = 3.
                        float taper = Mth.sin(Mth.PI * i / Math.max(1, len - 1));
                        cells.add(new Cell(cx, cz, ground, 2 + Math.round(2 * taper)));
                    }
                }
                heading += (r.nextFloat() - .5f) * .8f;
                x += Mth.cos(heading);
                z += Mth.sin(heading);
            }
            // After dropping repeated columns, at least 7 distinct cells are required.
            if (ok && cells.size() >= 7 && safe(level, cells)) return new Fissure(cells);
        }
        return null;
    }

    /** No player within 4 blocks of any cell, and the ground around every other cell untouched. */
    private static boolean safe(ServerLevel level, List<Cell> cells) {
        for (Cell c : cells)
            if (Ground.nearPlayer(level, c.x() + .5, c.z() + .5, 4)) return false;
        // Only even-indexed cells get the untouched check, and its middle argument grows with the
        // cell's depth.
        for (int i = 0; i < cells.size(); i += 2) {
            Cell c = cells.get(i);
            if (!Ground.untouched(level, new BlockPos(c.x(), c.ground(), c.z()),
                    3, c.depth() + 2, 4)) return false;
        }
        return true;
    }

    /** Digs a shallower column beside an opened cell to widen the fissure. */
    private static void widen(ServerLevel level, Fissure f, Cell cell, int depth, RandomSource r) {
        // The array holds the four horizontal offsets as (x, z) pairs, so the picked index is
        // always even.
        int[] step = {1, 0, -1, 0, 0, 1, 0, -1};
        int pick = r.nextInt(4) * 2;
        int x = cell.x() + step[pick];
        int z = cell.z() + step[pick + 1];
        // A neighbour that is itself a fissure cell is left to open on its own.
        for (Cell other : f.cells)
            if (other.x() == x && other.z() == z) return;
        int ground = Ground.ground(level, x, z);
        // The neighbour must sit within one block of the cell's height. The box from its dug
        // bottom to three above ground must also be unoccupied.
        if (Math.abs(ground - cell.ground()) > 1
                || Ground.occupied(level, new AABB(
                x, ground - depth, z, x + 1, ground + 3, z + 1))) return;
        BlockPos top = new BlockPos(x, ground, z);
        BlockState above = level.getBlockState(top.above());
        if (!above.isAir() && Ground.wild(above)) Ground.crumble(level, top.above(), false);
        for (int dug = 0; dug < depth; dug++) {
            if (!Ground.wild(level.getBlockState(top.below(dug)))) break;
            Ground.crumble(level, top.below(dug), r.nextBoolean());
        }
    }

    /** Warning before opening: shards and dust rise from random cells, with a crack sound now and then. */
    private static void warn(ServerLevel level, Fissure f, RandomSource r) {
        // Effects run only every third tick of age, with three random cells each. The crack sound
        // comes every twelfth tick, at the middle cell.
        if (f.age % 3 != 0) return;
        for (int i = 0; i < 3; i++) {
            Cell c = f.cells.get(r.nextInt(f.cells.size()));
            double x = c.x() + r.nextDouble();
            double z = c.z() + r.nextDouble();
            double y = c.ground() + 1.05;
            Ground.fly(level, Ground.fx(BossParticle.Kind.SHARD, SELENITE, .9f),
                    x, y, z, 0, .18 + r.nextDouble() * .1, 0);
            Ground.fly(level, Ground.fx(BossParticle.Kind.FUME, DUST, .7f),
                    x, y, z, 0, .03, 0);
        }
        if (f.age % 12 == 0) {
            Cell c = f.cells.get(f.cells.size() / 2);
            Ground.sound(level, c.x() + .5, c.ground() + 1, c.z() + .5,
                    ModSounds.of("act.event.moonquake.crack"), 1.2f, .5f);
        }
    }

    /**
     * Opens the next cell: digs it out, seeds ores in the walls and throws up dust and shards;
     * false once every cell is open.
     */
    private static boolean open(ServerLevel level, Fissure f, RandomSource r) {
        if (f.opened >= f.cells.size()) return false;
        // The index advances before any check. A blocked or undiggable cell is skipped for good,
        // yet open still returns true so the rest keep opening.
        int index = f.opened++;
        Cell cell = f.cells.get(index);
        BlockPos top = new BlockPos(cell.x(), cell.ground(), cell.z());
        if (Ground.occupied(level, new AABB(
                cell.x(), cell.ground() - cell.depth(), cell.z(),
                cell.x() + 1, cell.ground() + 3, cell.z() + 1))) return true;
        BlockState above = level.getBlockState(top.above());
        if (!above.isAir() && Ground.wild(above)) Ground.crumble(level, top.above(), false);
        int dug = 0;
        while (dug < cell.depth() && Ground.wild(level.getBlockState(top.below(dug)))) {
            // The top block is always crumbled with true; deeper blocks get true at random.
            Ground.crumble(level, top.below(dug), dug == 0 || r.nextBoolean());
            dug++;
        }
        // Nothing was dug, so no ores, widening or effects follow.
        if (dug == 0) return true;

        Block selenite = Ground.block("selenite_ore");
        Block ilmenite = Ground.block("ilmenite_ore");
        Block moonstone = Ground.block("moonstone");
        for (int i = 0; i < dug; i++)
            for (BlockPos side : new BlockPos[]{ top.below(i).north(), top.below(i).south(),
                    top.below(i).east(), top.below(i).west() }) {
                // For each wall block on each dug level, there is a 6% chance of selenite and 3%
                // of ilmenite. Moonstone has 2%, but not on the top level.
                float roll = r.nextFloat();
                if (roll < .06f) Ground.replace(level, side, selenite);
                else if (roll < .09f) Ground.replace(level, side, ilmenite);
                else if (roll < .11f && i > 0) Ground.replace(level, side, moonstone);
            }
        BlockPos bottom = top.below(dug);
        if (r.nextFloat() < .16f) Ground.replace(level, bottom, moonstone);

        // Widening only happens in the middle third. With 9 cells the margin is 3, so only indices
        // 3 to 5 qualify, and only when more than one block was dug.
        int margin = f.cells.size() / 3;
        if (index >= margin && index < f.cells.size() - margin && dug > 1
                && r.nextFloat() < .55f) widen(level, f, cell, dug - 1, r);

        double x = cell.x() + .5;
        double z = cell.z() + .5;
        double y = bottom.getY() + 1;
        Ground.emit(level, Ground.fx(BossParticle.Kind.FUME, DUST, 1.1f),
                x, y + .5, z, 3, .4, .4, .4, .02);
        Ground.emit(level, Ground.fx(BossParticle.Kind.SHARD, SELENITE, 1),
                x, y + .3, z, 4, .3, .2, .3, .15);
        if (r.nextFloat() < .2f)
            Ground.pop(level, x, y, z, Ground.item("stardust"), 1, .45, .15);
        return true;
    }
}
