/*
 * Hands gate awakenings and travels to each addon listener on GateEvents, in the order listeners()
 * yields them, with the same arguments for each.
 */
package me.welbevik.unbound.addon;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.gate.GateEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Calls the fan-outs of {@link GateEvents}. Every listener is shielded with its own try/catch, so
 * a crashing addon won't stop the gate.
 */
public final class GateHooks {
    private GateHooks() {}

    /**
     * player may be null and is passed on as it is.
     */
    public static void awakened(ServerLevel world, BlockPos pos, @Nullable ServerPlayer player) {
        for (GateEvents.Awakened listener : GateEvents.AWAKENED.listeners()) {
            try {
                listener.onAwakened(world, pos, player);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of GateEvents.AWAKENED failed", failure);
            }
        }
    }

    public static void traveled(ServerPlayer player, ServerLevel from, BlockPos pos,
            ServerLevel to, BlockPos toPos) {
        // A failing listener is logged and the loop goes on to the next one.
        for (GateEvents.Traveled listener : GateEvents.TRAVELED.listeners()) {
            try {
                listener.onTraveled(player, from, pos, to, toPos);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of GateEvents.TRAVELED failed", failure);
            }
        }
    }
}
