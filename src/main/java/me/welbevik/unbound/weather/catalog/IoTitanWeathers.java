/*
 * Supplies the single Titan weather, methane_rain, as a one-element unmodifiable list. It builds
 * the dimension key inline instead of through a helper, and uses the value 800 with no day
 * windows.
 */
package me.welbevik.unbound.weather.catalog;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.Weather;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;

/**
 * Weather for Titan: methane rain, authored in vanilla day ticks.
 */
public final class IoTitanWeathers {

    private static final int SECOND = 20;
    private static final int MINUTE = SECOND * 60;

    /**
     * Private so the class is never instantiated.
     */
    private IoTitanWeathers() {}

    public static List<Weather> all() {
        // Its duration bounds of 10,800 to 26,400 are shorter than the 24,000 to 60,000 used by
        // every outer-planet weather, while the interval bounds of 4,800 to 9,600 match them. Both
        // fog end distances are scaled with MINIMUM against the same 72.
        return List.of(
                new Weather("methane_rain", ResourceKey.create(Registries.DIMENSION, ModCommon.id("titan")),
                        Weather.Kind.MOD,
                        10_800, 26_400, 4_800, 9_600, 800, List.of(), true,
                        List.of(
                                new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE,
                                        WorldEvent.Scale.Op.MINIMUM, 72),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE,
                                        WorldEvent.Scale.Op.MINIMUM, 72),
                                new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC8A48C),
                                // The haze filters the light before it lands.
                                new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xB89880),
                                new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR,
                                        WorldEvent.Scale.Op.MULTIPLY, 0.8f),
                                new WorldEvent.Ambience(ModSounds.of("act.titan.rain.fall"), 0.22f, 0.5f, 44))));
    }
}
