/*
 * Fluent builder for a scheduled world event in one dimension. Callers create it with of, chain
 * clamping setters, and pass it to WorldEvents.register, which copies the package-private fields
 * into the registered event. The durations are in ticks and the recurrence is in days.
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

public final class WorldEventSpec {
	final Identifier id;
	final ResourceKey<Level> dimension;
	int minDays = 3;
	int maxDays = 6;
	/**
	 * -1 means no anchor. at() only ever stores 0..23999, so that value cannot clash with a real
	 * time of day.
	 */
	int anchor = -1;
	int duration = 7200;
	int ramp = 600;
	/**
	 * Selects WorldEvent.Shape.PEAK in register; otherwise PLATEAU is used.
	 */
	boolean peak;
	@Nullable Predicate<ServerLevel> condition;
	final List<Effect> effects = new ArrayList<>();

	private WorldEventSpec(Identifier id, ResourceKey<Level> dimension) {
		this.id = Objects.requireNonNull(id, "id");
		this.dimension = Objects.requireNonNull(dimension, "dimension");
	}

	public static WorldEventSpec of(Identifier id, ResourceKey<Level> dimension) {
		return new WorldEventSpec(id, dimension);
	}

	public WorldEventSpec days(int min, int max) {
		// Days are floored at 1 and max raised to at least min: days(0, 0) gives 1..1.
		this.minDays = Math.max(1, min);
		this.maxDays = Math.max(this.minDays, max);
		return this;
	}

	public WorldEventSpec at(int tick) {
		// Wraps any tick into one 24000-tick day: -1000 becomes 23000 and 30000 becomes 6000.
		this.anchor = Math.floorMod(tick, 24000);
		return this;
	}

	public WorldEventSpec lasting(int ticks) {
		// Durations under 40 ticks are raised to 40.
		this.duration = Math.max(40, ticks);
		return this;
	}

	public WorldEventSpec ramp(int ticks) {
		this.ramp = Math.max(1, ticks);
		return this;
	}

	public WorldEventSpec peak() {
		this.peak = true;
		return this;
	}

	public WorldEventSpec when(Predicate<ServerLevel> condition) {
		this.condition = Objects.requireNonNull(condition, "condition");
		return this;
	}

	public WorldEventSpec effects(Effect... effects) {
		for (Effect effect : effects) {
			this.effects.add(Objects.requireNonNull(effect, "effect"));
		}

		return this;
	}
}
