/*
 * Registers the archive station at the swarm's center and answers whether a position lies inside
 * it. STATION is created when the class loads, placed at the TABBY center plus LOCAL and tied to
 * FRONT, a dwarf body ten arrival vectors ahead. init adds the interferometer's observatory hook,
 * and the hooked flag makes repeat calls add it only once.
 */
package me.welbevik.unbound.space.stellar;

import java.util.List;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.research.Observatory;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SwarmArchive {

    public static final String ID = "swarm_archive";
    public static final Vec3 LOCAL = Swarm.ARCHIVE;
    /**
     * These match Swarm's ARCHIVE_RADIUS, ARCHIVE_LOW and ARCHIVE_HIGH, which keep panels out of
     * this cylinder.
     */
    public static final double RADIUS = 62.0;
    public static final double LOW = -40.0;
    public static final double HIGH = 52.0;
    public static final int ACCENT = 0xFFD070;

    private static final SpaceMap.Body FRONT = new SpaceMap.Body(
            "tabby_archive_front", null, SpaceMap.Kind.DWARF,
            StarPlaces.TABBY.center().add(StarPlaces.TABBY.arrival().scale(10.0)),
            1.0, 0.0f, 0.0f, 0, false);

    public static final Station STATION = Stations.add(Stations.at(ID, StarPlaces.INTERSTELLAR, "ringwright",
            "", FRONT, StarPlaces.TABBY.center().add(LOCAL), RADIUS, HIGH, ACCENT));

    private static boolean hooked;

    private SwarmArchive() {
    }

    public static void init() {
        if (hooked) return;
        hooked = true;
        Observatory.HOOKS.add(Interferometer::observatory);
    }

    public static Vec3 center() {
        return StarPlaces.TABBY.center().add(LOCAL);
    }

    /**
     * True only in a star place, inside the cylinder with inclusive bounds, and inside one of the
     * layout's air boxes in station-local coordinates. It is false while the station has no
     * layout.
     */
    public static boolean gravity(Level level, Vec3 pos) {
        if (!StarPlaces.is(level)) return false;
        Vec3 core = center();
        double dx = pos.x - core.x, dz = pos.z - core.z;
        if (dx * dx + dz * dz > RADIUS * RADIUS) return false;
        if (pos.y < core.y + LOW || pos.y > core.y + HIGH) return false;
        StationLayout layout = STATION.layout();
        if (layout == null) return false;
        Vec3 at = STATION.toLocal(pos);
        List<AABB> air = layout.air();
        for (int i = 0; i < air.size(); i++) if (air.get(i).contains(at)) return true;
        return false;
    }

    /**
     * Bounds test alone, with strict comparisons and no level or layout check, so it can differ
     * from gravity exactly on the boundary.
     */
    public static boolean inside(Vec3 pos) {
        Vec3 core = center();
        double dx = pos.x - core.x, dz = pos.z - core.z;
        return dx * dx + dz * dz < RADIUS * RADIUS
                && pos.y > core.y + LOW && pos.y < core.y + HIGH;
    }
}
