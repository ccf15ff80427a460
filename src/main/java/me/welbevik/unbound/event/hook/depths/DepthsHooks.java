/*
 * Routes Depths event calls by event id to `MoltenRain` or `Magmaquake`, with one switch per entry
 * point. Ids other than "molten_rain" and "magmaquake" give false, null or no action, so callers
 * can tell an unhandled id apart. `idle` clears the state of whichever event `Events.find` no
 * longer reports for the level, while `forget` clears both events unconditionally.
 */
package me.welbevik.unbound.event.hook.depths;

import java.util.List;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.event.hook.ceres.Prizes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DepthsHooks {
    private DepthsHooks() { }

    /**
     * Returns true only when the id was handled here, after that event has run.
     */
    public static boolean run(ServerLevel level, String id, float power, List<ServerPlayer> players) {
        return switch (id) {
            case "molten_rain" -> {
                MoltenRain.run(level, power, players);
                yield true;
            }
            case "magmaquake" -> {
                Magmaquake.run(level, power, players);
                yield true;
            }
            default -> false;
        };
    }

    public static void idle(ServerLevel level) {
        if (Events.find(level, "molten_rain") == null) {
            MoltenRain.forget(level);
        }
        // An inactive magmaquake also resets its "magmaquake/great" prize entry, so the next quake
        // starts fresh.
        if (Events.find(level, "magmaquake") == null) {
            Magmaquake.forget(level);
            Prizes.reset(level, "magmaquake/great");
        }
    }

    public static void forget(ServerLevel level) {
        MoltenRain.forget(level);
        Magmaquake.forget(level);
    }

    public static void warn(ServerLevel level, VentsFormations.Entry formation, BlockPos placed) {
        // Only molten rain has a warning step, so magmaquake formations do nothing here.
        if (formation.event().equals("molten_rain")) {
            MoltenRain.warn(level, placed, level.getRandom());
        }
    }

    public static void melted(ServerLevel level, VentsFormations.Entry formation, BlockPos placed) {
        switch (formation.event()) {
            case "molten_rain" -> MoltenRain.melted(level, formation, placed);
            // Magmaquake takes only the position and random source, while molten rain also
            // receives the formation entry.
            case "magmaquake" -> Magmaquake.melted(level, placed, level.getRandom());
            default -> { }
        }
    }

    /**
     * Returns null for ids not handled here. Otherwise the event may still return the fallback.
     */
    public static @Nullable Vec3 focus(ServerLevel level, String id, Vec3 fallback) {
        return switch (id) {
            case "molten_rain" -> MoltenRain.focus(level, fallback);
            case "magmaquake" -> Magmaquake.focus(level, fallback);
            default -> null;
        };
    }

    /**
     * The result is whatever the event's `aim` or `raise` returns for that player.
     */
    public static boolean force(ServerLevel level, String id, ServerPlayer player) {
        return switch (id) {
            case "molten_rain" -> MoltenRain.aim(level, player, level.getRandom());
            case "magmaquake" -> Magmaquake.raise(level, player, level.getRandom());
            default -> false;
        };
    }

    public static @Nullable BlockPos heart(ServerLevel level, Vec3 position) {
        return Magmaquake.heart(level, position);
    }

    public static String state(ServerLevel level) {
        // Both events' states are joined with "; ", molten rain first.
        return MoltenRain.state(level) + "; " + Magmaquake.state(level);
    }
}
