/*
 * Builds the weather catalogue for the uranus, jupiter, saturn and neptune dimensions as five
 * Weather entries. Each entry pairs a dimension key with duration and interval bounds, an optional
 * list of day windows and an ordered list of WorldEvent effects. Three entries go through
 * weather(), which fills in the shared constants. Both Uranus entries call the Weather constructor
 * directly, which lets ice_halo pass a window and the value 800. window() maps times written on
 * the vanilla day scale onto the Uranus clock, and dimension() turns a path into a dimension key.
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
import net.minecraft.world.level.Level;

/**
 * Weather for the giants of the outer system.
 * <p>
 * Uranus runs on a day of {@link #URANUS_DAY} ticks; its time windows are authored in vanilla
 * day ticks and rescaled onto that clock.
 */
public final class GasGiantsWeathers {

    private static final int SECOND = 20;
    private static final int MINUTE = SECOND * 60;

    /**
     * Length of the Uranus day clock. It is both the period handed to each Window and the factor
     * window() multiplies start and end by.
     */
    private static final int URANUS_DAY = 17240;

    /**
     * Private so the class is never instantiated; callers use only the static all().
     */
    private GasGiantsWeathers() {}

    /** Scales a window authored in vanilla day ticks onto a planet with a {@code dayTones} clock. */
    private static Weather.Window window(int dayTones, int start, int end) {
        // The float cast on start makes both the multiply and the divide by WorldEvent.DAY
        // fractional, so Math.round gives the nearest int instead of truncating. A start of 0
        // always maps to 0. Start and end are scaled independently and passed in the same order,
        // so an end below start is not reordered.
        return new Weather.Window(
            dayTones,
            Math.round((float) start * dayTones / WorldEvent.DAY),
            Math.round((float) end * dayTones / WorldEvent.DAY));
    }

    /**
     * Builds new Weather objects on every call, so nothing is cached between calls.
     * ModAttributes.HEAT.get() is read each time the method runs, not when the class loads.
     */
    public static List<Weather> all() {
        // List.of returns an unmodifiable list in this order and throws NullPointerException if
        // any entry is null.
        return List.of(
                // Uranus: sulfide mist at ground level, heavy fog.
                new Weather("hydrogen_sulfide", dimension("uranus"), Weather.Kind.MOD,
                        24_000, 60_000, 4_800, 9_600, 600, List.of(), true,
                        List.of(
                                new WorldEvent.Drift("sulfide_mist", 2.6f, WorldEvent.Drift.Motion.GROUND),
                                new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xE4DEA2, 1.0f),
                                new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0xDCD89E, 0.9f),
                                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 130),
                                new WorldEvent.Hook("sulfide_stench", 40),
                                new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.25f, 0.45f, 60))),

                // Io current on Jupiter: a humming current that throws off the compass and dims the sky.
                weather("io_current", "jupiter", 24_000, 60_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Hook("io_current", 10),
                                new WorldEvent.Compass(0.3f),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.85f),
                                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xC8C0F0),
                                new WorldEvent.Ambience(ModSounds.of("weather.hum"), 0.3f, 0.5f, 90))),

                // Saturn: helium rain.
                weather("helium_rain", "saturn", 24_000, 60_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Drift("helium_drop", 15, WorldEvent.Drift.Motion.FALL),
                                new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.2f, -1f, 1f),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_LEVEL, WorldEvent.Scale.Op.MAXIMUM, 7),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MAXIMUM, 0.45f),
                                new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xFFE6F2),
                                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xE6CCE8, true),
                                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 150),
                                new WorldEvent.Ambience(ModSounds.of("weather.rain"), 0.35f, 1.55f, 20))),

                // Uranus: the ice halo, limited to a window of the Uranus day.
                new Weather("ice_halo", dimension("uranus"), Weather.Kind.MOD,
                        24_000, 60_000, 4_800, 9_600, 800,
                        List.of(window(URANUS_DAY, 1_000, 11_000)), true,
                        List.of(
                                // Pale rings in the sky.
                                new WorldEvent.SkyShow("ice_halo", 0xFFFFFF),
                                new WorldEvent.Drift("diamond_dust", 8f, WorldEvent.Drift.Motion.FLOAT),
                                new WorldEvent.Fall("methane_crystal", 1_500, 1),
                                new WorldEvent.Ambience(ModSounds.of("weather.chime"), 0.35f, 1.8f, 45))),

                // Neptune: the wizard eye.
                weather("wizard_eye", "neptune", 24_000, 60_000, 4_800, 9_600,
                        List.of(
                                new WorldEvent.Hook("wizard_eye", 2),
                                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xB4C0EC),
                                new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.25f, 0.5f, 80)))
        );
    }

    /** Vanilla-day weather (no orbit clock). */
    private static Weather weather(String id, String dimension, int minDuration, int maxDuration,
                                   int minInterval, int maxInterval, List<WorldEvent.Effect> effects) {
        // Fills in Kind.MOD, the value 600, an empty window list and true. Only the id, dimension
        // path, the four bounds and the effects vary between entries built here.
        return new Weather(id, dimension(dimension), Weather.Kind.MOD,
                minDuration, maxDuration, minInterval, maxInterval, 600, List.of(), true, effects);
    }

    /**
     * Wraps ModCommon.id(path) in a key for the dimension registry. ResourceKey.create only names
     * the dimension and does not check that it exists.
     */
    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, ModCommon.id(path));
    }
}
