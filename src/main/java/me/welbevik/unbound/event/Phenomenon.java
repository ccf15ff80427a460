package me.welbevik.unbound.event;

import java.util.List;

/**
 * A timed phenomenon: its id, the shape and ramp of its strength, and the
 * effects it applies. {@link WorldEvent} is one.
 */
public interface Phenomenon {
    String id();

    WorldEvent.Shape shape();

    /**
     * Ease-in and ease-out length in ticks for PLATEAU; PEAK ignores it.
     */
    int ramp();

    List<WorldEvent.Effect> effects();
}
