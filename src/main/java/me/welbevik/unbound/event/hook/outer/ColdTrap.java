/*
 * Keeps per-level trap state and, on each tick, schedules new domes near players, moves every dome
 * through warning, sealing, reddening and removal by its age, and checks once per 20 game ticks
 * whether any player stands inside a sealed dome. Shell blocks are placed and reshaped through the
 * level's VentsFormations layer under this event's ID and the dome's group, and the trapped check
 * reads that layer back to judge how intact a dome is. A new event run, seen as a changed start
 * time, clears the schedules and stardust counts. The force and describe methods reuse the same
 * state for debugging.
 */
package me.welbevik.unbound.event.hook.outer;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Cold Trap &mdash; an Outer event that drops domes of methane ice around
 * players. A spot is warned first, then sealed into a thirteen-block shell;
 * sealing an empty dome leaves a drop inside, and later the shell reddens
 * into tholin crust. A player standing inside a sealed dome is chilled, then
 * frozen, and finally breaks out through the wall they face.
 *
 * <p>The shell blocks live in a {@link VentsFormations} layer and expire with
 * the dome.
 */
public final class ColdTrap {
    /**
     * Used both to look up the running event and as the formation layer key for shell blocks.
     */
    public static final String ID = "cold_trap";

    /** ticks of warning before the dome seals */
    public static final int WARN = 50;
    /** ticks after sealing before the shell reddens */
    public static final int REDDEN = 400;
    /** ticks after sealing before the dome is dropped */
    public static final int LIFE = 700;
    /** ticks between cue refreshes */
    private static final int CUE_EVERY = 40;
    /** trapped checks (one per second) before the wall breaks open */
    private static final int HOLD = 12;

    /** the 13 shell cells as (x, y, z) offsets from the dome center */
    public static final int[][] SHELL = {
        {-1, 0, -1}, {0, 0, -1}, {1, 0, -1},     // ring at floor level
        {-1, 0,  0},             {1, 0,  0},
        {-1, 0,  1}, {0, 0,  1}, {1, 0,  1},
        {0, 1, -1},              {-1, 1, 0}, {1, 1, 0}, {0, 1, 1},     // ring one up
        {0, 2, 0},  // roof
    };

    /**
     * Stardust drops allowed per dome owner in one event run; at the cap its pick weight drops to
     * zero.
     */
    private static final int DUST_CAP = 12;

    private static final int FROST = 0xE8F2FF;
    private static final int RED = 0xC0583C;

    /**
     * A dome is placed with formed set to placement time plus WARN, so its age is negative while
     * warning and reaches zero on the sealing tick; group numbers its formation blocks and its
     * crack ids.
     */
    private static final class Dome {
        final int group;
        final BlockPos center;
        final long formed;
        final UUID owner;
        boolean closed, reddened, cued;

        Dome(int group, BlockPos center, long formed, UUID owner) {
            this.group = group;
            this.center = center;
            this.formed = formed;
            this.owner = owner;
        }
    }

    /**
     * next holds each player's next gather time, dust holds stardust counts per owner, inside
     * holds consecutive trapped checks, and recent holds dome bottom centers, newest first.
     */
    private static final class State {
        final List<Dome> domes = new ArrayList<>();
        final Map<UUID, Long> next = new HashMap<>();
        final Map<UUID, Integer> dust = new HashMap<>();
        final Map<UUID, Integer> inside = new HashMap<>();
        final List<Vec3> recent = new ArrayList<>();
        int group;
        long run = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a level's state go once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private ColdTrap() {}

    public static void tick(ServerLevel level, float intensity, List<ServerPlayer> players) {
        var state = STATES.computeIfAbsent(level, l -> new State());
        var ev = Events.find(level, ID);
        // Only dust and next reset here; domes and trapped counters carry over into the new run.
        if (ev != null && ev.start() != state.run) {
            state.run = ev.start();
            state.dust.clear();
            state.next.clear();
        }
        long now = level.getGameTime();
        var random = level.getRandom();

        for (var player : players) {
            var id = player.getUUID();
            // A player seen for the first time waits 60 ticks before the first gather attempt.
            long next = state.next.computeIfAbsent(id, i -> now + 60);
            if (now < next) continue;
            // Example: a roll of 150 to 239 ticks divided by intensity, floored at 0.3, so
            // intensity 1 gives 150 to 239, intensity 2 gives 75 to 119, and 0.3 or lower gives
            // 500 to 796 after the long cast.
            state.next.put(id, now + (long) ((150 + random.nextInt(90)) / Math.max(0.3f, intensity)));
            gather(level, state, player, now, random, false);
        }

        for (var it = state.domes.iterator(); it.hasNext();) {
            var d = it.next();
            long age = now - d.formed;

            // The first tick sends a cue, then one every 40 ticks counted from placement, since
            // age plus WARN is the time since the dome was added.
            if (!d.cued || (age + WARN) % CUE_EVERY == 0) {
                d.cued = true;
                Outer.cue(level, 2, d.group, 0, d.center.getX() + 0.5, d.center.getY(),
                    d.center.getZ() + 0.5, age, 0, 0);
            }

            // warn runs every fourth warning tick but only sounds when age is a multiple of 20, so
            // the sounds land at ages -40 and -20.
            if (age < 0) {
                if ((-age) % 4 == 0) warn(level, d, age);
                continue;
            }
            // Sealing on the first tick with a non-negative age still happens if game time skips
            // past zero.
            if (!d.closed) {
                d.closed = true;
                close(level, state, d, random);
            }
            if (!d.reddened && age >= REDDEN) {
                d.reddened = true;
                redden(level, d);
            }
            // The shell blocks were given the same end time, formed plus LIFE, so they expire when
            // tracking stops.
            if (age >= LIFE) {
                it.remove();
            }
        }

        // The trapped counter therefore counts seconds rather than ticks.
        if (now % 20 == 0) {
            for (var player : players) {
                trapped(level, state, player);
            }
        }
    }

    /**
     * Tries up to eight spots, the first possibly right under the player, and
     * places a warned dome at the first one that fits.
     */
    private static void gather(ServerLevel level, State state, ServerPlayer player,
                               long now, RandomSource random, boolean forced) {
        for (int attempt = 0; attempt < 8; attempt++) {
            BlockPos at;
            // Without forced, the random roll happens only on the first attempt, and the player's
            // own spot needs both the 35% roll and the player standing on ground.
            if (attempt == 0 && (forced || random.nextFloat() < 0.35f && player.onGround())) {
                at = player.blockPosition();
            } else {
                at = Outer.around(level, player, 4, 12, 3, random);
            }
            if (at == null || !fits(level, state, at)) continue;

            // Pre-increment gives each dome a fresh group starting at 1, never reused within this
            // state.
            var dome = new Dome(++state.group, at, now + WARN, player.getUUID());
            state.domes.add(dome);
            // force reads the newest entry back as the placed spot.
            state.recent.addFirst(Vec3.atBottomCenterOf(at));
            while (state.recent.size() > 6) state.recent.removeLast();

            Outer.sound(level, Vec3.atCenterOf(at), ModSounds.of("act.event.trap.warn"), 1f, 0.7f);
            return;
        }
    }

    private static boolean fits(ServerLevel level, State state, BlockPos at) {
        // Checks in order: wild ground under the center, untouched surroundings, a flat 3x3 pad,
        // then spacing from live domes; distSqr is 3D, so offsets of 3 and 4 give 25 and pass.
        if (!Outer.wild(level.getBlockState(at.below()))) return false;
        if (!Outer.untouched(level, at.below(), 2, 1, 4)) return false;
        if (!flat(level, at)) return false;
        for (var other : state.domes) {
            if (other.center.distSqr(at) < 25) return false; // keep domes five blocks apart
        }
        return true;
    }

    /**
     * The 3x3 around the center needs ground beneath every column and three
     * blocks of air above that ground.
     */
    private static boolean flat(ServerLevel level, BlockPos at) {
        // The three air cells per column cover every shell height, floor ring through roof.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                var p = at.offset(x, 0, z);
                if (level.getBlockState(p.below()).isAir()) return false;
                if (!level.getBlockState(p).isAir()) return false;
                if (!level.getBlockState(p.above()).isAir()) return false;
                if (!level.getBlockState(p.above(2)).isAir()) return false;
            }
        }
        return true;
    }

    /** The warning before sealing: a snow step sound rising in pitch. */
    private static void warn(ServerLevel level, Dome dome, long age) {
        var spot = Vec3.atBottomCenterOf(dome.center);
        // Example: age -40 gives growth 0.2 and pitch 0.66; age -20 gives growth 0.6 and pitch
        // 0.78.
        float growth = 1f + age / (float) WARN;
        if (age % 20 == 0) {
            Outer.sound(level, spot, ModSounds.layer(SoundEvents.POWDER_SNOW_STEP),
                0.8f, 0.6f + growth * 0.3f);
        }
    }

    private static void close(ServerLevel level, State state, Dome dome, RandomSource random) {
        var formations = VentsFormations.of(level);
        var ice = Outer.block("methane_ice").defaultBlockState();
        // Same end time as the dome's removal age, so the layer and the list drop the dome
        // together.
        long till = dome.formed + LIFE;
        for (var off : SHELL) {
            formations.place(level, dome.center.offset(off[0], off[1], off[2]), ice,
                till, ID, dome.group);
        }

        var spot = Vec3.atBottomCenterOf(dome.center);

        // the drop only appears when nothing living is caught inside
        var caught = level.getEntitiesOfClass(LivingEntity.class,
            new AABB(dome.center).expandTowards(0, 1, 0),
            e -> e.isAlive() && !e.isSpectator());
        if (caught.isEmpty()) {
            // The count is kept per dome owner, the player whose gather placed the dome, not per
            // player nearby.
            int made = state.dust.getOrDefault(dome.owner, 0);
            String drop = Outer.pick(random,
                "stardust", made < DUST_CAP ? 55 : 0,
                "brine_ice", 25,
                "ammonia_crystal", 20);
            // Only a stardust pick counts toward the cap; the other drops are unlimited.
            if (drop.equals("stardust")) state.dust.put(dome.owner, made + 1);
            Outer.pop(level, spot.add(0, 0.2, 0), drop, 1, Vec3.ZERO);
        }

        Outer.sound(level, spot, ModSounds.of("act.event.trap.close"), 1.2f, 0.8f);
        Outer.sound(level, spot, ModSounds.layer(SoundEvents.GLASS_PLACE), 1.0f, 0.6f);
    }

    /** Turns the remaining shell blocks into tholin crust. */
    private static void redden(ServerLevel level, Dome dome) {
        var formations = VentsFormations.of(level);
        var tholin = Outer.block("tholin_crust").defaultBlockState();
        // Every position the layer still holds for this group maps to tholin, so the end time
        // stays formed plus LIFE.
        var map = new HashMap<BlockPos, BlockState>();
        for (var p : formations.blocks(ID, dome.group)) map.put(p, tholin);
        // With no shell blocks left, the burst and sound are skipped too.
        if (map.isEmpty()) return;
        formations.reshape(level, ID, dome.group, map, dome.formed + LIFE);

        var burst = Vec3.atBottomCenterOf(dome.center);
        Outer.emit(level, Outer.fx(BossParticle.Kind.DUST, RED, 1.6f),
            burst.x, burst.y + 1.5, burst.z, 4, 1.0, 0.8, 1.0, 0.02);
        Outer.sound(level, burst, ModSounds.of("act.event.trap.redden"), 0.8f, 0.7f);
    }

    /**
     * Checked once a second: a player standing in a sealed, mostly intact
     * dome is chilled, then takes freeze damage, then the wall they face
     * cracks and breaks open after HOLD checks.
     */
    private static void trapped(ServerLevel level, State state, ServerPlayer player) {
        var at = player.blockPosition();
        Dome inside = null;
        // Only sealed domes count; the player's block must be the center or the one above, and a
        // later dome in the list overrides an earlier match.
        for (var d : state.domes) {
            if (!d.closed) continue;
            if (d.center.equals(at) || d.center.above().equals(at)) inside = d;
        }

        var id = player.getUUID();
        // With 13 cells, fewer than 11 recorded blocks, so more than two missing, counts as broken
        // and resets the counter.
        if (inside == null || VentsFormations.of(level).blocks(ID, inside.group).size()
                < SHELL.length - 2) {
            state.inside.remove(id);
            return;
        }

        int held = state.inside.getOrDefault(id, 0) + 1;
        state.inside.put(id, held);

        Outer.chill(player, 50, 0.1f);

        var spot = player.position();
        Outer.emit(level, Outer.fx(BossParticle.Kind.RIME, FROST, 0.8f),
            spot.x, spot.y + 1.0, spot.z, 4, 0.3, 0.6, 0.3, 0.02);

        // With HOLD 12 this hurts on checks 6, 8 and 10, for three points of freeze damage in all.
        if (held >= HOLD / 2 && held % 2 == 0 && held <= HOLD - 2) {
            player.hurtServer(level, level.damageSources().freeze(), 1f);
        }

        var facing = player.getDirection();
        // Checks 9, 10 and 11 crack the wall, with strength (held minus 9 plus 1) times 3, giving
        // 3, 6 and 9.
        if (held >= HOLD - 3 && held < HOLD) {
            // crack progress on the two blocks in front grows with each check
            int strength = (held - (HOLD - 3) + 1) * 3;
            for (int rise = 0; rise <= 1; rise++) {
                // One step toward the player's horizontal facing and up zero or one lands on a
                // floor-ring and an upper-ring shell cell, such as (0,0,-1) and (0,1,-1) when
                // facing north.
                var hit = inside.center.relative(facing).above(rise);
                if (!shell(level, hit)) continue;
                level.destroyBlockProgress(crackId(inside, rise), hit, strength);
                // Pulling back 0.52 along the facing puts the particles just inside the dome, on
                // the wall's inner face.
                var seam = Vec3.atCenterOf(hit).add(
                    -facing.getStepX() * 0.52, 0, -facing.getStepZ() * 0.52);
                Outer.emit(level, Outer.fx(BossParticle.Kind.CRACK, 0xDFF4FF, 1.2f),
                    seam.x, seam.y, seam.z, 2, 0.2, 0.25, 0.2, 0.0);
                Outer.emit(level, Outer.fx(BossParticle.Kind.SHARD, 0xBFE6FF, 0.9f),
                    seam.x, seam.y, seam.z, 3, 0.2, 0.2, 0.2, 0.04);
            }
            Outer.sound(level, spot, ModSounds.of("act.event.trap.crack"),
                0.9f + held * 0.03f, 0.8f + (held - (HOLD - 3)) * 0.15f);
        }

        if (held >= HOLD) {
            for (int rise = 0; rise <= 1; rise++) {
                var hit = inside.center.relative(facing).above(rise);
                // Progress -1 clears the crack overlay whether or not the block is still there;
                // destroyBlock with false drops no item.
                level.destroyBlockProgress(crackId(inside, rise), hit, -1);
                if (shell(level, hit)) level.destroyBlock(hit, false);
            }
            var mouth = Vec3.atCenterOf(inside.center.relative(facing)).add(0, 0.5, 0);
            Outer.emit(level, Outer.fx(BossParticle.Kind.SHARD, 0xBFE6FF, 1.3f),
                mouth.x, mouth.y, mouth.z, 10, 0.4, 0.5, 0.4, 0.14);
            Outer.emit(level, Outer.fx(BossParticle.Kind.WISP, 0xDCE8FF, 1.6f),
                mouth.x, mouth.y, mouth.z, 4, 0.4, 0.4, 0.4, 0.03);
            Outer.sound(level, mouth, ModSounds.layer(SoundEvents.GLASS_BREAK), 1.2f, 0.7f);
            state.inside.remove(id);
        }
    }

    private static boolean shell(ServerLevel level, BlockPos p) {
        var state = level.getBlockState(p);
        return state.is(Outer.block("methane_ice")) || state.is(Outer.block("tholin_crust"));
    }

    /** Breaking-progress id for one of the two front wall blocks of a dome. */
    private static int crackId(Dome dome, int rise) {
        // Two ids per dome, one per rise, stepping down with group so domes never share an overlay
        // entry; group 1 gives -82,837,506 and -82,837,507.
        return -82_837_504 - dome.group * 2 - rise;
    }

    // --- force / debug ---------------------------------------------------------------

    @Nullable
    static Vec3 force(ServerLevel level, ServerPlayer player, boolean nearby) {
        // Returns the newest dome's bottom center if one was added, or null when no spot fit.
        var state = STATES.computeIfAbsent(level, l -> new State());
        int before = state.domes.size();
        if (nearby) {
            var at = player.blockPosition();
            // Each loop also stops once a dome is added, so at most one dome is placed per call.
            for (int ring = 0; ring <= 3 && state.domes.size() == before; ring++) {
                for (int dx = -ring; dx <= ring && state.domes.size() == before; dx++) {
                    for (int dz = -ring; dz <= ring && state.domes.size() == before; dz++) {
                        // Only the square ring's border is tried, so ring 0 is the player's column
                        // and ring 1 its eight neighbours, out to ring 3.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        int x = at.getX() + dx, z = at.getZ() + dz;
                        var spot = new BlockPos(x, Outer.top(level, x, z), z);
                        // The ground top found must sit within two blocks vertically of the
                        // player's block.
                        if (Math.abs(spot.getY() - at.getY()) <= 2 && fits(level, state, spot)) {
                            var dome = new Dome(++state.group, spot,
                                level.getGameTime() + WARN, player.getUUID());
                            state.domes.add(dome);
                            state.recent.addFirst(Vec3.atBottomCenterOf(spot));
                            Outer.sound(level, Vec3.atCenterOf(spot),
                                ModSounds.of("act.event.trap.warn"), 1f, 0.7f);
                        }
                    }
                }
            }
        } else {
            // forced makes the first attempt use the player's own block whatever the roll or
            // ground state.
            gather(level, state, player, level.getGameTime(), level.getRandom(), true);
        }
        return state.domes.size() > before ? state.recent.getFirst() : null;
    }

    /**
     * Returns "no state" for a level that neither tick nor force has touched yet.
     */
    static String describe(ServerLevel level, ServerPlayer player) {
        var state = STATES.get(level);
        if (state == null) return "no state";
        return "domes " + state.domes.size()
            + " blocks " + VentsFormations.of(level).count(ID)
            + " inside " + state.inside.getOrDefault(player.getUUID(), 0);
    }
}
