package me.welbevik.unbound.weather.catalog;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Weather;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

/**
 * Weather for the inner system: earthshine on the Moon and thermal crackle on Mercury.
 * <p>
 * Both are limited to windows of their planet's day, authored in vanilla day ticks and rescaled
 * onto that planet's clock.
 */
public final class InnerPlanetsWeathers {

    private static final int SECOND = 20;
    private static final int MINUTE = SECOND * 60;

    /**
     * One vanilla day, and the divisor that window() scales from.
     */
    private static final int EARTH_DAY = 24_000;
    /**
     * 192000 ticks, so a Moon window spans eight times its authored length.
     */
    private static final int MOON_DAY = EARTH_DAY * 8;
    /**
     * 384000 ticks, or sixteen vanilla days.
     */
    private static final int MERCURY_DAY = EARTH_DAY * 16;

    private InnerPlanetsWeathers() {}

    /** Scales a window authored in vanilla day ticks onto a planet with a {@code dayTones} clock. */
    private static Weather.Window window(int dayTones, int start, int end) {
        // Both factors are floats, so the product never runs in int arithmetic. On MOON_DAY,
        // 15000..21000 becomes 120000..168000. Scaling keeps the order of the bounds, so Mercury's
        // 22000..1000 stays reversed as 176000..8000.
        return new Weather.Window(
            dayTones,
            Math.round((float) start * dayTones / (float) EARTH_DAY),
            Math.round((float) end * dayTones / (float) EARTH_DAY));
    }

    /**
     * Builds a mutable ArrayList, unlike the List.of catalogs, and returns entries in insertion
     * order. Both weathers pass false where the other catalogs pass true. Their priorities are 900
     * and 600.
     */
    public static List<Weather> all() {
        List<Weather> weathers = new ArrayList<>();

        // Moon: Earth's light brightens the night and dims the stars.
        weathers.add(new Weather("earthshine", dimension("moon"), Weather.Kind.MOD,
                30_000, 72_000, 7_200, 14_400, 900,
                List.of(window(MOON_DAY, 15_000, 21_000)), false,
                List.of(
                        new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                                WorldEvent.Scale.Op.MAXIMUM, 0.55f),
                        new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_LEVEL,
                                WorldEvent.Scale.Op.MAXIMUM, 9),
                        // Cool blue-white light from the planet.
                        new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xB8C8FF, true),
                        new WorldEvent.Scale(EnvironmentAttributes.STAR_BRIGHTNESS,
                                WorldEvent.Scale.Op.MULTIPLY, 0.65f),
                        new WorldEvent.Drift("earth_glint", 2.5f, WorldEvent.Drift.Motion.FLOAT),
                        new WorldEvent.SkyShow("earth_halo", 0xA8C8FF),
                        new WorldEvent.Hook("earthshine", 100))));

        // Mercury: surface crackle during two windows of the Mercury day.
        weathers.add(new Weather("thermal_crackle", dimension("mercury"), Weather.Kind.MOD,
                24_000, 54_000, 4_800, 9_600, 600,
                List.of(
                        window(MERCURY_DAY, 11_300, 14_200),
                        window(MERCURY_DAY, 22_000, 1_000)), false,
                List.of(
                        new WorldEvent.Drift("rock_pop", 1.5f, WorldEvent.Drift.Motion.SPARK),
                        new WorldEvent.Hook("thermal_crackle", 60),
                        new WorldEvent.Ambience(ModSounds.of("weather.thud"), 0.45f, 0.5f, 37))));

        return weathers;
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, ModCommon.id(path));
    }
}
