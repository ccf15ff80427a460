/*
 * Assembles the fixed list of Weather definitions, one entry per weather per dimension. build()
 * fills a fresh ArrayList by calling one private method per body or realm group in a fixed order,
 * then appends the lists returned by the five catalog classes, so list order follows those calls.
 * Each entry carries a name, a dimension key, timing bounds in ticks, a fade, optional time-of-day
 * windows rescaled from an Earth day by window(), a flag, and its WorldEvent effects. The
 * weather(), thunderstorm() and diamondRain() helpers supply the shared shapes, and dimension()
 * turns a short name into a level key through ModCommon.id.
 */
package me.welbevik.unbound.weather;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModAttributes;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.weather.catalog.GasGiantsWeathers;
import me.welbevik.unbound.weather.catalog.InnerPlanetsWeathers;
import me.welbevik.unbound.weather.catalog.IoTitanWeathers;
import me.welbevik.unbound.weather.catalog.RiftsWeathers;
import me.welbevik.unbound.weather.catalog.VentsWeathers;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

final class WeatherCatalog {
	private static final int SECOND = 20;
	/**
	 * 1200 ticks; only used halved, giving the 600-tick default fade in weather().
	 */
	private static final int MINUTE = 1200;
	/**
	 * Reference day length: window() divides by this, so tick marks written for an Earth day are
	 * rescaled to other day lengths.
	 */
	private static final int EARTH_DAY = 24000;
	/**
	 * Eight Earth days, so moon windows come out eight times wider than the Earth tick marks.
	 */
	private static final int MOON_DAY = 192000;
	/**
	 * Sixteen Earth days; night(MERCURY_DAY) becomes 219200 to 356800 ticks.
	 */
	private static final int MERCURY_DAY = 384000;
	/**
	 * Slightly longer than an Earth day (factor 1.0275), so Mars windows shift by a few hundred
	 * ticks.
	 */
	private static final int MARS_DAY = 24660;
	/**
	 * About 0.41 of an Earth day; night(JUPITER_DAY) rounds to 5666 to 9222 ticks.
	 */
	private static final int JUPITER_DAY = 9925;
	/**
	 * About 0.38 of an Earth day; dawn(CERES_DAY) rounds to 8428 to 680 ticks.
	 */
	private static final int CERES_DAY = 9070;

	/**
	 * No instances; the class is used only through the static build().
	 */
	private WeatherCatalog() {
	}

	/**
	 * Returns a new mutable list on each call. Nothing is de-duplicated here: thunderstorm and
	 * diamond_rain are each added twice, so an entry is only told apart by name together with its
	 * dimension.
	 */
	static List<Weather> build() {
		List<Weather> list = new ArrayList<>();
		earth(list);
		moon(list);
		mercury(list);
		venus(list);
		mars(list);
		jupiter(list);
		saturn(list);
		uranus(list);
		neptune(list);
		realms(list);
		small(list);
		list.addAll(InnerPlanetsWeathers.all());
		list.addAll(RiftsWeathers.all());
		list.addAll(GasGiantsWeathers.all());
		list.addAll(VentsWeathers.all());
		list.addAll(IoTitanWeathers.all());
		return list;
	}

	private static void earth(List<Weather> list) {
		// Unlike every other entry in this file, these two use the vanilla RAIN and THUNDER kinds
		// and get zeroed timing, no windows and no effects from vanilla().
		list.add(vanilla("rain", Weather.Kind.RAIN));
		list.add(vanilla("thunder", Weather.Kind.THUNDER));
		// Arguments run name, dimension, kind, minTime, maxTime, minDuration, maxDuration, fade,
		// windows, flag, effects. With dayLength equal to EARTH_DAY the night window stays at the
		// raw ticks 13700 to 22300.
		list.add(new Weather("aurora", Level.OVERWORLD, Weather.Kind.MOD,
				24000, 60000, 4800, 8400, 600, night(EARTH_DAY), false,
				List.of(
						new WorldEvent.SkyShow("aurora", 0xFFFFFF),
						new WorldEvent.Compass(0.22F),
						new WorldEvent.Ambience(ModSounds.of("weather.crackle"), 0.18F, 1.7F, 70))));
		// dawn(EARTH_DAY) keeps the raw pair 22300 to 1800, and the fade here is 900 ticks instead
		// of the 600 default.
		list.add(new Weather("morning_fog", Level.OVERWORLD, Weather.Kind.MOD,
				30000, 72000, 3600, 6000, 900, dawn(EARTH_DAY), false,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 36F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 40F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xD8E0E6, true),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.85F),
						new WorldEvent.Flag(EnvironmentAttributes.MONSTERS_BURN, false),
						new WorldEvent.Drift("mist", 2.5F, WorldEvent.Drift.Motion.GROUND))));
	}

	private static void moon(List<Weather> list) {
		// twilight(MOON_DAY) scales both Earth windows by eight: 90400 to 113600 near dusk and
		// 176000 to 8000 near dawn.
		list.add(new Weather("dust_levitation", dimension("moon"), Weather.Kind.MOD,
				24000, 60000, 7200, 14400, 800, twilight(MOON_DAY), false,
				List.of(
						new WorldEvent.Drift("lunar_dust", 12.0F, WorldEvent.Drift.Motion.GROUND),
						new WorldEvent.Drift("lunar_glint", 1.4F, WorldEvent.Drift.Motion.GROUND),
						new WorldEvent.SkyShow("horizon_glow", 0xFFFFFF),
						new WorldEvent.Scale(ModAttributes.GRAVITY.get(), WorldEvent.Scale.Op.MULTIPLY, 0.75F))));
		// Built through weather(), so it has no time window, a 600-tick fade and the flag set to
		// true.
		list.add(weather("micrometeorites", "moon", 30000, 72000, 3600, 7200,
				List.of(
						new WorldEvent.Drift("impact_spark", 3.0F, WorldEvent.Drift.Motion.SPARK),
						new WorldEvent.Pelt(0.12F, 1.0F, "micrometeorite", ModSounds.of("weather.ping")),
						new WorldEvent.Fall("stardust", 800, 1))));
	}

	private static void mercury(List<Weather> list) {
		// Restricted to the scaled Mercury night, 219200 to 356800 ticks of the 384000-tick day.
		list.add(new Weather("sodium_tail", dimension("mercury"), Weather.Kind.MOD,
				36000, 84000, 7200, 14400, 800, night(MERCURY_DAY), false,
				List.of(
						new WorldEvent.SkyShow("sodium_tail", 0xFFFFFF),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_LEVEL, WorldEvent.Scale.Op.MAXIMUM, 12.0F),
						new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xFFB868),
						new WorldEvent.Drift("sodium_spark", 4.0F, WorldEvent.Drift.Motion.FLOAT))));
		// day(MERCURY_DAY) scales 1000 to 11000 by sixteen, giving 16000 to 176000 ticks.
		list.add(new Weather("heat_shimmer", dimension("mercury"), Weather.Kind.MOD,
				24000, 60000, 6000, 12000, 600, day(MERCURY_DAY), false,
				List.of(
						new WorldEvent.Haze(0.55F),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 90F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xE8D0A0, true))));
	}

	private static void venus(List<Weather> list) {
		// The HEAT add carries the trailing pair -1 and 1, the same pair every HEAT add in this
		// file passes.
		list.add(weather("sulfur_virga", "venus", 24000, 60000, 6000, 12000,
				List.of(
						new WorldEvent.Drift("virga", 14.0F, WorldEvent.Drift.Motion.VIRGA),
						new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.25F, -1.0F, 1.0F),
						new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0xF6E48E, 0.9F),
						new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xF0DA8C, 0.85F),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 112F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 112F),
						new WorldEvent.SkyShow("virga_veils", 0xFFF4C0),
						new WorldEvent.Ambience(ModSounds.of("weather.rain.far"), 0.25F, 0.7F, 30),
						new WorldEvent.Fall("sulfur", 1000, 1))));
		// Two LIGHTNING entries, a GATE of 1.0 followed by an ADD of 3.0; thunderstorm() uses the
		// same pair with an ADD of 4.0.
		list.add(weather("cloud_lightning", "venus", 18000, 48000, 4800, 9600,
				List.of(
						new WorldEvent.Flash(9.0F, 0xE2BEFF),
						new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.GATE, 1.0F),
						new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 3.0F),
						new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0x86527A, 0.85F),
						new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0x9A5E72, 0.75F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.62F),
						new WorldEvent.Tint(EnvironmentAttributes.SKY_LIGHT_COLOR, 0xD8C4EC),
						new WorldEvent.Hook("induction", 20))));
		// FIXED course with a 90 value; the only other FIXED wind here is Triton's, at 240.
		list.add(weather("superrotation", "venus", 24000, 72000, 6000, 14400,
				List.of(
						new WorldEvent.Wind(0.030F, WorldEvent.Wind.Course.FIXED, 90F, false),
						new WorldEvent.Drift("sulfur_streak", 10.0F, WorldEvent.Drift.Motion.WIND),
						new WorldEvent.Recolor(EnvironmentAttributes.SKY_COLOR, 0xDC6626, 0.8F),
						new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xD26C34, 0.8F),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 96F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 96F),
						new WorldEvent.SkyShow("jet_streams", 0xFFDCA4),
						new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.35F, 0.6F, 70))));
	}

	private static void mars(List<Weather> list) {
		// Combines a DUST_STORM maximum with tightened fog distances, an orange sky and fog tint,
		// dimmed sky light and WANDERING wind.
		list.add(weather("dust_storm", "mars", 30000, 72000, 7200, 14400,
				List.of(
						new WorldEvent.Scale(ModAttributes.DUST_STORM.get(), WorldEvent.Scale.Op.MAXIMUM, 0.85F),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_START_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 0F),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 56F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 56F),
						new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0xB47C54),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xC4885C),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.6F),
						new WorldEvent.Wind(0.024F, WorldEvent.Wind.Course.WANDERING, 0F, false),
						new WorldEvent.Ambience(ModSounds.of("weather.sand"), 0.5F, 0.7F, 40))));
		// Mars day window: 1000 and 11000 become 1027.5 and 11302.5, which Math.round lifts to
		// 1028 and 11303. One of only two windowed entries that pass true for the flag.
		list.add(new Weather("dust_whirls", dimension("mars"), Weather.Kind.MOD,
				18000, 48000, 6000, 12000, 400, day(MARS_DAY), true,
				List.of(new WorldEvent.Whirls(0.07F))));
		// Mars night window: 13700 and 22300 scale to about 14076.75 and 22913.25, rounded to
		// 14077 and 22913.
		list.add(new Weather("co2_snow", dimension("mars"), Weather.Kind.MOD,
				36000, 84000, 6000, 12000, 600, night(MARS_DAY), false,
				List.of(
						new WorldEvent.Drift("co2_snow", 10.0F, WorldEvent.Drift.Motion.FALL),
						new WorldEvent.Drift("frost_glint", 1.6F, WorldEvent.Drift.Motion.SPARK),
						new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.2F, -1.0F, 1.0F),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 160F))));
	}

	private static void jupiter(List<Weather> list) {
		list.add(weather("mushballs", "jupiter", 24000, 60000, 3600, 7200,
				List.of(
						new WorldEvent.Drift("mushball", 7.0F, WorldEvent.Drift.Motion.FALL),
						new WorldEvent.Pelt(0.20F, 1.0F, "hail", ModSounds.of("weather.hail")),
						new WorldEvent.Fall("ammonia_crystal", 900, 1),
						new WorldEvent.Ambience(ModSounds.of("weather.snow"), 0.45F, 0.7F, 7))));
		// Any planet other than saturn gets the 0xC4DAFF flash colour from thunderstorm().
		list.add(thunderstorm("jupiter"));
		// night(JUPITER_DAY) rounds to 5666 to 9222 ticks; the short day makes this the narrowest
		// night window in the file.
		list.add(new Weather("aurora_oval", dimension("jupiter"), Weather.Kind.MOD,
				12000, 36000, 2400, 4800, 400, night(JUPITER_DAY), false,
				List.of(
						new WorldEvent.SkyShow("aurora_oval", 0xFFFFFF),
						new WorldEvent.Hook("induction", 20),
						new WorldEvent.Ambience(ModSounds.of("weather.crackle"), 0.2F, 1.5F, 60))));
	}

	private static void saturn(List<Weather> list) {
		// HEXAGON course with a zero value, unlike the FIXED courses that pass an explicit value.
		list.add(weather("hexagon_wind", "saturn", 24000, 72000, 7200, 14400,
				List.of(
						new WorldEvent.Wind(0.040F, WorldEvent.Wind.Course.HEXAGON, 0F, false),
						new WorldEvent.Drift("hex_streak", 4.0F, WorldEvent.Drift.Motion.WIND),
						new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.4F, 0.7F, 60))));
		list.add(weather("ammonia_snow", "saturn", 24000, 60000, 6000, 12000,
				List.of(
						new WorldEvent.Drift("ammonia_flake", 10.0F, WorldEvent.Drift.Motion.FALL),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 110F),
						new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xFAF2D0, 1.0F),
						new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.1F, -1.0F, 1.0F),
						new WorldEvent.Ambience(ModSounds.of("weather.snow.soft"), 0.25F, 0.8F, 40))));
		// The string match on "saturn" in thunderstorm() picks the 0xFFE6B8 flash for this entry.
		list.add(thunderstorm("saturn"));
	}

	private static void uranus(List<Weather> list) {
		// Same definition as Neptune's, differing only in dimension.
		list.add(diamondRain("uranus"));
		list.add(weather("methane_haze", "uranus", 24000, 60000, 7200, 14400,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 70F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 90F),
						new WorldEvent.Recolor(EnvironmentAttributes.FOG_COLOR, 0xB4F6EE, 1.0F),
						new WorldEvent.Drift("methane_glint", 6.0F, WorldEvent.Drift.Motion.FLOAT),
						new WorldEvent.Drift("methane_wisp", 0.9F, WorldEvent.Drift.Motion.FLOAT),
						new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.2F, 0.55F, 70))));
	}

	private static void neptune(List<Weather> list) {
		// The only Wind in this file passed true as its last argument; it gates LIGHTNING but,
		// unlike the storm entries, adds nothing to it.
		list.add(weather("supersonic_wind", "neptune", 18000, 48000, 4800, 9600,
				List.of(
						new WorldEvent.Wind(0.065F, WorldEvent.Wind.Course.WANDERING, 0F, true),
						new WorldEvent.Drift("wind_streak", 6.0F, WorldEvent.Drift.Motion.WIND),
						new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.GATE, 1.0F),
						new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.6F, 0.85F, 45))));
		list.add(weather("methane_snow", "neptune", 24000, 60000, 6000, 12000,
				List.of(
						new WorldEvent.Drift("methane_flake", 10.0F, WorldEvent.Drift.Motion.FALL),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 120F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x7C98F0),
						new WorldEvent.Ambience(ModSounds.of("weather.snow.soft"), 0.25F, 1.0F, 40))));
		list.add(diamondRain("neptune"));
	}

	/**
	 * Every realm weather goes through weather() with the same bounds: 18000 to 48000 and 4800 to
	 * 9600 ticks, no windows, 600-tick fade.
	 */
	private static void realms(List<Weather> list) {
		list.add(weather("prism_sparks", "facet", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("prism_spark", 7F, WorldEvent.Drift.Motion.FALL),
				new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MAXIMUM, 1F),
				new WorldEvent.Ambience(ModSounds.of("weather.chime"), 0.3F, 1.7F, 40))));
		list.add(weather("wax_drizzle", "hive", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("wax_drop", 12F, WorldEvent.Drift.Motion.FALL),
				new WorldEvent.Hook("sticky", 40),
				new WorldEvent.Ambience(ModSounds.of("weather.drip"), 0.6F, 0.9F, 9))));
		list.add(weather("acid_fog", "breath", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 40F),
				new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xA8B660, true),
				new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x7A8648, true),
				new WorldEvent.Drift("acid_mist", 3F, WorldEvent.Drift.Motion.GROUND),
				new WorldEvent.Ambience(ModSounds.of("weather.hiss"), 0.12F, 1.9F, 45))));
		list.add(weather("floaters", "eye", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("floater", 1.1F, WorldEvent.Drift.Motion.FLOAT),
				new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 120F),
				new WorldEvent.Ambience(ModSounds.of("weather.hum"), 0.15F, 1.6F, 80))));
		list.add(weather("ember_rain", "forge", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("ember", 8F, WorldEvent.Drift.Motion.FALL),
				new WorldEvent.Pelt(0.15F, 1.0F, "heat", ModSounds.of("weather.hiss")),
				new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, 0.1F, -1F, 1F),
				new WorldEvent.Ambience(ModSounds.of("weather.crackle"), 0.45F, 1.1F, 18))));
		list.add(weather("ash_snow", "ash", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("ash_flake", 10F, WorldEvent.Drift.Motion.FALL),
				new WorldEvent.Scale(ModAttributes.HEAT.get(), WorldEvent.Scale.Op.ADD, -0.15F, -1F, 1F),
				new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 90F),
				new WorldEvent.Ambience(ModSounds.of("weather.snow.soft"), 0.2F, 0.6F, 50))));
		list.add(weather("spore_snow", "mycelium", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("spore", 12F, WorldEvent.Drift.Motion.FALL),
				new WorldEvent.Fall("spore_dust", 1000, 1),
				new WorldEvent.Ambience(ModSounds.of("weather.snow.soft"), 0.18F, 1.4F, 50))));
		list.add(weather("tear_rain", "lament", 18000, 48000, 4800, 9600, List.of(
				new WorldEvent.Drift("tear", 10F, WorldEvent.Drift.Motion.FALL),
				new WorldEvent.Hook("douse", 20),
				new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 100F),
				new WorldEvent.Ambience(ModSounds.of("weather.rain"), 0.3F, 1.25F, 25))));
	}

	/**
	 * Shared by Jupiter and Saturn; only the dimension and the flash colour depend on planet. The
	 * equals check is exact and case-sensitive, so any other string falls to 0xC4DAFF.
	 */
	private static Weather thunderstorm(String planet) {
		return weather("thunderstorm", planet, 12000, 36000, 7200, 16800,
				List.of(
						new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.GATE, 1.0F),
						new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.ADD, 4.0F),
						new WorldEvent.Flash(12.0F, planet.equals("saturn") ? 0xFFE6B8 : 0xC4DAFF),
						new WorldEvent.Drift("storm_scud", 1.6F, WorldEvent.Drift.Motion.GROUND),
						new WorldEvent.Tint(EnvironmentAttributes.SKY_COLOR, 0x9098B0),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xA0A8B8),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.75F)));
	}

	/**
	 * Identical for every caller, including the name, so Uranus and Neptune each get a
	 * diamond_rain entry told apart only by dimension.
	 */
	private static Weather diamondRain(String planet) {
		return weather("diamond_rain", planet, 30000, 72000, 7200, 12000,
				List.of(
						new WorldEvent.Scale(ModAttributes.DIAMOND_RAIN.get(), WorldEvent.Scale.Op.MAXIMUM, 1.0F),
						new WorldEvent.Scale(EnvironmentAttributes.SKY_LIGHT_FACTOR, WorldEvent.Scale.Op.MULTIPLY, 0.85F),
						new WorldEvent.Scale(ModAttributes.LIGHTNING.get(), WorldEvent.Scale.Op.GATE, 1.0F),
						new WorldEvent.Drift("diamond_fall", 9.0F, WorldEvent.Drift.Motion.FALL),
						new WorldEvent.Flash(4.0F, 0xB4F0FF),
						new WorldEvent.Fall("diamond_splinter", 1200, 1)));
	}

	/**
	 * Small bodies use the full constructor; only occator_haze has a window, the other five pass
	 * an empty window list with a 600- or 400-tick fade.
	 */
	private static void small(List<Weather> list) {
		// dawn(CERES_DAY): 22300 scales to about 8427.5 and rounds to 8428, 1800 scales to 680.25
		// and rounds to 680.
		list.add(new Weather("occator_haze", dimension("ceres"), Weather.Kind.MOD,
				14400, 36000, 3600, 7200, 600, dawn(CERES_DAY), true,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 150F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xB9C6CE, true),
						new WorldEvent.Fall("natron", 900, 1),
						new WorldEvent.Ambience(ModSounds.of("weather.chime"), 0.2F, 0.6F, 60))));
		list.add(new Weather("heart_breath", dimension("pluto"), Weather.Kind.MOD,
				10800, 26400, 3600, 7200, 600, List.of(), true,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 180F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x4F86D8, true),
						new WorldEvent.Drift("frost_glint", 1.6F, WorldEvent.Drift.Motion.SPARK),
						new WorldEvent.Fall("nitrogen_ice", 900, 1),
						new WorldEvent.Ambience(ModSounds.of("weather.chime"), 0.18F, 0.45F, 70))));
		list.add(new Weather("mordor_fall", dimension("charon"), Weather.Kind.MOD,
				12000, 28800, 3600, 7200, 600, List.of(), true,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 170F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x6A3A30, true),
						new WorldEvent.Drift("ash_flake", 6.0F, WorldEvent.Drift.Motion.FALL),
						new WorldEvent.Fall("tholin_crust", 1000, 1),
						new WorldEvent.Ambience(ModSounds.of("weather.snow.soft"), 0.2F, 0.4F, 60))));
		list.add(new Weather("plume_snow", dimension("enceladus"), Weather.Kind.MOD,
				12000, 28800, 3600, 7200, 600, List.of(), true,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 120F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0xCFE6F4, true),
						new WorldEvent.Fall("phosphate_salt", 800, 1),
						new WorldEvent.Ambience(ModSounds.of("weather.snow.soft"), 0.25F, 0.5F, 50))));
		// Shorter fade of 400 ticks and a shorter 2400 to 4800 duration range than its neighbours;
		// its ambience reuses a tremor sound key instead of a weather one.
		list.add(new Weather("seam_tremor", dimension("miranda"), Weather.Kind.MOD,
				14400, 33600, 2400, 4800, 400, List.of(), true,
				List.of(
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 170F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x4A4648, true),
						new WorldEvent.Fall("chevronite", 1000, 1),
						new WorldEvent.Ambience(ModSounds.of("act.moon.tremor"), 0.3F, 0.4F, 70))));
		// FIXED course at 240, with an ambience interval of 120, the longest in this file.
		list.add(new Weather("nitrogen_wind", dimension("triton"), Weather.Kind.MOD,
				10800, 26400, 3600, 7200, 600, List.of(), true,
				List.of(
						new WorldEvent.Wind(0.014F, WorldEvent.Wind.Course.FIXED, 240F, false),
						new WorldEvent.Scale(EnvironmentAttributes.FOG_END_DISTANCE, WorldEvent.Scale.Op.MINIMUM, 140F),
						new WorldEvent.Tint(EnvironmentAttributes.FOG_COLOR, 0x3C2C34, true),
						new WorldEvent.Fall("captive_ice", 1200, 1),
						new WorldEvent.Ambience(ModSounds.of("weather.wind"), 0.2F, 0.55F, 120))));
	}

	/** A modded weather in the given dimension with the default fade and no time windows. */
	private static Weather weather(String name, String planet, int minTime, int maxTime, int minDuration, int maxDuration, List<WorldEvent.Effect> effects) {
		// Every entry made here is Kind.MOD with the flag true; hand-built entries that have
		// windows pass false except dust_whirls and occator_haze.
		return new Weather(name, dimension(planet), Weather.Kind.MOD, minTime, maxTime, minDuration, maxDuration, MINUTE / 2, List.of(), true, effects);
	}

	private static Weather vanilla(String name, Weather.Kind kind) {
		// Always the Overworld, with all timing, fade, windows and effects zeroed or empty.
		return new Weather(name, Level.OVERWORLD, kind, 0, 0, 0, 0, 0, List.of(), false, List.of());
	}

	private static List<Weather.Window> day(int dayLength) {
		// Earth-tick span 1000 to 11000, rescaled to dayLength.
		return List.of(window(dayLength, 1000, 11000));
	}

	private static List<Weather.Window> night(int dayLength) {
		// Earth-tick span 13700 to 22300, rescaled to dayLength.
		return List.of(window(dayLength, 13700, 22300));
	}

	private static List<Weather.Window> dawn(int dayLength) {
		// The start, 22300, is later in the day than the end, 1800, so the pair describes a span
		// across the day's wrap point.
		return List.of(window(dayLength, 22300, 1800));
	}

	/** Windows around dusk and around dawn. */
	private static List<Weather.Window> twilight(int dayLength) {
		// Earth ticks 11300 to 14200 and 22000 to 1000; the second pair crosses the wrap point
		// like dawn().
		return List.of(window(dayLength, 11300, 14200), window(dayLength, 22000, 1000));
	}

	/**
	 * Converts Earth tick marks to the given day length by proportion, passing dayLength through
	 * unchanged. The float cast is needed: in int arithmetic 22300 * MERCURY_DAY is 8563200000,
	 * past Integer.MAX_VALUE, and plain int division would also truncate. Math.round rounds halves
	 * up, so Mars's 1027.5 becomes 1028.
	 */
	private static Weather.Window window(int dayLength, int startTick, int endTick) {
		return new Weather.Window(
				dayLength,
				Math.round(startTick * (float) dayLength / EARTH_DAY),
				Math.round(endTick * (float) dayLength / EARTH_DAY));
	}

	private static ResourceKey<Level> dimension(String planet) {
		// Builds a new key in the dimension registry for each call; short names such as moon or
		// facet become ids through ModCommon.id.
		return ResourceKey.create(Registries.DIMENSION, ModCommon.id(planet));
	}
}
