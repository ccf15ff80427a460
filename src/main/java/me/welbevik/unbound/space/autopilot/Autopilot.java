package me.welbevik.unbound.space.autopilot;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ShipAutopilotPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.Orbit;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * How a ship is currently steered by a {@link Voyage}: caching the decoded plan, telling the
 * client whether to animate the engines, and applying the voyage to the entity each tick on both
 * sides. Voyages are set and cleared on the server only.
 */
public final class Autopilot {

    /** Below this many blocks/tick along the flight line the ship is considered already matched. */
    private static final double STILL = 0.15;

    /** Decoded voyages, keyed by ship entity — the line in the synced data is re-parsed on change. */
    private static final Map<ShipEntity, Cached> CACHE = new WeakHashMap<>();

    /**
     * A null voyage is cached too, so a line that fails to decode is decoded only once until the
     * line changes.
     */
    private record Cached(String line, @Nullable Voyage voyage) {
    }

    private Autopilot() {
    }

    /** The ship's current voyage, or null when it flies by hand. Decoded once per change. */
    public static @Nullable Voyage voyage(ShipEntity entity) {
        String line = entity.voyageLine();
        // An empty line means no voyage and skips the cache entirely. set() writes the empty line
        // to clear a voyage.
        if (line.isEmpty()) {
            return null;
        }
        // WeakHashMap is not synchronized, and this runs from the client and server tick paths
        // alike.
        synchronized (CACHE) {
            Cached cached = CACHE.get(entity);
            // Entries are keyed by line text. Any change in the synced line forces a fresh decode,
            // even back to an earlier course.
            if (cached == null || !cached.line().equals(line)) {
                cached = new Cached(line, Voyage.decode(line));
                CACHE.put(entity, cached);
            }
            return cached.voyage();
        }
    }

    /** True while a voyage steers the ship. */
    public static boolean active(ShipEntity entity) {
        return !entity.voyageLine().isEmpty();
    }

    /** Set or clear the ship's voyage. Null drops autopilot. */
    public static void set(ShipEntity entity, @Nullable Voyage voyage) {
        entity.setVoyageLine(voyage == null ? "" : voyage.encode());
    }

    /**
     * Per-tick flight hook. On the server it also runs the boarding checks first. A voyage is
     * dropped while the ship is jumping or when it belongs to another dimension.
     *
     * @return true when the autopilot steered this tick
     */
    public static boolean steer(ShipEntity entity) {
        if (!entity.level().isClientSide()) {
            // Boarding runs every server tick, before the voyage check, so hand-flown ships get it
            // too.
            Boarding.watch(entity);
            Boarding.feed(entity);
        }
        Voyage voyage = voyage(entity);
        if (voyage == null) {
            return false;
        }
        // A jump ends the voyage: it steers nothing and the server clears it.
        if (entity.jumping()) {
            if (!entity.level().isClientSide()) {
                set(entity, null);
            }
            return false;
        }
        // A voyage is tied to the dimension it was planned in. Only the server clears it; the
        // client just stops steering.
        if (!voyage.space.equals(entity.level().dimension())) { // stale across a dimension change
            if (!entity.level().isClientSide()) {
                set(entity, null);
            }
            return false;
        }
        // Only the side that owns the motion moves the ship. That is the client when its instance
        // is authoritative, otherwise the server when nobody controls the ship or it steers on the
        // server. Either way, true is returned so the caller skips manual flight.
        if (entity.level().isClientSide()
                ? entity.isLocalInstanceAuthoritative()
                : entity.getControllingPassenger() == null || entity.steersOnServer()) {
            // Position comes from game time alone, so both sides place the ship identically from
            // the same voyage.
            place(entity, voyage, entity.level().getGameTime());
        }
        return true;
    }

    /** Put the ship exactly where the voyage says it is at {@code time}, facing along the flight. */
    public static void place(ShipEntity entity, Voyage voyage, double time) {
        Vec3 position = voyage.position(time);
        entity.setDeltaMovement(voyage.velocity(time));
        entity.setYRot(voyage.yaw(time));
        entity.setXRot(voyage.pitch(time));
        entity.setPos(position);
    }

    /** Engine state override: 1/0 by the voyage's current speed while it runs, the hull's own flag
     * otherwise. */
    public static byte engine(ShipEntity entity, byte state) {
        Voyage voyage = voyage(entity);
        if (voyage == null) {
            return state;
        }
        // At or below 0.05 blocks/tick the engines show as off.
        return (byte) (voyage.speed(entity.level().getGameTime()) > 0.05 ? 1 : 0);
    }

    /**
     * Handle a client's autopilot request. Only the pilot of the ship may send it, and a new
     * course is only accepted in space.
     */
    public static void request(ServerPlayer player, ShipAutopilotPayload payload) {
        // Only the riding pilot may send this, and only on a server level.
        if (!(player.getVehicle() instanceof ShipEntity entity) || entity.pilot() != player
                || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // A towed hull can't take a course of its own.
        if (payload.on() && Rescue.towed(entity)) {
            Notice.send(player, Notice.Kind.DENY, Rescue.message("towed_no_autopilot"));
            return;
        }
        // Cancelling clears the voyage and hands the client's last velocity to the ship. The
        // clamp keeps a corrupt payload from flinging the ship past its boost speed.
        if (!payload.on()) {
            // A cancel without an active voyage changes nothing, and its velocity is ignored.
            if (active(entity)) {
                set(entity, null);
                Vec3 coast = payload.velocity();
                double boostPerTick = entity.form().flight(entity.inSpace()).boostPerTick();
                // NaN or infinite velocity becomes zero. For example, with boostPerTick 2, a coast
                // of length 5 is rescaled to length 2 in the same direction.
                if (!Double.isFinite(coast.lengthSqr())) {
                    coast = Vec3.ZERO;
                } else if (coast.lengthSqr() > boostPerTick * boostPerTick) {
                    coast = coast.normalize().scale(boostPerTick);
                }
                entity.setDeltaMovement(coast);
                ModCommon.LOGGER.debug("Autopilot off: ship {} at {}", entity.form().id(), entity.position());
            }
            return;
        }
        if (!SpaceMap.isSpace(level)) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("aboard.unbound.autopilot.space_only"));
            return;
        }
        if (entity.jumping()) {
            return;
        }
        long time = level.getGameTime();
        // The client's start is used only when it is close to the server's in place, time and
        // speed; otherwise the course is planned from the server position.
        double frame = 24.0 + entity.getDeltaMovement().length() * 20.0;
        // All of these must hold, or every start value comes from the server; client and server
        // values are never mixed. The 60-tick window is three seconds of game time.
        boolean trust = payload.from().distanceTo(entity.position()) < frame
                && Math.abs(payload.time() - time) < 60
                && payload.velocity().length() < entity.form().space().boostPerTick() * 1.5 + 0.5
                && Float.isFinite(payload.yaw()) && Float.isFinite(payload.pitch());
        Vec3 from = trust ? payload.from() : entity.position();
        Vec3 velocity = trust ? payload.velocity() : entity.getDeltaMovement();
        // Planning on the client's tick keeps the course in step with the client's motion.
        long planTime = trust ? payload.time() : time;
        float yaw = trust ? payload.yaw() : entity.getYRot();
        float pitch = trust ? payload.pitch() : entity.getXRot();
        Voyage voyage = plan(level, entity, payload.target(), from, velocity, yaw, pitch, planTime);
        set(entity, voyage);
        // Cruise is per tick, so multiplying by 20 gives blocks per second.
        ModCommon.LOGGER.debug("Autopilot on: ship {} from {} course {} cruise {} bl/s, stops in {} blocks{}{}",
                entity.form().id(), from, voyage.course, Math.round(voyage.cruise * 20),
                Math.round(voyage.length), voyage.target.isEmpty() ? "" : " near " + voyage.target,
                trust ? "" : " (from the server position)");
    }

    /** Plan a voyage toward {@code mark} from the ship's server-side state. */
    public static Voyage plan(ServerLevel level, ShipEntity entity, String mark) {
        return plan(
                level,
                entity,
                mark,
                entity.position(),
                entity.getDeltaMovement(),
                entity.getYRot(),
                entity.getXRot(),
                level.getGameTime()
        );
    }

    /**
     * Build the voyage: a clear course to the mark, annotated with the body it stops at.
     *
     * <p>Without a body mark the course follows the ship's facing and keeps its current speed
     * along it, up to the cruise speed; nearly still, it cruises at full speed.
     */
    public static Voyage plan(
            ServerLevel level,
            ShipEntity entity,
            String mark,
            Vec3 from,
            Vec3 velocity,
            float yaw,
            float pitch,
            long time
    ) {
        double cruise = entity.form().space().cruisePerTick();
        // An unknown mark, or a body from another dimension, is treated as no body at all.
        SpaceMap.Body body = mark.isEmpty() ? null : SpaceMap.byId(mark);
        if (body != null && !SpaceMap.bodies(level.dimension()).contains(body)) {
            body = null;
        }
        Vec3 direction;
        double initialSpeed;
        if (body != null) {
            direction = body.center().subtract(from).normalize();
            initialSpeed = cruise;
        } else {
            direction = Vec3.directionFromRotation(pitch, yaw);
            // Speed along the facing is clamped to 0..cruise. With cruise 3: a dot of 1.2 gives
            // 1.2, a dot of 5 gives 3, and a dot of 0.1 falls under STILL and gives 3.
            initialSpeed = Math.min(cruise, Math.max(0.0, velocity.dot(direction)));
            if (initialSpeed < STILL) {
                initialSpeed = cruise;
            }
        }
        // A station mark aims the course at the station's approach point.
        Station station = mark.isEmpty() ? null : Stations.byMark(level.dimension(), mark);
        if (station != null) {
            Vec3 leg = Stations.approach(station).subtract(from);
            // A station overrides a body's direction. Within one block of the approach point, the
            // earlier direction and speed are kept.
            if (leg.lengthSqr() > 1.0) {
                direction = leg.normalize();
                initialSpeed = cruise;
            }
        }
        double length = Course.clear(level, from, direction);
        float[] rotation = Orbit.rotation(direction);
        // The target is taken in this order: the body id, then the station mark, then whatever
        // body the course ends at.
        String target = body != null
                ? body.id()
                : station != null ? mark : bodyAhead(level, from, direction, length);
        return new Voyage(
                level.dimension(),
                from,
                direction,
                Math.max(0.0, velocity.dot(direction)),
                initialSpeed,
                length,
                time,
                yaw,
                pitch,
                rotation[0],
                rotation[1],
                target,
                0,
                null
        );
    }

    /**
     * A voyage that brakes the current velocity to a stop along its direction, over at most
     * thirty ticks' worth of the current speed and no further than the course is clear. A ship
     * that is nearly still just holds where it is.
     */
    public static Voyage stop(ServerLevel level, ShipEntity entity) {
        long time = level.getGameTime();
        Vec3 velocity = entity.getDeltaMovement();
        double speed = velocity.length();
        if (speed < 0.02) {
            return Voyage.hold(level.dimension(), entity.position(), entity.getYRot(), entity.getXRot(), time);
        }
        Vec3 direction = velocity.scale(1.0 / speed);
        double reach = Course.clear(level, entity.position(), direction);
        // For example, at 2 blocks/tick the stop runs at most 60 blocks.
        double length = Math.min(reach, speed * 30.0);
        return new Voyage(
                level.dimension(),
                entity.position(),
                direction,
                speed,
                speed,
                length,
                time,
                entity.getYRot(),
                entity.getXRot(),
                entity.getYRot(),
                entity.getXRot(),
                "",
                0,
                null
        );
    }

    /** The id of the body a course stops at, or empty. */
    private static String bodyAhead(ServerLevel level, Vec3 from, Vec3 direction, double length) {
        SpaceMap.Body stop = Course.stopsAt(level, from, direction, length);
        return stop == null ? "" : stop.id();
    }

}
