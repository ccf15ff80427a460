package me.welbevik.unbound.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.command.CommandHost;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class WeatherScheduleTest {

    private static ServerLevel saturn() {
        CommandHost host = new CommandHost();
        return new ServerLevel(host.server, ResourceKey.create(Registries.DIMENSION, ModCommon.id("saturn")));
    }

    /** The rules the weather schedule rests on: a forced spell ramps in over 100 ticks, runs its length and ends on the tick; a stopped one fades over what it had ramped. */
    @Test
    void forcedSpellRampsRunsAndEnds() {
        ServerLevel level = saturn();
        WeatherSchedule.tick(level);
        assertTrue(WeatherSchedule.begin(level, "helium_rain", 600));
        assertFalse(WeatherSchedule.begin(level, "no_such_weather", 600));
        for (int i = 0; i < 50; i++) level.tickTime();
        assertEquals(0.5f, Weathers.strength(level, "helium_rain"), 1e-3f);
        for (int i = 50; i < 600; i++) {
            level.tickTime();
            WeatherSchedule.tick(level);
        }
        assertNull(Weathers.find(level, "helium_rain"));

        assertTrue(WeatherSchedule.begin(level, "helium_rain", 600));
        for (int i = 0; i < 40; i++) level.tickTime();
        assertTrue(WeatherSchedule.stop(level, "helium_rain"));
        // ramped in 40 of 100, so it fades over 40 ticks and is then held, not rescheduled
        assertNotNull(Weathers.find(level, "helium_rain"));
        for (int i = 0; i < 40; i++) {
            level.tickTime();
            WeatherSchedule.tick(level);
        }
        assertNull(Weathers.find(level, "helium_rain"));
    }
}
