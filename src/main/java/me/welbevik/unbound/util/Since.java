/*
 * Computes elapsed time between long timestamps with saturating subtraction, and tests whether a
 * duration has passed since a timestamp, with NEVER counting as long ago.
 */
package me.welbevik.unbound.util;

/**
 * Elapsed-time helpers for timestamps, with {@link #NEVER} and {@link #NEVER_YET} as sentinels.
 */
public final class Since {
    public static final long NEVER = Long.MIN_VALUE;
    public static final long NEVER_YET = Long.MAX_VALUE;

    private Since() {}

    public static long elapsed(long now, long since) {
        if (since == NEVER) return Long.MAX_VALUE;
        long elapsed = now - since;
        // Subtraction overflowed only if now and since differ in sign and the result's sign
        // differs from now's, so the result clamps toward now's sign.
        if (((now ^ since) & (now ^ elapsed)) < 0) {
            return now < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return elapsed;
    }

    public static boolean passed(long now, long since, long duration) {
        // A since later than now, such as NEVER_YET, counts as passed.
        return since == NEVER || now < since || elapsed(now, since) >= duration;
    }

    public static boolean within(long now, long since, long duration) {
        return !passed(now, since, duration);
    }
}
