/*
 * Routes ice event types, given as strings, to their handler classes. The run method ticks the
 * matching event and reports whether the type was known. The force method asks the matching
 * handler for a position near the host, or returns null for unknown types. The spots method
 * returns a handler's list of positions, or an empty list.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class IceMoons {
    private IceMoons() {
    }

    public static boolean run(ServerLevel level, String type, float power, List<ServerPlayer> players) {
        // Unknown types fall through to false without ticking anything, so callers can tell a typo
        // from a handled event.
        switch (type) {
            case "flash_flood" -> FlashFlood.tick(level, power, players);
            case "serpent_run" -> SerpentRun.tick(level, power, players);
            case "great_jet" -> GreatJet.tick(level, power, players);
            case "snow_boil" -> SnowBoil.tick(level, power, players);
            case "tidal_ridge" -> TidalRidge.tick(level, power, players);
            case "lenticulae" -> Lenticulae.tick(level, power, players);
            case "lava_breakout" -> LavaBreakout.tick(level, power, players);
            case "flux_tube" -> FluxTube.tick(level, power, players);
            default -> {
                return false;
            }
        }
        return true;
    }

    public static @Nullable Vec3 force(ServerLevel level, ServerPlayer host, String type) {
        // Returns the handler's result as it is, so a known type can still return null if its
        // handler does.
        return switch (type) {
            case "flash_flood" -> FlashFlood.force(level, host);
            case "serpent_run" -> SerpentRun.force(level, host);
            case "great_jet" -> GreatJet.force(level, host);
            case "snow_boil" -> SnowBoil.force(level, host);
            case "tidal_ridge" -> TidalRidge.force(level, host);
            case "lenticulae" -> Lenticulae.force(level, host);
            case "lava_breakout" -> LavaBreakout.force(level, host);
            case "flux_tube" -> FluxTube.force(level, host);
            default -> null;
        };
    }

    public static List<Vec3> spots(ServerLevel level, String type) {
        // Types without a case here, including flux_tube, get an empty immutable list.
        return switch (type) {
            case "flash_flood" -> FlashFlood.spots(level);
            case "serpent_run" -> SerpentRun.spots(level);
            case "great_jet" -> GreatJet.spots(level);
            case "snow_boil" -> SnowBoil.spots(level);
            case "tidal_ridge" -> TidalRidge.spots(level);
            case "lenticulae" -> Lenticulae.spots(level);
            case "lava_breakout" -> LavaBreakout.spots(level);
            default -> List.of();
        };
    }
}
