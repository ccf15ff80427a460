package me.welbevik.unbound.progress;

import me.welbevik.unbound.sky.Vent;

/** Ember amounts and timing. */
public final class Embers {
    private Embers() {}

    /** One ember chance per 320 ticks (16 seconds). */
    public static final int BUBBLE_PERIOD = 320;

    /** The slot of {@link #BUBBLE_PERIOD} ticks that {@code gameTime} falls in. */
    public static long slot(long gameTime) {
        // floorDiv keeps negative times in the slot below: -1 gives slot -1, not 0, and 640 gives
        // slot 2.
        return Math.floorDiv(gameTime, (long) BUBBLE_PERIOD);
    }

    /** Embers handed out per caught bubble. */
    public static final int BUBBLE_REWARD = 1;

    /** Embers a toll costs. */
    public static final int TOLL_COST = 3;

    /** Embers a vent rewards. */
    public static final int REWARD = 4;

    /** The embers a vent rewards; currently the same for every vent. */
    public static int reward(Vent vent) {
        return REWARD;
    }
}
