/*
 * Declares six events for the SpaceMap solar system and the Overworld sky as public name and
 * tick-length constants, then builds them as WorldEvents with empty effect lists. The entries
 * carry only timing, and the public constants let code elsewhere match the exact names and
 * durations used here.
 */
package me.welbevik.unbound.event.catalog;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.world.level.Level;

/** Events of {@link SpaceMap}'s solar system and the Overworld sky. */
public final class SpaceEvents {
    private SpaceEvents() {}

    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;
    /**
     * Given as both range values for the last three events, so their range has no spread, unlike
     * the ranges 3–5, 15–25 and 20–30 of the first three.
     */
    private static final int NEVER = 100000;

    public static final String CME = "solar_cme";
    public static final String GAMMA_BURST = "gamma_burst";
    public static final String MERGER = "black_hole_merger";
    public static final String REMNANT = "supernova_remnant";
    public static final String JET = "hole_jet";
    public static final String MERGER_SKY = "black_hole_merger_sky";

    /** Events that run without an anchoring player. */
    public static final Set<String> UNATTENDED = Set.of(MERGER);

    /**
     * At 20 ticks per second these come to 7200 for the CME, 3000 for the burst, 3600 for the
     * merger, 96000 for the remnant and 2000 for the jet.
     */
    public static final int CME_TICKS = 6 * MINUTE;
    public static final int BURST_TICKS = 150 * SECOND;
    public static final int MERGER_TICKS = 3 * MINUTE;
    public static final int REMNANT_TICKS = 80 * MINUTE;
    public static final int JET_TICKS = 100 * SECOND;

    /**
     * Returns a new unmodifiable list on each call. MERGER_SKY reuses MERGER_TICKS and the same 5
     * * SECOND (100 tick) value as MERGER, but is keyed to Level.OVERWORLD instead of
     * SpaceMap.SOLAR_SYSTEM. It is not in UNATTENDED.
     */
    public static List<WorldEvent> all() {
        return List.of(
                // Solar CME.
                new WorldEvent(CME, SpaceMap.SOLAR_SYSTEM, WorldEvent.Shape.PLATEAU,
                        3, 5, -1, CME_TICKS, 10 * SECOND, List.of()),

                // Gamma-ray burst.
                new WorldEvent(GAMMA_BURST, SpaceMap.SOLAR_SYSTEM, WorldEvent.Shape.PLATEAU,
                        15, 25, -1, BURST_TICKS, 2 * SECOND, List.of()),

                // Black-hole merger.
                new WorldEvent(MERGER, SpaceMap.SOLAR_SYSTEM, WorldEvent.Shape.PLATEAU,
                        20, 30, -1, MERGER_TICKS, 5 * SECOND, List.of()),

                // Supernova remnant.
                new WorldEvent(REMNANT, SpaceMap.SOLAR_SYSTEM, WorldEvent.Shape.PLATEAU,
                        NEVER, NEVER, -1, REMNANT_TICKS, 5 * SECOND, List.of()),

                // Black hole jet.
                new WorldEvent(JET, SpaceMap.SOLAR_SYSTEM, WorldEvent.Shape.PLATEAU,
                        NEVER, NEVER, -1, JET_TICKS, 3 * SECOND, List.of()),

                // The merger as seen from the Overworld sky.
                new WorldEvent(MERGER_SKY, Level.OVERWORLD, WorldEvent.Shape.PLATEAU,
                        NEVER, NEVER, -1, MERGER_TICKS, 5 * SECOND, List.of())
        );
    }
}
