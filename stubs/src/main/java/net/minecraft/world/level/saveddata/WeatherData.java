// Stand-in for the host type net.minecraft.world.level.saveddata.WeatherData (skeleton; members come from the callers).
package net.minecraft.world.level.saveddata;

public class WeatherData {
}
