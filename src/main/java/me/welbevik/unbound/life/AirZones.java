package me.welbevik.unbound.life;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The <b>atmosphere zones</b> that a block can hold around itself to keep
 * breathable air.
 * <p>
 * Each zone is keyed by the position of the block holding it. The zones are
 * <b>temporary</b>: the block has to renew its zone periodically, otherwise
 * the zone expires by itself after {@link #LIFE} ticks.
 * <p>
 * A zone is either a {@link Sphere} or a {@link Room} (a set of
 * {@link Room#cells block positions}); whatever the shape,
 * {@link #covers(ServerLevel, Vec3)} answers one question: <b>is this point safe?</b>
 */
public final class AirZones {

    /** How many <b>ticks</b> a zone lives unless it is renewed. */
    public static final int LIFE = 50;

    /**
     * Weak keys let an unloaded level drop its zones; one instance per level.
     */
    private static final Map<ServerLevel, AirZones> ALL = new WeakHashMap<>();

    /** A region with <b>breathable air</b>. */
    public sealed interface Zone permits Sphere, Room {
        boolean covers(Vec3 pos);
    }

    /** A <b>round</b> region. */
    public record Sphere(Vec3 center, double radius) implements Zone {
        /**
         * Squared distances avoid a square root, and a point exactly on the surface counts. Radius
         * 3 covers points up to squared distance 9.
         */
        @Override
        public boolean covers(Vec3 pos) { return pos.distanceToSqr(center) <= radius * radius; }
    }

    /** A region made of the listed <b>block positions</b>. */
    public record Room(LongSet cells) implements Zone {
        /**
         * Floor, not a plain cast, so negative coordinates land in the right block: x = -0.5 gives
         * block -1, where a cast would give 0.
         */
        @Override
        public boolean covers(Vec3 pos) {
            // the block position containing the point
            return cells.contains(BlockPos.asLong(
                    (int) Math.floor(pos.x),
                    (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z)));
        }
    }

    private record Held(Zone zone, long until) {}

    private final Map<BlockPos, Held> zones = new HashMap<>();

    private AirZones() {}

    public static AirZones of(ServerLevel level) {
        return ALL.computeIfAbsent(level, k -> new AirZones());
    }

    /**
     * Holds {@code zone} for the block {@code id} - <b>it must be renewed
     * periodically</b>, otherwise it expires by itself.
     */
    public void hold(ServerLevel level, BlockPos id, Zone zone) {
        // The key is made immutable so a mutable position cannot change it later. Renewing
        // replaces the zone and resets the deadline to now + 50.
        zones.put(id.immutable(), new Held(zone, level.getGameTime() + LIFE));
    }

    /** <b>Ends</b> the zone of the block {@code id} now, without waiting for expiry. */
    public void close(BlockPos id) { zones.remove(id); }

    /**
     * Is it possible to <b>breathe</b> here? Asks the {@link Stations stations}
     * first, then the held zones, sweeping out the expired ones.
     */
    public boolean covers(ServerLevel level, Vec3 pos) {
        // Stations are asked before the empty check, so they give air even when no zone is held.
        if (Stations.air(level.dimension(), pos)) return true;
        if (zones.isEmpty()) return false;
        long now = level.getGameTime();
        // A zone still counts on its deadline tick. Lapsed zones are only swept here, so they stay
        // in the map until something asks.
        zones.values().removeIf(held -> held.until < now);
        for (Held held : zones.values()) if (held.zone.covers(pos)) return true;
        return false;
    }
}
