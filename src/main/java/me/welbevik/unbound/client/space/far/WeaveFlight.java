/*
 * Applies client-side velocity pulls to ships flying through the weave road. `pull` finds the
 * place under the ship and clears its remembered drag and gust vectors when a new ship arrives,
 * when the ship leaves the road or jumps, or when it moves more than 30 blocks in one call. The
 * Sargasso and Scarfield are handled here; the Sheer, Sampler and First Thread go to
 * `WeaveFarClient.pull` with the hull centre. `pulling` and `pushed` are public 0–1 strengths that
 * the Scarfield updates and that are reset to zero off the road.
 */
package me.welbevik.unbound.client.space.far;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.weave.WeaveField;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.space.far.weave.WeaveWork;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side flight pulls for the weave places. It only adjusts velocity.
 */
public final class WeaveFlight {

    // =====================================================================================
    // #region Scarfield state
    // =====================================================================================
    /**
     * Scars drag the ship toward them; open scars gust it away from their fistula. Weak scars
     * stop gusting once darned.
     */

    private static final double GUST_KEEP = 0.94;

    /**
     * Each tick keeps 96% of the drag and 94% of the gust. Constant inputs therefore settle near
     * 25 and about 17 times their size.
     */
    private static final double DRAG_KEEP = 0.96;

    /** Per-tick push away from an open scar's fistula. */
    private static final double GUST = 0.09;

    /**
     * Gusts act within 80 blocks of a fistula and drag within 70 blocks of a scar; both fall off
     * linearly to zero at those distances.
     */
    private static final double GUST_REACH = 80.0;

    private static final double DRAG_REACH = 70.0;

    /**
     * Peak per-tick drag, scaled by the square of the linear falloff.
     */
    private static final double DRAG = 0.0065;

    private static Vec3 gust = Vec3.ZERO;

    private static Vec3 drag = Vec3.ZERO;

    /**
     * The ship whose impulses are held in `gust` and `drag`.
     */
    private static ShipEntity ship;

    /** Forgets the tracked ship once it is no longer in the given world. */
    public static void forgetWorld(Object level) {
        // The level is compared by identity, so only a ship in a different level object is
        // forgotten.
        if (ship != null && ship.level() != level) ship = null;
    }

    private WeaveFlight() {
    }

    // #endregion

    private static Vec3 last = Vec3.ZERO;

    /** 0 when clear; toward 1 close to a scar. */
    public static float pulling;

    /** Strength of the gust from open scars, 0 to 1. */
    public static float pushed;

    public static Vec3 pull(ShipEntity ship, Vec3 velocity, double sample) {
        if (ship != WeaveFlight.ship) {
            WeaveFlight.ship = ship;
            gust = Vec3.ZERO;
            drag = Vec3.ZERO;
        }

        final FarPlace place = FarPlaces.at(ship.level(), ship.position());
        // During a jump, or anywhere outside the weave road, nothing is pulled and all state and
        // readouts go to zero.
        if (place == null || ship.jumping() || place.road() != FarRoads.WEAVE) {
            gust = Vec3.ZERO;
            drag = Vec3.ZERO;
            pulling = 0;
            pushed = 0;
            return velocity;
        }
        // Uses the hull's vertical centre, matching the point the HUD measures from.
        final Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        // A jump of more than 30 blocks drops the remembered impulses.
        if (at.distanceToSqr(last) > 30 * 30) {
            gust = Vec3.ZERO;
            drag = Vec3.ZERO;
        }
        // Stored every call so the next call can detect a teleport.
        last = at;

        if (place == WeavePlaces.SARGASSO) return sargasso(ship, velocity, at);
        if (place == WeavePlaces.SCARFIELD) return scarfield(ship, velocity, at, place);
        if (place == WeavePlaces.SHEER || place == WeavePlaces.SAMPLER || place == WeavePlaces.FIRST_THREAD) {
            return WeaveFarClient.pull(ship, velocity, at, place);
        }
        return velocity;
    }

    // =====================================================================================
    // #region Sargasso
    // =====================================================================================

    /** Caps speed while snared and damps moving further out beyond 172 blocks from the plane. */
    private static Vec3 sargasso(ShipEntity ship, Vec3 velocity, Vec3 c) {
        final float snare = me.welbevik.unbound.client.space.far.FarClient.place("snare");
        if (snare > 0) {
            // Snare removes that fraction of the cruise speed; a snare of 0.75 caps speed at a
            // quarter of cruise.
            final double max = ship.form().space().cruisePerTick() * (1.0 - snare);
            final double len = velocity.length();
            if (len > max && len > 1.0E-6) velocity = velocity.scale(max / len);
        }

        final double b = Math.abs(c.y) - 172;
        // Only motion heading farther from y = 0 is damped. Past 172 blocks the factor is 1 -
        // b/24: 0.5 at 12 blocks beyond, 0 at 24, and it bottoms out at -0.3 from 31.2 on, which
        // reverses the climb.
        if (b > 0 && velocity.y * Math.signum(c.y) > 0) {
            velocity = new Vec3(velocity.x, velocity.y * Math.max(-0.3, 1.0 - b / 24.0), velocity.z);
        }
        return velocity;
    }
    // #endregion

    // =====================================================================================
    // #region Scarfield
    // =====================================================================================

    private static Vec3 scarfield(ShipEntity ship, Vec3 velocity, Vec3 c, FarPlace place) {
        // Scar openness is computed from game time, so it stays in step with the world clock.
        final long now = ship.level().getGameTime();
        final WeaveField field = WeaveField.of(place);

        Vec3 torn = Vec3.ZERO;
        Vec3 open = Vec3.ZERO;
        // `scar.distance` writes the nearest position along the scar into this one-slot array, and
        // `scar.at` turns it into a point.
        final double[] lane = new double[1];
        float near = 0;
        float through = 0;
        for (var scar : field.scars()) {
            final double d = scar.distance(c, lane);
            // Within 2 blocks no drag is added. For example, d = 35 gives g = 0.5 and a pull of
            // 0.0065 × 0.25 ≈ 0.0016 per tick toward the scar.
            if (d < DRAG_REACH && d > 2.0) {
                final Vec3 floor = scar.at(lane[0]);
                final double g = 1.0 - d / DRAG_REACH;
                torn = torn.add(floor.subtract(c).normalize().scale(DRAG * g * g));
                near = Math.max(near, (float) g);
            }
            // Darned weak scars no longer gust.
            final float s = scar.open(now);
            // An open scar gusts unless it is weak and the player has already darned it.
            if (s > 0 && (!scar.weak || !ClientProgress.get().has(WeaveWork.darned(scar.index)))) {
                final Vec3 fall = c.subtract(scar.fistulaPoint());
                final double df = fall.length();
                if (df < GUST_REACH && df > 0.5) {
                    // Adds a vector of length 0.09 × s × falloff away from the fistula. A fully
                    // open scar 40 blocks away adds 0.045.
                    open = open.add(fall.scale(GUST * s * (1.0 - df / GUST_REACH) / df));
                    through = Math.max(through, (float) (s * (1.0 - df / GUST_REACH)));
                }
            }
        }
        drag = drag.scale(DRAG_KEEP).add(torn);
        gust = gust.scale(GUST_KEEP).add(open);
        pulling = near;
        // Builds `pushed` from the accumulated gust, reaching 1 at a length of 0.8. It then takes
        // the larger of that and this tick's strongest direct gust.
        pushed = (float) Mth.clamp(gust.length() / 0.8, 0, 1);
        pushed = Math.max(pushed, through);

        return velocity.add(drag).add(gust);
    }
    // #endregion
}
