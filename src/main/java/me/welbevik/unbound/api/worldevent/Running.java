/*
 * Immutable snapshot of one active event or weather: its id, kind, dimension, start and end game
 * times and current strength.
 */
package me.welbevik.unbound.api.worldevent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public record Running(Identifier id, Kind kind, ResourceKey<Level> dimension, long start, long end, float strength) {
	public enum Kind {
		EVENT,
		WEATHER
	}

	/**
	 * Returns elapsed time as a fraction clamped to 0..1. The divisor is at least 1, so start ==
	 * end cannot divide by zero. For example, start 100, end 300 and time 200 give 0.5, and time
	 * 400 gives 1.0.
	 */
	public float progress(long time) {
		return Mth.clamp((float) (time - this.start) / Math.max(1L, this.end - this.start), 0.0F, 1.0F);
	}
}
