package me.welbevik.unbound.event.catalog;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

/**
 * Events of the Moon, Mercury, Venus and Mars, two per body, in that order.
 */
public final class InnerPlanetsEvents {
    /**
     * Ticks per second: 4 * MINUTE is 4800, and 20 * SECOND is 400, the shortest ramp here.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    private InnerPlanetsEvents() {}

    public static List<WorldEvent> all() {
        // moonquake has the shortest run in this file: a 4800-tick duration and a 400-tick ramp.
        List<WorldEvent> events = new ArrayList<>();
        events.add(event("moonquake", "moon", 4, 8, 4 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Hook("moonquake", 1),
                // dust kicks up from the ground
                new WorldEvent.Drift("quake_dust", 3.5f, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Swarm("selenite_stalker", 1, 900, false, 2))));
        events.add(event("crater_lights", "moon", 5, 9, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("crater_lights", 5))));
        events.add(event("hollow_growth", "mercury", 4, 8, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("hollow_growth", 2),
                new WorldEvent.Drift("sulfide_glint", 2.5f, WorldEvent.Drift.Motion.FLOAT))));
        events.add(event("magnetic_tornado", "mercury", 4, 8, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("magnetic_tornado", 2),
                new WorldEvent.Compass(0.35f),
                new WorldEvent.Drift("plasma_mote", 1.5f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x1C1238, true))));
        events.add(event("volcanic_eruption", "venus", 5, 9, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("volcanic_eruption", 1),
                // ash falls from the sky for the full eruption
                new WorldEvent.Drift("volcanic_ash", 7f, WorldEvent.Drift.Motion.FALL),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xB86048),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xA85440),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.6f),
                new WorldEvent.Ambience(ModSounds.of("act.event.eruption.rumble"), 0.6f, 0.5f, 70))));
        // metal_snow runs 7200 ticks with an 800-tick ramp, longer on both counts than the
        // other Venus event. Its Hook value of 10 is second only to solar_storm's 20.
        events.add(event("metal_snow", "venus", 5, 9, 6 * MINUTE, 40 * SECOND, List.of(
                new WorldEvent.Hook("metal_snow", 10),
                // two grains: the dense metal and, rarer, bismuth
                new WorldEvent.Drift("metal_flake", 7f, WorldEvent.Drift.Motion.FALL),
                new WorldEvent.Drift("bismuth_flake", 2.5f, WorldEvent.Drift.Motion.FALL),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xC4C4DC),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC8C8E4),
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.35f, -1f, 1f),
                new WorldEvent.Ambience(ModSounds.of("act.event.metal_snow"), 0.35f, 1.3f, 25))));
        events.add(event("spring_geysers", "mars", 4, 8, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("spring_geysers", 1),
                new WorldEvent.Drift("frost_glint", 2f, WorldEvent.Drift.Motion.GROUND))));
        // solar_storm has the highest day range in this file, 6 to 10 days apart.
        events.add(event("solar_storm", "mars", 6, 10, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("solar_storm", 20),
                new WorldEvent.Drift("ray_hit", 5f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.SkyShow("green_aurora", 0xFFFFFF),
                new WorldEvent.Fall("stardust", 400, 1))));

        return events;
    }

    /**
     * Every inner-planet event is PLATEAU-shaped with the same -1 after its days.
     */
    private static WorldEvent event(String id, String planet, int minDays, int maxDays,
            int duration, int ramp, List<WorldEvent.Effect> effects) {
        return new WorldEvent(id, dimension(planet), WorldEvent.Shape.PLATEAU,
                minDays, maxDays, -1, duration, ramp, effects);
    }

    /**
     * A misspelt name still builds a key, because nothing here checks it against the registered
     * dimensions.
     */
    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, ModCommon.id(name));
    }
}
