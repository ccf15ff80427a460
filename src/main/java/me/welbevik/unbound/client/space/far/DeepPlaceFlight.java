package me.welbevik.unbound.client.space.far;

import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.deep.DeepField;

import net.minecraft.world.phys.Vec3;

/** Pushes the ship away from the blister named by the synced {@code steam} reading whenever
 *  that reading changes. */
public final class DeepPlaceFlight {
    /**
     * Sideways push for each changed steam reading; pull also adds 0.2 upward.
     */
    private static final double PUSH = 0.9;

    // the last steam reading seen; the push only happens when it changes
    private static float seen;
    private static ShipEntity ship;

    /** Drops the remembered ship when it belongs to another level. */
    public static void forgetWorld(Object level) {
        if (ship != null && ship.level() != level) {
            ship = null;
        }
    }

    private DeepPlaceFlight() {
    }

    /** Applies the lands' pull, then the blister push. */
    public static Vec3 pull(ShipEntity ship, Vec3 drift, double strength) {
        Vec3 held = DeepLandsClient.pull(ship, drift, strength);
        if (ship != DeepPlaceFlight.ship) {
            // a new ship starts from the current reading
            DeepPlaceFlight.ship = ship;
            seen = FarClient.place2("steam");
        }
        float easing = FarClient.place2("steam");
        if (easing == seen) {
            return held;
        }
        seen = easing;
        FarPlace place = FarPlaces.at(ship.level(), ship.position());
        if (place == null || ship.jumping() || place.road() != FarRoads.DEEP
                || easing <= 0.0F) {
            return held;
        }
        DeepField field = DeepField.of(place);
        // The first value names the blister index; an index out of range is ignored.
        int best = (int) FarClient.place("steam");
        if (best < 0 || best >= field.blisters().size()) {
            return held;
        }
        Vec3 center = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 away = center.subtract(field.blisters().get(best).center);
        // When the ship's centre is at the blister centre, the push goes straight up.
        Vec3 out = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : away.normalize();
        return held.add(out.scale(PUSH)).add(0, 0.2, 0);
    }
}
