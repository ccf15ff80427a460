package me.welbevik.unbound.space.small;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.world.phys.Vec3;

/**
 * The Kuiper Belt beyond Pluto, with Arrokoth as its station.
 */
public final class Kuiper {

    private Kuiper() {
    }

    /** How far past Pluto, and how far aside, Arrokoth rides. */
    private static final double BEYOND = 8000, ASIDE = 2600, RISE = 60;

    /** Arrokoth, placed past Pluto on the side away from the sun. */
    public static final Station ARROKOTH = Stations.add(Stations.at("arrokoth", SpaceMap.SOLAR_SYSTEM,
            "primordial", "", SpaceMap.PLUTO,
            arrokoth(), 54, 22, 0xffd9a0));

    /** Touching the class registers its stations. */
    public static void init() {
    }

    private static Vec3 arrokoth() {
        Vec3 center = SpaceMap.PLUTO.center();
        Vec3 outward = SpaceMap.sunward(center).scale(-1); // away from the sun, into the dark
        // The outward direction is flattened to the horizontal plane and renormalised, so BEYOND
        // and ASIDE are measured flat.
        Vec3 level = new Vec3(outward.x, 0, outward.z).normalize();
        // The outward direction turned 90° in the horizontal plane.
        Vec3 aside = new Vec3(-level.z, 0, level.x);
        // The height is always RISE, not taken from Pluto's centre.
        return new Vec3(center.x + level.x * BEYOND + aside.x * ASIDE,
                RISE, center.z + level.z * BEYOND + aside.z * ASIDE);
    }
}
