package me.welbevik.unbound.progress;

import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.SkyBody;

/** The rules of the star sky, as numbers. */
public final class Stardust {
    /** Ticks per meteor slot. */
    public static final int METEOR_PERIOD = 300;
    public static final int METEOR_REWARD = 1;

    /** Event id of a supernova. */
    public static final String SUPERNOVA = "supernova";

    /** Event id of a planetary alignment. */
    public static final String PARADE = "planet_parade";

    /** Stardust paid for seeing a supernova. */
    public static final int NOVA_REWARD = 16;

    private Stardust() {}

    /** Higher-tier constellations cost more stardust and give more in return. */
    public static int hintCost(Constellation constellation) {
        // Example: ordinal 0 costs 2 and ordinal 2 costs 4.
        return 2 + constellation.tier().ordinal();
    }

    public static int reward(Constellation constellation) {
        // Always one more than hintCost, so a hinted constellation nets 1 stardust: ordinal 0
        // costs 2 and pays 3.
        return 3 + constellation.tier().ordinal();
    }

    public static int reward(SkyBody body) {
        return 2 + body.tier().ordinal();
    }

    /** Doubled during a planet parade. */
    public static int reward(SkyBody body, boolean parade) {
        // Example: ordinal 1 pays 3, or 6 during a parade.
        return reward(body) * (parade ? 2 : 1);
    }

    /** The meteor slot a game tick falls in. */
    public static long slot(long gameTime) {
        // floorDiv keeps negative times in the slot below: -1 gives -1, 0 to 299 give 0, 300 gives
        // 1.
        return Math.floorDiv(gameTime, METEOR_PERIOD);
    }
}
