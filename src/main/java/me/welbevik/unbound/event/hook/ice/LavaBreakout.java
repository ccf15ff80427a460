/*
 * Runs lava flows for a timed event on each server level: each call to tick() may open a crack
 * near a watching player, then moves every flow through crack, spill, creep and cool stages via
 * step(). Per-level state lives in STATES and is wiped whenever the occurrence's start time
 * changes, so caps, rests and dust budgets count per run. A flow's cells map records where crust
 * was placed and when; burn() uses those times to decide which cells still hurt, and cool() walks
 * the same insertion order to turn crust into basalt or peleite ore. force() adds unowned flows
 * outside the per-player limits, and spots() reports the centre of every running flow.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * Lava breakouts — a glowing crack opens on basalt / sulfur ground near a player, then lava
 * crust spills out and creeps downhill. Where it runs over frosty ground, frost puffs off the
 * rock. Once the flow stops it cools back into basalt, now and then into peleite ore.
 * Flows are capped per player, rest between each other, and never start near the event's end.
 */
public final class LavaBreakout {

    /**
     * Key used to look up the running occurrence through Events.find.
     */
    public static final String ID = "lava_breakout";

    private static final int PER_EVENT = 4;     // flows per player per event, max
    private static final int CRACK = 60;        // 3s of glowing crack before lava spills
    private static final int CELLS = 64;        // cells one flow can cover
    private static final int STRIDE = 12;       // ticks between flow hops
    private static final int GLOW = 20;
    private static final int HOT = 500;         // ticks a lit cell can still burn you
    private static final int REST = 200;        // 10-20s quiet before a new crack
    private static final int PUFFS = 4;         // frost bursts per flow
    private static final int DUST = 2;          // stardust seeds per player per event

    private static final int EMBER = 0xFF8A2A;  // cracks, burning rock
    private static final int MOLTEN = 0xFFC060; // lit crust, the flow front
    private static final int SMOKE = 0x3A2E28;  // smoke over cracks and lit cells
    private static final int FROST = 0xF4F4FF;  // the chill puff
    private static final int WARN = 0xFF5A1C;   // the warning rune

    /** Per-level state of the running event. */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    /**
     * One flow from crack to cooled rock: source is the ground block the crack opens on, and every
     * stage is timed from born, the game time of the crack.
     */
    private static final class Flow {
        final BlockPos source;
        final long born;
        final Map<Long, Long> cells = new LinkedHashMap<>(); // lit cell -> time placed (burn + cool order)
        /**
         * The current flow front, at most four cells after each hop; empty means the flow has
         * nowhere left to go and creep() stops it.
         */
        final List<BlockPos> toes = new ArrayList<>();
        /**
         * Game time the flow stopped creeping, or -1 while it still moves; cooling starts more
         * than 200 ticks after it.
         */
        long stopped = -1;
        /**
         * Index, in the insertion order of cells, of the next cell to cool; once it reaches the
         * cell count the flow is done.
         */
        int cooled;
        /**
         * Peleite ore cells made so far, held to four by cool().
         */
        int glass;
        /**
         * Counted burst puffs, held to PUFFS by place().
         */
        int puffs;
        /**
         * Set once stardust has dropped, so one flow gives at most one seed.
         */
        boolean dusted;
        /**
         * Player the flow counts against; null for forced flows, which dust() then does not limit.
         */
        @Nullable UUID owner;
        /**
         * Set when the flow ends; the loop in tick() removes the flow on the same pass.
         */
        boolean done;

        Flow(BlockPos source, long born) {
            this.source = source;
            this.born = born;
        }

        /**
         * Centre of the source block's top face, used for effects and as the spot reported by
         * force() and spots().
         */
        Vec3 middle() {
            return new Vec3(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5);
        }
    }

    private static final class State {
        /**
         * At most one self-started flow per player, keyed by player id.
         */
        final Map<UUID, Flow> flows = new HashMap<>();
        /**
         * Flows opened by force(); they set no rest and add to no count.
         */
        final List<Flow> forced = new ArrayList<>();
        /**
         * Flows started per player in this occurrence, compared against PER_EVENT.
         */
        final Map<UUID, Integer> made = new HashMap<>();
        /**
         * Game time before which the player gets no new crack.
         */
        final Map<UUID, Long> rest = new HashMap<>();
        final Map<UUID, Integer> dust = new HashMap<>();
        /**
         * Start time of the occurrence this state belongs to; MIN_VALUE makes the first state()
         * call reset it.
         */
        long start = Long.MIN_VALUE;
    }

    private LavaBreakout() {
    }

    /**
     * A player must pass every gate in turn; with power 1 the roll succeeds on about 3% of ticks,
     * and a flow counts toward PER_EVENT only when find() actually opened one.
     */
    static void tick(ServerLevel level, float power, List<ServerPlayer> watching) {
        Events.Active occ = Events.find(level, ID);
        if (occ == null) return;
        State state = state(level, occ.start());
        long now = level.getGameTime();
        RandomSource rng = level.getRandom();

        for (ServerPlayer player : watching) {
            UUID id = player.getUUID();
            if (state.flows.containsKey(id)) continue;
            if (state.made.getOrDefault(id, 0) >= PER_EVENT) continue;
            // The default lies far in the past, so a player who never had a flow is never resting.
            if (now < state.rest.getOrDefault(id, -1_000_000_000L)) continue;
            if (rng.nextFloat() > 0.03f * power) continue;
            if (now > occ.end() - 1600) continue; // never crack ground near the run's end
            Flow flow = find(level, player, rng, now, 9f, 18f);
            if (flow != null) {
                flow.owner = id;
                state.flows.put(id, flow);
                state.made.merge(id, 1, Integer::sum);
            }
        }

        // Removing through the iterator lets finished flows leave the map during the loop.
        for (Iterator<Map.Entry<UUID, Flow>> it = state.flows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Flow> entry = it.next();
            step(level, entry.getValue(), now, rng);
            if (entry.getValue().done) {
                it.remove();
                // Rest is 200 plus 0 to 199 ticks, so the next crack comes 200 to 399 ticks after
                // this flow ends.
                state.rest.put(entry.getKey(), now + REST + rng.nextInt(REST));
            }
        }
        // Forced flows step the same way but leave no rest behind when they end.
        for (Iterator<Flow> it = state.forced.iterator(); it.hasNext(); ) {
            Flow flow = it.next();
            step(level, flow, now, rng);
            if (flow.done) it.remove();
        }
    }

    /** Force a crack a few blocks from the player (action hook); returns where it opened, or null. */
    static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
        Events.Active occ = Events.find(level, ID);
        if (occ == null) return null;
        State state = state(level, occ.start());
        Flow flow = find(level, player, level.getRandom(), level.getGameTime(), 7f, 10f);
        if (flow == null) return null;
        state.forced.add(flow);
        return flow.middle();
    }

    /**
     * Does not call state(), so no reset happens here; a level without state gives an empty list.
     */
    static List<Vec3> spots(ServerLevel level) {
        State state = STATES.get(level);
        List<Vec3> out = new ArrayList<>();
        if (state != null) {
            state.flows.values().forEach(f -> out.add(f.middle()));
            state.forced.forEach(f -> out.add(f.middle()));
        }
        return out;
    }

    /**
     * A changed start clears everything, so a new run begins with no flows even if old ones were
     * mid-creep.
     */
    private static State state(ServerLevel level, long occStart) {
        State state = STATES.computeIfAbsent(level, l -> new State());
        if (state.start != occStart) {
            state.start = occStart;
            state.flows.clear();
            state.forced.clear();
            state.made.clear();
            state.rest.clear();
            state.dust.clear();
        }
        return state;
    }

    /**
     * Blocks a crack may open on and a flow may run over; lava_crust is included, so a flow can
     * cross crust left by other flows.
     */
    private static boolean ground(BlockState state) {
        return IceFx.is(state, "io_basalt") || IceFx.is(state, "io_sulfur")
                || IceFx.is(state, "io_red_sulfur") || IceFx.is(state, "so2_frost")
                || IceFx.is(state, "lava_crust");
    }

    /**
     * Ground that can raise a frost puff when crust is placed on it.
     */
    private static boolean frosty(BlockState state) {
        return IceFx.is(state, "so2_frost") || IceFx.is(state, "io_sulfur");
    }

    /**
     * Tries up to eight random spots in a ring of min to max blocks around the player; a spot
     * needs a ground surface block within six blocks of the player's feet height and must pass
     * IceFx.untouched. Returns null when all eight fail and plays the crack sound only on success.
     */
    private static @Nullable Flow find(ServerLevel level, ServerPlayer player, RandomSource rng, long now,
                                       float min, float max) {
        for (int tries = 0; tries < 8; tries++) {
            Vec3 at = IceFx.around(player, rng, min, max);
            BlockPos top = IceFx.top(level, Mth.floor(at.x), Mth.floor(at.z));
            if (top == null || !ground(level.getBlockState(top))) continue;
            if (Math.abs(top.getY() + 1 - IceFx.feet(level, player)) > 6) continue;
            if (!IceFx.untouched(level, top, 4, 2, 3)) continue;

            Flow flow = new Flow(top, now);
            IceFx.sound(level, flow.middle(), ModSounds.of("act.event.lava.crack"), 1.4F, 0.6F);
            return flow;
        }
        return null;
    }

    /**
     * One tick of a flow, picked by age: below CRACK the crack glows, at exactly CRACK the first
     * crust spills onto the block above the source, and after that the flow creeps until stopped
     * while lit cells burn and cooling follows.
     */
    private static void step(ServerLevel level, Flow flow, long now, RandomSource rng) {
        long age = now - flow.born;
        // While the source is unloaded nothing advances, but age keeps growing from born.
        if (!level.isLoaded(flow.source)) {
            if (age > 2400) flow.done = true; // source unloaded: drop the flow once it is old enough
            return;
        }
        Vec3 middle = flow.middle();

        if (age < CRACK) {
            crack(level, flow, middle, age, rng);
            return;
        }

        // The spill happens only on the tick where age equals CRACK; if that tick is missed, toes
        // stays empty, creep() stops the flow at once and cool() ends it with no cells.
        if (age == CRACK) {
            BlockPos spot = flow.source.above();
            if (!place(level, flow, spot, now)) {
                flow.done = true; // someone stood in the spot or the crust could not be built
                return;
            }
            flow.toes.add(spot);
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.EMBER, MOLTEN, 1.8F),
                    middle.x, middle.y + 0.8, middle.z, 18, 0.5, 0.6, 0.5, 0.15);
            IceFx.sound(level, middle, ModSounds.of("act.event.lava.breakout"), 2F, 0.6F);
            return;
        }

        // creep may set stopped this tick, burn still runs for lit cells, and cool waits until
        // more than 200 ticks after the stop.
        if (flow.stopped < 0) creep(level, flow, now, age, rng);
        burn(level, flow, now, rng);
        if (flow.stopped >= 0 && now - flow.stopped > 200) cool(level, flow, rng);
    }

    /**
     * Warning effects before the spill: a rune and a turning ring every fifth tick (ages 0, 5, ...
     * 55), a rising ember every tick and smoke about one tick in three.
     */
    private static void crack(ServerLevel level, Flow flow, Vec3 middle, long age, RandomSource rng) {
        if (age % 5 == 0) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.RUNE, WARN, 2.2F),
                    middle.x, middle.y + 0.04, middle.z, 1, 0.0, 0.0, 0.0, 0.0);
            IceFx.ring(level, IceFx.fx(BossParticle.Kind.MOTE, WARN, 1.4F),
                    middle, 1.8, 10, 0.08, age * 0.1F);
        }
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.EMBER, EMBER, 1.1F),
                middle.x + (rng.nextDouble() - 0.5), middle.y + 0.1, middle.z + (rng.nextDouble() - 0.5),
                0.0, 0.12 + rng.nextDouble() * 0.1, 0.0);
        if (rng.nextInt(3) == 0) {
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.SMOKE, SMOKE, 1.6F),
                    middle.x, middle.y + 0.3, middle.z, 0.0, 0.05, 0.0);
        }
    }

    private static void creep(ServerLevel level, Flow flow, long now, long age, RandomSource rng) {
        // The spill is at age 60, so beat is 0 at ages 72, 84 and so on; beat 2 gives warning
        // embers two ticks after each hop.
        long beat = (age - CRACK) % STRIDE;
        // The cap is checked before a hop, and one hop can place up to four cells, so a flow at 63
        // cells can end at 67.
        if (flow.toes.isEmpty() || flow.cells.size() >= CELLS) {
            flow.stopped = now; // no front left or cell cap reached: full stop, start cooling
            return;
        }

        for (BlockPos toe : flow.toes) if (rng.nextInt(3) == 0) {
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.MOLTEN_GLINT, MOLTEN, 1.3F),
                    toe.getX() + rng.nextDouble(), toe.getY() + 1.05, toe.getZ() + rng.nextDouble(),
                    0.0, 0.04, 0.0);
        }
        if (beat == 2) for (BlockPos toe : flow.toes) {
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.EMBER, WARN, 1.5F),
                    toe.getX() + 0.5, toe.getY() + 1, toe.getZ() + 0.5, 4, 0.4, 0.2, 0.4, 0.04);
        }
        if (beat != 0) return;

        // advance the front: one hop per toe, weighted downhill
        List<BlockPos> next = new ArrayList<>();
        // A toe whose hop finds no option or fails place() is dropped; if all drop, toes ends
        // empty and the next tick stops the flow.
        for (BlockPos toe : flow.toes) {
            BlockPos cell = advance(level, flow, toe, rng);
            if (cell != null && place(level, flow, cell, now)) {
                next.add(cell);
                // Re-adding the old toe lets two fronts leave it on the next hop; the size check
                // limits splits once four entries exist.
                if (rng.nextInt(3) == 0 && next.size() < 4) next.add(toe); // split the flow
            }
        }
        flow.toes.clear();
        // Keeps the first four entries, so toes late in the list lose out when the front is full.
        flow.toes.addAll(next.subList(0, Math.min(4, next.size())));
        if (!next.isEmpty() && rng.nextInt(3) == 0) {
            IceFx.sound(level, Vec3.atCenterOf(next.getFirst()), ModSounds.of("act.event.lava.creep"),
                    1.2F, 0.6F + rng.nextFloat() * 0.2F);
        }
    }

    /** An open neighbouring cell to step into next: same height or one lower, over ground blocks;
     *  lower cells are weighted triple. */
    private static @Nullable BlockPos advance(ServerLevel level, Flow flow, BlockPos at, RandomSource rng) {
        List<BlockPos> options = new ArrayList<>();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos top = IceFx.top(level, at.getX() + dir.getStepX(), at.getZ() + dir.getStepZ());
            // top is the neighbour column's surface block and at is an open cell over ground, so
            // top at at.y-1 gives a level cell and at at.y-2 a cell one lower; higher or deeper
            // columns are skipped.
            if (top == null || top.getY() > at.getY() - 1 || top.getY() < at.getY() - 2) continue;
            if (!ground(level.getBlockState(top))) continue;
            BlockPos cell = top.above();
            if (flow.cells.containsKey(cell.asLong())) continue;
            options.add(cell);
            // Example: two level options and one lower give a list of five, so the lower cell is
            // picked 3 times in 5.
            if (cell.getY() < at.getY()) { // downhill weighting
                options.add(cell);
                options.add(cell);
            }
        }
        return options.isEmpty() ? null : options.get(rng.nextInt(options.size()));
    }

    /** Heat one cell; burns and knocks back whoever is standing in it. False if anyone was there
     *  or the crust could not be built. */
    private static boolean place(ServerLevel level, Flow flow, BlockPos cell, long now) {
        // The box is the cell widened by 0.2 sideways and a block up and down, catching entities
        // at its edges.
        List<LivingEntity> inCell = IceFx.living(level, new AABB(cell).inflate(0.2, 1.0, 0.2));
        if (!inCell.isEmpty()) {
            for (LivingEntity entity : inCell) {
                entity.igniteForSeconds(3);
                entity.hurtServer(level, level.damageSources().hotFloor(), 3F);
                Vec3 kick = entity.position().subtract(Vec3.atCenterOf(cell)).multiply(1, 0, 1);
                // Pushes 0.5 sideways away from the cell centre; an entity almost at the centre
                // has no direction, so it gets a fixed 0.3 push along +x.
                kick = kick.lengthSqr() < 0.01 ? new Vec3(0.3, 0, 0) : kick.normalize().scale(0.5);
                IceFx.impulse(entity, kick.x, 0.3, kick.z);
            }
            // The cell stays empty: at the spill this ends the flow, during creep it drops that
            // toe.
            return false;
        }

        // The block under the new crust decides whether frost puffs off.
        BlockState under = level.getBlockState(cell.below());
        if (!IceFx.build(level, cell, IceFx.block("lava_crust"))) return false;
        flow.cells.put(cell.asLong(), now);

        if (frosty(under)) {
            RandomSource rng = level.getRandom();
            // The else branch also runs when the cap is not reached but the 35% roll failed,
            // giving that cell a second, 12% chance at a plain puff.
            if (flow.puffs < PUFFS && rng.nextFloat() < 0.35f) {
                flow.puffs++;
                puff(level, flow, cell, under, true);
            } else if (rng.nextFloat() < 0.12f) {
                puff(level, flow, cell, under, false); // uncapped puff without drops
            }
        }
        return true;
    }

    /** Lava meeting frosty ground: frost bursts off the rock and pushes nearby entities away.
     *  A {@code burst} puff drops sulfur and may drop stardust; frost under it turns to red sulfur. */
    private static void puff(ServerLevel level, Flow flow, BlockPos cell, BlockState under, boolean burst) {
        Vec3 at = Vec3.atCenterOf(cell.above());
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.WISP, FROST, 2.4F),
                at.x, at.y + 1.5, at.z, 10, 0.4, 1.6, 0.4, 0.08);
        IceFx.emit(level, IceFx.fx(BossParticle.Kind.RING, FROST, 2.0F),
                at.x, at.y - 0.4, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        IceFx.sound(level, at, ModSounds.of("act.event.lava.puff"), 1.6F, 0.9F);

        // Entities within 2.5 blocks get 0.4 outward plus 0.35 up; one right above the centre only
        // rises.
        for (LivingEntity entity : IceFx.living(level, new AABB(at, at).inflate(2.5))) {
            Vec3 blow = entity.position().subtract(at).multiply(1, 0, 1);
            blow = blow.lengthSqr() < 0.01 ? Vec3.ZERO : blow.normalize().scale(0.4);
            IceFx.impulse(entity, blow.x, 0.35, blow.z);
        }

        RandomSource rng = level.getRandom();
        if (burst) {
            IceFx.pop(level, at, "sulfur", 1, 0.45, 0.4);
            // The 50% roll comes before dust(), so the player's budget is spent only when a seed
            // really drops.
            if (!flow.dusted && rng.nextFloat() < 0.5f && dust(level, flow)) {
                flow.dusted = true;
                IceFx.pop(level, at, "stardust", 1, 0.5, 0.4);
            }
        }
        // Runs for both puff kinds; io_sulfur under the crust stays as it is.
        if (IceFx.is(under, "so2_frost")) IceFx.replace(level, cell.below(), IceFx.block("io_red_sulfur"));
    }

    /** Per-player budget of {@link #DUST} stardust seeds per Lava Breakout event. */
    private static boolean dust(ServerLevel level, Flow flow) {
        State state = STATES.get(level);
        // No owner, as with a forced flow, or no state means no limit, so the call succeeds.
        if (flow.owner == null || state == null) return true;
        int n = state.dust.getOrDefault(flow.owner, 0);
        if (n >= DUST) return false;
        // These counts are cleared with the rest of the state when a new occurrence starts.
        state.dust.put(flow.owner, n + 1);
        return true;
    }

    /** The lit cells: embers and smoke over cells still hot, and burning contact for anyone
     *  standing on one. */
    private static void burn(ServerLevel level, Flow flow, long now, RandomSource rng) {
        List<Long> lit = new ArrayList<>();
        // A cell is lit for HOT ticks after placement, judged only by its recorded time: a cell
        // placed at 1000 is lit until 1499.
        for (var entry : flow.cells.entrySet()) if (now - entry.getValue() < HOT) lit.add(entry.getKey());
        if (lit.isEmpty()) return;

        for (int i = 0; i < 2; i++) {
            BlockPos cell = BlockPos.of(lit.get(rng.nextInt(lit.size())));
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.EMBER, EMBER, 1f + rng.nextFloat() * 0.5f),
                    cell.getX() + rng.nextDouble(), cell.getY() + 1.05, cell.getZ() + rng.nextDouble(),
                    0.0, 0.05 + rng.nextDouble() * 0.05, 0.0);
        }
        if (rng.nextInt(6) == 0) {
            BlockPos cell = BlockPos.of(lit.get(rng.nextInt(lit.size())));
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.SMOKE, SMOKE, 1.4F),
                    cell.getX() + 0.5, cell.getY() + 1.3, cell.getZ() + 0.5, 0.0, 0.04, 0.0);
        }

        if (now % 10 != 0) return; // burn tick: every half second
        // One box around all lit cells, grown by a block sideways and two up and down, limits the
        // entity search to the flow area.
        AABB box = new AABB(BlockPos.of(lit.getFirst()));
        for (long key : lit) box = box.minmax(new AABB(BlockPos.of(key)));
        for (LivingEntity entity : IceFx.living(level,
                box.inflate(1, 2, 1))) {
            // Only entities on the ground whose block below is a lit cell of this flow take the
            // burn.
            BlockPos on = entity.blockPosition().below();
            Long placed = flow.cells.get(on.asLong());
            if (placed == null || now - placed >= HOT) continue;
            if (entity.onGround()) {
                entity.igniteForSeconds(2);
                entity.hurtServer(level, level.damageSources().hotFloor(), 1F);
            }
        }
    }

    /**
     * Cools cells oldest first, one per call on a game time divisible by 4; 64 cells take about
     * 256 ticks, and the call after the last cell marks the flow done.
     */
    private static void cool(ServerLevel level, Flow flow, RandomSource rng) {
        if (level.getGameTime() % 4 != 0) return; // one cell every 4 ticks
        List<Long> lit = new ArrayList<>(flow.cells.keySet());
        // A flow with no cells is done on its first cooling call.
        if (flow.cooled >= lit.size()) {
            flow.done = true;
            return;
        }
        BlockPos cell = BlockPos.of(lit.get(flow.cooled++));
        // The index has already advanced, so a changed block is skipped, not retried.
        if (!IceFx.is(level.getBlockState(cell), "lava_crust")) return; // the world changed under it

        // Each cell has a 12% chance of ore while fewer than four ore cells exist.
        boolean glazed = flow.glass < 4 && rng.nextFloat() < 0.12f;
        level.setBlock(cell, IceFx.block(glazed ? "peleite_ore" : "io_basalt").defaultBlockState(), Block.UPDATE_ALL);
        if (glazed) {
            flow.glass++;
            IceFx.emit(level, IceFx.fx(BossParticle.Kind.GLEAM, MOLTEN, 1.4F),
                    cell.getX() + 0.5, cell.getY() + 1.05, cell.getZ() + 0.5, 3, 0.3, 0.05, 0.3, 0.0);
        }
        if (rng.nextInt(4) == 0) {
            IceFx.fly(level, IceFx.fx(BossParticle.Kind.STEAM, 0xB8B0A8, 1F),
                    cell.getX() + 0.5, cell.getY() + 1.1, cell.getZ() + 0.5, 0.0, 0.05, 0.0);
            IceFx.sound(level, Vec3.atCenterOf(cell),
                    ModSounds.layer(SoundEvents.LAVA_EXTINGUISH), 0.5F, 1.4F);
        }
    }
}
