/*
 * Fluent builder for a weather type. Callers create it with of, chain setters that clamp their
 * inputs, and pass it to WorldWeather.register, which reads the package-private fields. The timing
 * fields are in ticks.
 */
package me.welbevik.unbound.api.worldevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class WeatherSpec {
	final Identifier id;
	/**
	 * Starts with the constructor's dimension; alsoIn appends more, and duplicates are not
	 * removed.
	 */
	final List<ResourceKey<Level>> dimensions = new ArrayList<>();
	/**
	 * Default gap is 24000 to 72000 ticks and default length is 3600 to 9600 ticks.
	 */
	int minGap = 24000;
	int maxGap = 72000;
	int minLength = 3600;
	int maxLength = 9600;
	int ramp = 400;
	boolean solo;
	/**
	 * Each entry is {start, end, weight}, in that order, which WorldWeather.register reads by
	 * index.
	 */
	final List<int[]> windows = new ArrayList<>();
	/**
	 * Null means no condition is registered.
	 */
	@Nullable Predicate<ServerLevel> condition;
	final List<Effect> effects = new ArrayList<>();

	private WeatherSpec(Identifier id, ResourceKey<Level> dimension) {
		this.id = Objects.requireNonNull(id, "id");
		this.dimensions.add(Objects.requireNonNull(dimension, "dimension"));
	}

	public static WeatherSpec of(Identifier id, ResourceKey<Level> dimension) {
		return new WeatherSpec(id, dimension);
	}

	public WeatherSpec alsoIn(ResourceKey<Level> dimension) {
		this.dimensions.add(Objects.requireNonNull(dimension, "dimension"));
		return this;
	}

	public WeatherSpec gap(int min, int max) {
		// The minimum is floored at 20 and the maximum raised to at least that minimum. For
		// example, gap(5, 10) gives 20..20.
		this.minGap = Math.max(20, min);
		this.maxGap = Math.max(this.minGap, max);
		return this;
	}

	public WeatherSpec length(int min, int max) {
		// Same pattern with a floor of 100 ticks: length(50, 80) gives 100..100.
		this.minLength = Math.max(100, min);
		this.maxLength = Math.max(this.minLength, max);
		return this;
	}

	public WeatherSpec ramp(int ticks) {
		this.ramp = Math.max(1, ticks);
		return this;
	}

	public WeatherSpec solo() {
		this.solo = true;
		return this;
	}

	public WeatherSpec window(int start, int end, int weight) {
		// Only start is clamped, to at least 1; end and weight are stored as given.
		this.windows.add(new int[]{Math.max(1, start), end, weight});
		return this;
	}

	public WeatherSpec when(Predicate<ServerLevel> condition) {
		this.condition = Objects.requireNonNull(condition, "condition");
		return this;
	}

	public WeatherSpec effects(Effect... effects) {
		// Rejects a null element with a NullPointerException, but elements added before it stay in
		// the list.
		for (Effect effect : effects) {
			this.effects.add(Objects.requireNonNull(effect, "effect"));
		}

		return this;
	}
}
