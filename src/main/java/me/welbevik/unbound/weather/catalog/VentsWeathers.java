/*
 * Builds eight weathers, two each for the forge, ash, mycelium and lament dimensions, and collects
 * them in an ArrayList in the order added. Each entry goes through weather(), which supplies
 * Kind.MOD, the value 600, an empty window list and true. The entries therefore differ only in id,
 * dimension path, the four bounds and their effect lists. Two entries read
 * ModAttributes.HEAT.get() and one reads ModAttributes.BREATHABLE.get(), each time all() runs.
 */
package me.welbevik.unbound.weather.catalog;

import java.util.ArrayList;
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
 * Weather for the Vents dimensions (forge, ash, mycelium and lament), two weathers each.
 */
public final class VentsWeathers {

    private static final int SECOND = 20;
    private static final int MINUTE = SECOND * 60;

    /**
     * Private so the class is never instantiated.
     */
    private VentsWeathers() {}

    public static List<Weather> all() {
        // Unlike the List.of results of the gas giant, Titan and Rifts catalogues, this is a
        // mutable ArrayList. Each call makes a new one, so a caller that adds or removes entries
        // changes only its own copy.
        List<Weather> all = new ArrayList<>();

        // Forge: golden haze with falling gold nuggets.
        all.add(weather("gold_haze", "forge", 18_000, 48_000, 4_800, 9_600,
                List.of(
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                                WorldEvent.Scale.Op.MINIMUM, 64),
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_START_DISTANCE,
                                WorldEvent.Scale.Op.MINIMUM, 4),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xE8B048, true),
                        new WorldEvent.Haze(0.3f),
                        new WorldEvent.Drift("gold_mote", 4, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Fall("minecraft:gold_nugget", 600, 1),
                        new WorldEvent.Ambience(ModSounds.of("weather.pop"), 0.35f, 0.8f, 30))));
        // Compared with gold_haze on the same dimension, forge_draft keeps the 18,000 to 48,000
        // durations but shortens the interval bounds to 3,600 to 7,200. Its Wind passes WANDERING
        // with 0 as the third argument, where crystal_wind in RiftsWeathers passes FIXED with 270.
        all.add(weather("forge_draft", "forge", 18_000, 48_000, 3_600, 7_200,
                List.of(
                        new WorldEvent.Wind(0.026f, WorldEvent.Wind.Course.WANDERING, 0, false),
                        new WorldEvent.Drift("heat_streak", 4, WorldEvent.Drift.Motion.WIND),
                        new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.12f, -1, 1),
                        new WorldEvent.Ambience(ModSounds.of("weather.fire"), 0.6f, 0.5f, 50))));

        // Ash: warm haze and bone dust.
        all.add(weather("warm_haze", "ash", 24_000, 60_000, 4_800, 8_400,
                List.of(
                        new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.35f, -1, 1),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x5A3E30, true),
                        // Warm mist stays near the ground.
                        new WorldEvent.Drift("warm_mist", 2.5f, WorldEvent.Drift.Motion.GROUND),
                        new WorldEvent.Drift("warm_spark", 4, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Swarm("ember_mouse", 2, 800, false, 6),
                        new WorldEvent.Ambience(ModSounds.of("weather.crackle"), 0.3f, 0.9f, 45))));
        // Second ash entry. Its MINIMUM fog end of 48 and fog start of 2 are lower than
        // gold_haze's 64 and 4, and it pairs a bone_mote drift with a Fall of the
        // minecraft:bone_meal id.
        all.add(weather("bone_dust", "ash", 18_000, 48_000, 4_800, 9_600,
                List.of(
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                                WorldEvent.Scale.Op.MINIMUM, 48),
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_START_DISTANCE,
                                WorldEvent.Scale.Op.MINIMUM, 2),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC8C4B6, true),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x9A968C, true),
                        // Falling bone meal.
                        new WorldEvent.Drift("bone_mote", 5, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Fall("minecraft:bone_meal", 500, 1),
                        new WorldEvent.Ambience(ModSounds.of("weather.sand"), 0.45f, 1.25f, 35))));

        // Mycelium: breathable exhale and glowing threads.
        all.add(weather("exhale", "mycelium", 30_000, 60_000, 3_600, 6_000,
                List.of(
                        // Makes the air breathable while it lasts.
                        new WorldEvent.Flag(ModAttributes.BREATHABLE.get(), true),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xB8E8E0, true),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x8CB6B0, true),
                        new WorldEvent.Drift("air_bubble", 2.5f, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Hook("exhale", 10),
                        new WorldEvent.Ambience(ModSounds.of("weather.bubbles"), 0.4f, 0.8f, 50))));
        // Second mycelium entry, with durations of 18,000 to 48,000 and intervals of 4,800 to
        // 9,600, against exhale's 30,000 to 60,000 and 3,600 to 6,000.
        all.add(weather("thread_flare", "mycelium", 18_000, 48_000, 4_800, 9_600,
                List.of(
                        new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                                WorldEvent.Scale.Op.MAXIMUM, 0.85f),
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xFFD890),
                        new WorldEvent.Drift("thread_glint", 10, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.Hook("thread_flare", 20),
                        new WorldEvent.Ambience(ModSounds.of("weather.clicks"), 0.35f, 1.2f, 45))));

        // Lament: glass beads and tear mist.
        all.add(weather("glass_sweat", "lament", 18_000, 48_000, 4_800, 9_600,
                List.of(
                        new WorldEvent.Drift("glass_bead", 8, WorldEvent.Drift.Motion.SPARK),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC4B4F0, true),
                        new WorldEvent.Ambience(ModSounds.of("weather.drop"), 0.5f, 1.2f, 23),
                        new WorldEvent.Hook("glass_sweat", 5))));
        // tear_mist uses the same four bounds as glass_sweat on lament, so the two differ only in
        // their effect lists.
        all.add(weather("tear_mist", "lament", 18_000, 48_000, 4_800, 9_600,
                List.of(
                        new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                                WorldEvent.Scale.Op.MINIMUM, 60),
                        new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xA890E0, true),
                        new WorldEvent.Drift("tear_mist", 2.5f, WorldEvent.Drift.Motion.GROUND),
                        new WorldEvent.Hook("tear_mist", 40),
                        new WorldEvent.Ambience(ModSounds.of("weather.drip"), 0.2f, 0.8f, 40))));

        // Returns the list itself, not a copy, holding all eight entries in the order added.
        return all;
    }

    private static Weather weather(String id, String dimensionPath, int minDuration, int maxDuration,
                                   int minInterval, int maxInterval, List<WorldEvent.Effect> effects) {
        // Same body as the helper in RiftsWeathers. The key is built inline from
        // ModCommon.id(dimensionPath), and the bounds are passed on unchecked, so a minimum above
        // its maximum is not caught here.
        return new Weather(id, ResourceKey.create(Registries.DIMENSION, ModCommon.id(dimensionPath)), Weather.Kind.MOD,
                minDuration, maxDuration, minInterval, maxInterval, 600, List.of(), true, effects);
    }
}
