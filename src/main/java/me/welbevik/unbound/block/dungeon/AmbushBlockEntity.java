/*
 * Runs a server-side ambush that cycles through idle, active and done: serverTick checks for
 * players, start seals the room with bars, prepare picks spawn spots, spawnWave spawns the mobs,
 * and the next wave comes once the tracked survivors are gone. The wave list is kept as text and
 * parsed again whenever it is needed, so only the text, the cleared-wave count, the bar positions
 * and the survivor UUIDs persist. An active run is saved as idle, so after a reload the idle
 * branch removes the bars and survivors and the run starts again from the first wave not yet
 * cleared. strays and restless deal with survivors that leave the room or stop fighting, so a wave
 * cannot stall forever.
 */
package me.welbevik.unbound.block.dungeon;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ambush core: when a player enters the room above it, the room is sealed with bars and waves of
 * mobs are spawned one after another. When every wave is beaten the bars go and the puzzle group
 * opens. If all players leave for too long, the ambush resets and rests; beaten waves stay beaten.
 *
 * <p>Waves are written like {@code mob*3+mob}, separated by {@code ;}.
 */
public class AmbushBlockEntity extends BlockEntity {
    /**
     * State codes; ACTIVE is never written to disk, because saveAdditional stores it as IDLE.
     */
    private static final int IDLE = 0, ACTIVE = 1, DONE = 2;
    /**
     * All durations are game ticks; WAVE_CAP bounds both a single count and a whole wave's size in
     * parse.
     */
    private static final int PAUSE = 40, PATIENCE = 300, WAVE_CAP = 8,
            STRAY = 200, LULL = 300, REEMERGE = 200;
    /**
     * REACH is compared squared against the distance from a mob's hull to a player's eyes;
     * OVERHEAD is the height above a player's feet within which an airborne mob still counts as
     * reachable.
     */
    private static final double REACH = 3.0, OVERHEAD = 4.0;

    /**
     * Configuration: the wave text, the room's half-width and height above the core, and the
     * puzzle group opened on finish; loadAdditional clamps radius to 2..14 and height to 2..12.
     */
    private String waves = "";
    private int radius = 6;
    private int height = 5;
    private String group = "";

    private int state = IDLE;
    /**
     * Game time before which an idle core will not start again; a reset sets it 600 ticks ahead.
     */
    private long rest;
    /**
     * Number of waves already cleared; start resumes at this index, so progress survives resets
     * and reloads.
     */
    private int beaten;
    /**
     * Packed positions of the bars this core placed, so release only touches those cells.
     */
    private List<Long> bars = new ArrayList<>();
    /**
     * Zero-based index of the current wave; it is not saved and start rebuilds it from beaten.
     */
    private int wave;
    /**
     * While spots is non-empty this is the spawn time; after a spawn it is the earliest time the
     * wave may count as cleared.
     */
    private long nextAt;
    /**
     * Time of the first 10-tick check that found the room empty; -1 while a player is present.
     */
    private long quietSince = -1;
    /** When every survivor was first seen outside the room; -1 while one is inside. */
    private long straySince = -1;

    /**
     * Non-empty only while a wave is waiting to spawn; entry i is where the i-th mob of the wave
     * appears.
     */
    private final List<BlockPos> spots = new ArrayList<>();
    /**
     * UUIDs of this run's mobs still thought alive; they are saved so a reloaded core can discard
     * them.
     */
    private final List<UUID> spawned = new ArrayList<>();
    /** Per survivor: when it last fought, so idle ones that cannot reach a player get brought back. */
    private final Map<UUID, Lull> lulls = new HashMap<>();
    /**
     * Count of teleports, used only by describe and not saved.
     */
    private int reemerged;

    /** Idle tracking for one spawned mob. */
    private static final class Lull {
        /**
         * Time of the last sign of fighting, reset by restless whenever the mob is active.
         */
        long since;
        /**
         * Time of the last teleport; it starts REEMERGE ticks in the past so the first teleport is
         * not held back.
         */
        long moved;
        /**
         * Health and last-hurt-mob timestamp from the previous check, compared by restless to
         * detect fighting.
         */
        float health;
        int struck;

        Lull(long now, LivingEntity entity) {
            since = now;
            moved = now - REEMERGE;
            health = entity.getHealth();
            struck = entity.getLastHurtMobTimestamp();
        }
    }

    public AmbushBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AMBUSH.get(), pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("waves", waves);
        out.putInt("radius", radius);
        out.putInt("height", height);
        out.putString("group", group);
        // Saving ACTIVE as IDLE means a reload never resumes mid-wave; wave, spots and lulls are
        // not saved at all.
        out.putInt("state", state == ACTIVE ? IDLE : state);
        out.putLong("rest", rest);
        out.putInt("beaten", beaten);
        out.store("bars", Codec.LONG.listOf(), this.bars);
        if (!spawned.isEmpty()) out.store("spawned", UUIDUtil.CODEC.listOf(), this.spawned);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        waves = in.getStringOr("waves", "");
        radius = Math.clamp(in.getIntOr("radius", 6), 2, 14);
        height = Math.clamp(in.getIntOr("height", 5), 2, 12);
        group = in.getStringOr("group", "");
        state = in.getIntOr("state", IDLE);
        rest = in.getLongOr("rest", 0L);
        beaten = Math.max(0, in.getIntOr("beaten", 0));
        // Copied into a new list because start and release clear and add to it.
        bars = new ArrayList<>(in.read("bars", Codec.LONG.listOf()).orElse(List.of()));
        spawned.clear();
        spawned.addAll(in.read("spawned", UUIDUtil.CODEC.listOf()).orElse(List.of()));
    }

    /**
     * Turns the wave text into one list of entity names per wave; for example
     * "zombie*3+skeleton;creeper" gives [[zombie, zombie, zombie, skeleton], [creeper]]. Empty
     * pieces and empty waves are dropped, so wave indices count only non-empty waves.
     */
    private List<List<String>> parse() {
        List<List<String>> result = new ArrayList<>();
        for (String one : waves.split(";")) {
            List<String> mobs = new ArrayList<>();
            for (String part : one.split("\\+")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) continue;
                int star = trimmed.indexOf('*');
                String kind = star < 0 ? trimmed : trimmed.substring(0, star).trim();
                // A count is clamped to 1..WAVE_CAP, so "zombie*20" yields 8 zombies; text after
                // the star that is not an integer makes Integer.parseInt throw.
                int times = star < 0 ? 1 : Math.clamp(Integer.parseInt(trimmed.substring(star + 1).trim()), 1, WAVE_CAP);
                for (int i = 0; i < times; i++) mobs.add(kind);
            }
            while (mobs.size() > WAVE_CAP) mobs.removeLast();
            if (!mobs.isEmpty()) result.add(mobs);
        }
        return result;
    }

    /** The room above the core, narrowed by {@code shrink} on each side (widened when negative). */
    private AABB inside(double shrink) {
        // With radius 6, shrink 0 and the core at x 0, the box runs from x -5.5 to 6.5; shrink 2
        // narrows it to -3.5..4.5, and height is never shrunk.
        BlockPos origin = getBlockPos();
        return new AABB(origin.getX() + 0.5 - radius + shrink, origin.getY() + 1,
                origin.getZ() + 0.5 - radius + shrink,
                origin.getX() + 0.5 + radius - shrink, origin.getY() + 1 + height,
                origin.getZ() + 0.5 + radius - shrink);
    }

    /**
     * Counts only living players not in creative or spectator mode; callers pass 2.0 to start, 0
     * to place spawns and -0.5 to test presence.
     */
    private List<Player> players(ServerLevel level, double shrink) {
        return level.getEntitiesOfClass(Player.class, inside(shrink),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());
    }

    void serverTick(ServerLevel level) {
        long now = level.getGameTime();
        BlockPos me = getBlockPos();

        if (state == DONE) return;
        if (state == IDLE) {
            // Clears bars and survivors left over from a reset or a reload; setPhase only writes
            // when the phase actually changes.
            if (!bars.isEmpty()) release(level); // left over from a run saved mid-wave
            setPhase(level, AmbushCoreBlock.Phase.IDLE);
            if (!spawned.isEmpty()) dismiss(level);
            // Only starts when someone is well inside the room.
            if (Math.floorMod(now + me.asLong(), 10) == 0 && now >= rest && !waves.isEmpty()
                    && !players(level, 2.0).isEmpty()) {
                start(level, now);
            }
            return;
        }

        // A pending wave shows particles every 5 ticks, with larger rings and the core rune on
        // every other burst.
        if (!spots.isEmpty()) {
            if (now >= nextAt) spawnWave(level);
            else if (Math.floorMod(now, 5) == 0) {
                boolean slow = Math.floorMod(now, 10) == 0; // rings and the core's rune every other burst
                if (slow) {
                    BlockPos core = getBlockPos();
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0xFF4A3A, 2.8f),
                            core.getX() + 0.5, core.getY() + 1.1, core.getZ() + 0.5, 1, 0, 0, 0, 0);
                    DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RUNE, 0xFF4A3A, 2.4f),
                            core.getX() + 0.5, core.getY() + 1.9, core.getZ() + 0.5, 1, 0, 0, 0, 0);
                }
                for (BlockPos spot : spots) {
                    double x = spot.getX() + 0.5, z = spot.getZ() + 0.5;
                    DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RUNE, 3.2f),
                            x, spot.getY() + 0.75, z, 1, 0, 0, 0, 0);
                    DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.SPARK, 1.0f),
                            x, spot.getY() + 0.25, z, 2, 0.28, 0.10, 0.28, 0.05);
                    if (slow) DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 2.2f),
                            x, spot.getY() + 0.12, z, 1, 0, 0, 0, 0);
                }
            }
        }
        // Everything below runs once per 10 ticks of game time.
        if (Math.floorMod(now, 10) != 0) return;

        if (players(level, -0.5).isEmpty()) {
            if (quietSince < 0) quietSince = now;
            else if (now - quietSince > PATIENCE) {
                state = IDLE;
                rest = now + 600;
                setPhase(level, AmbushCoreBlock.Phase.IDLE);
                release(level);
                dismiss(level);
                setChanged();
                return;
            }
        } else quietSince = -1;

        // Only once the wave has spawned and no new one is pending.
        if (spots.isEmpty()) {
            // Drop survivors that died or are no longer loaded.
            spawned.removeIf(id -> {
                Entity x = level.getEntity(id);
                return x == null || !x.isAlive();
            });
            strays(level, now);
            // Idle survivors that cannot reach anyone are brought back to the players.
            restless(level, now);
            // nextAt is spawn time plus 20, so a wave whose mobs all failed to spawn still counts
            // as cleared 20 ticks later.
            if (spawned.isEmpty() && now >= nextAt) {
                List<List<String>> plan = parse();
                // beaten is raised before the next wave is prepared so a reset after this point
                // keeps the cleared wave.
                beaten = wave + 1;
                setChanged();
                if (wave + 1 < plan.size()) {
                    wave++;
                    prepare(level, now + PAUSE);
                } else finish(level);
            }
        }
    }

    /**
     * Dismisses the wave once no survivor has been inside a loose version of the room for more
     * than STRAY ticks; an unloaded survivor counts as outside, and the wave then counts as
     * cleared.
     */
    private void strays(ServerLevel level, long now) {
        if (spawned.isEmpty()) {
            straySince = -1;
            return;
        }
        // The room widened by 1.5 on each side, with its top raised 3 and its bottom lowered 2.
        AABB generous = inside(-1.5).expandTowards(0, 3, 0).expandTowards(0, -2, 0);
        for (UUID id : spawned) {
            Entity x = level.getEntity(id);
            // One survivor still in the room keeps the whole wave.
            if (x != null && generous.contains(x.position())) {
                straySince = -1;
                return;
            }
        }
        if (straySince < 0) straySince = now;
        else if (now - straySince > STRAY) {
            dismiss(level);
            straySince = -1;
        }
    }

    /**
     * Survivors that have neither hurt nor been hurt for a while and cannot reach the nearest
     * player are teleported next to that player.
     */
    private void restless(ServerLevel level, long now) {
        // Forgets tracking for mobs no longer in spawned, so the map only holds current survivors.
        lulls.keySet().retainAll(spawned);
        if (spawned.isEmpty()) return;
        List<Player> inside = players(level, -0.5);
        if (inside.isEmpty()) return; // nobody to bring them to
        for (UUID id : spawned) {
            if (!(level.getEntity(id) instanceof LivingEntity living) || !living.isAlive()) continue;
            // The first check only records a baseline, so a new mob always starts its LULL
            // countdown from now.
            Lull lull = lulls.computeIfAbsent(id, t -> new Lull(now, living));
            // Active means it lost health, hit something new, is flashing from a hit, or hurt a
            // player inside within the last 12 ticks.
            boolean active = living.getHealth() < lull.health
                    || living.getLastHurtMobTimestamp() != lull.struck
                    || living.hurtTime > 0;
            for (Player player : inside) active |= player.getLastHurtByMob() == living
                    && player.tickCount - player.getLastHurtByMobTimestamp() <= 12;
            lull.health = living.getHealth();
            lull.struck = living.getLastHurtMobTimestamp();
            if (active) {
                lull.since = now;
                continue;
            }
            // Needs LULL idle ticks and REEMERGE ticks since its last teleport.
            if (now - lull.since < LULL || now - lull.moved < REEMERGE) continue;
            // Picks the inside player nearest to the mob.
            Player player = inside.getFirst();
            for (Player pawn : inside)
                if (pawn.distanceToSqr(living) < player.distanceToSqr(living)) player = pawn;
            if (reachable(living, player, inside)) {
                // Still able to reach: look again after PAUSE.
                lull.since = now - LULL + PAUSE;
                continue;
            }
            reemerge(level, living, player);
            lull.since = now;
            lull.moved = now;
        }
    }

    /**
     * Whether the mob can still get at the player: close to someone, falling or swimming not too
     * far above the player, or with a path to them. Outside the room it cannot.
     */
    private boolean reachable(LivingEntity living, Player player, List<Player> inside) {
        AABB hull = living.getBoundingBox();
        for (Player pawn : inside)
            if (hull.distanceToSqr(pawn.getEyePosition()) <= REACH * REACH) return true;
        boolean enclosed = inside(-1.5).expandTowards(0, 3, 0).expandTowards(0, -2, 0)
                .contains(living.position());
        if (!enclosed) return false;
        // An airborne mob counts as reachable if its bottom is at most OVERHEAD blocks above the
        // player's feet.
        if (!living.onGround() && !living.isInLiquid())
            return hull.minY - player.getY() <= OVERHEAD;
        if (living instanceof Mob mob) {
            // Asks the mob's own navigation for a path to the player and requires that the path
            // actually reaches them.
            Path route = mob.getNavigation().createPath(player, 3);
            return route != null && route.canReach();
        }
        // A grounded living entity that is not a Mob has no navigation and is always treated as
        // reachable.
        return true;
    }

    /** Room for a mob: two clear blocks over solid ground, and no fluid. */
    private static boolean free(ServerLevel level, BlockPos spot) {
        // A spot fits only if it and the block above have no collision, the block below does, and
        // the spot holds no fluid.
        return level.getBlockState(spot).getCollisionShape(level, spot).isEmpty()
                && level.getBlockState(spot.above()).getCollisionShape(level, spot.above()).isEmpty()
                && !level.getBlockState(spot.below()).getCollisionShape(level, spot.below()).isEmpty()
                && level.getBlockState(spot).getFluidState().isEmpty();
    }

    /** Teleports the mob to a free spot near the player inside the room and sets it on them. */
    private void reemerge(ServerLevel level, LivingEntity living, Player player) {
        RandomSource random = level.getRandom();
        BlockPos me = getBlockPos();
        BlockPos best = null;
        // Up to 60 tries at random bearings, 2.5 to 5 blocks from the player.
        for (int attempt = 0; attempt < 60 && best == null; attempt++) {
            double bearing = random.nextDouble() * Math.PI * 2;
            double reach = 2.5 + random.nextDouble() * 2.5;
            int x = (int) Math.floor(player.getX() + Math.cos(bearing) * reach);
            int z = (int) Math.floor(player.getZ() + Math.sin(bearing) * reach);
            // The offset from the core must be strictly under radius on each axis; with radius 6
            // that allows -5..5.
            if (Math.abs(x - me.getX()) >= radius || Math.abs(z - me.getZ()) >= radius) continue;
            // From just above the player's feet down to two below.
            for (int drop = 1; drop >= -2 && best == null; drop--) {
                BlockPos spot = new BlockPos(x, player.getBlockY() + drop, z);
                // Candidates must lie between one block above the core and the room's height above
                // it.
                if (spot.getY() > me.getY() && spot.getY() <= me.getY() + height
                        && free(level, spot)) best = spot;
            }
        }
        if (best == null) best = me.above(); // fall back to the top of the core
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.DUST, 0xB0ABA2, 1.1f),
                living.getX(), living.getY() + 0.3, living.getZ(), 3, 0.4, 0.2, 0.4, 0.02);
        // Stopping navigation and motion before the teleport keeps the mob from carrying on its
        // old route or speed.
        if (living instanceof Mob mob) mob.getNavigation().stop();
        living.setDeltaMovement(Vec3.ZERO);
        living.teleportTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
        // Clears accumulated fall distance so the teleport does not lead to fall damage.
        living.resetFallDistance();
        if (living instanceof Mob mob && !player.isCreative()) mob.setTarget(player);
        double x = best.getX() + 0.5, z = best.getZ() + 0.5;
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RUNE, 3.2f), x, best.getY() + 0.75, z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 2.2f), x, best.getY() + 0.12, z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.DUST, 0xB0ABA2, 1.1f), x, best.getY() + 0.3, z, 3, 0.4, 0.2, 0.4, 0.02);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GRIT, 0x9C9AA8, 1.0f), x, best.getY() + 0.2, z, 6, 0.3, 0.1, 0.3, 0.06);
        level.playSound(null, best, ModSounds.of("act.dungeon.ambush.rise"), SoundSource.HOSTILE, 1.0f, 0.9f);
        reemerged++;
    }

    /**
     * Seals the room and schedules the first uncleared wave; if the parsed plan has no waves left,
     * it finishes at once.
     */
    private void start(ServerLevel level, long now) {
        BlockPos me = getBlockPos();
        List<List<String>> plan = parse();
        if (beaten >= plan.size()) {
            // Every wave already beaten: just open up.
            finish(level);
            return;
        }

        state = ACTIVE;
        wave = beaten;
        quietSince = -1;
        straySince = -1;
        spawned.clear();
        lulls.clear();
        bars.clear();

        // Bars on a ring one block outside the room, three high, wherever the way is open.
        int r = radius + 1;
        BlockState barBlock = ModBlocks.AMBUSH_BARS.get().defaultBlockState();
        for (int i = -r; i <= r; i++) {
            for (int[] side : new int[][]{{i, -r}, {i, r}, {-r, i}, {r, i}}) {
                for (int dy = 1; dy <= 3; dy++) {
                    BlockPos cell = me.offset(side[0], dy, side[1]);
                    BlockState was = level.getBlockState(cell);
                    // Solid and fluid cells are skipped, so walls and water are left as they are
                    // and never recorded.
                    if (!was.getCollisionShape(level, cell).isEmpty() || !was.getFluidState().isEmpty()) continue;
                    level.setBlock(cell, barBlock, Block.UPDATE_ALL);
                    bars.add(cell.asLong());
                    if (dy == 2) DungeonFx.emit(level,
                            DungeonFx.particle(level, BossParticle.Kind.SPARK, 1.1f),
                            cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5, 4, 0.3, 0.5, 0.3, 0.05);
                }
            }
        }
        setPhase(level, AmbushCoreBlock.Phase.ALARM);

        level.playSound(null, me, ModSounds.of("act.dungeon.ambush"), SoundSource.HOSTILE, 1.4f, 0.8f);
        level.playSound(null, me, ModSounds.layer(SoundEvents.BELL_RESONATE), SoundSource.BLOCKS, 1.0f, 0.6f);
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 3.0f),
                me.getX() + 0.5, me.getY() + 1.1, me.getZ() + 0.5, 1, 0, 0, 0, 0);

        // The first wave spawns PAUSE ticks after the alarm.
        prepare(level, now + PAUSE);
        setChanged();
    }

    /**
     * Picks a spawn spot for each mob of the current wave, away from players when it can, and
     * schedules the spawn for {@code at}.
     */
    private void prepare(ServerLevel level, long at) {
        spots.clear();
        List<List<String>> plan = parse();
        // A wave index past the plan leaves spots empty, so the tick goes straight to the
        // clearance check.
        if (wave >= plan.size()) return;
        RandomSource random = level.getRandom();
        BlockPos me = getBlockPos();
        List<Player> party = players(level, 0);
        for (int i = 0; i < plan.get(wave).size(); i++) {
            BlockPos spot = null;
            for (int attempt = 0; attempt < 40 && spot == null; attempt++) {
                // With radius 6, nextInt(11) gives 0..10 and the offset becomes -5..5.
                BlockPos candidate = me.offset(random.nextInt(radius * 2 - 1) - radius + 1, 1,
                        random.nextInt(radius * 2 - 1) - radius + 1);
                if (!free(level, candidate) || spots.contains(candidate)) continue;
                boolean underfoot = false;
                for (Player player : party)
                    underfoot |= player.distanceToSqr(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5) < 16;
                if (!underfoot || attempt > 30) spot = candidate;
            }
            spots.add(spot == null ? me.above() : spot);
        }
        nextAt = at;
    }

    /**
     * Spawns each mob of the current wave at its matching spot, targets the nearest player and
     * tracks every created entity.
     */
    private void spawnWave(ServerLevel level) {
        List<List<String>> plan = parse();
        List<String> mobs = wave < plan.size() ? plan.get(wave) : List.of();
        Player target = level.getNearestPlayer(getBlockPos().getX() + 0.5, getBlockPos().getY() + 1,
                getBlockPos().getZ() + 0.5, radius * 2.0, false);
        for (int i = 0; i < mobs.size() && i < spots.size(); i++) {
            String kind = mobs.get(i);
            // Names without a namespace are resolved with ModCommon.id; unknown types are skipped
            // without a spawn.
            Identifier id = kind.contains(":") ? Identifier.parse(kind) : ModCommon.id(kind);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            BlockPos spot = spots.get(i);
            if (type == null) continue;
            Entity spawnedEntity = type.create(level, EntitySpawnReason.EVENT);
            if (spawnedEntity == null) continue;
            // Places the entity at the spot's centre with a random yaw and zero pitch.
            spawnedEntity.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                    level.getRandom().nextFloat() * 360f, 0);
            if (spawnedEntity instanceof Mob mob) {
                // finalizeSpawn is applied before addFreshEntity, with the spawn spot's local
                // difficulty.
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), EntitySpawnReason.EVENT, null);
                if (target != null && !target.isCreative()) mob.setTarget(target);
            }
            level.addFreshEntity(spawnedEntity);
            // The UUID is tracked for any entity type, not only Mob.
            spawned.add(spawnedEntity.getUUID());

            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.DUST, 0xB0ABA2, 1.1f),
                    spot.getX() + 0.5, spot.getY() + 0.3, spot.getZ() + 0.5, 3, 0.4, 0.2, 0.4, 0.02);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.GRIT, 0x9C9AA8, 1.0f),
                    spot.getX() + 0.5, spot.getY() + 0.2, spot.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.06);
            level.playSound(null, spot, ModSounds.of("act.dungeon.ambush.rise"),
                    SoundSource.HOSTILE, 1.0f, 0.9f);
        }
        // Clearing spots marks the wave as spawned, and the 20-tick delay keeps the next clearance
        // check from running at once.
        spots.clear();
        nextAt = level.getGameTime() + 20;
        setChanged();
    }

    /**
     * DONE is saved as is and serverTick returns early for it, so a finished core stays finished.
     */
    private void finish(ServerLevel level) {
        BlockPos me = getBlockPos();
        state = DONE;
        release(level);
        setPhase(level, AmbushCoreBlock.Phase.DONE);
        level.playSound(null, me, ModSounds.of("act.dungeon.ambush.done"), SoundSource.BLOCKS, 1.2f, 1.0f);
        level.playSound(null, me, ModSounds.layer(SoundEvents.BELL_BLOCK), SoundSource.BLOCKS, 0.8f, 1.4f);
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 2.5f),
                me.getX() + 0.5, me.getY() + 1.1, me.getZ() + 0.5, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.SPARK, 1.2f),
                me.getX() + 0.5, me.getY() + 1.5, me.getZ() + 0.5, 14, 0.6, 0.6, 0.6, 0.1);
        // Opens the named puzzle group within radius + 8 blocks of the core.
        if (!group.isEmpty()) Puzzles.openWithin(level, me, group, radius + 8);
        setChanged();
    }

    private void dismiss(ServerLevel level) {
        // Survivors not loaded yet are kept, so a later tick can still remove them.
        if (spawned.removeIf(id -> {
            Entity old = level.getEntity(id);
            if (old == null) return false;
            if (old.isAlive()) {
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.DUST, 0xB0ABA2, 1.1f),
                        old.getX(), old.getY() + 0.3, old.getZ(), 3, 0.4, 0.2, 0.4, 0.02);
                old.discard();
            }
            return true;
        })) setChanged();
    }

    private void release(ServerLevel level) {
        // Only cells that still hold ambush bars are cleared, so blocks placed over them since are
        // kept.
        for (long packed : bars) {
            BlockPos cell = BlockPos.of(packed);
            if (level.getBlockState(cell).is(ModBlocks.AMBUSH_BARS.get())) {
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                DungeonFx.crumble(level, cell);
            }
        }
        bars.clear();
    }

    private void setPhase(ServerLevel level, AmbushCoreBlock.Phase phase) {
        BlockState here = level.getBlockState(getBlockPos());
        // Writes only when the block is still a core and the phase differs, so the idle branch
        // does not update the block every tick.
        if (here.getBlock() instanceof AmbushCoreBlock && here.getValue(AmbushCoreBlock.PHASE) != phase) {
            level.setBlock(getBlockPos(), here.setValue(AmbushCoreBlock.PHASE, phase), Block.UPDATE_ALL);
        }
    }

    public String group() { return group; }

    /**
     * Builds a one-line status such as "active wave 2, beaten 1, 24 bars, 3 alive, 0 reemerged,
     * waves '...', group '...'", with the wave number shown one-based.
     */
    public String describe() {
        return (state == IDLE ? "idle" : state == ACTIVE ? "active wave " + (wave + 1) : "done")
                + ", beaten " + beaten + ", " + bars.size() + " bars, " + spawned.size() + " alive, "
                + reemerged + " reemerged"
                + ", waves '" + waves + "', group '" + group + "'";
    }
}
