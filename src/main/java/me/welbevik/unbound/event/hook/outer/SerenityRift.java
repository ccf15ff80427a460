package me.welbevik.unbound.event.hook.outer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Serenity Rift outer event: cracks are planned near players, warn for a while, split open into a
 * brine-ice lined gash that breathes out finds, then grind shut and throw out whatever stands inside.
 */
public final class SerenityRift {
    public static final String ID = "serenity_rift";

    public static final int WARN = 60;
    public static final int OPEN = 440;
    public static final int GRIND = 60;

    private static final int CUE_EVERY = 40;
    private static final int DUST_CAP = 12;
    private static final int AMMONIA_CAP = 4;
    private static final int CRACK = 0xA8D8F0;

    private static final class State {
        final Map<UUID, Long> next = new HashMap<>();
        final Map<UUID, Integer> dust = new HashMap<>();
        final Map<UUID, Integer> ammonia = new HashMap<>();
        final List<Rift> rifts = new ArrayList<>();
        /** Centers of the latest planned rifts, newest first. */
        final List<Vec3> recent = new ArrayList<>();
        int group;
        long run = Long.MIN_VALUE;
    }

    private static final class Rift {
        final int group;
        final Vec3 center;
        final float angle;
        final double ax, az;
        final int half;
        final int depth;
        final int seed;
        /**
         * Game tick at which the rift splits; the warning starts WARN ticks earlier.
         */
        final long open;
        final UUID owner;
        final List<Cell> cells = new ArrayList<>();
        boolean opened;
        boolean cued;

        Rift(int group, Vec3 center, float angle, int half, int depth, int seed, long open, UUID owner) {
            this.group = group;
            this.center = center;
            this.angle = angle;
            this.ax = Mth.cos(angle);
            this.az = Mth.sin(angle);
            this.half = half;
            this.depth = depth;
            this.seed = seed;
            this.open = open;
            this.owner = owner;
        }

        long close() {
            return this.open + (long) OPEN;
        }
    }

    /**
     * top is the y of the cell's crown block; depth is how many blocks are carved down from it.
     */
    public record Cell(int x, int z, int top, int depth, boolean core) {
    }

    /**
     * Weak keys, so a level's state goes away with the level.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SerenityRift() {
    }

    public static void tick(ServerLevel level, float rate, List<ServerPlayer> players) {
        State state = STATES.computeIfAbsent(level, k -> new State());
        Events.Active active = Events.find(level, ID);
        if (active == null) {
            return;
        }
        if (active.start() != state.run) {
            state.run = active.start();
            // Fresh run, fresh per-player limits and timers.
            state.dust.clear();
            state.ammonia.clear();
            state.next.clear();
            // Rifts left from a past run, or forced with none running, missed their split: drop them.
            state.rifts.removeIf(rift -> !rift.opened && rift.open < level.getGameTime());
        }
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        // One heading per run, small wobble per spawn.
        double day = Outer.unit(active.start() * 119L + 3L) * Math.PI;
        for (ServerPlayer player : players) {
            // A player seen for the first time in a run gets 100 ticks before the first rift.
            if (now >= state.next.computeIfAbsent(player.getUUID(), id -> now + 100L)) {
                // A higher rate shortens the delay until the next rift.
                state.next.put(player.getUUID(), now + (long) ((420 + random.nextInt(200)) / Math.max(0.3f, rate)));
                plan(level, state, player, day, now, random);
            }
        }
        Iterator<Rift> it = state.rifts.iterator();
        while (it.hasNext()) {
            Rift rift = it.next();
            // Cues on the first tick a rift is seen, then whenever the ticks since its warning
            // began are a multiple of CUE_EVERY (0, 40, 80, ...), through every later phase until
            // removal.
            if (!rift.cued || (now - rift.open + WARN) % CUE_EVERY == 0) {
                rift.cued = true;
                cue(level, rift, now);
            }
            if (now < rift.open) {
                if ((rift.open - now) % 5 == 0) {
                    warn(level, rift, now);
                }
                continue;
            }
            if (!rift.opened) {
                rift.opened = true;
                split(level, rift);
                continue;
            }
            // Timeline after the split tick: finds while more than WARN ticks remain, the grind
            // from WARN down to 3, ejection for the ten ticks from 2 to -7, then removal at -8.
            long toClose = rift.close() - now;
            if (toClose > WARN) {
                breathe(level, state, rift, now, random);
            } else if (toClose > 2) {
                grind(level, rift, toClose);
            } else if (toClose > -8) {
                // The flag is true only on the first ejection tick (toClose 2), so the closing
                // sounds play once while the push repeats every tick.
                eject(level, rift, toClose == 2);
            } else {
                it.remove();
            }
        }
    }

    private static void plan(ServerLevel level, State state, ServerPlayer player, double day, long now, RandomSource random) {
        // The run heading plus up to 0.1 radians either way.
        float angle = (float) (day + (random.nextDouble() - 0.5) * 0.2);
        for (int attempt = 0; attempt < 6; attempt++) {
            BlockPos ground = Outer.around(level, player, 7.0f, 16.0f, 4, random);
            if (ground == null) {
                continue;
            }
            int half = 6 + random.nextInt(4);
            int depth = 4 + random.nextInt(3);
            // The ground around the rift has to be untouched before it may be cut.
            if (!Outer.untouched(level, ground.below(), half + 1, depth + 1, 3)) {
                continue;
            }
            // The group number is taken before lay, so rejected attempts also use one up.
            Rift rift = new Rift(++state.group, Vec3.atBottomCenterOf(ground), angle, half, depth,
                    random.nextInt(0x10000), now + WARN, player.getUUID());
            if (lay(level, rift)) {
                state.rifts.add(rift);
                state.recent.addFirst(rift.center);
                // Only the six newest centers are kept.
                while (state.recent.size() > 6) {
                    state.recent.removeLast();
                }
                Outer.sound(level, rift.center, ModSounds.of("act.event.rift.warn"), 1.4f, 0.6f);
                return;
            }
        }
    }

    /**
     * The rift's footprint.
     *
     * <p>Per block along the axis: two core columns straddling the axis (at the tips only one of them,
     * picked by seed) and occasional shallow arm cells on either side, kept off the ends of the span.
     * Depth peaks mid-axis and tapers toward the ends, with a little noise. {@code raised} lifts each
     * cell's top by its depth.</p>
     *
     * <p>Cells whose crust lies more than 3 blocks from the center's height are dropped; if that
     * happens to a core cell the whole shape is rejected and an empty list is returned.</p>
     */
    public static List<Cell> shape(Level level, Vec3 center, float angle, int half, int depth, int seed, boolean raised) {
        float ax = Mth.cos(angle), az = Mth.sin(angle);
        float cx = -az, cz = ax;
        List<Cell> cells = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        int[] offsets = {0, 1, -1, 2};
        for (int d = -half; d <= half; d++) {
            double rel = Math.abs(d) / (half + 0.5);
            // For half 6 and depth 4 the center aims at 4 and the tips at about 1.6, each with
            // noise of up to 0.8 either way.
            double r = depth * (1.0 - 0.7 * rel * rel) + (Outer.unit(seed * 131L + d) - 0.5) * 1.6;
            int peak = Math.max(1, (int) Math.round(r));
            // Which of the two core columns survives at a tip.
            int dir = Outer.unit(seed * 17L + d) < 0.5 ? 0 : 1;
            for (int off : offsets) {
                boolean core = off == 0 || off == 1;
                if (core && Math.abs(d) == half && off != dir) {
                    continue; // only one core column at each tip
                }
                if (!core && (Math.abs(d) >= half - 1 || Outer.unit(seed * 977L + d * 7 + off) > 0.3)) {
                    continue; // arms stay off the span's end cells and appear only now and then
                }
                // Core offsets 0 and 1 sit half a block either side of the axis, arms 1.5 blocks
                // out, along the perpendicular (cx, cz).
                double sx = Mth.floor(center.x + ax * d + cx * (off - 0.5));
                double sz = Mth.floor(center.z + az * d + cz * (off - 0.5));
                // At slanted angles two offsets can floor to the same column; only the first one
                // counts.
                if (!seen.add(BlockPos.asLong((int) sx, 0, (int) sz))) {
                    continue;
                }
                // Arm cells go 1 or 2 deep, two less than the core at that step.
                int cd = core ? peak : Math.max(1, Math.min(2, peak - 2));
                int crown = Outer.top(level, (int) sx, (int) sz) - 1 + (raised ? cd : 0);
                // With raised set, the lifted crown is what gets compared, so it can reject cells
                // that pass without it.
                if (Math.abs(crown + 1 - center.y) > 3.0) {
                    // A core cell on a different plateau rejects the shape; a side cell there is just dropped.
                    if (core) {
                        return List.of();
                    }
                    continue;
                }
                cells.add(new Cell((int) sx, (int) sz, crown, cd, core));
            }
        }
        return cells;
    }

    private static boolean lay(ServerLevel level, Rift rift) {
        int coreLanded = 0;
        for (Cell cell : shape(level, rift.center, rift.angle, rift.half, rift.depth, rift.seed, false)) {
            if (Outer.wild(level.getBlockState(new BlockPos(cell.x(), cell.top(), cell.z())))) {
                rift.cells.add(cell);
                coreLanded += cell.core() ? 1 : 0;
            } else if (cell.core()) {
                return false; // side cells may skip non-wild blocks, core cells may not
            }
        }
        // Too few core cells landed for this to read as a rift.
        return coreLanded >= rift.half * 2;
    }

    private static void cue(ServerLevel level, Rift rift, long now) {
        // Packs half into bits 0-4, depth into bits 5-7 and seed into bits 8-23. Plan keeps half
        // at 6..9, depth at 4..6 and seed below 0x10000, so nothing is masked away. Example: half
        // 7, depth 5, seed 0x1234 gives 0x1234A7.
        int data = (rift.half & 31) | (rift.depth & 7) << 5 | (rift.seed & 0xFFFF) << 8;
        // The last time argument is the ticks elapsed since the warning began.
        Outer.cue(level, 1, data, rift.angle,
                rift.center.x, rift.center.y, rift.center.z, now - (rift.open - WARN), 0.0, 0.0);
    }

    private static void warn(ServerLevel level, Rift rift, long now) {
        float progress = 1.0f - (rift.open - now) / (float) WARN;
        if ((rift.open - now) % 20 == 0) {
            Outer.sound(level, rift.center, ModSounds.layer(SoundEvents.DEEPSLATE_BREAK), 1.0f, 0.4f + progress * 0.3f);
        }
    }

    private static void split(ServerLevel level, Rift rift) {
        VentsFormations vents = VentsFormations.of(level);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState lining = Outer.block("brine_ice").defaultBlockState();
        // Columns of the rift itself, so the flank lining skips them.
        Set<Long> crowns = new HashSet<>();
        for (Cell cell : rift.cells) {
            crowns.add(BlockPos.asLong(cell.x(), 0, cell.z()));
        }
        for (Cell cell : rift.cells) {
            // Carve the column down to the cell's depth.
            for (int drop = 0; drop < cell.depth(); drop++) {
                BlockPos at = new BlockPos(cell.x(), cell.top() - drop, cell.z());
                BlockState here = level.getBlockState(at);
                if (!here.isAir() && Outer.wild(here)) {
                    vents.replace(level, at, here, air, rift.close(), ID, rift.group);
                }
            }
            // The block just under the carved column becomes the floor lining.
            BlockPos slit = new BlockPos(cell.x(), cell.top() - cell.depth(), cell.z());
            BlockState below = level.getBlockState(slit);
            if (!lining.isAir() && Outer.wild(below) && !below.is(lining.getBlock())) {
                vents.replace(level, slit, below, lining, rift.close(), ID, rift.group);
            }
            // Line some of the neighbouring surface blocks at about the same height.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                int nx = cell.x() + side.getStepX(), nz = cell.z() + side.getStepZ();
                // The hash depends only on seed and column, so a given rift always picks the same
                // flanks.
                if (crowns.contains(BlockPos.asLong(nx, 0, nz))
                        || Outer.unit(rift.seed * 31L + nx * 7349L + nz * 3571L) > 0.55) {
                    continue;
                }
                int flankY = Outer.top(level, nx, nz) - 1;
                BlockPos wall = new BlockPos(nx, flankY, nz);
                BlockState here = level.getBlockState(wall);
                // Only flanks within one block of the cell's crown, so the lining stays on the
                // surface around the lip.
                if (!lining.isAir() && Math.abs(flankY - cell.top()) <= 1 && Outer.wild(here)
                        && !here.is(lining.getBlock())) {
                    vents.replace(level, wall, here, lining, rift.close(), ID, rift.group);
                }
            }
        }
        Outer.sound(level, rift.center, ModSounds.of("act.event.rift.open"), 1.8f, 0.5f);
        Outer.sound(level, rift.center, ModSounds.layer(SoundEvents.GRINDSTONE_USE), 1.2f, 0.4f);
    }

    // While open, every 40 ticks a random cell pops a find; stardust and ammonia are capped per owner per run.
    private static void breathe(ServerLevel level, State state, Rift rift, long now, RandomSource random) {
        // Fires 20, 60, ... ticks after opening; the last is 340, since breathing stops 380 ticks
        // in, so one rift yields at most 9 finds.
        if ((now - rift.open) % 40 != 20) {
            return;
        }
        Cell seam = rift.cells.get(random.nextInt(rift.cells.size()));
        // 0.2 above the carved bottom, inside the lowest opened block; if that block wasn't carved
        // the find is skipped.
        Vec3 at = new Vec3(seam.x() + 0.5, seam.top() - seam.depth() + 1.2, seam.z() + 0.5);
        if (!level.getBlockState(BlockPos.containing(at)).isAir()) {
            return;
        }
        int dust = state.dust.getOrDefault(rift.owner, 0);
        int deposit = state.ammonia.getOrDefault(rift.owner, 0);
        // Weights 55/30/15; a capped kind drops to weight 0, so once both caps are reached only
        // brine ice comes out.
        String found = Outer.pick(random,
                "stardust", dust < DUST_CAP ? 55 : 0,
                "brine_ice", 30,
                "ammonia_crystal", deposit < AMMONIA_CAP ? 15 : 0);
        if (found.equals("stardust")) {
            state.dust.put(rift.owner, dust + 1);
        } else if (found.equals("ammonia_crystal")) {
            state.ammonia.put(rift.owner, deposit + 1);
        }
        Outer.pop(level, at, found, 1, Outer.toss(random, 0.18));
        Outer.emit(level, Outer.fx(BossParticle.Kind.PRISM, CRACK, 1.1f), at.x, at.y, at.z, 6, 0.2, 0.3, 0.2, 0.06);
        Outer.sound(level, at, ModSounds.of("act.event.rift.find"), 0.9f, 0.9f + random.nextFloat() * 0.2f);
    }

    // The grind: audible work at the cut before it closes.
    private static void grind(ServerLevel level, Rift rift, long toClose) {
        // The grind phase begins when toClose reaches WARN, so this start sound fires only while
        // GRIND lies between 3 and WARN.
        if (toClose == GRIND) {
            Outer.sound(level, rift.center, ModSounds.of("act.event.rift.grind"), 1.6f, 0.5f);
        }
        if (toClose % 20 == 0) {
            Outer.sound(level, rift.center, ModSounds.layer(SoundEvents.GRINDSTONE_USE), 1.4f, 0.35f);
        }
    }

    private static void eject(ServerLevel level, Rift rift, boolean lastOut) {
        for (Cell cell : rift.cells) {
            // Covers the carved blocks of the column, from its floor up through its crown.
            AABB above = new AABB(cell.x(), cell.top() - cell.depth() + 1, cell.z(),
                    cell.x() + 1, cell.top() + 1, cell.z() + 1);
            for (Entity entity : level.getEntities((Entity) null, above,
                    e -> e.isAlive() && !e.isSpectator())) {
                if (entity instanceof ItemEntity item) {
                    item.teleportTo(item.getX(), cell.top() + 1.3, item.getZ());
                } else if (entity instanceof LivingEntity living) {
                    living.hurtServer(level, level.damageSources().cramming(), 3.0f);
                    // Throw upward and a little sideways across the rift's axis.
                    Outer.velocity(living, new Vec3(-rift.az * 0.2, 0.75, rift.ax * 0.2));
                    living.resetFallDistance();
                }
            }
        }
        if (lastOut) {
            Outer.sound(level, rift.center, ModSounds.of("act.event.rift.close"), 1.8f, 0.5f);
            Outer.sound(level, rift.center, ModSounds.layer(SoundEvents.DEEPSLATE_BREAK), 1.6f, 0.5f);
        }
    }

    // ---- operator hooks ----

    @Nullable
    static Vec3 force(ServerLevel level, ServerPlayer player) {
        State state = STATES.computeIfAbsent(level, k -> new State());
        Events.Active active = Events.find(level, ID);
        double day = active == null ? 0.0 : Outer.unit(active.start() * 119L + 3L) * Math.PI;
        int before = state.rifts.size();
        plan(level, state, player, day, level.getGameTime(), level.getRandom());
        return state.rifts.size() > before ? state.recent.getFirst() : null;
    }

    static String describe(ServerLevel level) {
        State state = STATES.get(level);
        return state == null ? "no state"
                : "rifts " + state.rifts.size() + " air " + VentsFormations.of(level).count(ID);
    }
}
