package me.welbevik.unbound.client.observe;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * An activity carried out through the observation overlay.
 */
interface Hunt {

    /** One frame, with the level, the partial tick and the elapsed time. */
    void frame(final ClientLevel level, final float partial, final long elapsed);

    /** The primary input. */
    void primary(final long tick);

    /** Whether the hold input is down. */
    void holding(final boolean held);

    /** Show a hint. */
    void hint();

    /** How much of the prompt is shown. */
    float promptShown();
}
