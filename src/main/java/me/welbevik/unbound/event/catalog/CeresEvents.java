package me.welbevik.unbound.event.catalog;

import java.util.List;

import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.world.attribute.EnvironmentAttributes;

/** Events of the dwarf planet Ceres. */
public final class CeresEvents {
    /**
     * Ticks per second, so every duration and ramp below is in ticks: 5 * MINUTE is 6000 and
     * 30 * SECOND is 600.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    /**
     * Each id is also used as its event's hook name, so the two cannot drift apart on a rename.
     */
    public static final String AHUNA = "ahuna_flow";
    public static final String CURTAIN = "ejecta_curtain";

    private CeresEvents() {}

    /**
     * Both events share Ceres, a 4 to 6 day range and a 6000-tick duration. Only their ramps
     * differ: 600 and 400 ticks.
     */
    public static List<WorldEvent> all() {
        return List.of(
                // Cryovolcanic flow.
                VentsEvents.event(AHUNA, "ceres", 4, 6, 5 * MINUTE, 30 * SECOND, List.of(
                        new WorldEvent.Drift("frost_glint", 1.2f, WorldEvent.Drift.Motion.SPARK),
                        new WorldEvent.Ambience(ModSounds.of("act.event.ahuna.rumble"), 0.35f, 0.5f, 90),
                        new WorldEvent.Hook(AHUNA, 2))),
                // Curtain of ejecta dust.
                VentsEvents.event(CURTAIN, "ceres", 4, 6, 5 * MINUTE, 20 * SECOND, List.of(
                        new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xB8B0A4, 0.3f),
                        new WorldEvent.Drift("impact_dust", 0.8f, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Hook(CURTAIN, 1))));
    }
}
