/*
 * Builds eight Vents events, two each for the forge, ash, mycelium and lament dimensions, and
 * appends them in a fixed order to a new list. Every event uses the 4 and 7 range pair, lasts five
 * or six minutes, and sets its own fade. Effects shift HEAT by ADD, multiply gravity, fog end
 * distance or sky light factor, tint fog or sky light, and add drifts, ambience, swarms and hooks.
 */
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

/** The Vents tier events. */
public final class VentsEvents {
    private VentsEvents() {}

    /**
     * Tick units at 20 per second: MINUTE is 1200, so 6 * MINUTE is 7200 and 40 * SECOND is 800.
     */
    private static final int SECOND = 20;
    private static final int MINUTE = 60 * SECOND;

    /**
     * Returns a new mutable ArrayList, unlike the List.of used by the other catalogs. All four
     * HEAT changes use Op.ADD with the extra -1F, 1F pair and range from -0.55 in the Quench to
     * +0.15 in the Forging. The gravity, fog end distance and sky light factor scales use
     * Op.MULTIPLY without that pair. Fades are 800 for the Quench and the Upward Weeping, 400 for
     * the Forging and the Mourning Toll, and 600 for the rest.
     */
    public static List<WorldEvent> all() {
        // The order of the add calls below is the order of the returned list.
        List<WorldEvent> events = new ArrayList<>();

        // FORGE — The Quench
        events.add(event("quench", "forge", 4, 7, 6 * MINUTE, 40 * SECOND, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.55F, -1F, 1F),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x8C7868),
                new WorldEvent.Drift("quench_steam", 1.6F, WorldEvent.Drift.Motion.GROUND),
                new WorldEvent.Ambience(ModSounds.of("act.event.quench.hiss"), 0.25F, 0.7F, 45),
                new WorldEvent.Swarm("slag_beetle", 1, 600, false, 4),
                new WorldEvent.Hook("quench", 10))));

        // FORGE — The Forging
        events.add(event("forging", "forge", 4, 7, 5 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.15F, -1F, 1F),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xFFC8A0),
                new WorldEvent.Drift("scale_flake", 1.4F, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Hook("forging", 1))));

        // ASH — The Ghost Caravan
        events.add(event("ghost_caravan", "ash", 4, 7, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.15F, -1F, 1F),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x8494C8),
                new WorldEvent.Drift("soul_mote", 1.2F, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Swarm("ash_wraith", 1, 900, true, 3),
                new WorldEvent.Hook("ghost_caravan", 2))));

        // ASH — The Pale Draw
        events.add(event("pale_draw", "ash", 4, 7, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.25F, -1F, 1F),
                new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0x90B8FF),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x6080C0),
                new WorldEvent.Hook("pale_draw", 2))));

        // MYCELIUM — The Fruiting
        events.add(event("fruiting", "mycelium", 4, 7, 6 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xD8A8C0),
                new WorldEvent.Drift("spore", 2.0F, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Hook("fruiting", 5))));

        // MYCELIUM — The Hunger: shortened fog distance
        events.add(event("hunger", "mycelium", 4, 7, 5 * MINUTE, 30 * SECOND, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x804858),
                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MULTIPLY, 0.7F),
                new WorldEvent.Drift("hypha_strand", 0.8F, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Swarm("hypha_strangler", 1, 800, false, 2),
                new WorldEvent.Hook("hunger", 10))));

        // LAMENT — The Upward Weeping: lowered gravity
        events.add(event("upward_weeping", "lament", 4, 7, 6 * MINUTE, 40 * SECOND, List.of(
                new WorldEvent.Scale(ModAttributes.GRAVITY.get(), WorldEvent.Scale.Op.MULTIPLY, 0.4F),
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC8B8F0),
                new WorldEvent.Drift("tear_glint", 2.5F, WorldEvent.Drift.Motion.FLOAT),
                new WorldEvent.Hook("upward_weeping", 5))));

        // LAMENT — The Mourning Toll: dimmed sky light
        events.add(event("mourning_toll", "lament", 4, 7, 5 * MINUTE, 20 * SECOND, List.of(
                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x7060A0),
                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.8F),
                new WorldEvent.Hook("mourning_toll", 1))));

        // Handed back directly, so a caller's changes affect only this call's list, since each
        // call builds a new one.
        return events;
    }

    /**
     * Package-private, so other classes in this package can build events with a custom range and
     * fade. Every call here passes min 4 and max 7. dim is resolved through ModCommon.id into a
     * dimension key.
     */
    static WorldEvent event(String name, String dim, int min, int max, int duration, int fade,
                            List<WorldEvent.Effect> effects) {
        // Shape is fixed at PLATEAU, and the slot between max and duration is always -1.
        return new WorldEvent(name, ResourceKey.create(Registries.DIMENSION, ModCommon.id(dim)),
                WorldEvent.Shape.PLATEAU, min, max, -1, duration, fade, effects);
    }
}
