package me.welbevik.unbound.rocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What a hull carries: one entry per mount, either empty or a module. Encoded into a
 * single int, five bits per mount.
 */
public record Outfit(List<@Nullable RocketModule> mounts) {
    /** The number of mounts, all of which fit in one int. */
    public static final int MOST = 6;

    /**
     * This holds six empty mounts in a list that cannot be changed.
     */
    public static final Outfit NONE = new Outfit(Collections.nCopies(MOST, (RocketModule) null));
    public int encode() {
        int bits = 0;
        for (int i = 0; i < Math.min(MOST, mounts.size()); i++) {
            RocketModule module = mounts.get(i);
            // Mount i holds ordinal + 1 in bits 5i to 5i+4, with 0 meaning empty, and mounts past
            // six are dropped. LANDING_GEAR on mount 0 and CARGO_BAY on mount 1 give 1 + (3 << 5)
            // = 97.
            bits |= (module == null ? 0 : module.ordinal() + 1) << (i * BITS);
        }
        return bits;
    }

    public @Nullable RocketModule at(int i) {
        return i < mounts.size() ? mounts.get(i) : null;
    }

    public int count(RocketModule module) {
        return (int) mounts.stream().filter(mounted -> mounted == module).count();
    }

    public boolean has(RocketModule module) {
        return mounts.contains(module);
    }

    /** The tier's tank, plus half of it again per extra tank. */
    public int tank(RocketTier factory) {
        // Halving is integer, so a tank of 5 grows by 2 per extra tank.
        return factory.tank() + factory.tank() / 2 * count(RocketModule.EXTRA_TANK);
    }

    public int cells(RocketTier factory) {
        return factory.cells() + 2 * count(RocketModule.BATTERY_PACK);
    }

    /** The cost of the trip, 20% less per booster pack up to 50%, rounded up and at least 1. */
    public int cost(World origin, World target) {
        int rate = Worlds.cost(origin, target);
        if (rate == 0) {
            return 0;
        }
        int back = Math.min(50, 20 * count(RocketModule.BOOSTER_PACK));
        // Adding 99 rounds up. Rate 7 with two boosters gives (7 * 60 + 99) / 100 = 5, and three
        // boosters are capped at 50.
        return Math.max(1, (rate * (100 - back) + 99) / 100);
    }

    public static Outfit decode(int bits) {
        List<@Nullable RocketModule> mounts = new ArrayList<>(MOST);
        for (int i = 0; i < MOST; i++) {
            int value = (bits >> (i * BITS)) & 0x1F;
            // Both 0 and values past the module count read as empty, so an unknown code drops the
            // module instead of failing.
            mounts.add(value == 0 || value > RocketModule.values().length ? null : RocketModule.values()[value - 1]);
        }
        return new Outfit(mounts);
    }

    /** The rider plus one per passenger seat. */
    public int seats() {
        return 1 + count(RocketModule.PASSENGER_SEAT);
    }

    private static final int BITS = 5;

    public static final int CARGO = 9;
}
