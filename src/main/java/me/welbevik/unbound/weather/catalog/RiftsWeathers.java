/*
 * Builds eight weathers, two each for the facet, hive, breath and eye dimensions, and returns them
 * as one unmodifiable list in that order. Every entry goes through weather(), so all share
 * Kind.MOD, the value 600, an empty window list and the flag true. Only the id, dimension path,
 * the four bounds and the effect list differ. Each effect list keeps the order written, so
 * reordering entries inside a List.of changes the order in which the effects are passed to
 * Weather.
 */
package me.welbevik.unbound.weather.catalog;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Weather;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;

/**
 * Weather for the Rifts dimensions (facet, hive, breath and eye), all authored in vanilla day
 * ticks with a flat priority of 600.
 */
public final class RiftsWeathers {

    private static final int SECOND = 20;
    private static final int MINUTE = SECOND * 60;

    /**
     * Private so the class is never instantiated; the catalogue is reached only through all().
     */
    private RiftsWeathers() {}

    /**
     * Builds new Weather objects on each call, and reads ModAttributes.HEAT.get() for warm_draft
     * at that time rather than when the class loads.
     */
    public static List<Weather> all() {
        // The two entries per dimension differ in bounds as well as effects. crystal_wind,
        // warm_draft and thermal_lift use intervals of 6,000 to 12,000, and cataract uses 6,000 to
        // 10,800. light_pillars has a 30,000 to 72,000 duration and st_elmo_fire has 18,000 to
        // 48,000. chorus_pollen and phosphenes use 24,000 to 60,000 with 4,800 to 9,600.
        return List.of(
                // Facet: glittering wind.
                weather("crystal_wind", "facet", 24_000, 60_000, 6_000, 12_000,
                        List.of(
                                new WorldEvent.Wind(0.026f, WorldEvent.Wind.Course.FIXED, 270, false),
                        // Fast glints carried by the wind.
                                new WorldEvent.Drift("glitter_streak", 9, WorldEvent.Drift.Motion.WIND),
                                new WorldEvent.Drift("glitter", 6, WorldEvent.Drift.Motion.FLOAT),
                                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                                        WorldEvent.Scale.Op.MINIMUM, 170),
                                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x9C8CD8, true),
                                new WorldEvent.Ambience(ModSounds.of("weather.chime"), 0.35f, 1.5f, 45))),
                // Light pillars: floating glitter and a dimmer sky.
                weather("light_pillars", "facet", 30_000, 72_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Drift("glitter", 3, WorldEvent.Drift.Motion.FLOAT),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                                        WorldEvent.Scale.Op.MULTIPLY, 0.85f),
                                new WorldEvent.Ambience(ModSounds.of("weather.hum"), 0.25f, 1.4f, 70))),

                // Hive: pollen in the air.
                weather("chorus_pollen", "hive", 24_000, 60_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Drift("chorus_pollen", 10, WorldEvent.Drift.Motion.FLOAT),
                                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xF0C0F0),
                                new WorldEvent.Hook("rifts/chorus_pollen", 1),
                                new WorldEvent.Ambience(ModSounds.of("weather.grow"), 0.3f, 1.3f, 55))),
                // Warm draft: raises the heat.
                weather("warm_draft", "hive", 24_000, 60_000, 6_000, 12_000,
                        List.of(
                                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.15f, -1, 1),
                                new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xFFE4B8),
                                new WorldEvent.Hook("rifts/warm_draft", 1),
                                new WorldEvent.Ambience(ModSounds.of("weather.buzz"), 0.3f, 0.8f, 50))),

                // Breath: floating storm sparks.
                weather("st_elmo_fire", "breath", 18_000, 48_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Hook("induction", 20),
                                new WorldEvent.Drift("storm_spark", 1, WorldEvent.Drift.Motion.FLOAT),
                                new WorldEvent.Ambience(ModSounds.of("weather.hum"), 0.4f, 1.8f, 60))),
                // Thermal lift.
                weather("thermal_lift", "breath", 24_000, 60_000, 6_000, 12_000,
                        List.of(
                                new WorldEvent.Hook("rifts/thermal_lift", 10),
                                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xF4C8F0),
                                new WorldEvent.Ambience(ModSounds.of("weather.bubbles"), 0.3f, 0.6f, 60))),

                // Eye: afterimage motes and a dimmer sky.
                weather("phosphenes", "eye", 24_000, 60_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Drift("phosphene", 1.4f, WorldEvent.Drift.Motion.FLOAT),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                                        WorldEvent.Scale.Op.MULTIPLY, 0.8f),
                                new WorldEvent.Hook("rifts/phosphenes", 40),
                                new WorldEvent.Ambience(ModSounds.of("weather.resonate"), 0.25f, 0.6f, 80))),
                // Cataract: close, pale fog that blurs the sight.
                weather("cataract", "eye", 24_000, 60_000, 6_000, 10_800,
                        List.of(
                                new WorldEvent.Scale(EnvironmentAttributes.FOG_START_DISTANCE,
                                        WorldEvent.Scale.Op.MINIMUM, 0),
                                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                                        WorldEvent.Scale.Op.MINIMUM, 34),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE,
                                        WorldEvent.Scale.Op.MINIMUM, 40),
                                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xD8E6DA, true),
                                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xC2CFC5, true),
                                new WorldEvent.Drift("cataract_wisp", 2, WorldEvent.Drift.Motion.GROUND),
                                new WorldEvent.Hook("rifts/cataract", 20),
                                new WorldEvent.Ambience(ModSounds.of("weather.hum"), 0.2f, 0.8f, 70)))
        );
    }

    /** Vanilla-day weather on a mod dimension, with no orbit clock. */
    private static Weather weather(String id, String dimensionPath, int minDuration, int maxDuration,
                                   int minInterval, int maxInterval, List<WorldEvent.Effect> effects) {
        // Builds the dimension key inline from ModCommon.id(dimensionPath) and fills in the shared
        // constants. ResourceKey.create does not check that the named dimension exists, so any
        // path yields a key. Bounds are passed on unchanged; no check here catches a minimum
        // larger than its maximum.
        return new Weather(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(dimensionPath)), Weather.Kind.MOD,
                minDuration, maxDuration, minInterval, maxInterval, 600, List.of(), true, effects);
    }
}
