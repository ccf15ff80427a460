/*
 * Builds the drift layouts for the interrift and depths dimensions and carves drift-free clearings
 * around their fixed sites. Each layout gets its kinds and hotspots in a field initializer. The
 * static block then calls clear on each during class initialization, for stations, named sites,
 * pockets, geodes and the threshold. get resolves a layout by its id string and of by a dimension
 * key, and both return null for anything else.
 */
package me.welbevik.unbound.space.realm;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.depths.DepthsPlaces;
import me.welbevik.unbound.space.rift.RiftSites;
import me.welbevik.unbound.worldgen.DriftLayout;
import me.welbevik.unbound.worldgen.GeodeShape;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The drift layouts of the two realm dimensions, with clearings kept around their fixed sites.
 */
public final class RealmLayouts {

    /**
     * The id passed first matches the case in get. Each hotspot's guard number equals the index of
     * a kind in this array: 0 isle, 4 facet, 2 comb, 5 breath, 6 eye.
     */
    public static final DriftLayout INTERRIFT = new DriftLayout(

            "interrift", 96, 64,

            -128, 127,

            0.22f,

            7,

            new DriftLayout.Kind[]{

                new DriftLayout.Kind("isle", DriftLayout.Shape.ISLE,
                    7f, 12, 32,
                    0xd8d6a6, false, 0.14f),

                new DriftLayout.Kind("void", DriftLayout.Shape.DRUSE,
                    2.6f, 7, 15,
                    0x2e8c78, true),

                new DriftLayout.Kind("comb", DriftLayout.Shape.COMB,
                    2.2f, 12, 24,
                    0xa479ae, false, 0.22f),

                new DriftLayout.Kind("skein", DriftLayout.Shape.SKEIN,
                    1.4f, 9, 16,
                    0x6ef0c0, true),

                new DriftLayout.Kind("facet", DriftLayout.Shape.DRUSE,
                    0f, 8, 16,
                    0x8672d2, true),

                new DriftLayout.Kind("breath", DriftLayout.Shape.ISLE,
                    0f, 10, 26,
                    0x9a5cc8, false),

                new DriftLayout.Kind("eye", DriftLayout.Shape.BLOB,
                    0f, 10, 22,
                    0x3c9a58, false)

            },

            new DriftLayout.Hotspot[]{
                spot(RealmSpaces.END.body(),    2000, 0.12f, 0),
                spot(RealmSpaces.FACET.body(),  2600, 0.35f, 4),
                spot(RealmSpaces.HIVE.body(),   2600, 0.35f, 2),
                spot(RealmSpaces.BREATH.body(), 2800, 0.35f, 5),
                spot(RealmSpaces.EYE.body(),    2600, 0.35f, 6)
            });

    /**
     * As in the interrift layout, the id matches get. The hotspot guard numbers 4 to 7 equal the
     * indices of slag, soul, fungus and weep, the four kinds listed last.
     */
    public static final DriftLayout DEPTHS = new DriftLayout(

            "depths", 80, 64,

            -128, 127,

            0.26f,

            6,

            new DriftLayout.Kind[]{

                new DriftLayout.Kind("rock", DriftLayout.Shape.BLOB,
                    7f, 12, 30,
                    0x3a2c28, false, 0.14f),

                new DriftLayout.Kind("obsidian", DriftLayout.Shape.DRUSE,
                    2.6f, 8, 15,
                    0x2a1838, false),

                new DriftLayout.Kind("magma", DriftLayout.Shape.BLOB,
                    2.8f, 7, 15,
                    0xff7a22, true),

                new DriftLayout.Kind("bone", DriftLayout.Shape.RIBS,
                    1.8f, 14, 26,
                    0xe6dac0, false),

                new DriftLayout.Kind("slag", DriftLayout.Shape.BLOB,
                    0f, 10, 24,
                    0x5a4020, true, 0.2f),

                new DriftLayout.Kind("soul", DriftLayout.Shape.ISLE,
                    0f, 10, 24,
                    0x203848, true),

                new DriftLayout.Kind("fungus", DriftLayout.Shape.BLOB,
                    0f, 10, 22,
                    0x8c2840, true),

                new DriftLayout.Kind("weep", DriftLayout.Shape.DRUSE,
                    0f, 8, 15,
                    0x4a2880, true)

            },

            new DriftLayout.Hotspot[]{
                spot(RealmSpaces.FORGE.body(),   2400, 0.32f, 4),
                spot(RealmSpaces.ASH.body(),     2400, 0.32f, 5),
                spot(RealmSpaces.MYCELIUM.body(),2400, 0.32f, 6),
                spot(RealmSpaces.LAMENT.body(),  2400, 0.32f, 7)
            });

    /**
     * Radii of the drift-free rings kept around fixed sites.
     */
    private static final double STATION_CLEARING = 320;
    private static final double SHARDS_CLEARING = 240;
    private static final double HOME_CLEARING   = 260;
    private static final double NEST_CLEARING   = 260;
    /**
     * The widest clearing, used only for the knot site.
     */
    private static final double LOOM_CLEARING   = 400;

    static {
        // Fields are initialized in textual order, so both layouts already exist when this block
        // runs; placed above their declarations, it would call clear on null.
        for (RealmSpaces.Portal p : new RealmSpaces.Portal[]{
                RealmSpaces.FACET, RealmSpaces.HIVE, RealmSpaces.BREATH,
                    RealmSpaces.EYE}) {
            // Stations are cleared around the station site derived from each portal body, not
            // around the body center that the hotspots use.
            Vec3 c = RealmSpaces.stationSite(p.body());
            INTERRIFT.clear(c.x, c.z, STATION_CLEARING);
        }
        INTERRIFT.clear(RealmSpaces.SHARDS.x, RealmSpaces.SHARDS.z, SHARDS_CLEARING);
        INTERRIFT.clear(RealmSpaces.KNOT.x, RealmSpaces.KNOT.z, LOOM_CLEARING);
        INTERRIFT.clear(RiftSites.NEST.x, RiftSites.NEST.z, NEST_CLEARING);
        INTERRIFT.clear(RiftSites.HOME.x, RiftSites.HOME.z, HOME_CLEARING);
        // Every pocket gets a fixed radius of 90, the smallest clearing in the interrift layout.
        for (Vec3 c : RiftSites.POCKETS) {
            INTERRIFT.clear(c.x, c.z, 90);
        }

        for (RealmSpaces.Portal p : new RealmSpaces.Portal[]{
                RealmSpaces.FORGE, RealmSpaces.ASH, RealmSpaces.MYCELIUM,
                    RealmSpaces.LAMENT}) {
            Vec3 c = RealmSpaces.stationSite(p.body());
            DEPTHS.clear(c.x, c.z, STATION_CLEARING);
        }
        // Geode clearings scale with the geode: a geode of radius 40 keeps drift out to 150 from
        // its center.
        for (GeodeShape g : DepthsPlaces.geodes()) {
            DEPTHS.clear(g.x(), g.z(), g.radius() + 110);
        }
        DEPTHS.clear(DepthsPlaces.THRESHOLD.x, DepthsPlaces.THRESHOLD.z, 150);
    }

    private RealmLayouts() {}

    /**
     * Only the x and z of the body center are passed, so the center's height plays no part in the
     * hotspot.
     */
    private static DriftLayout.Hotspot spot(SpaceMap.Body body, double radius, float harm, int guard) {
        return new DriftLayout.Hotspot(body.center().x, body.center().z, radius, harm, guard);
    }

    /** The layout for an id, or null. */
    public static @Nullable DriftLayout get(String tablet) {
        // Switching on a null id throws NullPointerException instead of reaching the default.
        return switch (tablet) {
            case "interrift" -> INTERRIFT;
            case "depths" -> DEPTHS;
            default -> null;
        };
    }

    /**
     * Compared with equals against the two realm keys, so any other dimension, null included,
     * yields null, which RealmScan.scan treats as nothing to scan.
     */
    public static @Nullable DriftLayout of(ResourceKey<Level> dimension) {
        if (RealmSpaces.INTERRIFT.equals(dimension)) return INTERRIFT;
        if (RealmSpaces.DEPTHS.equals(dimension)) return DEPTHS;
        return null;
    }
}
