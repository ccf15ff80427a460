package me.welbevik.unbound.progress;

import me.welbevik.unbound.sky.Rift;

/** The rules of the void sky, as numbers. */
public final class VoidShards {
    /** Ticks per crack slot. */
    public static final int CRACK_PERIOD = 320;

    /** Shards paid for a caught crack. */
    public static final int CRACK_REWARD = 1;

    /** Shards spent on a call. */
    public static final int CALL_COST = 3;

    /** Shards paid for discovering a rift. */
    public static final int REWARD = 4;

    private VoidShards() {}

    /** Every rift pays the same. */
    public static int reward(Rift rift) {
        // The rift argument is not used; every rift pays REWARD, which is 4.
        return REWARD;
    }

    /** The crack slot a game tick falls in. */
    public static long slot(long gameTime) {
        // With 320-tick slots, 639 gives 1 and 640 gives 2. floorDiv rounds negative times down.
        return Math.floorDiv(gameTime, CRACK_PERIOD);
    }
}
