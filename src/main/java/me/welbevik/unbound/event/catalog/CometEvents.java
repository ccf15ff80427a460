package me.welbevik.unbound.event.catalog;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.world.level.Level;

/** The comet: its passage through the solar system and its counterpart in the overworld sky. */
public final class CometEvents {
    /** High enough that the event never fires on its own. */
    private static final int NEVER = 100_000;

    /** Events that run without the player needing to attend them. */
    public static final Set<String> UNATTENDED = Set.of("comet");

    private CometEvents() {}

    /**
     * Both entries keep the same cycle: a 24_000-tick duration (one Minecraft day) and a
     * 2_400-tick ramp (two minutes). comet_sky gets NEVER days, so it keeps that timing
     * without firing on its own.
     */
    public static List<WorldEvent> all() {
        return List.of(
                // The passage in the system.
                new WorldEvent("comet", SpaceMap.SOLAR_SYSTEM,
                        WorldEvent.Shape.PLATEAU, 2, 4,
                        -1, WorldEvent.DAY, 2_400,
                        List.of()),
                // The same cycle in the overworld sky.
                new WorldEvent("comet_sky", Level.OVERWORLD,
                        WorldEvent.Shape.PLATEAU, NEVER, NEVER,
                        -1, WorldEvent.DAY, 2_400,
                        List.of()));
    }
}
