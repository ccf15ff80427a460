/*
 * Runs one world event as a per-level simulation. For each player passed to run, a vent is opened
 * on nearby high ground at intervals. The vent hisses through a warning period, then sends fronts
 * of brine ice creeping downhill; each front crusts the ground on both sides, and where a front
 * stops it leaves a natron ore knot with a stardust prize. All mutable data lives in a State per
 * ServerLevel, created lazily by run or open and dropped by forget. Blocks go through
 * VentsFormations with an expiry tick from until, and grip slows, freezes and hurts creatures a
 * front steps onto.
 */
package me.welbevik.unbound.event.hook.ceres;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Излияние Ахуны. Из устьев рядом с игроками по поверхности ползут языки
 * рассольного льда; по бокам фронта ложится корка, а там, где язык
 * останавливается, остаётся натронный узел.
 */
public final class AhunaFlow {
    /**
     * Event id used for Events lookups, formation ownership and prize bookkeeping; CeresHooks
     * switches on this same constant.
     */
    public static final String ID = "ahuna_flow";

    private static final int STEP = 8;   // тиков между шагами фронта
    /**
     * Hissing fires on each tick in this window where the distance to opens is a multiple of 10,
     * so at most six times.
     */
    private static final int WARN = 60;  // ~3с до первого языка
    /**
     * Step cap per tongue: with STEP 8 a tongue that never stalls ends 24 × 8 = 192 ticks after
     * its first front appears.
     */
    private static final int LENGTH = 24;
    /**
     * Forking in step is allowed only while the projected number of fronts stays below this.
     */
    private static final int FRONTS = 3;
    /**
     * A player gets no new vent while this many unfinished vents lie within 40 blocks of them.
     */
    private static final int NEAR = 2;
    private static final int SPITS = 3;
    /**
     * Passed to Prizes.add with every stardust prize a knot creates.
     */
    public static final int DUST_LIMIT = 12;
    /** Цвет инея. */
    private static final int ICE = 0xD8ECF4;

    private AhunaFlow() {
    }

    /**
     * One vent and its flow: opens is the tick the first front appears, group is the id the vent
     * salt and ground crust are registered under, next is the tick of the next step for all
     * fronts, and length counts steps taken, not blocks.
     */
    private static final class Tongue {
        final BlockPos vent;
        final long opens;
        final int group;
        final List<Front> fronts = new ArrayList<>();
        long next; // когда очередной шаг всех фронтов
        int length;
        int spat; // сколько кристаллов натрона уже выкашляно
        boolean done;

        Tongue(BlockPos vent, long opens, int group) {
            this.vent = vent;
            this.opens = opens;
            this.group = group;
        }
    }

    /**
     * Head of one flow branch: pos is the brine ice block it last placed (the vent itself before
     * the first step), dx/dz is its last move with 0,0 meaning none yet, and lobe is the id its
     * ice and knot are reshaped under.
     */
    private static final class Front {
        BlockPos pos;
        int dx;
        int dz;
        final int lobe;

        Front(BlockPos pos, int dx, int dz, int lobe) {
            this.pos = pos;
            this.dx = dx;
            this.dz = dz;
            this.lobe = lobe;
        }
    }

    /**
     * Per-level data; the weak maps let players and entities that are no longer referenced drop
     * out, and groups is one increasing counter handing out both tongue groups and front lobes, so
     * no id repeats within a State.
     */
    private static final class State {
        final List<Tongue> tongues = new ArrayList<>();
        final Map<ServerPlayer, Long> nextVent = new WeakHashMap<>();
        final Map<LivingEntity, Long> frozen = new WeakHashMap<>();
        int groups;
    }

    /**
     * Keyed weakly by level, so a level no longer referenced drops its state even without forget.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    /**
     * Each call first schedules vents for players, then starts or steps every unfinished tongue,
     * then prunes old finished ones.
     */
    static void run(ServerLevel level, float intensity, List<ServerPlayer> players) {
        State state = STATES.computeIfAbsent(level, key -> new State());
        long time = level.getGameTime();
        RandomSource random = level.getRandom();

        // Новые устья открываются рядом с игроком по его таймеру,
        // если поблизости открытых устьев меньше NEAR.
        for (ServerPlayer player : players) {
            // getOrDefault draws a random number on every call but putIfAbsent stores only the
            // first, so a newly seen player's first vent is due 100–299 ticks later.
            long due = state.nextVent.getOrDefault(player, time + 100 + random.nextInt(200));
            state.nextVent.putIfAbsent(player, due);
            // Below 0.35 intensity no vent opens, but tongues that already exist keep advancing.
            if (intensity < 0.35f || time < due || near(state, player.position(), 40) >= NEAR) {
                continue;
            }
            // The next attempt is rescheduled 500–799 ticks ahead before open runs, so a failed
            // site search still waits the full delay.
            state.nextVent.put(player, time + 500 + random.nextInt(300));
            open(level, state, player.position(), random, time);
        }

        for (Tongue tongue : state.tongues) {
            if (tongue.done) {
                continue;
            }
            // time - opens is negative here; Java's % yields 0 for negative multiples of 10, so
            // hissing keeps a 10-tick rhythm.
            if (time < tongue.opens) {
                if ((time - tongue.opens) % 10 == 0) {
                    hiss(level, tongue.vent, random);
                }
                continue;
            }
            // A tongue past its warning with no fronts has not started yet; finished tongues were
            // skipped above, so one emptied by step is never restarted.
            if (tongue.fronts.isEmpty()) {
                start(level, tongue, time);
                continue;
            }
            if (time >= tongue.next) {
                step(level, state, tongue, random, time);
                tongue.next = time + STEP;
            }
        }
        // A finished tongue is removed once more than 2400 ticks have passed since it opened.
        state.tongues.removeIf(tongue -> tongue.done && time - tongue.opens > 2400);
    }

    /**
     * Counts unfinished tongues whose vent centre lies within radius of pos, comparing squared
     * distances.
     */
    private static int near(State state, Vec3 pos, double radius) {
        int count = 0;
        for (Tongue tongue : state.tongues) {
            if (!tongue.done && Vec3.atCenterOf(tongue.vent).distanceToSqr(pos) < radius * radius) {
                count++;
            }
        }
        return count;
    }

    /** Внешний вызов — событие пробует открыть очаг рядом с целью. */
    static boolean open(ServerLevel level, Vec3 pos, RandomSource random) {
        return open(level, STATES.computeIfAbsent(level, key -> new State()), pos, random, level.getGameTime());
    }

    /**
     * Tries 10 random columns 9–18 blocks from pos and keeps the highest surface that is ground,
     * has air above, lies within 10 blocks vertically of pos and passes RockFx.untouched; returns
     * false if none qualifies.
     */
    private static boolean open(ServerLevel level, State state, Vec3 pos, RandomSource random, long time) {
        BlockPos base = null;
        for (int i = 0; i < 10; i++) {
            float angle = random.nextFloat() * Mth.TWO_PI;
            float distance = Mth.lerp(random.nextFloat(), 9.0f, 18.0f);
            BlockPos top = RockFx.top(level,
                    Mth.floor(pos.x + Mth.cos(angle) * distance),
                    Mth.floor(pos.z + Mth.sin(angle) * distance));
            if (top == null || Math.abs(top.getY() - pos.y) > 10) {
                continue;
            }
            if (RockFx.ground(level.getBlockState(top)) && level.getBlockState(top.above()).isAir()
                    && RockFx.untouched(level, top, 2, 1, 3)
                    && (base == null || top.getY() > base.getY())) {
                base = top;
            }
        }
        if (base == null) {
            return false;
        }
        // The vent is the air block above the chosen ground, and the tongue only starts WARN ticks
        // later.
        state.tongues.add(new Tongue(base.above(), time + WARN, ++state.groups));
        RockFx.sound(level, Vec3.atCenterOf(base.above()),
                ModSounds.of("act.event.ahuna.vent"), 1.4f, 0.7f);
        return true;
    }

    private static void hiss(ServerLevel level, BlockPos vent, RandomSource random) {
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.RUNE, 0xBFE6FF, 1.4f),
                vent.getX() + 0.5, vent.getY() + 0.05, vent.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 1.0f),
                vent.getX() + 0.5, vent.getY() + 0.4, vent.getZ() + 0.5, 6, 0.25, 0.6, 0.25, 0.06);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.WISP, 0xE4F0F6, 0.9f),
                vent.getX() + 0.5, vent.getY() + 0.6, vent.getZ() + 0.5, 2, 0.2, 0.4, 0.2, 0.02);
        RockFx.sound(level, Vec3.atCenterOf(vent),
                ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), 0.7f, 1.5f + random.nextFloat() * 0.3f);
    }

    /**
     * Marks the vent with occator salt under the tongue's group, then adds a first front at the
     * vent with no direction and a fresh lobe; stepping begins STEP ticks later.
     */
    private static void start(ServerLevel level, Tongue tongue, long time) {
        Events.Active active = Events.find(level, ID);
        long until = until(active, time, level.getRandom());
        VentsFormations.of(level).place(level, tongue.vent, block("occator_salt"), until, ID, tongue.group);

        Vec3 at = Vec3.atCenterOf(tongue.vent);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 1.3f),
                at.x, at.y + 0.6, at.z, 24, 0.4, 1.2, 0.4, 0.12);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.RING, 0xCFE8F6, 2.0f),
                at.x, at.y - 0.4, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        RockFx.sound(level, at, ModSounds.of("act.event.ahuna.open"), 1.6f, 0.6f);

        tongue.fronts.add(new Front(tongue.vent, 0, 0, ++STATES.computeIfAbsent(level, k -> new State()).groups));
        tongue.next = time + STEP;
    }

    /**
     * Moves every front once, collecting the surviving and forked fronts in a new list that then
     * replaces the old one.
     */
    private static void step(ServerLevel level, State state, Tongue tongue, RandomSource random, long time) {
        Events.Active active = Events.find(level, ID);
        long until = until(active, time, random);
        List<Front> next = new ArrayList<>();
        for (Front front : tongue.fronts) {
            List<int[]> moves = ways(level, front);
            // A front with no legal move ends as a knot where it stands.
            if (moves.isEmpty()) {
                knot(level, tongue, front, until);
                continue;
            }
            // Язык предпочитает спуск и держит общее направление, с небольшой случайностью.
            moves.sort((a, b) -> Integer.compare(score(a, front, random), score(b, front, random)));
            // A null result means the target cell was not air; that front disappears without
            // leaving a knot.
            Front advanced = advance(level, state, tongue, front, moves.getFirst(), until, random);
            if (advanced != null) {
                next.add(advanced);
            }
            // Развилка — язык дробится на два рукава.
            if (moves.size() > 1 && moves.get(0)[3] == 0
                    && tongue.fronts.size() - tongue.fronts.indexOf(front) - 1 + next.size() < FRONTS
                    && random.nextFloat() < 0.16f) {
                // The fork takes the second-ranked move from the parent's position and direction
                // under a new lobe id.
                int[] alt = moves.get(1);
                if (alt[0] != moves.get(0)[0] || alt[1] != moves.get(0)[1]) {
                    Front fork = advance(level, state, tongue,
                            new Front(front.pos, front.dx, front.dz, ++state.groups), alt, until, random);
                    if (fork != null) {
                        next.add(fork);
                    }
                }
            }
        }
        tongue.fronts.clear();
        tongue.fronts.addAll(next);
        tongue.length++;
        // On reaching LENGTH every remaining front becomes a knot and the tongue ends.
        if (tongue.length >= LENGTH) {
            for (Front front : tongue.fronts) {
                knot(level, tongue, front, until);
            }
            tongue.fronts.clear();
        }
        if (tongue.fronts.isEmpty()) {
            tongue.done = true;
        } else if (tongue.length % 3 == 0) {
            RockFx.sound(level, Vec3.atCenterOf(tongue.fronts.getFirst().pos),
                    ModSounds.of("act.event.ahuna.creep"), 0.8f, 0.6f + random.nextFloat() * 0.2f);
        }
        if (!tongue.done) {
            // Струя над выходом — игрок видит, что рассол ещё идёт.
            Vec3 at = Vec3.atCenterOf(tongue.vent);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.WISP, 0xE8F2F8, 1.6f),
                    at.x, at.y + 1.0, at.z, 3, 0.3, 1.2, 0.3, 0.04);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 1.2f),
                    at.x, at.y + 2.0, at.z, 4, 0.5, 2.0, 0.5, 0.05);
        }
    }

    /** Возможные шаги фронта: горизонталь или спуск вниз по откосу, не в стену. */
    private static List<int[]> ways(ServerLevel level, Front front) {
        // Each move is {dx, dz, floorY, drop}, where top is the block the front stands on. Floors
        // may be level with it or up to 3 lower, never higher: for a front at y 65, top is 64, a
        // floor at 64 gives drop 0, at 61 drop 3, and one at 65 is rejected. Floors inside any
        // structure are excluded.
        List<int[]> moves = new ArrayList<>();
        int top = front.pos.getY() - 1;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos floor = RockFx.below(level, front.pos.getX() + dx, front.pos.getY(), front.pos.getZ() + dz, 4);
                if (floor == null || floor.getY() > top || floor.getY() < top - 3) {
                    continue;
                }
                if (!RockFx.ground(level.getBlockState(floor))
                        || !level.structureManager().getAllStructuresAt(floor).isEmpty()) {
                    continue;
                }
                moves.add(new int[]{dx, dz, floor.getY(), top - floor.getY()});
            }
        }
        return moves;
    }

    private static int score(int[] move, Front front, RandomSource random) {
        // Example: a front heading (1,0); moving (-1,0) gives progress -1, adding 3 to the score,
        // so turning back ranks last among flat moves.
        int progress = move[0] * front.dx + move[1] * front.dz; // поворот назад дорого
        // Each block of drop is worth 10, each unit of progress 3, and a diagonal costs 1; the
        // random 0–3 breaks near ties.
        return -move[3] * 10 - progress * 3 + (move[0] != 0 && move[1] != 0 ? 1 : 0) + random.nextInt(4);
    }

    /** Шагает фронт и запекает корку по бокам. */
    private static @Nullable Front advance(ServerLevel level, State state, Tongue tongue,
                                           Front front, int[] move, long until, RandomSource random) {
        // The target is the cell directly above the chosen neighbour floor.
        BlockPos to = new BlockPos(front.pos.getX() + move[0], move[2] + 1, front.pos.getZ() + move[1]);
        long time = level.getGameTime();
        // Creatures in and just around the target are gripped before the air check, so they are
        // hit even when the step is then blocked.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(to).inflate(0.7, 0.0, 0.7).expandTowards(0.0, 1.0, 0.0),
                e -> e.isAlive() && !e.isSpectator())) {
            grip(level, state, entity, time);
        }
        VentsFormations formations = VentsFormations.of(level);
        if (!level.getBlockState(to).isAir()) {
            return null;
        }
        formations.reshape(level, ID, front.lobe, Map.of(to, block("brine_ice")), until);
        // If reshape did not leave brine ice, the same front object is returned and retries on the
        // next step.
        if (!level.getBlockState(to).is(RockFx.block("brine_ice"))) {
            return front; // лёд не лёг — фронт остаётся на месте
        }
        // Glazes the ground under the new ice with a 35% salt chance; glaze accepts it because the
        // block above is now brine ice.
        glaze(level, formations, tongue, to.below(), until, random, 1.0f);
        // Корка по обе стороны от направления шага.
        int sx = -move[1];
        int sz = move[0];
        for (int side = -1; side <= 1; side += 2) {
            for (int reach = 1; reach <= 2; reach++) {
                // The near edge is tried 90% of the time and the far edge 35%; their salt chances
                // in glaze become 0.25 × 0.35 ≈ 8.8% and 0.5 × 0.35 = 17.5%.
                if (random.nextFloat() >= (reach == 1 ? 0.9f : 0.35f)) {
                    continue;
                }
                BlockPos edge = RockFx.below(level, to.getX() + sx * side * reach, to.getY(),
                        to.getZ() + sz * side * reach, 3);
                // Edge ground more than 3 blocks below the new ice is left bare.
                if (edge != null && edge.getY() >= to.getY() - 3) {
                    glaze(level, formations, tongue, edge, until, random, reach == 1 ? 0.25f : 0.5f);
                }
            }
        }
        Vec3 at = Vec3.atCenterOf(to);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 1.1f),
                at.x, at.y + 0.5, at.z, 5, 0.4, 0.25, 0.4, 0.04);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.MOTE, 0xF2FAFF, 0.8f),
                at.x, at.y + 0.55, at.z, 3, 0.45, 0.05, 0.45, 0.0);

        // Редкие брызги натрона.
        if (tongue.spat < SPITS && random.nextFloat() < 0.14f) {
            tongue.spat++;
            RockFx.pop(level, at.add(0.0, 0.7, 0.0), "natron", 1, 0.14);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.SPARK, 0xFFFFFF, 1.0f),
                    at.x, at.y + 0.8, at.z, 4, 0.2, 0.2, 0.2, 0.05);
            RockFx.sound(level, at, ModSounds.of("act.event.ahuna.spit"), 0.9f, 1.3f);
        }
        // The new front stands on the placed ice, remembers this move as its direction and keeps
        // its lobe.
        return new Front(to, move[0], move[1], front.lobe);
    }

    /** Запекает клетку в рассольный лёд, изредка — в соль Оккатора. */
    private static void glaze(ServerLevel level, VentsFormations formations, Tongue tongue,
                              BlockPos pos, long until, RandomSource random, float natron) {
        // Only bare ground is converted: existing ice or salt is left alone, and the block above
        // must be air or brine ice.
        BlockState state = level.getBlockState(pos);
        if (!RockFx.ground(state) || state.is(RockFx.block("brine_ice")) || state.is(RockFx.block("occator_salt"))
                || !(level.getBlockState(pos.above()).isAir()
                || level.getBlockState(pos.above()).is(RockFx.block("brine_ice")))) {
            return;
        }
        // natron scales a 35% chance of occator salt instead of brine ice.
        BlockState covering = random.nextFloat() < natron * 0.35f
                ? block("occator_salt") : block("brine_ice");
        formations.replace(level, pos, state, covering, until, ID, tongue.group);
    }

    /** Замедление, заморозка и урон холодом — не чаще раза в 80 тиков на существо. */
    private static void grip(ServerLevel level, State state, LivingEntity entity, long time) {
        Long last = state.frozen.get(entity);
        // One grip per creature per 80 ticks, however many fronts reach it.
        if (last != null && time - last < 80) {
            return;
        }
        state.frozen.put(entity, time);
        // Slowness lasts 60 ticks at amplifier 6, without ambient flag or particles, with its icon
        // shown.
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 6, false, false, true));
        if (entity.canFreeze()) {
            // Max keeps a creature already frozen longer from being shortened.
            entity.setTicksFrozen(Math.max(entity.getTicksFrozen(), entity.getTicksRequiredToFreeze() + 70));
        }
        entity.hurtServer(level, level.damageSources().freeze(), 2.0f);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 1.2f),
                entity.getX(), entity.getY() + 0.3, entity.getZ(), 14, 0.35, 0.3, 0.35, 0.05);
        RockFx.sound(level, entity.position(), ModSounds.of("act.event.ahuna.grip"), 1.0f, 1.1f);
    }

    /**
     * Turns the front's cell into natron ore under its lobe; the stardust prize is added only if
     * the ore actually took.
     */
    private static void knot(ServerLevel level, Tongue tongue, Front front, long until) {
        BlockPos pos = front.pos;
        Block salt = RockFx.block("natron_ore");
        VentsFormations.of(level).reshape(level, ID, front.lobe, Map.of(pos, salt.defaultBlockState()), until);
        if (level.getBlockState(pos).is(salt)) {
            Prizes.add(level, pos, salt, "stardust", 1, 2, until - 1, ID, DUST_LIMIT);
        }
        Vec3 at = Vec3.atCenterOf(pos);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 1.4f),
                at.x, at.y, at.z, 18, 0.5, 0.5, 0.5, 0.08);
        RockFx.emit(level, RockFx.fx(BossParticle.Kind.SPARK, 0xFFFFFF, 1.3f),
                at.x, at.y + 0.4, at.z, 6, 0.3, 0.3, 0.3, 0.02);
        RockFx.sound(level, at, ModSounds.of("act.event.ahuna.knot"), 1.2f, 0.9f);
    }

    private static long until(Events.@Nullable Active active, long time, RandomSource random) {
        // Example: at time 1000 with an active event ending at 1100, max(1200, 1100) = 1200, plus
        // 0–159; with no active event the base is 3400.
        long end = active != null ? active.end() : time + 2400;
        return Math.max(time + 200, end) + random.nextInt(160);
    }

    private static BlockState block(String name) {
        return RockFx.block(name).defaultBlockState();
    }

    /** Лёд растаял — облачко пара и немного инея. */
    static void melted(ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.nextFloat() < 0.35f) {
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.WISP, 0xE8F2F8, 0.8f),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.02);
            RockFx.emit(level, RockFx.fx(BossParticle.Kind.HOAR, ICE, 0.9f),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.03);
        }
    }

    /** Ближайшее устье или фронт активного языка, иначе ближайший узел с наградой. */
    static @Nullable Vec3 focus(ServerLevel level, Vec3 from) {
        State state = STATES.get(level);
        Vec3 best = null;
        if (state != null) {
            for (Tongue tongue : state.tongues) {
                List<BlockPos> points = new ArrayList<>();
                points.add(tongue.vent);
                tongue.fronts.forEach(front -> points.add(front.pos));
                for (BlockPos point : points) {
                    Vec3 at = Vec3.atCenterOf(point);
                    if (!tongue.done && (best == null || at.distanceToSqr(from) < best.distanceToSqr(from))) {
                        best = at;
                    }
                }
            }
        }
        if (best == null) {
            BlockPos knot = Prizes.nearest(level, ID, from);
            best = knot == null ? null : Vec3.atCenterOf(knot);
        }
        return best;
    }

    /** Точка на шаг впереди ближайшего движущегося фронта. */
    static @Nullable Vec3 ahead(ServerLevel level, Vec3 from) {
        State state = STATES.get(level);
        Front best = null;
        if (state != null) {
            for (Tongue tongue : state.tongues) {
                if (tongue.length > LENGTH - 6) {
                    continue;
                }
                for (Front front : tongue.fronts) {
                    if (!tongue.done && (front.dx != 0 || front.dz != 0)) {
                        if (best == null || Vec3.atCenterOf(front.pos).distanceToSqr(from)
                                < Vec3.atCenterOf(best.pos).distanceToSqr(from)) {
                            best = front;
                        }
                    }
                }
            }
        }
        if (best == null) {
            return null;
        }
        BlockPos to = RockFx.below(level, best.pos.getX() + best.dx, best.pos.getY() + 1,
                best.pos.getZ() + best.dz, 5);
        return to == null ? null : new Vec3(to.getX() + 0.5, to.getY() + 1.0, to.getZ() + 0.5);
    }

    /**
     * Debug summary such as "tongues 1/3 fronts 2": unfinished over all kept tongues, then the
     * total front count.
     */
    static String state(ServerLevel level) {
        State state = STATES.get(level);
        if (state == null) {
            return "tongues 0";
        }
        long alive = state.tongues.stream().filter(t -> !t.done).count();
        int fronts = state.tongues.stream().mapToInt(t -> t.fronts.size()).sum();
        return "tongues " + alive + "/" + state.tongues.size() + " fronts " + fronts;
    }

    /**
     * Discards the level's vents, tongues, player timers and grip cooldowns.
     */
    static void forget(ServerLevel level) {
        STATES.remove(level);
    }
}
