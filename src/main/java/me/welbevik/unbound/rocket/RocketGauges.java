/*
 * Turns a hull's state into cached looping animations: a fuel level becomes one of nine gauge
 * loops through marks(), and each mount slot with its module picks a loop from a table built at
 * class load, indexed by module ordinal plus one so that 0 stands for an empty mount.
 */
package me.welbevik.unbound.rocket;

import com.geckolib.animation.RawAnimation;

import org.jspecify.annotations.Nullable;

/**
 * The looping animations a hull's gauges, lights and mounts are drawn with.
 */
public final class RocketGauges {
    /**
     * FUEL holds MARKS + 1 loops, for gauge readings 0 through 8.
     */
    public static final int MARKS = 8;

    public static final RawAnimation ENGINE_OFF = RawAnimation.begin().thenLoop("engine_off");
    public static final RawAnimation ENGINE_ON = RawAnimation.begin().thenLoop("engine_on");

    private static final RawAnimation LIGHTS_ON = RawAnimation.begin().thenLoop("lights_on");
    private static final RawAnimation LIGHTS_OFF = RawAnimation.begin().thenLoop("lights_off");
    public static final RawAnimation CABIN_ON = RawAnimation.begin().thenLoop("cabin_on");
    public static final RawAnimation CABIN_OFF = RawAnimation.begin().thenLoop("cabin_off");
    private static final RawAnimation RING_ON = RawAnimation.begin().thenLoop("ring_on");
    private static final RawAnimation RING_OFF = RawAnimation.begin().thenLoop("ring_off");

    /** Built once at class load: one fuel loop per mark, one loop per mount and module. */
    private static final RawAnimation[] FUEL = new RawAnimation[MARKS + 1];
    /**
     * Rows run over slots 0 to Outfit.MOST - 1, so mount() throws for any slot outside that range.
     */
    private static final RawAnimation[][] MOUNTS = new RawAnimation[Outfit.MOST][RocketModule.values().length + 1];

    static {
        for (int i = 0; i <= MARKS; i++) {
            FUEL[i] = RawAnimation.begin().thenLoop("fuel_" + i);
        }
        for (int slot = 0; slot < Outfit.MOST; slot++) {
            /* Index 0 is the empty mount. */
            MOUNTS[slot][0] = RawAnimation.begin().thenLoop("mount" + slot + "_empty");
            for (RocketModule module : RocketModule.values()) {
                // Names follow the module id, giving for example "mount2_cargo_bay" for slot 2.
                MOUNTS[slot][module.ordinal() + 1] = RawAnimation.begin().thenLoop("mount" + slot + "_" + module.id());
            }
        }
    }

    private RocketGauges() {
    }

    /** 0 marks only for empty and all marks only for full: anything in between shows 1 to 7. */
    public static int marks(int part, int whole) {
        if (part <= 0) {
            return 0;
        }
        // Also catches a whole of zero or less while part is positive, so the division below never
        // divides by zero.
        if (part >= whole) {
            return MARKS;
        }
        // Example: 30 of 100 gives 30 * 8 / 100 = 2; 1 of 100 gives 0 and is raised to 1; 99 of
        // 100 gives 7.
        return Math.max(1, Math.min(MARKS - 1, part * MARKS / whole));
    }

    public static RawAnimation fuel(int part, int whole) {
        return FUEL[marks(part, whole)];
    }

    public static RawAnimation mount(int slot, @Nullable RocketModule outfit) {
        return MOUNTS[slot][outfit == null ? 0 : outfit.ordinal() + 1];
    }

    public static RawAnimation power(boolean lamps) {
        return lamps ? LIGHTS_ON : LIGHTS_OFF;
    }

    public static RawAnimation ring(boolean strong) {
        return strong ? RING_ON : RING_OFF;
    }
}
