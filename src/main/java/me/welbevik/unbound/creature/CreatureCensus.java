/*
 * Keeps, for each server level, a snapshot of where the countable creatures of each kind stand,
 * and answers spawn questions from it. The first query in a new game tick rebuilds the snapshot by
 * scanning all entities. arrived() then adds creatures that join in that same tick to both the
 * full list and the fresh list, and packNear reads the fresh list. space() measures headroom under
 * a kind's spawn limit around the player nearest a position.
 */
package me.welbevik.unbound.creature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Positions of a level's counted creatures per kind, gathered once per game
 * tick.
 */
public final class CreatureCensus {

    /** Radius around the nearest player counted against the spawn limit. */
    public static final double NEAR = 128;

    private CreatureCensus() {
    }

    private static final class Census {
        /**
         * Starts at Long.MIN_VALUE so the first query never matches the game time and always
         * triggers a scan.
         */
        private long tick = Long.MIN_VALUE;
        private final Map<CreatureKind, List<Vec3>> where = new HashMap<>();
        /**
         * Holds only creatures added through arrived() during the current tick; it is cleared on
         * each rebuild.
         */
        private final Map<CreatureKind, List<Vec3>> fresh = new HashMap<>();
    }

    /**
     * Weak keys let unloaded levels drop out without explicit removal.
     */
    private static final Map<ServerLevel, Census> CENSUS = new WeakHashMap<>();

    private static Census of(ServerLevel level) {
        Census census = CENSUS.computeIfAbsent(level, l -> new Census());
        long t = level.getGameTime();
        // The snapshot is rebuilt once per game-time value; later calls in the same tick reuse the
        // lists.
        if (census.tick != t) {
            census.tick = t;
            census.where.clear();
            census.fresh.clear();
            Iterable<Entity> entities = level.getAllEntities();
            for (Entity e : entities) {
                if (!(e instanceof Creature creature) || !counted(creature)) {
                    continue;
                }
                census.where.computeIfAbsent(creature.kind(),
                        k -> new ArrayList<>()).add(creature.position());
            }
        }
        return census;
    }

    /** Only living, despawnable, non-boss creatures count. */
    public static boolean counted(Creature creature) {
        return creature.isAlive() && !creature.isPersistenceRequired()
                && !creature.requiresCustomPersistence()
                && !creature.kind().isBoss();
    }

    /** Living members of {@code kind} within {@code radius} horizontal blocks of a point. */
    public static int around(ServerLevel level, CreatureKind kind,
            double x, double z, double radius) {
        List<Vec3> positions = of(level).where.get(kind);
        if (positions == null) {
            return 0;
        }
        double sq = radius * radius;
        int count = 0;
        for (Vec3 pos : positions) {
            double dx = pos.x - x;
            double dz = pos.z - z;
            // Squared distances are compared so no square root is needed; only x and z count, so
            // height is ignored.
            if (dx * dx + dz * dz <= sq) {
                count++;
            }
        }
        return count;
    }

    public static boolean room(ServerLevel level, CreatureKind kind, BlockPos pos) {
        return space(level, kind, pos) > 0;
    }

    /** Headroom under the spawn limit, counted from the nearest player. */
    public static int space(ServerLevel level, CreatureKind kind, BlockPos pos) {
        // A kind without spawn settings has no headroom.
        if (kind.spawn() == null) {
            return 0;
        }
        Player near = level.getNearestPlayer(pos.getX() + 0.5, pos.getY(),
                pos.getZ() + 0.5, -1.0, false);
        if (near == null) {
            return 0;
        }
        // Can go negative when a kind is over its limit: a limit of 8 with 10 nearby gives -2, and
        // room() only checks for a value above zero.
        return kind.spawn().limit() - around(level, kind, near.getX(), near.getZ(), NEAR);
    }

    /** Horizontal and vertical reach within which a fresh arrival counts as a pack. */
    private static final double PACK = 16;

    public static boolean packNear(ServerLevel level, CreatureKind kind, BlockPos pos) {
        List<Vec3> positions = of(level).fresh.get(kind);
        if (positions == null) {
            return false;
        }
        for (Vec3 p : positions) {
            double dx = p.x - (pos.getX() + 0.5);
            double dz = p.z - (pos.getZ() + 0.5);
            // Within 16 blocks horizontally of the block centre and 16 blocks vertically.
            if (dx * dx + dz * dz <= PACK * PACK
                    && Math.abs(p.y - pos.getY()) <= PACK) {
                return true;
            }
        }
        return false;
    }

    /** A new creature joined the level this tick; add it to this tick's counts. */
    public static void arrived(ServerLevel level, Creature creature) {
        Census census = CENSUS.get(level);
        // Only updates a census already built this tick; an arrival before any query in this tick
        // is recorded nowhere, so fresh misses it.
        if (census != null && census.tick == level.getGameTime() && counted(creature)) {
            census.where.computeIfAbsent(creature.kind(),
                    k -> new ArrayList<>()).add(creature.position());
            census.fresh.computeIfAbsent(creature.kind(),
                    k -> new ArrayList<>()).add(creature.position());
        }
    }
}
