package me.welbevik.unbound.space;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.GammaBurst;
import me.welbevik.unbound.space.combat.ArkFight;
import me.welbevik.unbound.space.comet.Comets;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.scan.ShipScanner;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlaces;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Starting a jump from the helm: checks, paying for it and handing the target to the ship. */
public final class ShipJump {
    private ShipJump() {}

    /** A jump lasts this long, about 4 seconds. */
    public static final int TICKS = 80;

    /** Minimum distance above a body's surface for a jump to be worth it. */
    public static final double MINIMUM = 1500.0;

    /** Where a jump toward {@code goal} ends: short of the body, and at most {@code range} away. */
    public static Vec3 arrival(Vec3 from, SpaceMap.Body goal, double range) {
        // Worked example: a planet of radius 1000 whose center is 10000 away gives a standoff of
        // 1000*2.2+300 = 2500, so the ship travels 7500, or less if range is smaller.
        Vec3 offset = goal.center().subtract(from);
        // The distance travelled is the distance to the body minus a standoff, clamped to
        // 0..range. Stars keep radius+2350 and marks keep radius+250. Already inside the standoff
        // gives 0, so the ship stays put.
        double need = Math.max(0, Math.min(offset.length() - (goal.star() ? goal.radius() + 350.0
            + 2000.0 : SpaceMap.isMark(goal) ? goal.radius()
                + 250.0 : goal.radius() * 2.2 + 300.0), range));
        // Guards the division when the ship sits on the body's center.
        return offset.length() < 1e-6 ? from : from.add(offset.scale(need / offset.length()));
    }

    /** A jump needs a body that is not too large and lies far enough beyond its surface. */
    public static boolean worth(Vec3 position, SpaceMap.Body goal) {
        // Bodies over 100000 in radius are never jump targets, however far away.
        if (goal.radius() > 100_000) {
            return false;
        }
        // The gap to the surface must exceed 1500. A center 5000 away with radius 3000 leaves
        // 2000, so it is worth it.
        return position.distanceTo(goal.center()) - goal.radius() > MINIMUM;
    }

    /**
     * The pilot chose {@code id}: jump from where the ship is toward it. The body must be on this map,
     * or known to the player through scanning, anomalies, comets, stations or the Ark fight.
     */
    public static void request(ServerPlayer player, String id) {
        // Only the seated pilot of a ship in a space level can start a jump, and not while a jump
        // is already running.
        if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player
            || !(ship.level() instanceof ServerLevel level) || !SpaceMap.isSpace(level) || ship.jumping()) {
            return;
        }
        if (Rescue.towed(ship)) { // a towed ship cannot jump
            Notice.send(player, Notice.Kind.DENY, Rescue.message("towed_no_jump"));
            return;
        }
        // This branch returns before every check below. A null from the star drive means no jump.
        if (StarPlaces.isTarget(id)) { // star targets are handled by the star drive
            SpaceMap.Body star = StarDrive.request(player, ship, id);
            if (star != null) {
                ship.startJump(star);
            }
            return;
        }
        SpaceMap.Body goal = SpaceMap.byId(id);
        // && binds tighter than ||. The jump is refused for an unknown id, for a body neither on
        // this map nor known by any source, or for one failing worth.
        if (goal == null || !SpaceMap.bodies(level.dimension()).contains(goal) && !ShipScanner.knows(player, goal)
            && !Anomalies.knows(player, goal) && !Comets.knows(player, goal) && !Stations.knows(player, goal)
            && !ArkFight.knows(player, goal) || !worth(ship.position(), goal)) {
            return;
        }
        if (StarPlaces.is(level) && StarPlaces.at(goal.center().x, goal.center().z) != StarPlaces.at(
            ship.getX(), ship.getZ())) { // only jump within the same star place
            return;
        }
        if (GammaBurst.jamsJump(ship)) { // a gamma burst jams the drive
            Notice.send(player, Notice.Kind.DENY, Anomalies.message("jump_jammed"));
            return;
        }
        // An anomaly may decide the payment; otherwise the ship's upkeep pays for the jump.
        Boolean gamble = Anomalies.payJump(ship, goal);
        // Upkeep is charged from the current position to the arrival point at the ship form's jump
        // range, not the full distance to the body.
        if (gamble != null ? !gamble : !ShipUpkeep.payJump(ship, ship.position(), arrival(ship.position(), goal,
            ship.form().jump()))) {
            return;
        }
        ship.startJump(goal);
        ModCommon.LOGGER.debug("Ship {} jumps toward {} from {}", ship.form().id(), goal.id(), ship.position());
    }
}
