package me.welbevik.unbound.client.space;

import me.welbevik.unbound.client.flight.fx.FlightFx;
import me.welbevik.unbound.client.space.anomaly.AnomalyEffects;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.focus.Focus;
import me.welbevik.unbound.space.focus.SewnRoads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Pilot telemetry for the HUD: speed against cruise, boosting, space or atmosphere, altitude, the nearest body,
 * the sun's direction and the reentry glow. Rebuilt each tick from the piloted ship and pushed into FlightFx's
 * feed; the counts (takeoffs, landings, exits, entries, impacts) grow from tick-to-tick changes and are carried
 * over when the ship changes.
 */
public final class ShipFlight {
    private static @Nullable ShipFlight current;

    /** Drops the recorded flight when its ship belongs to a different level. */
    public static void forgetWorld(Object level) {
        // The level is compared by identity, so any other level object drops the record.
        if (current != null && current.ship.level() != level) {
            current = null;
        }
    }

    /** The latest recorded flight truth — null while not piloting any ship. */
    public static @Nullable ShipFlight current() {
        var mc = Minecraft.getInstance();
        // The record is dropped lazily here once the player is no longer in a ship.
        if (current != null && (mc.player == null || mc.player.getVehicle() == null
                || !(mc.player.getVehicle() instanceof ShipEntity))) {
            current = null;
        }
        return current;
    }

    public final ShipEntity ship;

    public double speed; // blocks/s
    public double cruise;
    public double boost;
    public boolean boosting;
    public boolean space;
    public double altitude; // blocks above the floor, or above the nearest body's surface in space
    public float toSpace;
    public float jumpCharge;
    public float jumpProgress;
    public SpaceMap.@Nullable Body jumpTarget;

    // nearest body while in space
    public SpaceMap.@Nullable Body nearest;
    public float shutter;
    public float reentry;

    // game time of the last entry from space, -1 before any
    private long enteredAt = -1;

    // cumulative counts — derived from tick-to-tick changes
    public int takeoffs;
    public int landings;
    public int exits;
    public int entries;
    public int impacts;
    public float impact;

    /**
     * This default is overwritten in the constructor with the ship's real state.
     */
    private boolean wasLanded = true;
    private boolean wasSpace;

    private ShipFlight(ShipEntity ship) {
        this.ship = ship;
        this.wasLanded = ship.landed();
        this.wasSpace = ship.inSpace();
    }

    static void update(ShipEntity ship) {
        ShipFlight f = current;
        // A different ship entity starts a fresh record, but the counts and last impact carry
        // over.
        if (f == null || f.ship != ship) {
            ShipFlight next = new ShipFlight(ship);
            if (f != null) {
                next.takeoffs = f.takeoffs;
                next.landings = f.landings;
                next.exits = f.exits;
                next.entries = f.entries;
                next.impacts = f.impacts;
                next.impact = f.impact;
                // the same craft under a new entity: keep its edge state so the swap isn't counted as a
                // crossing, along with the jump charge and the entry time that seeds the reentry glow
                if (f.ship.getUUID().equals(ship.getUUID())) {
                    next.wasLanded = f.wasLanded;
                    next.wasSpace = f.wasSpace;
                    next.jumpCharge = f.jumpCharge;
                    next.enteredAt = f.enteredAt;
                }
            }
            f = next;
            current = next;
        }

        ShipForm.Flight fl = ship.form().flight(ship.inSpace());
        // Converts blocks per tick to blocks per second at 20 ticks per second, e.g. 0.5 per tick
        // is 10 blocks/s.
        f.speed = ship.getDeltaMovement().length() * 20.0;
        f.cruise = fl.cruise();
        f.boost = fl.boost();
        f.boosting = ship.engine() == 2;
        f.space = ship.inSpace();

        // Counted only on a change, so a ship sitting in space doesn't keep adding exits.
        if (f.space != f.wasSpace) {
            if (f.space) f.exits++;
            else {
                f.entries++;
                // This game time seeds the 60-tick reentry decay.
                f.enteredAt = ship.level().getGameTime();
            }
            f.wasSpace = f.space;
        }
        boolean landed = ship.landed();
        if (landed != f.wasLanded) {
            if (landed) f.landings++;
            else {
                f.takeoffs++;
                ShipHud.rememberTakeoff(ship);
            }
            f.wasLanded = landed;
        }

        if (f.space) {
            SpaceMap.Body body = SpaceMap.nearest(ship.level().dimension(), ship.position());
            f.nearest = body;
            // Negative inside the body's radius. 0 when no body is found.
            f.altitude = body == null ? 0.0 : ship.position().distanceTo(body.center()) - body.radius();
            f.toSpace = 1.0F;
        } else {
            f.nearest = null;
            // Clamped at 0, so being below the floor reads as ground level.
            f.altitude = Math.max(0.0, ship.getY() - SpaceMap.floor(ship.level(), ship.position()).y());
            f.toSpace = ship.level() instanceof ClientLevel lv
                    ? ShipSky.altitude(lv, ship.getY()) : 0.0F;
        }
        f.jumpCharge = ShipJumpClient.charge();
        f.jumpProgress = ship.jumpProgress(0);
        f.jumpTarget = ship.jumpTarget();
        f.shutter = ShipShutter.amount();
        f.reentry = reentry(ship, f);
        feed(ship, f);
    }

    /**
     * Reentry glow: in space, the approach speed toward a hazy landable body within 400 blocks of its entry;
     * on a hazy body, a 60-tick decay after entering.
     */
    private static float reentry(ShipEntity ship, ShipFlight f) {
        if (f.space) {
            float best = 0f;
            for (SpaceMap.Body body : SpaceMap.bodies(ship.level().dimension())) {
                if (!SpaceMap.landable(body, ship.pilot()) || body.haze() == 0) continue;
                Vec3 toward = body.center().subtract(ship.position());
                // For example, an entry edge 100 blocks away, descending at 15 blocks/s with
                // cruise 30, gives (1 - 100/400) × 0.5 = 0.375.
                double entryDistance = toward.length() - body.entry();
                double descent = ship.getDeltaMovement().dot(toward.normalize()) * 20.0;
                // Anything outside 400 blocks of the entry edge, or not closing on the body, adds
                // no glow.
                if (entryDistance >= 400.0 || descent <= 0.0) continue;
                best = Math.max(best, (float) ((1.0 - entryDistance / 400.0)
                        * Math.min(1.0, descent / Math.max(1.0, f.cruise))));
            }
            return best;
        }
        SpaceMap.Body body = SpaceMap.bodyOf(ship.level().dimension());
        if (body == null || body.haze() == 0 || f.enteredAt < 0) return 0f;
        // The glow is 1 at entry, 0.5 after 30 ticks, and 0 from 60 ticks on.
        return Math.max(0f, 1f - (ship.level().getGameTime() - f.enteredAt) / 60f);
    }

    private static void feed(ShipEntity ship, ShipFlight f) {
        FlightFx.Feed ff = FlightFx.feed();
        ff.craft = ship;
        ff.speed = f.speed;
        ff.cruise = f.cruise;
        ff.boost = f.boost;
        ff.boosting = f.boosting;
        ff.space = f.space;
        ff.landed = ship.landed();
        ff.toSpace = f.toSpace;
        ff.altitude = f.altitude;
        ff.jumpCharge = f.jumpCharge;
        ff.jumpProgress = f.jumpProgress;
        // ships with every road follow the focused road; the rest use their form's road
        ff.road = switch (ship.form().has("all_roads")
                ? SewnRoads.shipRoad(String.valueOf(Focus.road(ship)))
                : ship.form().road()) {
            case "rift" -> FlightFx.Road.RIFTS;
            case "vent" -> FlightFx.Road.VENTS;
            default -> FlightFx.Road.PLANETS;
        };
        // The max(1) keeps a zero form hull from dividing by zero.
        ff.hull = Math.clamp(ship.hull() / Math.max(1f, ship.form().hull()), 0f, 1f);
        ff.sun = f.sunDirection();
        ff.reentry = f.reentry;
        // an anomaly's corona glow lights the reentry glow too
        ff.reentry = Math.max(ff.reentry, AnomalyEffects.coronaGlow());
        ff.roll = ship.roll(0);
        // In space the haze comes from the nearest body, otherwise from the body of the current
        // level.
        SpaceMap.Body atmospherePlanet = f.space ? f.nearest : SpaceMap.bodyOf(ship.level().dimension());
        ff.atmosphere = atmospherePlanet == null ? 0 : atmospherePlanet.haze();
    }

    static void hit(float force) {
        ShipFlight f = current;
        if (f != null) {
            f.impacts++;
            // Every hit is counted, but the stored strength is capped at 1.
            f.impact = Math.min(1f, force);
        }
        FlightFx.hit(Math.min(1f, force));
    }

    /** Direction from the camera to the sun — null outside space or outside the solar system. */
    public @Nullable Vec3 sunDirection() {
        if (!space || !SpaceMap.SOLAR_SYSTEM.equals(ship.level().dimension())) return null;
        // Measured from the render camera, not the ship, so the direction matches the view.
        Vec3 from = Minecraft.getInstance().gameRenderer.mainCamera().position();
        return SpaceMap.SUN.center().subtract(from).normalize();
    }
}
