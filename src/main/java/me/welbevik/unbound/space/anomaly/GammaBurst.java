package me.welbevik.unbound.space.anomaly;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A gamma-ray burst event: after a warning, a wave from a seeded
 * direction damages exposed piloted ships. Ships shadowed by a
 * solar-system body are sheltered, and those never hit are rewarded
 * once the wave has passed.
 */
public final class GammaBurst {
    private GammaBurst() {
    }

    public static final int WARN = 1200, WAVE = 600; // ticks: warning, wave

    /**
     * Both maps are keyed by ship UUID and hold the start tick of a burst. Entries from an earlier
     * burst therefore never match the current one.
     */
    private static final Map<UUID, Long> EXPOSED = new HashMap<>(), SHELTERED = new HashMap<>();

    /** Start tick of the active gamma burst event, or null. */
    public static @Nullable Long start(Level level) {
        var e = Events.find(level, "gamma_burst");
        return e == null ? null : e.start();
    }

    /** Unit direction toward the burst's source, seeded by the event start. */
    public static Vec3 source(long start) {
        double a = PlanetNine.hash(start, 111) * Math.PI * 2;
        // Elevation stays within ±0.6 rad (about ±34°) when the hash is in [0,1).
        double b = (PlanetNine.hash(start, 112) - 0.5) * 1.2;
        // This is a unit vector, since cos²b(cos²a + sin²a) + sin²b = 1. The same start gives the
        // same direction everywhere.
        return new Vec3(Math.cos(a) * Math.cos(b), Math.sin(b), Math.sin(a) * Math.cos(b));
    }

    /** Whether the wave is passing: the WAVE ticks after the warning. */
    public static boolean wave(long now, long start) {
        long t = now - start;
        // The wave covers ticks 1200 through 1799 after the event starts.
        return t >= WARN && t < WARN + WAVE;
    }

    /** The first solar-system body between the point and the source, or
     *  null when the point is exposed. */
    public static SpaceMap.@Nullable Body shelter(Vec3 o, Vec3 dir) {
        for (var b : SpaceMap.bodies(SpaceMap.SOLAR_SYSTEM)) {
            Vec3 to = b.center().subtract(o);
            double t = to.dot(dir);
            // Only bodies on the source side count. The projection assumes dir is a unit vector.
            // Passing within 1.1 radii shelters, which gives a 10% margin.
            if (t > 0 && to.subtract(dir.scale(t)).length() < b.radius() * 1.1) return b;
        }
        return null;
    }

    /** Exposed ships cannot jump while the wave passes. */
    public static boolean jamsJump(ShipEntity ship) {
        var start = start(ship.level());
        if (start == null || !wave(ship.level().getGameTime(), start)) return false;
        return shelter(ship.position().add(0, ship.getBbHeight() * 0.5, 0),
                source(start)) == null;
    }

    /** Damages exposed piloted ships every 40 ticks during the wave and
     *  rewards the ships that were never hit. */
    static void tick(ServerLevel level, long now) {
        var start = start(level);
        if (start == null) {
            if (!EXPOSED.isEmpty() || !SHELTERED.isEmpty()) {
                EXPOSED.clear();
                SHELTERED.clear();
            }
            return;
        }
        long t = now - start;
        // The window runs 20 ticks past the wave so that the reward tick at +5 falls inside it.
        if (t < WARN || t > WARN + WAVE + 20) return;
        Vec3 dir = source(start);
        boolean passing = wave(now, start);
        for (var pilot : level.players()) {
            // Only the pilot is iterated, so each ship is struck and rewarded once, not once per
            // passenger.
            if (!(pilot.getVehicle() instanceof ShipEntity ship) || ship.pilot() != pilot) continue;
            Vec3 c = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
            var body = shelter(c, dir);
            // t is measured from the event start, so strikes land at t = 1200, 1240, …, 1760. That
            // is 15 strikes of 5% of the hull each, scaled by the screen factor.
            if (passing && body == null && t % 40 == 0) {
                EXPOSED.put(ship.getUUID(), start);
                ShipUpkeep.damage(level, ship, ship.form().hull() * 0.05F
                        * ResearchModules.screen(level, ship));
                Anomalies.send(pilot, new AnomalyCuePayload(AnomalyCuePayload.Kind.STRUCK,
                        Anomaly.GAMMA_BURST.id(), c.x, c.y, c.z, 0, 0, 0, 0.35f, ItemStack.EMPTY));
            }
            // Shortly after the wave, reward each ship that was never hit, once per burst.
            if (t == WARN + WAVE + 5) {
                var ex = EXPOSED.get(ship.getUUID());
                // A hit recorded for an older burst does not count against this one. The SHELTERED
                // check ensures a ship is paid only once per burst.
                if ((ex == null || ex.longValue() != start.longValue()) && !start.equals(SHELTERED.get(ship.getUUID()))) {
                    SHELTERED.put(ship.getUUID(), start);
                    // The first sheltered burst pays 6 stardust; later ones pay 2.
                    if (Anomalies.deed(pilot, Anomaly.GAMMA_BURST, "shelter"))
                        Anomalies.give(pilot, ModItems.STARDUST.get(), 6);
                    else
                        Anomalies.give(pilot, ModItems.STARDUST.get(), 2);
                    Anomalies.send(pilot, AnomalyCuePayload.of(AnomalyCuePayload.Kind.SHELTERED,
                            Anomaly.GAMMA_BURST.id(), c.x, c.y, c.z, 0));
                }
            }
        }
    }

}
