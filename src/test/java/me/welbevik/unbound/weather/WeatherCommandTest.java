package me.welbevik.unbound.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.command.CommandHost;

import org.junit.jupiter.api.Test;

/** J9 {@code /unbound weather}: the overworld's rain is turned on for 30 s, then cleared. */
class WeatherCommandTest {

    @Test
    void j9_weatherOnThenClear() {
        CommandHost host = new CommandHost();
        var data = host.server.getWeatherData();
        CommandHost.Ran on = host.run("weather rain on 30");
        assertEquals(1, on.result());
        assertEquals("commands.unbound.weather.on", on.first());
        assertTrue(data.isRaining());
        assertEquals(30 * 20, data.getRainTime());

        CommandHost.Ran clear = host.run("weather clear");
        assertEquals("commands.unbound.weather.clear", clear.first());
        assertFalse(data.isRaining());
        assertTrue(data.getClearWeatherTime() > 0);

        CommandHost.Ran unknown = host.run("weather no_such_weather on");
        assertEquals(0, unknown.result());
        assertEquals("commands.unbound.weather.unknown", unknown.first());
    }

    /** J9: rain set to come in 2 s during a clear spell: the spell ends and the rain clock counts down the 2 s. */
    @Test
    void j9_rainNextSetsTheRainClock() {
        CommandHost host = new CommandHost();
        host.server.getWeatherData().setClearWeatherTime(6000);
        assertEquals("commands.unbound.weather.scheduled", host.run("weather rain next 2").first());
        assertEquals(0, host.server.getWeatherData().getClearWeatherTime());
        assertEquals(2 * 20, host.server.getWeatherData().getRainTime());
    }

    /** J9: rain set to come in 2 s while it already rains: 2 s later it rains, not stops. */
    @Test
    void j9_rainNextWhileRaining() {
        CommandHost host = new CommandHost();
        host.server.getWeatherData().setRaining(true);
        host.run("weather rain next 2");
        for (int i = 0; i < 2 * 20; i++) host.level.tick(() -> true);
        assertTrue(host.server.getWeatherData().isRaining());
    }
}
