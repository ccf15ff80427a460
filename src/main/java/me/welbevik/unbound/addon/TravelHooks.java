/*
 * Passes rocket launches, landings and ship legs to the addon listeners registered on
 * TravelEvents. Each method returns at once when its event has no listeners. Otherwise it calls
 * the listeners in the order Event stored them, turning internal World and RocketTier values into
 * addon-facing views through AddonWorlds. A RuntimeException from one listener is logged as a
 * warning and the loop moves on to the next listener. Errors are not caught and still propagate.
 */
package me.welbevik.unbound.addon;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.travel.TravelEvents;
import me.welbevik.unbound.rocket.AddonWorlds;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.World;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Calls the fan-outs of {@link TravelEvents}. Every listener is shielded with its own
 * try/catch, so a crashing addon won't kill the voyage itself.
 */
public final class TravelHooks {
    private TravelHooks() {}

    public static void launch(ServerPlayer player, World origin, World destination, RocketTier tier) {
        // The isEmpty check skips building the views when nobody listens.
        if (TravelEvents.LAUNCH.isEmpty()) return;
        for (TravelEvents.Launch listener : TravelEvents.LAUNCH.listeners()) {
            try {
                // The views are built again for each listener call, inside its own try.
                listener.onLaunch(player, AddonWorlds.view(origin), AddonWorlds.view(destination),
                        AddonWorlds.craft(tier));
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of TravelEvents.LAUNCH failed", failure);
            }
        }
    }

    public static void landing(ServerPlayer player, World world,
            @Nullable BlockPos pad, boolean safe) {
        if (TravelEvents.LANDING.isEmpty()) return;
        for (TravelEvents.Landing listener : TravelEvents.LANDING.listeners()) {
            try {
                listener.onLanding(player, AddonWorlds.view(world), pad, safe);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of TravelEvents.LANDING failed", failure);
            }
        }
    }

    /** One world is handed over by the caller, the other is the entity's current level;
     *  nothing is fired unless the entity is in a server level. */
    public static void ship(@Nullable Entity entity, ServerLevel world, TravelEvents.ShipLeg leg) {
        // The pattern binding gives the entity's current level as entityWorld, and the check also
        // filters out entities that are not on a server level.
        if (TravelEvents.SHIP_TRAVEL.isEmpty() || entity == null
                || !(entity.level() instanceof ServerLevel entityWorld)) {
            return;
        }
        // Only a ServerPlayer in control counts, so an unridden ship or one steered by a
        // non-player passes null.
        ServerPlayer player = entity.getControllingPassenger() instanceof ServerPlayer riding
                ? riding : null;
        for (TravelEvents.ShipTravel listener : TravelEvents.SHIP_TRAVEL.listeners()) {
            try {
                // The caller's world is passed first and the entity's current level second.
                listener.onShipTravel(entity, player, world, entityWorld, leg);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of TravelEvents.SHIP_TRAVEL failed", failure);
            }
        }
    }
}
