package me.welbevik.unbound.space.anomaly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.weather.WeatherSchedule;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A coronal mass ejection: a shell that leaves the sun and crosses the system, striking
 * piloted ships it passes unless a body or a station shelters them, and lighting auroras
 * on the worlds it reaches.
 */
public final class SolarStorm {
    private SolarStorm() {
    }

    /** Ticks between the start of the storm and the front leaving the sun. */
    public static final int WARN = 20 * 60;

    /**
     * Distance the front moves per tick.
     */
    public static final double SPEED = 30.0;

    /** The shell's depth. */
    public static final double THICK = 900.0;

    /** How long an aurora lasts after the front reaches a body, in ticks. */
    public static final int AURORA = 20 * 120;

    public static final List<SpaceMap.Body> MAGNETIC = List.of(SpaceMap.EARTH, SpaceMap.JUPITER, SpaceMap.SATURN,
            SpaceMap.URANUS, SpaceMap.NEPTUNE);


    public static double front(long time, long start) {
        // Before the warning is over the storm is not in space.
        double travelled = time - start - WARN;
        // Returns -1 until the warning is over; 1200 ticks after that, the front is the sun's
        // radius plus 36000.
        return travelled < 0 ? -1 : SpaceMap.SUN.radius() + SPEED * travelled;
    }

    /** One flare, as a direction from the centre, the same for a given index everywhere. */
    public static Vec3 flare(long index) {
        double theta = PlanetNine.hash(index, 71) * Math.PI * 2;
        double phi = (PlanetNine.hash(index, 72) - 0.5) * 0.7;
        // Always a unit vector: azimuth theta, with phi as the tilt above or below the plane.
        return new Vec3(Math.cos(theta) * Math.cos(phi), Math.sin(phi), Math.sin(theta) * Math.cos(phi));
    }


    /** A body between the position and the sun, if any. */
    public static SpaceMap.@Nullable Body shelter(Vec3 pos) {
        // A body counts only when its centre projects strictly between the sun and the position
        // along that line and lies within 1.15 radii of the line.
        Vec3 star = SpaceMap.SUN.center();
        Vec3 from = pos.subtract(star);
        double along = from.length();
        Vec3 dir = from.scale(1.0 / along);
        for (SpaceMap.Body body : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
            if (body.star()) {
                continue;
            }
            Vec3 rel = body.center().subtract(star);
            double ahead = rel.dot(dir);
            if (ahead <= 0 || ahead >= along) {
                continue;
            }
            if (rel.subtract(dir.scale(ahead)).length() < body.radius() * 1.15) {
                return body;
            }
        }
        return null;
    }

    /** A station near enough to shade the position from the sun, if any. */
    public static @Nullable Station dock(ResourceKey<Level> dimension, Vec3 pos) {
        // Only a station within 240 of the position is considered.
        Station near = Stations.near(dimension, pos, 240.0);
        if (near == null) {
            return null;
        }
        Vec3 toSun = SpaceMap.SUN.center().subtract(pos).normalize();
        Vec3 rel = near.center().subtract(pos);
        double ahead = rel.dot(toSun);
        double offAxis = rel.subtract(toSun.scale(ahead)).length();
        double span = Math.max(near.radius(), near.height());
        // Slightly behind you counts too: a wide shell does not need you fully between it and the sun.
        return ahead > -span * 0.5 && offAxis < span * 0.9 ? near : null;
    }


    /** The start of the live storm, taken from the shared event, or null if none is running. */
    public static @Nullable Long start(Level level) {
        Events.Active active = Events.find(level, "solar_cme");
        return active == null ? null : active.start();
    }

    /** Strikes piloted ships the front is passing and lights auroras it has reached. */
    static void tick(ServerLevel level, long time) {
        Long start = start(level);
        if (start == null) {
            // With no storm running, the strike memory is cleared so the next storm starts fresh.
            if (!STRUCK.isEmpty()) {
                STRUCK.clear();
            }
            return;
        }
        double front = front(time, start);
        if (front < 0) {
            return;
        }

        for (ServerPlayer player : level.players()) {
            if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) {
                continue;
            }
            strike(level, ship, player, front, start);
        }

        aurora(level, SpaceMap.EARTH, Level.OVERWORLD, "aurora", front, start);
        aurora(level, SpaceMap.JUPITER, Worlds.JUPITER.dimension(), "aurora_oval", front, start);
    }

    /** Once per storm per ship: re-telling it every second would be the screen arguing with itself. */
    private static final Map<UUID, Long> STRUCK = new HashMap<>();

    private static void strike(ServerLevel level, ShipEntity ship, ServerPlayer player, double front, long start) {
        Vec3 pos = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        double width = pos.distanceTo(SpaceMap.SUN.center());
        // Hit only inside the shell: with the front at 5000, ships between 4100 and 5000 from the
        // sun's centre.
        if (width > front || width < front - THICK) {
            return;
        }
        Long struck = STRUCK.get(ship.getUUID());
        // Keyed by the storm's start, so a new storm strikes the same ship again.
        if (struck != null && struck == start) {
            return;
        }
        // Stored before the outcome is known, so a sheltered or sailing ship is not tested again
        // this storm either.
        STRUCK.put(ship.getUUID(), start);

        Vec3 away = pos.subtract(SpaceMap.SUN.center()).normalize();
        Vec3 push = away.scale(2.0);
        // Shelter is checked first, then the sail, and only then is damage dealt.
        if (shelter(pos) != null || dock(level.dimension(), pos) != null) {
            // Between a body or a station and the star counts as shelter.
            if (Anomalies.deed(player, Anomaly.CME, "shelter")) {
                Anomalies.give(player, ModItems.STARDUST.get(), SHELTER_REWARD);
            }
            Anomalies.give(player, ModItems.STARDUST.get(), SHELTER_REWARD);
            Anomalies.send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.SHELTERED,
                    Anomaly.CME.id(), pos.x, pos.y, pos.z, 0.0F));
            return;
        }

        // A sail rides the storm instead of taking the hit.
        //
        // Payment is gated by STRUCK, which is already once per storm per ship, rather than by
        // a ledger.
        if (ship.base().id().equals("crown_sail") || ResearchModules.sail(ship)) {
            if (Anomalies.deed(player, Anomaly.CME, "sail")) {
                Anomalies.give(player, ModItems.STARDUST.get(), OPEN_REWARD);
            }
            Vec3 kick = away.scale(6.0);
            Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.KICK,
                    Anomaly.CME.id(), pos.x, pos.y, pos.z, (float) kick.x, (float) kick.y, (float) kick.z, 1.0F,
                    ItemStack.EMPTY));
            return;
        }

        // Some of the hull and not all of it.
        ShipUpkeep.damage(level, ship, ship.form().hull() * 0.18F * ResearchModules.screen(level, ship));
        // Reward, fuel and the weathered grant go only to a ship that is still not wrecked after
        // the hit.
        if (!ship.kit().wrecked()) {
            Anomalies.give(player, ModItems.STARDUST.get(), OPEN_REWARD);
            // The storm carries its own charge into the tank.
            ship.kit().setFuel(Math.min(ship.form().tank() * 1000.0F, ship.kit().fuel() + OPEN_CHARGE));
            ship.syncKit(true);
            ProgressManager.grant(player, "storm/weathered");
        }
        Anomalies.send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.STRUCK,
                Anomaly.CME.id(), pos.x, pos.y, pos.z, (float) push.x, (float) push.y, (float) push.z, 0.8F,
                ItemStack.EMPTY));
        Anomalies.notice(player, Anomaly.CME);
    }

    /** Starts the aurora weather once per storm when the front passes the body. */
    private static void aurora(ServerLevel level, SpaceMap.Body body, ResourceKey<Level> dimension, String weather, double front, long start) {
        if (front < body.center().distanceTo(SpaceMap.SUN.center())) {
            return;
        }
        // Keyed by weather name, so there is one entry per world and each world fires once per
        // storm.
        Long hit = AURORAS.get(weather);
        if (hit != null && hit == start) {
            return;
        }
        AURORAS.put(weather, start);

        ServerLevel land = level.getServer().getLevel(dimension);
        if (land != null) {
            // The weather runs twice AURORA, 4800 ticks.
            WeatherSchedule.begin(land, weather, AURORA * 2);
        }
    }

    private static final Map<String, Long> AURORAS = new HashMap<>();

    /** The factor to push a light by: fades in once the front arrives and out before the aurora ends. */
    public static float aurora(SpaceMap.Body body, long time, long start) {
        double front = front(time, start);
        double at = body.center().distanceTo(SpaceMap.SUN.center());
        if (front < at) {
            return 0.0F;
        }
        // Ticks since the front passed the body, computed from the distance it has travelled
        // since.
        double since = (front - at) / SPEED;
        if (since > AURORA) {
            return 0.0F;
        }
        // Fades in over 60 ticks and out over the last 600 (AURORA * 0.25). At since 30 the factor
        // is 0.5; at since 2100 it is (2400 - 2100) / 600 = 0.5.
        return (float) Math.min(1.0, since / 60.0) * (float) Math.min(1.0, (AURORA - since) / (AURORA * 0.25));
    }

    public static final int SHELTER_REWARD = 2;

    public static final int OPEN_REWARD = 4;

    public static final float OPEN_CHARGE = 500.0F;
}
