package me.welbevik.unbound.addon;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.life.LifeEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs the values of {@link LifeEvents} through their listeners, each handing its result to the
 * next. A listener that throws is logged and skipped, so the value it was given goes on.
 */
public final class LifeHooks {
    private LifeHooks() {}

    /** Oxygen drawn from a suit's tank for one breath. */
    public static int oxygenUse(LivingEntity entity, int oxygen) {
        for (LifeEvents.OxygenUse listener : LifeEvents.OXYGEN_USE.listeners()) {
            try {
                oxygen = listener.modify(entity, oxygen);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of LifeEvents.OXYGEN_USE failed", failure);
            }
        }
        return oxygen;
    }

    /** The heat a player feels, after the share of it that reaches them. */
    public static float climate(ServerPlayer player, float heat, float share) {
        for (LifeEvents.ClimateFelt listener : LifeEvents.CLIMATE.listeners()) {
            try {
                heat = listener.modify(player, heat, share);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of LifeEvents.CLIMATE failed", failure);
            }
        }
        return heat;
    }

    /** The pull a body feels. */
    public static float gravity(Entity body, float factor) {
        for (LifeEvents.GravityModifier listener : LifeEvents.GRAVITY.listeners()) {
            try {
                factor = listener.modify(body, factor);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of LifeEvents.GRAVITY failed", failure);
            }
        }
        return factor;
    }
}
