package me.welbevik.unbound.space.station;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmSpaces;

/// The realms' stations, one for every portal, each set on the body its portal leads to.
///
/// Each carries its people and the job its host does, its radius and height, and an accent colour.
public final class RealmStations {
    private RealmStations() {}

    /**
     * Static fields initialise top to bottom, so the stations reach Stations.add in this order.
     * Touching any of them, or calling init, registers all eight.
     */
    public static final Station SEAM_PRISM = add(
            "seam_prism", "facetkin", "seam_warden", RealmSpaces.FACET, 48, 48, 0xB0A8FF);
    public static final Station DRIFTING_COMB = add(
            "drifting_comb", "comb_keeper", "swarm_pilot", RealmSpaces.HIVE, 36, 40, 0xFFC860);
    public static final Station VIGIL_EYE = add(
            "vigil_eye", "lashkin", "gaze_keeper", RealmSpaces.EYE, 50, 44, 0x90E878);
    public static final Station HANGING_ANVIL = add(
            "hanging_anvil", "gilded", "anvil_master", RealmSpaces.FORGE, 46, 45, 0xFFD060);
    public static final Station WANDER_CAP = add(
            "wander_cap", "myconid", "spore_sower", RealmSpaces.MYCELIUM, 36, 54, 0x40E0B0);
    public static final Station LAST_TEAR = add(
            "last_tear", "mourner", "tear_bearer", RealmSpaces.LAMENT, 30, 75, 0xC070FF);
    public static final Station LONG_BREATH = add(
            "long_breath", "glassbreather", "breath_holder", RealmSpaces.BREATH, 62, 44, 0xF088D8);
    public static final Station GIANTS_PALM = add(
            "giants_palm", "giantkin", "palm_keeper", RealmSpaces.ASH, 57, 26, 0x60B8FF);

    /// Loads this class, which registers the stations above.
    public static void init() {}

    /**
     * The space and the body both come from the portal, so a station always sits in its portal's
     * space at the site RealmSpaces gives for that body. Radius, height and accent pass through
     * unchanged.
     */
    private static Station add(String id, String people, String job, RealmSpaces.Portal portal, double radius, double height, int accent) {
        SpaceMap.Body body = portal.body();

        return Stations.add(
                Stations.at(id, portal.space(), people, job, body, RealmSpaces.stationSite(body), radius, height, accent));
    }
}
