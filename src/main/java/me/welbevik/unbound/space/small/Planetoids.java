package me.welbevik.unbound.space.small;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.world.phys.Vec3;

/**
 * Small planetoids with stations: the Free Haven at Deimos.
 */
public final class Planetoids {

    private Planetoids() {
    }

    /** Deimos's place: height above Mars, angle off the sunward line in degrees, and rise. */
    private static final double DEIMOS_ABOVE = 1300, DEIMOS_ASIDE = 80, DEIMOS_RISE = 40;

    /** The Free Haven, riding at Deimos above Mars. */
    public static final Station FREE_HAVEN = Stations.add(Stations.at("free_haven", SpaceMap.SOLAR_SYSTEM,
            "drifter", "", SpaceMap.MARS,
            deimos(), 36, 26, 0xff4fa0));

    /** Touching the class registers its stations. */
    public static void init() {
    }

    /** Whether the station is the Free Haven. */
    public static boolean haven(Station station) {
        // The Free Haven is identified by its id string alone.
        return station.id().equals("free_haven");
    }

    private static Vec3 deimos() {
        Vec3 sunward = SpaceMap.sunward(SpaceMap.MARS.center());
        // Heading of the sunward line, turned by DEIMOS_ASIDE degrees. The result is 80° off the
        // sunward side.
        double angle = Math.atan2(sunward.z, sunward.x) + Math.toRadians(DEIMOS_ASIDE);
        // The orbit is measured from Mars's centre: its radius plus 1300.
        double orbit = SpaceMap.MARS.radius() + DEIMOS_ABOVE;
        // The height is always DEIMOS_RISE, not relative to Mars's centre.
        return new Vec3(SpaceMap.MARS.center().x + Math.cos(angle) * orbit, DEIMOS_RISE,
                SpaceMap.MARS.center().z + Math.sin(angle) * orbit);
    }
}
