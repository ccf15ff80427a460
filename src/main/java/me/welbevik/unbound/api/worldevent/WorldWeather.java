/*
 * Public entry point for custom weather. register checks the addon and its namespace, builds
 * shared effect and window data from a WeatherSpec, and adds one Weather factory to Weathers per
 * listed dimension, all under the same string id. The queries go through Weathers and Pelting, and
 * start and stop go through WeatherSchedule.
 */
package me.welbevik.unbound.api.worldevent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.Transitions;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.weather.Weather;
import me.welbevik.unbound.weather.WeatherSchedule;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class WorldWeather {
	private WorldWeather() {
	}

	public static Identifier register(AddonContext context, WeatherSpec spec) {
		Addons.open(context);
		WorldEvents.check(context, spec.id);
		String id = spec.id.toString();
		Supplier<List<WorldEvent.Effect>> effects = WorldEvents.parts(id, spec.effects);
		// Windows are unpacked by index from the spec's {start, end, weight} arrays, then frozen
		// so the factories share one unmodifiable list.
		List<Weather.Window> windows = new ArrayList<>();

		for (int[] window : spec.windows) {
			windows.add(new Weather.Window(window[0], window[1], window[2]));
		}

		List<Weather.Window> frozen = List.copyOf(windows);
		int minGap = spec.minGap;
		int maxGap = spec.maxGap;
		int minLength = spec.minLength;
		int maxLength = spec.maxLength;
		int ramp = spec.ramp;
		boolean solo = spec.solo;

		// Iterates a copy of the dimensions. Each dimension's factory calls effects.get() on its
		// own, so no two Weather instances share effect objects.
		for (ResourceKey<Level> dim : List.copyOf(spec.dimensions)) {
			Weathers.add(() -> new Weather(id, dim, Weather.Kind.MOD, minGap, maxGap, minLength, maxLength, ramp, frozen, solo, effects.get()));
		}

		// A single condition is registered for the id and covers every dimension listed.
		if (spec.condition != null) {
			Transitions.condition(id, spec.condition);
		}

		return spec.id;
	}

	public static List<Running> running(Level level) {
		List<Running> result = new ArrayList<>();
		long time = level.getGameTime();

		for (Events.Active active : Weathers.active(level)) {
			result.add(Transitions.running(level, active, active.strength(time)));
		}

		return result;
	}

	public static float strength(Level level, Identifier id) {
		return Weathers.strength(level, Events.id(id));
	}

	/**
	 * Whether the weather can reach this position, as decided by Pelting.open.
	 */
	public static boolean reaches(Level level, BlockPos at) {
		return Pelting.open(level, at);
	}

	/**
	 * Gives 0 when the weather is inactive or cannot reach the spot; otherwise it gives the global
	 * strength unchanged. Pelting is not consulted while the strength is 0.
	 */
	public static float strengthAt(Level level, Identifier id, BlockPos at) {
		float strength = strength(level, id);
		return strength > 0.0F && reaches(level, at) ? strength : 0.0F;
	}

	public static List<Identifier> of(ResourceKey<Level> dimension) {
		List<Identifier> result = new ArrayList<>();

		for (Weather w : Weathers.of(dimension)) {
			result.add(Events.identifier(w.id()));
		}

		return result;
	}

	/**
	 * Converts seconds to ticks, with negatives treated as 0, e.g. 30 becomes 600. Returns false
	 * without scheduling if the id is unknown in this dimension or names a vanilla weather.
	 */
	public static boolean start(ServerLevel level, Identifier id, int seconds) {
		Weather kind = Weathers.get(level.dimension(), Events.id(id));
		return kind != null && !kind.vanilla() && WeatherSchedule.begin(level, kind.id(), Math.max(0, seconds) * 20);
	}

	public static boolean stop(ServerLevel level, Identifier id) {
		return WeatherSchedule.stop(level, Events.id(id));
	}
}
