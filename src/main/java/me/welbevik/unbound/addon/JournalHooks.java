package me.welbevik.unbound.addon;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.journal.JournalEvents;
import me.welbevik.unbound.progress.Guide;

import net.minecraft.server.level.ServerPlayer;

/**
 * Calls the fan-outs of {@link JournalEvents}. Every listener is shielded with its own try/catch,
 * so a crashing addon won't undo the grant.
 */
public final class JournalHooks {
    private JournalHooks() {}

    /** A key newly granted; a key that names a guide node also completes that node. */
    public static void granted(ServerPlayer player, String key) {
        for (JournalEvents.KeyGranted listener : JournalEvents.KEY_GRANTED.listeners()) {
            try {
                listener.onKeyGranted(player, key);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of JournalEvents.KEY_GRANTED failed", failure);
            }
        }
        // The node lookup is skipped when nobody listens.
        if (JournalEvents.NODE_COMPLETED.isEmpty() || Guide.node(key) == null) return;
        for (JournalEvents.NodeCompleted listener : JournalEvents.NODE_COMPLETED.listeners()) {
            try {
                listener.onNodeCompleted(player, key);
            } catch (RuntimeException failure) {
                ModCommon.LOGGER.warn("Addon listener of JournalEvents.NODE_COMPLETED failed", failure);
            }
        }
    }
}
