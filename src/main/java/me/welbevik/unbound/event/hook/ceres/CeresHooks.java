/*
 * Routes hook calls for two Ceres events to AhunaFlow and EjectaCurtain and hands every other
 * event id to DepthsHooks. Its periodic tick also discards either event's state and prizes once
 * Events no longer reports that event.
 */
package me.welbevik.unbound.event.hook.ceres;

import java.util.List;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.event.hook.depths.DepthsHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Хуки событий Цереры; всё, что не относится к её событиям, передаётся в DepthsHooks.
 */
public final class CeresHooks {
    private CeresHooks() {
    }

    /**
     * Returns true for the two events handled here; other ids return whatever DepthsHooks.run
     * reports.
     */
    public static boolean run(ServerLevel level, String event, float intensity, List<ServerPlayer> players) {
        switch (event) {
            case AhunaFlow.ID -> AhunaFlow.run(level, intensity, players);
            case "ejecta_curtain" -> EjectaCurtain.run(level, intensity, players);
            default -> {
                return DepthsHooks.run(level, event, intensity, players);
            }
        }
        return true;
    }

    public static void tick(ServerLevel level) {
        // Prizes advance every tick, while the cleanup below runs once per 100 game ticks.
        Prizes.tick(level);
        if (level.getGameTime() % 100 != 0) {
            return;
        }
        // An event that is no longer found loses its flow state and its prizes.
        if (Events.find(level, AhunaFlow.ID) == null) {
            AhunaFlow.forget(level);
            Prizes.reset(level, AhunaFlow.ID);
        }
        if (Events.find(level, "ejecta_curtain") == null) {
            EjectaCurtain.forget(level);
            Prizes.reset(level, "ejecta_curtain");
        }
        DepthsHooks.idle(level);
    }

    public static void forget(ServerLevel level) {
        AhunaFlow.forget(level);
        EjectaCurtain.forget(level);
        DepthsHooks.forget(level);
    }

    public static void warn(ServerLevel level, VentsFormations.Entry entry, BlockPos pos) {
        DepthsHooks.warn(level, entry, pos);
    }

    public static void melted(ServerLevel level, VentsFormations.Entry entry, BlockPos pos) {
        switch (entry.event()) {
            // Melted blocks of both events get the same steam and hoar puff from AhunaFlow.
            case AhunaFlow.ID, "ejecta_curtain" -> AhunaFlow.melted(level, pos, level.getRandom());
            default -> DepthsHooks.melted(level, entry, pos);
        }
    }

    public static @Nullable Vec3 focus(ServerLevel level, String event, Vec3 from) {
        return switch (event) {
            case AhunaFlow.ID -> AhunaFlow.focus(level, from);
            case "ejecta_curtain" -> EjectaCurtain.focus(level, from);
            default -> DepthsHooks.focus(level, event, from);
        };
    }

    /**
     * Only the Ahuna flow can be forced here, opening a vent near the player; the result tells
     * whether a site was found.
     */
    public static boolean force(ServerLevel level, String event, ServerPlayer player) {
        return switch (event) {
            case AhunaFlow.ID -> AhunaFlow.open(level, player.position(), level.getRandom());
            default -> DepthsHooks.force(level, event, player);
        };
    }

    public static @Nullable Vec3 ahead(ServerLevel level, Vec3 from) {
        return AhunaFlow.ahead(level, from);
    }

    public static CurtainSites.@Nullable Impact nextImpact(ServerLevel level, Vec3 from, double reach) {
        return EjectaCurtain.next(level, from, reach);
    }

    public static String state(ServerLevel level) {
        // Joins the flow summary, the prize count and the DepthsHooks summary with semicolons.
        return AhunaFlow.state(level) + "; prizes " + Prizes.size(level) + "; " + DepthsHooks.state(level);
    }

    public static boolean covered(ServerLevel level, ServerPlayer player, Vec3 from) {
        return EjectaCurtain.covered(level, player, from);
    }
}
