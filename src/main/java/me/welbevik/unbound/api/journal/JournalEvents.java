/*
 * Declares the journal event channels addons can listen to: a key granted to a player and a node a
 * player completed. Both the key and the node arrive as strings.
 */
package me.welbevik.unbound.api.journal;

import me.welbevik.unbound.api.event.Event;

import net.minecraft.server.level.ServerPlayer;

/**
 * События Журнала.
 */
public final class JournalEvents {
    /** Игрок получил ключ. */
    public static final Event<KeyGranted> KEY_GRANTED = new Event<>();
    /** Игрок выполнил узел. */
    public static final Event<NodeCompleted> NODE_COMPLETED = new Event<>();

    private JournalEvents() {}

    @FunctionalInterface
    public interface KeyGranted {
        void onKeyGranted(ServerPlayer player, String key);
    }

    @FunctionalInterface
    public interface NodeCompleted {
        void onNodeCompleted(ServerPlayer player, String node);
    }
}
