package me.welbevik.unbound.event.catalog;

import java.util.List;

import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;

/**
 * Io's outburst, built through VentsEvents.event. It runs 6000 ticks with an 800-tick ramp,
 * 2 to 3 days apart, the lowest of Io's three events.
 */
public final class IoTitanEvents {
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    private IoTitanEvents() {}

    public static List<WorldEvent> all() {
        return List.of(
            VentsEvents.event("io_outburst", "io", 2, 3, 5 * MINUTE,
                    40 * SECOND, List.of(
                        new WorldEvent.Fall("sulfur", 280, 1),
                        new WorldEvent.Fall("peleite", 1000, 1),
                        new WorldEvent.Ambience(ModSounds.of("act.event.io.outburst"), 0.5f, 0.45f, 90)))
        );
    }
}
