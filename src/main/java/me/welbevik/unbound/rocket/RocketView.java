package me.welbevik.unbound.rocket;

import org.jspecify.annotations.Nullable;

/**
 * The handful of facts worth drawing from a craft.
 */
public interface RocketView {
    boolean whole();

    RocketTier tier();

    Outfit outfit();

    /**
     * Where this craft's tether runs from and to, or null for a craft that is
     * not tethered.
     */
    default @Nullable Tether tether() {
        // A craft that does not override this reports no tether.
        return null;
    }

    record Tether(double from, double to) { }
}
