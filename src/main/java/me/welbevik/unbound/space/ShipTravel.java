package me.welbevik.unbound.space;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TravelHooks;
import me.welbevik.unbound.api.travel.TravelEvents;
import me.welbevik.unbound.rocket.LandingSite;
import me.welbevik.unbound.space.realm.RealmTravel;
import me.welbevik.unbound.space.small.Wanderer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * Crossing worlds: a ship in space that falls inside a body's entry radius lands in that body's world,
 * and a ship climbing above a world's exit height passes into space. Chunks at the destination are
 * loaded ahead as the ship approaches either crossing.
 */
public final class ShipTravel {
    private ShipTravel() {
    }

    /** How far above the world's top the exit height lies. */
    public static final int EXIT_ABOVE = 96;
    /** A ship arrives this far above the destination's ground. */
    public static final int ARRIVAL = 110;
    /** Lowest pitch on arrival, so the ship comes in from above. */
    public static final float ARRIVAL_PITCH = 35.0F;

    /** Ticks of travel at the current speed within which the destination chunks are loaded ahead. */
    private static final double AHEAD = 60.0;

    /** The height above which a ship on {@code level} flies out of the world. */
    public static int exitHeight(Level level) {
        // Example: a world topping out at Y 320 exits at 416.
        return level.getMaxY() + EXIT_ABOVE;
    }

    /** Whether reaching this world's exit leads out into space. */
    public static boolean leadsToSpace(Level level) {
        SpaceMap.Body geology = SpaceMap.bodyOf(level.dimension());
        return geology != null && geology.open();
    }

    /** Checks the ship's crossings: realm travel first, then entering a world or leaving into space. */
    public static void check(ServerLevel level, ShipEntity ship) {
        // Realm travel has priority. If it moved the ship, no world crossing is checked this tick.
        if (RealmTravel.check(level, ship)) {
            return;
        }
        if (SpaceMap.isSpace(level)) {
            enter(level, ship);
            return;
        }
        leave(level, ship);
    }

    /** Asks {@code goal} to load the chunks around {@code (goalX, goalZ)} with an ender pearl ticket. */
    public static void ticket(ServerLevel goal, double goalX, double goalZ) {
        // Block coordinates become a chunk position by dividing by 16. The ticket holds chunks
        // within radius 2 of it.
        goal.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
            new ChunkPos(Mth.floor(goalX) >> 4, Mth.floor(goalZ) >> 4), 2);
    }

    /** Above the exit height, the ship moves into space at the matching point over the body. */
    private static void leave(ServerLevel level, ShipEntity ship) {
        SpaceMap.Body current = SpaceMap.bodyOf(level.dimension());
        if (current == null || !current.open()) {
            return;
        }
        ServerLevel space = level.getServer().getLevel(SpaceMap.spaceOf(current));
        if (space == null) { // no space world to fly into
            return;
        }
        if (ship.getY() < exitHeight(level)) {
            Vec3 velocity = ship.getDeltaMovement(); // climbing toward the exit: preload the exit point in space
            // Preload once the remaining climb is less than 60 ticks at the current speed plus 16
            // blocks. At 1 block per tick that is 76 blocks below the exit. It runs only every
            // tenth tick.
            if (velocity.y > 0 && exitHeight(level) - ship.getY() < velocity.length() * AHEAD + 16
                && level.getGameTime() % 10 == 0) {
                // This is the same exit point computed at the crossing below, so the preloaded
                // chunks are the ones arrived in.
                Vec3 exit = current.center().add(Orbit.frame(Wanderer.localX(current, ship.getX()), ship.getZ(),
                    Orbit.span(current)).up()
                    .scale(current.exit()));
                ticket(space, exit.x, exit.z) ;
            }
            return;
        }
        Orbit.Frame frame = Orbit.frame(Wanderer.localX(current, ship.getX()), ship.getZ(), Orbit.span(current));
        Vec3 exit = current.center().add(frame.up().scale(current.exit()));
        // Velocity in space, with at least a minimum outward component.
        Vec3 velocity = frame.toSpace(ship.getDeltaMovement());
        double outward = velocity.dot(frame.up());
        // Example: an outward speed of 0.2 gets 0.4 added along up. A positive outward part makes
        // velocity·toward negative, so enter skips this body instead of sending the ship straight
        // back down.
        if (outward < 0.6) {
            velocity = velocity.add(frame.up().scale(0.6 - outward));
        }
        float[] heading = Orbit.rotation(frame.toSpace(Vec3.directionFromRotation(ship.getXRot(), ship.getYRot())));
        ModCommon.LOGGER.debug("Ship {} leaves {} at {} {} {} for space at {} (velocity {})",
            ship.form().id(),
            current.id(),
            Math.round(ship.getX()),
            Math.round(ship.getY()),
            Math.round(ship.getZ()),
            exit,
            velocity);
        transfer(ship, space, exit, velocity, heading, TravelEvents.ShipLeg.LEAVE_WORLD);
    }

    /** In space, a ship heading into a landable body's entry radius lands in that body's world. */
    private static void enter(ServerLevel level, ShipEntity ship) {
        // The first qualifying body wins. The loop returns after one transfer.
        for (SpaceMap.Body home : SpaceMap.bodies(level.dimension())) {
            Vec3 toward = home.center().subtract(ship.position());
            double range = toward.length();
            // Only bodies the pilot may land on count, and only while moving toward their center.
            if (!SpaceMap.landable(home, ship.pilot()) || ship.getDeltaMovement().dot(toward) <= 0) {
                continue;
            }
            if (range >= home.entry()) { // still outside: preload the landing area when close
                if (range - home.entry() < ship.getDeltaMovement().length() * AHEAD + 16
                    && level.getGameTime() % 10 == 0) {
                    ServerLevel land = level.getServer().getLevel(home.world().dimension());
                    if (land != null) {
                        double[] mapped = Orbit.world(
                            crossing(ship.position(), ship.getDeltaMovement(), home.center(), home.entry()),
                            Orbit.span(home));
                        ticket(land, Wanderer.worldX(home, mapped[0]), mapped[1]) ;
                    }
                }
                continue;
            }
            ServerLevel land = level.getServer().getLevel(home.world().dimension());
            if (land == null) {
                continue;
            }
            // Landing spot below the ship's direction from the body's center.
            double[] mapped = Orbit.world(toward.scale(-1.0 / range), Orbit.span(home));
            Orbit.Frame frame = Orbit.frame(mapped[0], mapped[1], Orbit.span(home));
            // The frame above was built from local coordinates. Only after that is X converted to
            // world X.
            mapped[0] = Wanderer.worldX(home, mapped[0]);
            int ground = LandingSite.surface(land, Mth.floor(mapped[0]), Mth.floor(mapped[1]));
            // Example: ground 64 and exit 416 give min(174, 376) = 174. In a cloudy world that
            // becomes max(174, 336, 94) = 336.
            double arrivalY = Math.min(ground + ARRIVAL,
                exitHeight(land) - 40); // stay below the exit height
            if (home.world().clouds()) {
                arrivalY = Math.max(Math.max(arrivalY, exitHeight(land) - 80),
                    ground + 30); // arrive high in cloudy worlds
            }
            ShipForm.Flight flight = ship.form().atmosphere();
            Vec3 inbound = frame.toWorld(ship.getDeltaMovement()); // horizontal speed capped, vertical clamped
            Vec3 flat = new Vec3(inbound.x, 0, inbound.z);
            if (flat.length() > flight.boostPerTick()) {
                flat = flat.normalize().scale(flight.boostPerTick());
            }
            // Vertical speed is held to -0.6..0.2 so the ship does not climb back toward the exit
            // height.
            Vec3 velocity = flat.add(0, Mth.clamp(inbound.y, -0.6, 0.2), 0);
            float[] heading = Orbit.rotation(frame.toWorld(Vec3.directionFromRotation(ship.getXRot(), ship.getYRot())));
            // Positive pitch looks down, so the ship arrives nose-down between 35 and 45 degrees.
            heading[1] = Mth.clamp(heading[1], ARRIVAL_PITCH, 45F); // pitched downward on arrival
            ModCommon.LOGGER.debug(
                "Ship {} enters {} over {} {} (ground {})"
                    + " from space at {}",
                ship.form().id(),
                home.id(),
                Math.round(mapped[0]),
                Math.round(mapped[1]),
                ground,
                ship.position()
            );
            SpaceProgress.descended(ship, home.id());
            transfer(ship, land, new Vec3(mapped[0], arrivalY, mapped[1]), velocity, heading,
                TravelEvents.ShipLeg.ENTER_WORLD);
            return;
        }
    }

    /**
     * Direction from {@code center} to where the ship, following {@code velocity} from {@code from},
     * first meets the sphere of {@code radius}. If it is not moving or does not reach the sphere,
     * the direction from {@code center} to {@code from}.
     */
    static Vec3 crossing(Vec3 from, Vec3 velocity, Vec3 center, double radius) {
        // This is a ray-sphere intersection. It runs only when moving toward the center (toward <
        // 0) and when the line meets the sphere (discriminant ≥ 0). Example: from 100 away moving
        // straight in, radius 60, toward = -100 and discriminant = 3600, so the step is 100-60 =
        // 40.
        Vec3 offset = from.subtract(center);
        double speed = velocity.length();
        if (speed > 1e-6) {
            Vec3 direction = velocity.scale(1 / speed);
            double toward = offset.dot(direction);
            double discriminant = toward * toward - (offset.lengthSqr() - radius * radius);
            if (toward < 0 && discriminant >= 0) {
                offset = offset.add(direction.scale(-toward - Math.sqrt(discriminant)));
            }
        }
        return offset.normalize();
    }

    private static void transfer(
        ShipEntity ship, ServerLevel level, Vec3 position, Vec3 velocity, float[] heading, TravelEvents.ShipLeg leg
    ) {
        ServerLevel from = (ServerLevel) ship.level();
        // A cross-level teleport can return a different entity, so the follow-up acts on the
        // returned ship. Anything that is not a ship skips it.
        if (ship.teleport(new TeleportTransition(
            level,
            position,
            velocity,
            heading[0],
            heading[1],
            TeleportTransition.DO_NOTHING
        )) instanceof ShipEntity moved) {
            moved.pauseTravel();
            moved.setDeltaMovement(velocity); // set the velocity on the moved ship
            TravelHooks.ship(moved, from, leg);
        }
    }
}
