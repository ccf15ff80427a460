package me.welbevik.unbound.world;

import java.util.Arrays;

import me.welbevik.unbound.space.station.Stations;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Registered stellar gravity fields: places where the local pull is
 * something other than the dimension's one number. The first registered
 * field containing a point wins.
 */
public final class GravityPlaces {
    public record Place(ResourceKey<Level> world, Vec3 center, double radius, float factor) {
    }

    /**
     * Each add swaps in a grown copy, so readers walk a fixed snapshot without locking. Adds are
     * synchronized so two adds cannot drop each other's entry.
     */
    private static volatile Place[] places = new Place[0];
    private static volatile boolean primed;

    private GravityPlaces() {
    }

    public static synchronized void add(ResourceKey<Level> world, Vec3 center,
                                        double radius, float factor) {
        Place[] grown = Arrays.copyOf(places, places.length + 1);
        grown[places.length] = new Place(world, center, radius, factor);
        places = grown;
    }

    /**
     * The local stellar pull at pos, or NaN where no place claims it.
     */
    public static float at(Level level, Vec3 pos) {
        // Run the station registration once before the first read.
        if (!primed) {
            // Set before init, so a call back into at() during init does not start init again.
            primed = true;
            Stations.init();
        }
        Place[] places = GravityPlaces.places;
        if (places.length == 0) return Float.NaN;
        ResourceKey<Level> key = level.dimension();
        for (Place place : places) {
            // Identity check first as a fast path before equals.
            if (place.world() == key || place.world().equals(key)) {
                double dx = pos.x - place.center().x;
                double dy = pos.y - place.center().y;
                double dz = pos.z - place.center().z;
                // Squared distances avoid a square root; strict less-than leaves a point exactly
                // on the radius outside.
                if (dx * dx + dy * dy + dz * dz < place.radius() * place.radius()) {
                    return place.factor();
                }
            }
        }
        return Float.NaN;
    }

    public static Place[] all() {
        // A copy, so callers cannot change the registry's array.
        return places.clone();
    }
}
