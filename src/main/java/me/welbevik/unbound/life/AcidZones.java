package me.welbevik.unbound.life;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Zones that protect against a <b>corrosive</b> atmosphere. Works like
 * {@link AirZones}: each zone is held by a block and lapses unless it is
 * renewed in time.
 *
 * @see AirZones
 */
public final class AcidZones {
    private static final int LIFE = 50;
    /**
     * Weak keys let an unloaded level drop its zones with it, and each level gets exactly one
     * instance.
     */
    private static final Map<ServerLevel, AcidZones> ALL = new WeakHashMap<>();

    private record Held(AirZones.Sphere zone, long until) {}

    private final Map<BlockPos, Held> zones = new HashMap<>();

    private AcidZones() {}

    public static AcidZones of(ServerLevel level) {
        return ALL.computeIfAbsent(level, k -> new AcidZones());
    }

    public void hold(ServerLevel level, BlockPos id, AirZones.Sphere zone) {
        // The key is made immutable so a mutable position passed in cannot shift later. Holding
        // again replaces the old zone and pushes the deadline to now + 50.
        zones.put(id.immutable(), new Held(zone, level.getGameTime() + LIFE));
    }

    public void close(BlockPos id) { zones.remove(id); }

    /**
     * Is the spot <b>protected</b>? Sweeps the lapsed zones out and asks
     * whether any of the rest reaches the point.
     */
    public boolean covers(ServerLevel level, Vec3 pos) {
        if (zones.isEmpty()) return false;
        long now = level.getGameTime();
        // A zone still counts on the tick equal to its deadline; only strictly older ones are
        // swept. Lapsed zones stay until the next query.
        zones.values().removeIf(held -> held.until < now);
        for (Held held : zones.values()) if (held.zone.covers(pos)) return true;
        return false;
    }
}
