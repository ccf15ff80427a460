package me.welbevik.unbound.space.belt;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.BeltFieldsPayload;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.util.Since;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The belt's drag on ships in the solar system: a ship heading into rock whose chunk is not loaded yet has its
 * velocity cut back so it cannot outrun the terrain. It only ever hands back a slower version of the velocity
 * the ship already has.
 */
public final class BeltFlight {

    /**
     * Static helpers only; never instantiated.
     */
    private BeltFlight() {
    }

    /**
     * The velocity the belt permits: {@code proposed}, slowed in proportion to the distance of the first rocky,
     * unloaded column along its path within the lookahead. Unchanged outside the solar system, at creeping speed
     * or when nothing in the way is unloaded.
     */
    public static Vec3 limit(ShipEntity ship, Vec3 proposed) {
        Level level = ship.level();
        if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) {
            return proposed;
        }
        // Probing is done along the unit heading, so zero or creeping speed must return before the
        // division below.
        double speed = proposed.length();
        if (speed <= CREEP) {
            return proposed;
        }
        Vec3 heading = proposed.scale(1.0 / speed);
        // The path is probed as far as the ship would travel in LOOKAHEAD ticks, in 8-block steps;
        // speed 4 probes 0 to 120.
        double reach = speed * LOOKAHEAD;
        double minY = level.getMinY() - 8.0, maxY = level.getMaxY() + 8.0;
        Vec3 at = ship.position();
        for (double along = 0; along <= reach; along += 8.0) {
            Vec3 fix = at.add(heading.scale(along));
            // Only rock in the vertical band whose chunk is still missing slows the ship.
            if (fix.y < minY || fix.y > maxY || !rocky(level, fix.x, fix.z)
                    || level.getChunkSource().hasChunk(Mth.floor(fix.x) >> 4, Mth.floor(fix.z) >> 4)) {
                continue;
            }
            // The speed that reaches this column in LOOKAHEAD ticks, floored at CREEP. Speed 4
            // with rock unloaded 48 ahead gives 1.6; rock at the ship gives 0.5.
            double slower = Math.max(CREEP, along / LOOKAHEAD);
            // Only the last probe (along equal to reach) can tie the speed; the result is never
            // faster.
            if (slower >= speed) {
                return proposed;
            }
            // Recorded for hint, which shows the limit for 12 ticks after it was last applied.
            ship.curbs().beltMap = level.getGameTime();
            ship.curbs().beltSpeed = slower;
            return heading.scale(slower);
        }
        return proposed;
    }

    /**
     * Whether any rock stands at this column: the main belt, the Trojans, the Kuiper belt, a station column, or
     * on the client one of the field patches it was sent.
     */
    private static boolean rocky(Level level, double x, double z) {
        // Any positive density from one of the three belts counts as rock.
        if (AsteroidField.main(x, z) + AsteroidField.trojans(x, z) + AsteroidField.kuiper(x, z) > 0.0) {
            return true;
        }
        if (Stations.column(SpaceMap.SOLAR_SYSTEM, x, z, 96)) {
            return true;
        }
        // The server has no drawn patches, so only the density fields and stations count there.
        List<BeltFieldsPayload.Patch> drawn = level.isClientSide() ? ModCommon.client().beltFields() : List.of();
        for (BeltFieldsPayload.Patch patch : drawn) {
            double dx = x - patch.x(), dz = z - patch.z();
            // A patch reaches 30% past its radius plus 48 blocks; radius 100 covers 178.
            double keep = patch.radius() * 1.3 + 48.0;
            if (dx * dx + dz * dz < keep * keep) {
                return true;
            }
        }
        return false;
    }

    /** A shown belt fact: a recent speed limit wins over naming what the ship is flying over. */
    public static @Nullable Component hint(ShipEntity ship) {
        if (!inLayer(ship)) {
            return null;
        }
        String key = "ship.unbound.hud.belt_";
        if (Since.within(ship.level().getGameTime(), ship.curbs().beltMap, 12L)) {
            // Ticks to seconds: a limit of 1.6 per tick shows as 32.
            return Component.translatable(key + "limited", Math.round(ship.curbs().beltSpeed * 20));
        }
        // A recent limit still shows while landed; only the field name is dropped.
        if (ship.landed()) {
            return null;
        }
        boolean station = Stations.column(SpaceMap.SOLAR_SYSTEM, ship.getX(), ship.getZ(), 96);
        return Component.translatable(key + (station ? "station" : "field"));
    }

    /**
     * Whether the ship is in the solar system, inside its vertical band and over rock.
     */
    public static boolean inLayer(ShipEntity ship) {
        Level level = ship.level();
        return SpaceMap.SOLAR_SYSTEM.equals(level.dimension())
                && ship.getY() > level.getMinY() - 8.0
                && ship.getY() < level.getMaxY() + 8.0
                && rocky(level, ship.getX(), ship.getZ());
    }

    /** How many ticks of travel ahead the path is probed. */
    private static final double LOOKAHEAD = 30.0;

    /** The speed a ship is never slowed below. */
    private static final double CREEP = 0.5;
}
