package me.welbevik.unbound.progress;

import me.welbevik.unbound.block.telescope.ObservingSession;

import org.jspecify.annotations.Nullable;

/** Marks a {@code ServerPlayer} as carrying progress. */
public interface ProgressHolder {
    /**
     * This player's progress, as kept on the player.
     */
    Progress unbound$progress();

    /** Whether this player's progress still has to be sent to the client. */
    boolean unbound$needsSync();

    void unbound$setNeedsSync(boolean needsSync);

    /** The current observing session, or null. */
    @Nullable
    ObservingSession unbound$session();

    void unbound$setSession(@Nullable ObservingSession session);

    /** Game time of this player's last meteor. */
    long unbound$lastMeteor();

    /**
     * Stores a game time in ticks; unbound$lastMeteor reads it back.
     */
    void unbound$setLastMeteor(long tick);
}
