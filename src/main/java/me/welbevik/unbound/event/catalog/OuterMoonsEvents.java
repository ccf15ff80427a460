/*
 * Builds the eight world events of Pluto, Charon, Triton and Miranda, two per moon. all() appends
 * them through event(), which turns each moon's name into a dimension key and fixes the shape to
 * PLATEAU. The list is new on every call. Every entry tints fog colour with the true flag set,
 * each with its own colour except the two Pluto events, which share one.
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

public final class OuterMoonsEvents {
    /**
     * Ticks per second: 5 * MINUTE is 6000. Each ramp here is either 30 * SECOND, 600, or 20 *
     * SECOND, 400.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    private OuterMoonsEvents() {}

    /**
     * Every event here shares the 4 to 7 day range. Unlike the other catalogs, each Hook is
     * named "outer/" plus the event id, so keep that prefix when adding one. The Hook also comes
     * last in each list here.
     */
    public static List<WorldEvent> all() {
        // Insertion order is the order callers see, and the ArrayList stays mutable after it is
        // returned.
        List<WorldEvent> events = new ArrayList<>();
        // glacier_overturn and geyser_ring are the only two events here that add a Swarm. Their
        // Swarm arguments differ in every position but the second, which is 1 in both.
        events.add(event("glacier_overturn", "pluto", 4, 7, 5 * MINUTE, 30 * SECOND, List.of(
            new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x4F86D8, true),
            new WorldEvent.Drift("frost_glint", 1.4f, WorldEvent.Drift.Motion.SPARK),
            new WorldEvent.Ambience(ModSounds.of("act.event.overturn"), 0.35f, 0.5f, 90),
            new WorldEvent.Swarm("glacier_worm", 1, 1000, false, 2),
            new WorldEvent.Hook("outer/glacier_overturn", 1) )));
        // haze_layers reuses glacier_overturn's fog tint 0x4F86D8. It also sets a MINIMUM of 160
        // on fog end distance, the only fog-distance change in this file.
        events.add(event("haze_layers", "pluto", 4, 7, 5 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0x5C8CE0, 0.4f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x4F86D8, true),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 160f),
                new WorldEvent.Drift("methane_glint", 1.0f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Ambience(ModSounds.of("act.event.haze.hum"), 0.3f, 0.6f, 100),
                new WorldEvent.Hook("outer/haze_layers", 1))));
        // Three events here recolour the sky: haze_layers at 0.4, cold_trap at 0.25 and
        // chevron_stitch at 0.3.
        events.add(event("cold_trap", "charon", 4, 7, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0x6A3A30, 0.25f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x8A6A64, true),
                new WorldEvent.Drift("frost_glint", 1.4f, WorldEvent.Drift.Motion.SPARK),
                new WorldEvent.Ambience(ModSounds.of("act.event.trap.hum"), 0.3f, 0.5f, 100),
                new WorldEvent.Hook("outer/cold_trap", 1))));
        // serenity_rift and verona_rockfall both drift lunar_dust, but serenity_rift's runs along
        // the ground at 1.6 and verona_rockfall's floats at 1.4.
        events.add(event("serenity_rift", "charon", 4, 7, 5 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x6E7480, true),
                new WorldEvent.Drift("lunar_dust", 1.6f, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Ambience(ModSounds.of("act.event.rift.rumble"), 0.35f, 0.45f, 110),
                new WorldEvent.Hook("outer/serenity_rift", 1))));
        // geyser_ring is the only outer-moon event with a 7200-tick duration. All the others use
        // 6000.
        events.add(event("geyser_ring", "triton", 4, 7, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x3C2C34, true),
                new WorldEvent.Drift("ash_flake", 2.0f, WorldEvent.Drift.Motion.FALL),
                new WorldEvent.Swarm("plume_eater", 1, 900, true, 3),
                new WorldEvent.Hook("outer/geyser_ring", 1))));
        // nitrogen_rink is the only event here with Wind. Its last flag is false, where Titan's
        // flash_flood passes true.
        events.add(event("nitrogen_rink", "triton", 4, 7, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Wind(0.012f, WorldEvent.Wind.Course.FIXED, 240f, false),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x8A5C6C, true),
                new WorldEvent.Drift("methane_wisp", 1.8f, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Ambience(ModSounds.of("act.event.rink"), 0.3f, 0.8f, 80),
                new WorldEvent.Hook("outer/nitrogen_rink", 1))));
        events.add(event("verona_rockfall", "miranda", 4, 7, 5 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x5A5660, true),
                new WorldEvent.Drift("lunar_dust", 1.4f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Ambience(ModSounds.of("act.event.rockfall.rumble"), 0.3f, 0.45f, 120),
                new WorldEvent.Hook("outer/verona_rockfall", 1))));
        // chevron_stitch and geyser_ring are the two events here with no Ambience entry.
        events.add(event("chevron_stitch", "miranda", 4, 7, 5 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0x8C78C8, 0.3f),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x6A5C8C, true),
                new WorldEvent.Drift("prism_spark", 1.2f, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Hook("outer/chevron_stitch", 1))));
        return events;
    }

    /**
     * Package-private rather than private, so other classes in this package can build events the
     * same way. Like the other catalogs' helpers, it passes -1 after the day range and does not
     * check the planet name.
     */
    static WorldEvent event(String id, String planet, int minDays, int maxDays,
            int duration, int ramp, List<WorldEvent.Effect> effects) {
        return new WorldEvent(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(planet)),
                WorldEvent.Shape.PLATEAU, minDays, maxDays, -1, duration, ramp, effects);
    }
}
