/*
 * Builds the eight world events of Titan, Enceladus, Europa and Io, two per moon, in a fixed
 * order. all() appends each one through event(), which turns the moon's name into a dimension key
 * and fixes the shape to PLATEAU. Each entry therefore only states its id, moon, day range,
 * duration, ramp and effects. The list is built fresh on every call.
 */
package me.welbevik.unbound.event.catalog;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;

public final class IceMoonsEvents {
    /**
     * Ticks per second: 6 * MINUTE is 7200 and 30 * SECOND is 600. That 600-tick ramp is used by
     * every event here except flash_flood.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    private IceMoonsEvents() {}

    /**
     * Returns a new, mutable ArrayList in insertion order, so a caller that changes it touches
     * only the list from that call. Here the Hook is the first effect of each list, and its id
     * always matches the event id.
     */
    public static List<WorldEvent> all() {
        List<WorldEvent> events = new ArrayList<>();
        // flash_flood has the longest ramp in this file: 800 ticks on a 7200-tick duration. Both
        // fog distances are given the same 64 so they stay matched.
        events.add(event("flash_flood", "titan", 5, 9, 6 * MINUTE, 40 * SECOND, List.of(
                new WorldEvent.Hook("flash_flood", 2),
                new WorldEvent.Wind(0.012f, WorldEvent.Wind.Course.FIXED, 200f, true),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 64f),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 64f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xB09070),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xA08468),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.72f),
                new WorldEvent.Ambience(ModSounds.of("act.titan.rain.fall"), 0.4f, 0.45f, 30))));
        // serpent_run narrows fog by multiplying its end distance by 0.85, where flash_flood
        // instead clamps it with MINIMUM at 64.
        events.add(event("serpent_run", "titan", 5, 9, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("serpent_run", 1),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.85f),
                new WorldEvent.Ambience(ModSounds.of("act.event.serpent.run"), 0.3f, 0.4f, 90))));
        events.add(event("great_jet", "enceladus", 4, 8, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("great_jet", 1),
                new WorldEvent.Drift("frost_glint", 1.5f, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Ambience(ModSounds.of("act.event.jet.roar"), 0.25f, 0.4f, 100))));
        // snow_boil repeats great_jet's moon, days and timing and its frost_glint ground drift,
        // but at 2.5 against 1.5.
        events.add(event("snow_boil", "enceladus", 4, 8, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("snow_boil", 1),
                new WorldEvent.Drift("frost_glint", 2.5f, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Ambience(ModSounds.of("act.event.boil.bubble"), 0.25f, 0.5f, 60))));
        // tidal_ridge and lenticulae share a 7200-tick duration but not their day ranges: 4 to 8
        // against 5 to 9.
        events.add(event("tidal_ridge", "europa", 4, 8, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("tidal_ridge", 1),
                new WorldEvent.Ambience(ModSounds.of("act.event.ridge.creak"), 0.3f, 0.4f, 90))));
        events.add(event("lenticulae", "europa", 5, 9, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("lenticulae", 1),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xE8C8B0, true),
                new WorldEvent.Ambience(ModSounds.of("act.event.lenticula.hiss"), 0.2f, 0.6f, 90))));
        // lava_breakout's 3 to 6 is the lowest day range here. Io has a third event,
        // io_outburst, in IoTitanEvents, with 2 to 3 days.
        events.add(event("lava_breakout", "io", 3, 6, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("lava_breakout", 1),
                new WorldEvent.Ambience(ModSounds.of("act.event.lava.creep"), 0.25f, 0.5f, 70))));
        events.add(event("flux_tube", "io", 4, 7, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Hook("flux_tube", 1),
                new WorldEvent.Drift("plasma_mote", 1.5f, WorldEvent.Drift.Motion.FLOAT))));
        return events;
    }

    /**
     * Same construction as the gas-giant helper: PLATEAU shape and -1 after the day range. The
     * planet name is not checked against the registered dimensions, so a misspelt one still
     * produces a key.
     */
    private static WorldEvent event(String id, String planet, int minDays, int maxDays,
            int duration, int ramp, List<WorldEvent.Effect> effects) {
        return new WorldEvent(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(planet)),
                WorldEvent.Shape.PLATEAU, minDays, maxDays, -1,
                duration, ramp, effects);
    }
}
