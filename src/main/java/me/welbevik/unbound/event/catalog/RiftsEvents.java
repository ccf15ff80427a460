/*
 * Builds the catalog of eight Rifts events, two for each of the facet, hive, breath and eye
 * dimensions, and passes each through the shared event helper. Entries differ only in name,
 * dimension, duration and effect list, which mixes Hook, Drift, Ambience, Tint, Flash and a
 * gravity Scale. Shape, the 4 and 7 pair, the -1 slot and the 600 in the slot that
 * VentsEvents.event names fade are fixed by the helper.
 */
package me.welbevik.unbound.event.catalog;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;

/** The Rifts tier events. */
public final class RiftsEvents {
    /**
     * Holds only static factories, so it is never instantiated.
     */
    private RiftsEvents() {}

    private static final int MIN = 1200;

    /**
     * Builds new event objects on every call and returns them in an unmodifiable List.of, in the
     * order written. Durations are 7200 or 6000, the same values as the 6 * MINUTE and 5 * MINUTE
     * that VentsEvents passes.
     */
    public static List<WorldEvent> all() {
        return List.of(
                // FACET — Resonance
                event("resonance", "facet", 7200, List.of(
                        new WorldEvent.Hook("rifts/resonance", 1),
                        new WorldEvent.Drift("resonance_note", 1.2F, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Ambience(ModSounds.of("act.event.resonance.hum"), 0.7F, 0.55F, 100))),
                // FACET — Crystal Bloom
                event("crystal_bloom", "facet", 6000, List.of(
                        new WorldEvent.Hook("rifts/crystal_bloom", 1),
                        new WorldEvent.Drift("bloom_glint", 2.0F, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Ambience(ModSounds.of("act.event.bloom.hum"), 0.5F, 0.7F, 80))),

                // HIVE — Comb Flight: lowered gravity
                event("comb_flight", "hive", 6000, List.of(
                        new WorldEvent.Scale(ModAttributes.GRAVITY.get(), WorldEvent.Scale.Op.MULTIPLY, 0.45F),
                        new WorldEvent.Hook("rifts/comb_flight", 1),
                        new WorldEvent.Drift("hive_mote", 3.0F, WorldEvent.Drift.Motion.FLOAT))),
                // HIVE — Waggle Dance
                event("waggle_dance", "hive", 7200, List.of(
                        new WorldEvent.Hook("rifts/waggle_dance", 1),
                        new WorldEvent.Ambience(ModSounds.of("act.event.waggle.hum"), 0.6F, 0.7F, 70))),

                // BREATH — Dragon Exhale
                event("dragon_exhale", "breath", 7200, List.of(
                        new WorldEvent.Hook("rifts/dragon_exhale", 1),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xD8A8F0),
                        new WorldEvent.Drift("breath_wisp", 1.2F, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Ambience(ModSounds.of("act.event.dragon.flap"), 0.45F, 0.6F, 140))),
                // BREATH — Ball Lightning
                event("ball_lightning", "breath", 7200, List.of(
                        new WorldEvent.Hook("rifts/ball_lightning", 1),
                        new WorldEvent.Flash(3.0F),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xC8B8E8))),

                // EYE — Gaze
                event("gaze", "eye", 7200, List.of(
                        new WorldEvent.Hook("rifts/gaze", 1),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xE0FFE8))),
                // EYE — Saccade
                event("saccade", "eye", 6000, List.of(
                        new WorldEvent.Hook("rifts/saccade", 1)))
        );
    }

    /**
     * Resolves dim through ModCommon.id into a dimension ResourceKey, so each entry gives only a
     * bare path such as "hive". All other constructor arguments are constants, so unlike
     * VentsEvents.event this helper cannot vary range or fade per event.
     */
    private static WorldEvent event(String name, String dim, int duration, List<WorldEvent.Effect> effects) {
        return new WorldEvent(name, ResourceKey.create(Registries.DIMENSION, ModCommon.id(dim)),
                WorldEvent.Shape.PLATEAU, 4, 7, -1, duration, 600, effects);
    }
}
