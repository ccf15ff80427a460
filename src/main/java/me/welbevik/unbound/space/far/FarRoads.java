package me.welbevik.unbound.space.far;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.far.deep.DeepRoad;
import me.welbevik.unbound.space.far.weave.WeaveRoad;
import me.welbevik.unbound.space.focus.SewnRoads;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/// The registered roads.
public final class FarRoads {
    /**
     * This is kept in registration order. Every lookup below returns the first match, so WEAVE
     * wins over DEEP where both qualify.
     */
    private static final List<FarRoad> ALL = new ArrayList<>();

    /**
     * ALL must be declared above these fields. Static fields initialise top to bottom, and add
     * would otherwise find ALL still null.
     */
    public static final FarRoad WEAVE = add(new WeaveRoad());
    public static final FarRoad DEEP = add(new DeepRoad());

    private FarRoads() {
    }

    private static FarRoad add(FarRoad road) {
        ALL.add(road);

        return road;
    }

    public static List<FarRoad> all() {
        // This is a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(ALL);
    }

    public static @Nullable FarRoad byId(String id) {
        for (FarRoad road : ALL) if (road.id().equals(id)) return road;

        return null;
    }

    /// The road whose places live in the given dimension, or none.
    public static @Nullable FarRoad ofPlaces(@Nullable ResourceKey<Level> dimension) {
        // The comparison runs on the road's key, so a null dimension matches nothing instead of
        // throwing.
        for (FarRoad road : ALL) if (road.dimension().equals(dimension)) return road;

        return null;
    }

    /// The road with the given home and ship road, or none.
    public static @Nullable FarRoad ofHome(@Nullable ResourceKey<Level> dimension, String shipRoad) {
        for (FarRoad road : ALL) if (road.home().equals(dimension) && road.shipRoad().equals(shipRoad)) return road;

        return null;
    }

    /// The first road with the given home whose ship road the form flies, or none.
    public static @Nullable FarRoad ofHome(@Nullable ResourceKey<Level> dimension, ShipForm form) {
        for (FarRoad road : ALL) if (road.home().equals(dimension) && form.flies(road.shipRoad())) return road;

        return null;
    }

    /// The road for the ship's form at the given home, falling back to any road there if the ship masters sewn roads.
    public static @Nullable FarRoad ofHome(@Nullable ResourceKey<Level> dimension, ShipEntity ship) {
        FarRoad road = ofHome(dimension, ship.form());

        if (road != null) return road;

        // The master check does not depend on the road. A master therefore gets the first road
        // registered at that home, whatever ship road the road uses.
        for (FarRoad other : ALL) if (other.home().equals(dimension) && SewnRoads.master(ship)) return other;

        return null;
    }

    /// The first road with the given ship road, or none.
    public static @Nullable FarRoad ofShips(String shipRoad) {
        for (FarRoad road : ALL) if (road.shipRoad().equals(shipRoad)) return road;

        return null;
    }
}
