/*
 * Runs the flash flood event for each server level: on every call to tick, each player may get a
 * new pool, and every loaded pool is moved through its timeline of foam, wave, rising layers,
 * hold, boil-off and crust. A pool comes from a natural basin, found by walking downhill and
 * flood-filling the air above the low point layer by layer, or from a shallow pool scoured into
 * flat ground. Pool works out the inflow, the bottom cells in wave order and every phase boundary
 * from its birth tick, so step only compares the game time against those marks. Per-level State
 * holds the pools and per-player counts and is cleared whenever the active event's start tick
 * changes. Methane goes in through VentsFormations with an expiry per layer; force and spots let
 * other code start a pool on demand or read pool middles.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Flash Flood — liquid methane foams up at the edge of a natural basin near a player, surges
 * across it as a wave, rises layer by layer, holds, boils off from the top down and leaves the
 * floor an evaporite crust. Where no large enough basin is found, a shallow one is scoured out
 * of flat ground and dug as the wave reaches it.
 */
public final class FlashFlood {
    /**
     * Key used to look up the running event with Events.find and passed as the tag to every
     * formations.place call.
     */
    public static final String ID = "flash_flood";

    /** A player with this many pools within 48 blocks gets no new one. */
    private static final int AT_ONCE = 2;
    /** Pools started per player per event. */
    private static final int PER_EVENT = 6;
    /** Most air cells a single basin layer may hold. */
    private static final int LAYER = 150;
    /** Most layers a basin is filled to. */
    private static final int LAYERS = 4;
    /** Fewest cells in the bottom layer of a natural basin. */
    private static final int FLOOR = 12;
    /** Top layer size at which a natural basin is taken without trying to scour one. */
    private static final int GOOD = 70;
    /** Fewest cells a scoured pool needs. */
    private static final int SURFACE = 30;
    /** Ticks of foam at the inflow before the wave starts. */
    private static final int FOAM = 40;
    /** Blocks the wave front advances per tick. */
    private static final double WAVE = 0.3;
    /** Ticks between successive layers rising. */
    private static final int RISE = 30;
    /** Ticks the full pool holds before boiling. */
    private static final int HOLD = 600;
    /** Ticks each layer takes to boil off. */
    private static final int BOIL = 50;

    /**
     * Second argument to IceFx.fx for each effect: DROP for foam, tears and splashes, RIPPLE for
     * rings on the held surface, STEAM while boiling, GLINT for surface motes and crust prisms,
     * CREST for wave crests.
     */
    private static final int DROP = 15914664;
    private static final int RIPPLE = 12094040;
    private static final int STEAM = 15259320;
    private static final int GLINT = 16773320;
    private static final int CREST = 16767120;

    /** One flooded basin, bottom layer first. */
    private static final class Pool {
        /**
         * Each layer is one block above the previous one, and all cells of a layer share a y; a
         * scoured pool has exactly one layer.
         */
        final List<List<BlockPos>> layers;
        /** Bottom layer cells, nearest to the inflow first. */
        final List<BlockPos> order;
        /** Horizontal distance of each {@link #order} cell from the inflow. */
        final double[] reach;
        /**
         * Centre of the bottom cell farthest from the player when the pool was made, at floor-cell
         * height.
         */
        final Vec3 inflow;
        /**
         * Mean of the bottom cell centres, at the bottom layer's y.
         */
        final Vec3 middle;
        /**
         * The block one below the middle, in the floor; used for the load check, the per-player
         * count and the group value.
         */
        final BlockPos center;
        /**
         * Bottom extent widened by one block (the max side adds two because cell corners are
         * integers), from two below the bottom layer to two above the top; entities inside it are
         * pushed and chilled.
         */
        final AABB box;
        /**
         * Game tick the pool was created; every phase mark is counted from it.
         */
        final long born;
        /**
         * Low 31 bits of the center's packed long, so it is never negative.
         */
        final int group;
        /**
         * Ticks the front needs to pass the farthest bottom cell, plus two.
         */
        final int waveTicks;
        /** Entities already pushed by the wave. */
        final Set<UUID> hit = new HashSet<>();
        /** Cells dug out when the wave reaches them; empty for natural basins. */
        final Set<BlockPos> dig;
        /**
         * Index in order of the next cell the wave has not reached; equals order.size() once the
         * wave is done.
         */
        int flooded;
        /**
         * Index of the next layer to fill; starts at 1 because the wave fills layer 0.
         */
        int risen = 1;
        /**
         * Set once the crust is laid; tick then drops the pool.
         */
        boolean dried;

        /**
         * Needs a non-empty first layer: getFirst, the inflow search and reach's last entry all
         * fail on an empty bottom. The from argument is the player position at creation.
         */
        Pool(List<List<BlockPos>> layers, Vec3 from, long born, Set<BlockPos> dig) {
            this.layers = layers;
            this.born = born;
            this.dig = dig;
            List<BlockPos> bottom = layers.getFirst();
            double sumX = 0.0;
            double sumZ = 0.0;
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            // The inflow is the bottom cell farthest from the given position.
            BlockPos farthest = bottom.getFirst();
            // Starting below zero lets the first cell win even when it lies right under the
            // player.
            double farthestSqr = -1.0;
            for (BlockPos pos : bottom) {
                sumX += pos.getX() + 0.5;
                sumZ += pos.getZ() + 0.5;
                minX = Math.min(minX, pos.getX());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxZ = Math.max(maxZ, pos.getZ());
                double distSqr = Mth.square(pos.getX() + 0.5 - from.x) + Mth.square(pos.getZ() + 0.5 - from.z);
                if (distSqr > farthestSqr) {
                    farthestSqr = distSqr;
                    farthest = pos;
                }
            }
            // Every cell of a layer has the same y, so the first cell gives the floor height for
            // all.
            int y = bottom.getFirst().getY();
            middle = new Vec3(sumX / bottom.size(), y, sumZ / bottom.size());
            // One block below the water line, so level.isLoaded and the distance checks use a
            // floor block.
            center = BlockPos.containing(middle.x, y - 1, middle.z);
            box = new AABB(minX - 1.0, y - 2.0, minZ - 1.0, maxX + 2.0, y + layers.size() + 2.0, maxZ + 2.0);
            inflow = new Vec3(farthest.getX() + 0.5, y, farthest.getZ() + 0.5);
            order = new ArrayList<>(bottom);
            // Ascending distance from the inflow lets wave advance with a single index: once one
            // cell is beyond the front, all later ones are too.
            order.sort(Comparator.comparingDouble(cell -> Mth.square(cell.getX() + 0.5 - inflow.x)
                    + Mth.square(cell.getZ() + 0.5 - inflow.z)));
            reach = new double[order.size()];
            for (int index = 0; index < order.size(); index++) {
                BlockPos pos = order.get(index);
                // Inflow and cells are both at cell centres, so each reach is the square root of
                // an integer; a cell six blocks out along x and two along z gives sqrt(40), about
                // 6.32.
                reach[index] = Math.sqrt(Mth.square(pos.getX() + 0.5 - inflow.x) + Mth.square(pos.getZ() + 0.5 - inflow.z));
            }
            // With a farthest reach of 6.32: 6.32 / 0.3 = 21.08, ceil gives 22, plus 2 makes 24
            // ticks.
            waveTicks = Mth.ceil(reach[reach.length - 1] / WAVE) + 2;
            group = (int) (center.asLong() & 0x7fffffffL);
        }

        /**
         * Timeline for waveTicks 24 and three layers: waved is born+64, filled born+124, boiling
         * born+724 and gone born+874.
         */
        long waved() {
            return born + FOAM + waveTicks;
        }

        long filled() {
            return waved() + RISE * (layers.size() - 1L);
        }

        long boiling() {
            return filled() + HOLD;
        }

        long gone() {
            return boiling() + (long) BOIL * layers.size();
        }

        /** Expiry given to methane placed in a layer; higher layers go first. */
        long until(int layer) {
            // For three layers, layer 2 expires at boiling+52, layer 1 at boiling+102 and layer 0
            // at boiling+152, two ticks after gone, so each layer outlasts its boil window by two
            // ticks.
            return boiling() + (long) BOIL * (layers.size() - layer) + 2L;
        }

        /**
         * Radius of a circle with the top layer's area; 50 cells give about 3.99.
         */
        double radius() {
            return Math.sqrt(layers.getLast().size() / Math.PI);
        }
    }

    /**
     * The pools and per-player start counts of one level's current event.
     */
    private static final class State {
        final List<Pool> pools = new ArrayList<>();
        /**
         * Pools started per player UUID during this event; force does not count here.
         */
        final Map<UUID, Integer> made = new HashMap<>();
        /**
         * Long.MIN_VALUE makes the first call to state reset and stamp the event start.
         */
        long start = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a level's entry be dropped once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private FlashFlood() {
    }

    /**
     * A player gets a new pool only while they have fewer than PER_EVENT, fewer than AT_ONCE
     * within 48 blocks, a roll of 0.03 × intensity passes (3% per tick at intensity 1), and at
     * least 2400 ticks remain before the event ends. A failed find does not use up a start.
     */
    static void tick(ServerLevel level, float intensity, List<ServerPlayer> players) {
        Events.Active active = Events.find(level, ID);
        if (active == null) {
            return;
        }
        State state = state(level, active.start());
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        for (ServerPlayer player : players) {
            int made = state.made.getOrDefault(player.getUUID(), 0);
            if (made < PER_EVENT && near(state, player) < AT_ONCE && random.nextFloat() <= 0.03F * intensity
                    && now <= active.end() - 2400L) {
                Pool pool = find(level, player, random, now);
                if (pool != null) {
                    told(pool);
                    state.pools.add(pool);
                    state.made.put(player.getUUID(), made + 1);
                }
            }
        }
        Iterator<Pool> pools = state.pools.iterator();
        while (pools.hasNext()) {
            Pool pool = pools.next();
            // An unloaded pool is skipped, not removed; since every phase is measured in absolute
            // game time, it resumes in whatever phase the current tick implies, and step finishes
            // any cells the wave missed.
            if (!level.isLoaded(pool.center)) {
                continue;
            }
            step(level, pool, now, random);
            if (pool.dried) {
                pools.remove();
            }
        }
    }

    /**
     * Bypasses the per-player limits and the random roll, tries find up to three times, and does
     * not add to the player's count; returns the new pool's middle, or null when no event runs or
     * no site is found.
     */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active active = Events.find(level, ID);
        if (active == null) {
            return null;
        }
        State state = state(level, active.start());
        Pool pool = null;
        for (int attempt = 0; attempt < 3 && pool == null; attempt++) {
            pool = find(level, player, level.getRandom(), level.getGameTime());
        }
        if (pool == null) {
            return null;
        }
        told(pool);
        state.pools.add(pool);
        return pool.middle;
    }

    /**
     * Reads the stored state without the start check, so it lists whatever pools the level holds
     * at that moment.
     */
    static List<Vec3> spots(ServerLevel level) {
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state != null) {
            for (Pool pool : state.pools) {
                out.add(pool.middle);
            }
        }
        return out;
    }

    private static void told(Pool pool) {
        ModCommon.LOGGER.debug("Flash flood at {}: surface {}, {} layer(s), {} cells dug",
                pool.center.toShortString(), pool.layers.getLast().size(), pool.layers.size(), pool.dig.size());
    }

    /** The level's state, reset whenever a new event has started. */
    private static State state(ServerLevel level, long start) {
        // Changing start clears both pools and counts, so pools of an ended event stop being
        // stepped once a new event looks up the state.
        State state = STATES.computeIfAbsent(level, key -> new State());
        if (state.start != start) {
            state.start = start;
            state.pools.clear();
            state.made.clear();
        }
        return state;
    }

    private static int near(State state, ServerPlayer player) {
        int count = 0;
        for (Pool pool : state.pools) {
            // 2304 is 48 squared, measured from the centre of the pool's center block.
            if (pool.center.distToCenterSqr(player.position()) < 2304.0) {
                count++;
            }
        }
        return count;
    }

    /**
     * First looks for a natural basin: up to eight sampled low points, each at least six blocks
     * from the player and tried only once, whose bottom layer has at least FLOOR cells; the one
     * with the largest top layer is kept, and sampling stops early once a top reaches GOOD.
     */
    private static @Nullable Pool find(ServerLevel level, ServerPlayer player, RandomSource random, long now) {
        List<List<BlockPos>> best = null;
        int bestTop = 0;
        Set<BlockPos> tried = new HashSet<>();
        for (int attempt = 0; attempt < 8 && bestTop < GOOD; attempt++) {
            Vec3 spot = IceFx.around(player, random, 9.0F, 28.0F);
            BlockPos low = downhill(level, Mth.floor(spot.x), Mth.floor(spot.z));
            if (low != null && tried.add(low) && low.distToCenterSqr(player.position()) >= 36.0) {
                List<List<BlockPos>> layers = basin(level, low);
                if (layers != null && layers.getFirst().size() >= FLOOR && layers.getLast().size() > bestTop) {
                    best = layers;
                    bestTop = layers.getLast().size();
                }
            }
        }
        if (best != null && bestTop >= GOOD) {
            return new Pool(best, player.position(), now, Set.of());
        }
        // No large natural basin: a scoured pool is taken if it beats the best one found.
        Set<BlockPos> scoured = new HashSet<>();
        for (int attempt = 0; attempt < 8; attempt++) {
            Vec3 spot = IceFx.around(player, random, 10.0F, 24.0F);
            BlockPos low = downhill(level, Mth.floor(spot.x), Mth.floor(spot.z));
            if (low != null && scoured.add(low)) {
                Pool pool = scour(level, low.getX(), low.getZ(), player.position(), now);
                if (pool != null && pool.layers.getFirst().size() > bestTop) {
                    return pool;
                }
            }
        }
        return best == null ? null : new Pool(best, player.position(), now, Set.of());
    }

    /** Walks from the surface at (x, z) to the lowest surface nearby, at most 24 steps. */
    private static @Nullable BlockPos downhill(ServerLevel level, int x, int z) {
        BlockPos pos = IceFx.top(level, x, z);
        for (int steps = 0; pos != null && steps < 24; steps++) {
            BlockPos lowest = pos;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos next = IceFx.top(level, pos.getX() + dx, pos.getZ() + dz);
                    if (next != null && next.getY() < lowest.getY()) {
                        lowest = next;
                    }
                }
            }
            // Reference comparison holds because lowest is still the same object unless a lower
            // neighbour replaced it.
            if (lowest == pos) {
                return pos;
            }
            pos = lowest;
        }
        return pos;
    }

    /** The air layers above a basin floor that a liquid would fill, bottom first. */
    private static @Nullable List<List<BlockPos>> basin(ServerLevel level, BlockPos floor) {
        // The floor must hold no fluid, pass IceFx.wild, and the space above it must pass
        // IceFx.untouched.
        if (!level.getBlockState(floor).getFluidState().isEmpty() || !IceFx.wild(level.getBlockState(floor))
                || !IceFx.untouched(level, floor.above(), 4, 2, 3)) {
            return null;
        }
        List<List<BlockPos>> layers = new ArrayList<>();
        Set<BlockPos> below = new HashSet<>();
        // Each layer's fill starts straight above the previous start cell, so its cell below is in
        // the previous layer and counts as floor. A layer that fails or has fewer than three cells
        // ends the stack; if layer 2 spills past 150 cells, the basin keeps layers 0 and 1.
        for (int layer = 0; layer < LAYERS; layer++) {
            List<BlockPos> cells = fill(level, new BlockPos(floor.getX(), floor.getY() + 1 + layer, floor.getZ()), below);
            if (cells == null || cells.size() < 3) {
                break;
            }
            layers.add(cells);
            // Only the layer just below counts as floor for the next one; cells further down must
            // still rest on wild ground.
            below = new HashSet<>(cells);
        }
        return layers.isEmpty() ? null : layers;
    }

    /**
     * Flood-fills the air around the start cell. Fails when a cell is unloaded or lacks sky, when
     * the fill meets placed blocks or liquid, or when it grows past {@link #LAYER} cells. Cells in
     * {@code below} count as floor.
     */
    private static @Nullable List<BlockPos> fill(ServerLevel level, BlockPos start, Set<BlockPos> below) {
        List<BlockPos> cells = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir() || !level.canSeeSky(pos)) {
                return null;
            }
            BlockPos under = pos.below();
            BlockState floor = level.getBlockState(under);
            // Cells from the layer below are still air when a basin is measured, so they skip the
            // material test that would reject air underfoot.
            if (!below.contains(under)
                    && (floor.isAir() || !floor.getFluidState().isEmpty() || !IceFx.wild(floor))) {
                return null;
            }
            cells.add(pos);
            if (cells.size() > LAYER) {
                return null;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(direction);
                if (seen.contains(next)) {
                    continue;
                }
                BlockState state = level.getBlockState(next);
                if (state.isAir()) {
                    seen.add(next);
                    queue.add(next);
                    continue;
                }
                if (!IceFx.wild(state)) {
                    return null;
                }
            }
        }
        return cells;
    }

    /**
     * Marks out a round, flat pool around (x, z) walled in by natural blocks, and the cells to dig
     * when the wave arrives: the surface, and one block deeper near the middle.
     */
    private static @Nullable Pool scour(ServerLevel level, int x, int z, Vec3 from, long now) {
        BlockPos top = IceFx.top(level, x, z);
        if (top == null || top.distToCenterSqr(from) < 49.0 || !IceFx.untouched(level, top, 7, 2, 3)
                || !level.canSeeSky(top.above())) {
            return null;
        }
        int y = top.getY();
        Set<BlockPos> area = new HashSet<>();
        Set<BlockPos> surface = new HashSet<>();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                // A disc of radius about 6.2 inside the 13×13 square around the centre.
                if (dx * dx + dz * dz <= 38) {
                    BlockPos pos = IceFx.top(level, x + dx, z + dz);
                    if (pos != null && level.canSeeSky(pos.above()) && IceFx.wild(level.getBlockState(pos))) {
                        // A wild surface block at y on wild ground becomes a cell and is dug
                        // later; where the surface is one lower, the open cell above it at y joins
                        // without digging, so every cell sits at y.
                        if (pos.getY() == y && IceFx.wild(level.getBlockState(pos.below()))) {
                            area.add(pos);
                            surface.add(pos);
                        } else if (pos.getY() == y - 1) {
                            area.add(pos.above());
                        }
                    }
                }
            }
        }
        // Shrink to cells whose every side is another kept cell or a natural block.
        Set<BlockPos> kept = new HashSet<>(area);
        boolean changed = true;
        while (changed) {
            changed = kept.removeIf(pos -> {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos next = pos.relative(direction);
                    if (!kept.contains(next) && (area.contains(next) || !IceFx.wild(level.getBlockState(next)))) {
                        return true;
                    }
                }
                return false;
            });
        }
        // Fewer than SURFACE cells left gives no pool.
        if (kept.size() < SURFACE) {
            return null;
        }
        Set<BlockPos> dig = new HashSet<>();
        for (BlockPos pos : kept) {
            if (!surface.contains(pos)) {
                continue;
            }
            dig.add(pos);
            // A surface cell within three blocks of the centre (squared distance at most 9), with
            // wild ground two below and kept cells on all four sides, is dug one block deeper; an
            // offset of (2, 2) gives 8 and qualifies, (3, 1) gives 10 and does not.
            boolean deep = (pos.getX() - x) * (pos.getX() - x) + (pos.getZ() - z) * (pos.getZ() - z) <= 9
                    && IceFx.wild(level.getBlockState(pos.below(2)));
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                deep &= kept.contains(pos.relative(direction));
            }
            if (deep) {
                dig.add(pos.below());
            }
        }
        // An empty dig set means every kept cell was already open, and then no pool is made.
        if (dig.isEmpty()) {
            return null;
        }
        // The pool has a single layer, and the inflow is taken from the player position.
        return new Pool(List.of(new ArrayList<>(kept)), from, now, dig);
    }

    /**
     * Chooses the phase from the game time against the pool's marks: foam while age is under FOAM,
     * wave until waved, then rising layers and hold until boiling, boil until gone, then crust.
     */
    private static void step(ServerLevel level, Pool pool, long now, RandomSource random) {
        long age = now - pool.born;
        if (age < FOAM) {
            foam(level, pool, age, random);
            return;
        }
        if (now < pool.waved()) {
            wave(level, pool, age - FOAM, random);
            return;
        }
        // Finish any cells the wave has not reached yet.
        if (pool.flooded < pool.order.size()) {
            // Passing waveTicks moves the front past the farthest cell, so cells missed while the
            // pool was unloaded are placed at once.
            wave(level, pool, pool.waveTicks, random);
        }
        // Layer k rises at waved + RISE × (k − 1); layer 1 rises as the wave ends, and the loop
        // places several layers in one tick when ticks were missed.
        while (pool.risen < pool.layers.size() && now >= pool.waved() + (long) RISE * (pool.risen - 1)) {
            rise(level, pool, pool.risen, random);
            pool.risen++;
        }
        if (now < pool.boiling()) {
            List<BlockPos> top = pool.layers.getLast();
            if (random.nextInt(3) == 0) {
                BlockPos pos = top.get(random.nextInt(top.size()));
                IceFx.emit(level, IceFx.fx(BossParticle.Kind.RING, RIPPLE, 0.9F + random.nextFloat() * 0.5F),
                        pos.getX() + 0.5, pos.getY() + 0.95, pos.getZ() + 0.5, 1, 0.2, 0.0, 0.2, 0.0);
            }
            if (now % 4L == 0L) {
                BlockPos pos = top.get(random.nextInt(top.size()));
                IceFx.emit(level, IceFx.fx(BossParticle.Kind.MOTE, GLINT, 1.1F), pos.getX() + random.nextDouble(),
                        pos.getY() + 0.92, pos.getZ() + random.nextDouble(), 1, 0.0, 0.0, 0.0, 0.0);
            }
            chill(level, pool, now);
            return;
        }
        if (now < pool.gone()) {
            long since = now - pool.boiling();
            // For three layers, since 0–49 boils layer 2, 50–99 layer 1 and 100–149 layer 0; the
            // sound flag is set on the first tick of each window. The methane itself leaves by the
            // expiry given to formations.place.
            int layer = pool.layers.size() - 1 - (int) (since / BOIL);
            if (layer >= 0) {
                boil(level, pool, pool.layers.get(layer), random, since % BOIL == 0L);
            }
            return;
        }
        // Crust once the methane has drained, or after a while regardless.
        if (now >= pool.until(0) + 4L && (!wet(level, pool) || now >= pool.until(0) + 60L)) {
            crust(level, pool, random);
            pool.dried = true;
        }
    }

    /**
     * Draws a ring slightly wider than the pool every five ticks, turning with the tick, and sends
     * three tears per tick from ground 1.5 to 4.5 blocks beyond the inflow and up to two blocks to
     * either side, moving back toward the pool.
     */
    private static void foam(ServerLevel level, Pool pool, long tick, RandomSource random) {
        double radius = pool.radius() + 1.2;
        if (tick % 5L == 0L) {
            IceFx.circle(level, IceFx.fx(BossParticle.Kind.MOTE, DROP, 1.6F), pool.middle.add(0.0, 0.15, 0.0), radius,
                    18, tick * 0.06F);
        }
        Vec3 inflow = pool.inflow;
        Vec3 outward = horizontal(inflow.subtract(pool.middle));
        for (int i = 0; i < 3; i++) {
            double side = (random.nextDouble() - 0.5) * 4.0;
            double ahead = 1.5 + random.nextDouble() * 3.0;
            // (−outward.z, outward.x) is outward turned a quarter turn, so side shifts the tear
            // across the flow direction.
            double x = inflow.x + outward.x * ahead - outward.z * side;
            double z = inflow.z + outward.z * ahead + outward.x * side;
            double ground = IceFx.groundY(level, x, z, inflow.y) + 0.2;
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.TEAR, DROP, 1.1F), x, ground + 0.6, z, -outward.x * 0.12, 0.02,
                    -outward.z * 0.12);
        }
        if (tick % 4L == 0L) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.SPLASH, DROP, 1.4F), inflow.x, inflow.y + 0.3, inflow.z, 2,
                    1.0, 0.1, 1.0, 0.04);
        }
        if (tick == 0L || tick == 20L) {
            IceFx.sound(level, inflow, ModSounds.of("act.event.flood.foam"), 1.4F, 0.6F);
        }
    }

    private static void wave(ServerLevel level, Pool pool, long tick, RandomSource random) {
        // IceFx.block yields AIR when the methane block is not available; the wave then counts as
        // done and no methane is placed by this pool.
        Block methane = IceFx.block(Liquid.METHANE.blockName());
        if (methane == Blocks.AIR) {
            pool.flooded = pool.order.size();
            return;
        }
        // At tick 10 the front is 3.6 blocks from the inflow, so every unreached cell with reach
        // up to 3.6 is handled this tick.
        double front = 0.6 + WAVE * tick;
        VentsFormations formations = VentsFormations.of(level);
        long until = pool.until(0);
        List<BlockPos> reached = new ArrayList<>();
        int dust = 0;
        while (pool.flooded < pool.order.size() && pool.reach[pool.flooded] <= front) {
            BlockPos pos = pool.order.get(pool.flooded++);
            if (pool.dig.contains(pos)) {
                // The post-increment allows three dust puffs per tick; dust counts only cells that
                // were actually dug.
                if (dig(level, pos) && dust++ < 3) {
                    IceFx.emit(level, IceFx.fx(BossParticle.Kind.SAND, 9067060, 1.5F), pos.getX() + 0.5,
                            pos.getY() + 0.8, pos.getZ() + 0.5, 3, 0.4, 0.2, 0.4, 0.08);
                }
                // The deeper cell is dug and filled before the surface cell above it gets methane.
                if (pool.dig.contains(pos.below()) && dig(level, pos.below())) {
                    flood(level, formations, pos.below(), methane, until, pool.group);
                }
            }
            if (flood(level, formations, pos, methane, until, pool.group)) {
                reached.add(pos);
            }
        }
        if (tick == 0L) {
            IceFx.sound(level, pool.inflow, ModSounds.of("act.event.flood.surge"), 1.8F, 0.55F);
            IceFx.sound(level, pool.inflow, ModSounds.layer(SoundEvents.GENERIC_SPLASH), 1.2F, 0.5F);
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.SPLASH, DROP, 2.4F), pool.inflow.x, pool.inflow.y + 0.6,
                    pool.inflow.z, 8, 0.8, 0.4, 0.8, 0.12);
        }
        if (!reached.isEmpty()) {
            for (int i = 0; i < Math.min(3, reached.size()); i++) {
                BlockPos pos = reached.get(random.nextInt(reached.size()));
                Vec3 away = horizontal(Vec3.atBottomCenterOf(pos).subtract(pool.inflow));
                IceFx.fly(level, IceFx.fx(BossParticle.Kind.SPLASH, DROP, 1.6F + random.nextFloat() * 0.6F),
                        pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, away.x * 0.1,
                        0.16 + random.nextDouble() * 0.08, away.z * 0.1);
            }
            if (tick % 2L == 0L) {
                for (int i = 0; i < Math.min(4, reached.size()); i++) {
                    BlockPos pos = reached.get(random.nextInt(reached.size()));
                    IceFx.emit(level, IceFx.fx(BossParticle.Kind.WAVE, CREST, 1.5F), pos.getX() + 0.5,
                            pos.getY() + 1.0, pos.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            if (tick % 10L == 5L) {
                // Pitch grows with the tick to at most 1.1: tick 25 gives about 0.91, and from
                // tick 48 on it stays at 1.1.
                IceFx.sound(level, Vec3.atCenterOf(reached.getFirst()), ModSounds.of("act.event.flood.surge"),
                        1.2F, 0.7F + (float) Math.min(0.4, tick / 120.0));
            }
        }
        if (tick % 3L == 0L) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.TEAR, DROP, 1.2F), pool.inflow.x, pool.inflow.y + 1.2,
                    pool.inflow.z, 3, 0.7, 0.3, 0.7, 0.08);
        }
        if (tick % 2L == 0L) {
            push(level, pool, front);
        }
    }

    /**
     * Removes only blocks that pass IceFx.wild and are not air, with a full block update; returns
     * whether one was removed.
     */
    private static boolean dig(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (IceFx.wild(state) && !state.isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            return true;
        }
        return false;
    }

    /** Places methane at the cell, clearing flowing methane first; true if it was placed. */
    private static boolean flood(ServerLevel level, VentsFormations formations, BlockPos pos, Block methane, long until,
            int group) {
        BlockState state = level.getBlockState(pos);
        // Flowing methane is cleared with a client-only update so a source can go in its place; an
        // existing source or any other non-air block makes this return false.
        if (state.is(methane) && !state.getFluidState().isSource()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            state = Blocks.AIR.defaultBlockState();
        }
        return state.isAir() && formations.place(level, pos, methane.defaultBlockState(), until, ID, group);
    }

    /** Carries each entity the wave front reaches once, away from the inflow and into the pool. */
    private static void push(ServerLevel level, Pool pool, double front) {
        for (LivingEntity entity : IceFx.living(level, pool.box)) {
            if (pool.hit.contains(entity.getUUID()) || Math.sqrt(Mth.square(entity.getX() - pool.inflow.x)
                    + Mth.square(entity.getZ() - pool.inflow.z)) > front + 0.8) {
                continue;
            }
            pool.hit.add(entity.getUUID());
            Vec3 away = horizontal(entity.position().subtract(pool.inflow));
            Vec3 inward = horizontal(pool.middle.subtract(entity.position()));
            // 0.32 away from the inflow plus 0.22 toward the middle; on the ground it is lifted
            // 0.12, in the air it is pushed down 0.2.
            Vec3 push = away.scale(0.32).add(inward.scale(0.22));
            IceFx.impulse(entity, push.x, entity.onGround() ? 0.12 : -0.2, push.z);
            IceFx.freeze(entity, 120);
            // Slowness at amplifier 1 for 60 ticks, with particles hidden and the icon shown.
            entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false, true));
            IceFx.sound(level, entity.position(), ModSounds.layer(SoundEvents.GENERIC_SPLASH), 1.0F, 0.6F);
        }
    }

    /**
     * Fills one layer above the bottom, each cell with that layer's expiry; failed placements are
     * ignored.
     */
    private static void rise(ServerLevel level, Pool pool, int layer, RandomSource random) {
        Block methane = IceFx.block(Liquid.METHANE.blockName());
        if (methane == Blocks.AIR) {
            return;
        }
        VentsFormations formations = VentsFormations.of(level);
        List<BlockPos> cells = pool.layers.get(layer);
        for (BlockPos pos : cells) {
            flood(level, formations, pos, methane, pool.until(layer), pool.group);
        }
        // The splash spread grows with the square root of the cell count: 100 cells give 3.5
        // blocks.
        double spread = Math.sqrt(cells.size()) * 0.35;
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.SPLASH, DROP, 1.5F), pool.middle.x, pool.middle.y + layer + 0.9,
                pool.middle.z, 10, spread, 0.2, spread, 0.1);
        IceFx.circle(level, IceFx.fx(BossParticle.Kind.WAVE, CREST, 1.4F), pool.middle.add(0.0, layer + 1.0, 0.0),
                Math.sqrt(cells.size() / Math.PI) + 0.4, 16, random.nextFloat() * Mth.TWO_PI);
        IceFx.sound(level, pool.middle, ModSounds.of("act.event.flood.surge"), 1.4F, 0.6F + layer * 0.08F);
    }

    /**
     * Every ten ticks, entities in the box that are in any liquid get 24 ticks of freezing.
     */
    private static void chill(ServerLevel level, Pool pool, long now) {
        if (now % 10L != 0L) {
            return;
        }
        for (LivingEntity entity : IceFx.living(level, pool.box)) {
            if (entity.isInLiquid()) {
                IceFx.freeze(entity, 24);
            }
        }
    }

    /**
     * Two steam particles per tick over random cells of the boiling layer, wisps every fourth game
     * tick, and the boil sound only when sound is true.
     */
    private static void boil(ServerLevel level, Pool pool, List<BlockPos> cells, RandomSource random, boolean sound) {
        for (int i = 0; i < 2; i++) {
            BlockPos pos = cells.get(random.nextInt(cells.size()));
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.STEAM, STEAM, 1.2F + random.nextFloat()),
                    pos.getX() + random.nextDouble(), pos.getY() + 0.9, pos.getZ() + random.nextDouble(), 0.0,
                    0.05 + random.nextDouble() * 0.04, 0.0);
        }
        if (level.getGameTime() % 4L == 0L) {
            double spread = Math.sqrt(cells.size()) * 0.3;
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.WISP, STEAM, 1.8F), pool.middle.x,
                    cells.getFirst().getY() + 1.2, pool.middle.z, 3, spread, 0.2, spread, 0.02);
        }
        if (sound) {
            // The sound comes from whichever cell sits in the middle of the layer's list.
            IceFx.sound(level, Vec3.atCenterOf(cells.get(cells.size() / 2)), ModSounds.of("act.event.flood.boil"), 1.2F,
                    0.7F);
        }
    }

    /** True while any bottom cell, or the block under it, still holds a fluid. */
    private static boolean wet(ServerLevel level, Pool pool) {
        for (BlockPos pos : pool.layers.getFirst()) {
            if (!level.getBlockState(pos).getFluidState().isEmpty()
                    || !level.getBlockState(pos.below()).getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper layers can be wider than the bottom, so their outer cells rest on the basin's sides
     * and get crust too. A cell still holding a block is skipped; under a cell dug two deep, the
     * crust goes one block lower.
     */
    private static void crust(ServerLevel level, Pool pool, RandomSource random) {
        Block crust = IceFx.block("shore_evaporite");
        Block ore = IceFx.block("cocrystal_ore");
        int ores = 0;
        for (List<BlockPos> layer : pool.layers) {
            for (BlockPos pos : layer) {
                BlockPos floor = pos.below();
                if (!level.getBlockState(pos).isAir()) {
                    continue;
                }
                if (level.getBlockState(floor).isAir() && pool.dig.contains(floor)) {
                    floor = floor.below();
                }
                // While fewer than three ores are placed, each cell has a 12% chance of ore; a
                // roll counts only when IceFx.replace succeeds.
                boolean rare = ores < 3 && random.nextFloat() < 0.12F;
                if (IceFx.replace(level, floor, rare ? ore : crust) && rare) {
                    ores++;
                }
                if (random.nextInt(4) == 0) {
                    IceFx.emit(level, IceFx.fx(BossParticle.Kind.PRISM, GLINT, 1.0F), pos.getX() + 0.5,
                            pos.getY() + 0.1, pos.getZ() + 0.5, 1, 0.3, 0.05, 0.3, 0.0);
                }
            }
        }
        if (random.nextFloat() < 0.65F) {
            IceFx.pop(level, pool.middle.add(0.0, 0.3, 0.0), "stardust", 1, 0.25, 0.1);
        }
        IceFx.sound(level, pool.middle, ModSounds.of("act.event.flood.crust"), 1.2F, 1.2F);
    }

    /** The horizontal direction of the vector, or +X when it has none. */
    private static Vec3 horizontal(Vec3 vec) {
        Vec3 flat = new Vec3(vec.x, 0.0, vec.z);
        return flat.lengthSqr() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }
}
