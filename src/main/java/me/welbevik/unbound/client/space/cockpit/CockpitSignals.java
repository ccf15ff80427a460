/*
 * Holds the latest cockpit readings pushed through the public setters and hands them to
 * package-level readers only while they are fresh. Each setter stores its values together with the
 * current time in milliseconds. Each reader returns the stored value if it is under HOLD (400 ms,
 * or 600 for glitch) old, and otherwise a neutral value: 0, or -1 for shield and packs. All state
 * is static, so every caller shares one set of readings.
 */
package me.welbevik.unbound.client.space.cockpit;

import net.minecraft.util.Util;

public final class CockpitSignals {

    private static final long HOLD = 400;

    // Timestamps start far in the past so no signal shows before the first update.
    private static float jet;
    /**
     * Using half of Long.MIN_VALUE keeps the now-minus-timestamp subtraction in the readers from
     * overflowing to a negative number, which would pass the freshness test.
     */
    private static long jetAt = Long.MIN_VALUE / 2;
    private static float tide;
    private static long tideAt = Long.MIN_VALUE / 2;
    private static float gunHeat, gunLock;
    private static long gunAt = Long.MIN_VALUE / 2;
    private static float shield = -1;
    private static int driver, rack;
    private static int packs = -1;
    private static long arsenalAt = Long.MIN_VALUE / 2;
    private static float glitch;
    private static long glitchAt = Long.MIN_VALUE / 2;

    private static float ink;
    private static long inkAt = Long.MIN_VALUE / 2;

    private static float maw;
    private static int mawColor = 0xc8ff5a;
    private static long mawAt = Long.MIN_VALUE / 2;

    private CockpitSignals() {
    }

    public static void jet(float force) { jet = force; jetAt = Util.getMillis(); }
    public static void tide(float force) { tide = force; tideAt = Util.getMillis(); }

    public static void guns(float heat, float lock) {
        gunHeat = heat;
        gunLock = lock;
        gunAt = Util.getMillis();
    }

    /**
     * For example, if guns is called at 1000 ms, a read at 1399 returns the stored heat and a read
     * at 1400 returns 0.
     */
    static float gunHeat() { return Util.getMillis() - gunAt < HOLD ? gunHeat : 0f; }
    static float gunLock() { return Util.getMillis() - gunAt < HOLD ? gunLock : 0f; }

    public static void arsenal(float shields, int driver, int rack, int packs) {
        CockpitSignals.shield = shields;
        CockpitSignals.driver = driver;
        CockpitSignals.rack = rack;
        CockpitSignals.packs = packs;
        arsenalAt = Util.getMillis();
    }

    static float shield() { return Util.getMillis() - arsenalAt < HOLD ? shield : -1f; }
    static int driver() { return Util.getMillis() - arsenalAt < HOLD ? driver : 0; }
    static int rack() { return Util.getMillis() - arsenalAt < HOLD ? rack : 0; }
    static int packs() { return Util.getMillis() - arsenalAt < HOLD ? packs : -1; }

    public static void glitch(float force) { glitch = force; glitchAt = Util.getMillis(); }
    static float glitch() { return Util.getMillis() - glitchAt < 600 ? glitch : 0f; }

    public static void ink(float level) { ink = level; inkAt = Util.getMillis(); }
    static float ink() { return Util.getMillis() - inkAt < HOLD ? ink : 0f; }

    public static void maw(float level, int color) {
        maw = level;
        // Keeps only the low 24 bits, dropping any alpha.
        mawColor = color & 0xffffff;
        mawAt = Util.getMillis();
    }

    static float maw() { return Util.getMillis() - mawAt < HOLD ? maw : 0f; }
    /**
     * Not time-gated: the last colour stays after maw fades to 0.
     */
    static int mawColor() { return mawColor; }

    static float jet() { return Util.getMillis() - jetAt < HOLD ? jet : 0f; }
    static float tide() { return Util.getMillis() - tideAt < HOLD ? tide : 0f; }
}
