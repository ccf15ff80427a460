/*
 * Holds the two boss event channels that addons can listen to, one for summoning and one for
 * defeat. Each is an Event of a single-method listener type. Listeners are added through
 * Event.register.
 */
package me.welbevik.unbound.api.creature;

import java.util.List;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * События боссов.
 */
public final class CreatureEvents {
    /** Босс призван. */
    public static final Event<Summoned> BOSS_SUMMONED = new Event<>();
    /** Босс повержен. */
    public static final Event<Defeated> BOSS_DEFEATED = new Event<>();

    private CreatureEvents() {}

    @FunctionalInterface
    public interface Summoned {
        /** {@code summoner} может быть {@code null}. */
        void onSummoned(LivingEntity boss, @Nullable ServerPlayer summoner);
    }

    @FunctionalInterface
    public interface Defeated {
        /**
         * Participants come as a list of players, and killer may be null, so listeners also hear
         * of defeats without a player killer.
         */
        void onDefeated(LivingEntity boss, List<ServerPlayer> participants,
                @Nullable ServerPlayer killer);
    }
}
