package me.welbevik.unbound.addon;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.creature.CreatureEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Calls the fan-outs of {@link CreatureEvents}. Every listener is shielded with its own
 * try/catch, so a crashing addon won't break the fight.
 */
public final class CreatureHooks {
    private CreatureHooks() {}

    public static void summoned(LivingEntity boss, @Nullable ServerPlayer summoner) {
        for (CreatureEvents.Summoned listener : CreatureEvents.BOSS_SUMMONED.listeners()) {
            try {
                listener.onSummoned(boss, summoner);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of CreatureEvents.BOSS_SUMMONED failed", failure);
            }
        }
    }

    /** The fighters are passed on as the players of them still online. */
    public static void defeated(LivingEntity boss, ServerLevel level, Collection<UUID> fighters,
            @Nullable ServerPlayer killer) {
        // Skips looking up the fighters when nobody listens.
        if (CreatureEvents.BOSS_DEFEATED.isEmpty()) return;
        List<ServerPlayer> participants = fighters.stream()
                .map(level.getServer().getPlayerList()::getPlayer)
                .filter(Objects::nonNull)
                .toList();
        for (CreatureEvents.Defeated listener : CreatureEvents.BOSS_DEFEATED.listeners()) {
            try {
                listener.onDefeated(boss, participants, killer);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of CreatureEvents.BOSS_DEFEATED failed", failure);
            }
        }
    }
}
