/*
 * Declares the gate event channels, one for awakening and one for passage. Each is an Event
 * holding a listener interface that addons can implement with a lambda.
 */
package me.welbevik.unbound.api.gate;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * События гейтов.
 */
public final class GateEvents {
    /** Гейт пробудился. */
    public static final Event<Awakened> AWAKENED = new Event<>();
    /** Игрок прошёл через гейт. */
    public static final Event<Traveled> TRAVELED = new Event<>();

    private GateEvents() {}

    @FunctionalInterface
    public interface Awakened {
        /** {@code player} может быть {@code null}. */
        void onAwakened(ServerLevel world, BlockPos pos, @Nullable ServerPlayer player);
    }

    @FunctionalInterface
    public interface Traveled {
        void onTraveled(ServerPlayer player, ServerLevel fromDimension, BlockPos pos,
                ServerLevel toDimension, BlockPos toPos);
    }
}
